package www.vscomm.net.vlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CameraSdCardLink;

import www.vscomm.net.common.VLinkFrameBuffer;

/** Token sessions of VLinkFtp to a camera's SD card: its file list, a recording played remotely, its media by date. */
@RunWith(RobolectricTestRunner.class)
public class VLinkFtpTest {
    @Rule public TemporaryFolder sdcard = new TemporaryFolder();

    private final List<Message> got = new ArrayList<>();
    private final Handler parent = new Handler(Looper.getMainLooper(), m -> {
        got.add(Message.obtain(m));
        return true;
    });

    /** arg1 of the messages what in got from index from on. */
    private List<Integer> args(int what, int from) {
        List<Integer> a = new ArrayList<>();
        got.subList(from, got.size()).stream().filter(m -> m.what == what).forEach(m -> a.add(m.arg1));
        return a;
    }

    private int count(int what) {
        shadowOf(Looper.getMainLooper()).idle();
        return (int) got.stream().filter(m -> m.what == what).count();
    }

    @Test
    public void fileListParsedFromTheCameraAnswer() throws Exception {
        // date (8 hex digits), '_', duration (4 hex digits): 18 characters with the extension
        for (String name : new String[] {"5F5E3000_003C_.avi", "5F5E1000_0010_.avi", "notes.txt",
                "5F5E2000_0100_.avi", "short.avi"})
            new File(sdcard.getRoot(), name).createNewFile();
        CameraSdCardLink camera = new CameraSdCardLink(sdcard.getRoot());

        VLinkVFileList list = new VLinkVFileList(camera, parent);

        assertEquals(1, count(VLinkVFileList.MSG_LIST_OK));
        assertEquals("GetFileList", camera.requests.get(0).getString("func"));
        assertEquals(3, list.size());
        assertEquals("5F5E1000_0010_.avi", list.get(0).fileName);
        assertEquals(0x5F5E1000L, list.get(0).date);
        assertEquals(0x10, list.get(0).duration);
        assertEquals(0x5F5E2000L, list.get(1).date);
        assertEquals(0x100, list.get(1).duration);
        assertEquals(0x5F5E3000L, list.get(2).date);
        list.destroy();
    }

    /** Frame n: 6 bytes numbering it, or size bytes for every tenth (n % 10 == 9). */
    private static byte[] frame(int n, int size) {
        byte[] pkt = new byte[n % 10 == 9 ? size : 6];
        System.arraycopy(new byte[] {0, 0, 0, 1, (byte) n, (byte) (n >> 8)}, 0, pkt, 0, 6);
        return pkt;
    }

    /** Frames recorded through VLinkAviRecord, one packet each, a key frame every 25. */
    private void record(String name, int frames, int size) {
        VLinkAviRecord rec = new VLinkAviRecord(8192);
        rec.open(new File(sdcard.getRoot(), name).getPath());
        VLinkFrameBuffer ring = new VLinkFrameBuffer(4, null);
        for (int n = 0; n < frames; n++) {
            byte[] pkt = frame(n, size);
            ring.add(pkt, 0, (short) 0, (short) pkt.length, (byte) (n % 25 == 0 ? 14 : 16), 1);
            rec.add(ring.get());
            ring.free();
        }
        rec.close();
    }

    private void waitFor(int what, int n) throws InterruptedException {
        for (int i = 0; i < 100 && count(what) < n; i++)
            Thread.sleep(50);
    }

    @Test
    public void remoteViewPlaysARecordingFromTheCamera() throws Exception {
        String name = "5F5E1000_0015_.avi";
        record(name, 520, 6);
        CameraSdCardLink camera = new CameraSdCardLink(sdcard.getRoot());

        VLinkRemoteVideo2DView view = new VLinkRemoteVideo2DView(RuntimeEnvironment.getApplication(), parent, camera, 640, 360);
        assertTrue(view.open("/mnt/sdmmc/usr/camvideo/", name));
        assertEquals(1, count(VLinkRemoteVideo2DView.MSG_OPEN_FILE_SUCCESS));
        // the caller's first argument is the token's func
        assertEquals("/mnt/sdmmc/usr/camvideo/", camera.requests.get(0).getString("func"));
        assertEquals(520 * 40, view.getDuration());

        assertTrue(view.play());
        assertEquals(1, count(VLinkRemoteVideo2DView.MSG_FILE_EOF));
        assertEquals(3 + 520, camera.requests.stream().filter(r -> r.has("Pos")).count());
        // the decoder thread starts once 512 frames are buffered; pictures are numbered from frame 0
        waitFor(VLinkRemoteVideo2DView.MSG_ONDRAW, 2);
        view.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0, 1), args(VLinkRemoteVideo2DView.MSG_ONDRAW, 0).subList(0, 2));
        // paused for a while with the surface gone (the app in the background): the decoder stays
        view.surfaceDestroyed(view.getHolder());
        Thread.sleep(300);
        int before = count(VLinkRemoteVideo2DView.MSG_ONDRAW), from = got.size();

        // after the end of the file a seek, then play, reads again from the key frame at that time
        assertTrue(view.seek(100 * 40));
        assertTrue(view.play());
        // Reading waits 500 ms at a time until the decoder thread has dropped the frames read
        // before the seek.
        long resumed = 0;   // when the end is read, and the frames left play
        for (int i = 0; i < 100 && count(VLinkRemoteVideo2DView.MSG_FILE_EOF) < 2; i++) {
            Thread.sleep(10);
            resumed = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);   // the end is told once
        assertEquals(2, count(VLinkRemoteVideo2DView.MSG_FILE_EOF));
        assertEquals(3 + 520 + 420, camera.requests.stream().filter(r -> r.has("Pos")).count());
        // the 420 frames left, fewer than the 512 that start playing, play from frame 100, one
        // every 40 ms from when playback resumed
        waitFor(VLinkRemoteVideo2DView.MSG_ONDRAW, before + 4);
        List<Integer> drawn = args(VLinkRemoteVideo2DView.MSG_ONDRAW, from);
        assertEquals(100, (int) drawn.get(0));
        assertTrue(drawn.size() + " drawn", drawn.size() <= (System.currentTimeMillis() - resumed) / 40 + 3);
        view.pause();
        shadowOf(Looper.getMainLooper()).idle();
        view.close();
        view.onDetachedFromWindow();
    }

    @Test
    public void mediaViewPlaysTheCameraRecordingsByDate() throws Exception {
        long start = 0x5F5E1000L;
        record("5F5E1000_0004_.avi", 100, 1500);   // 4 s at 25 fps; every tenth frame sent as 2 packets
        CameraSdCardLink camera = new CameraSdCardLink(sdcard.getRoot());

        VLinkMediasPlay2DView view = new VLinkMediasPlay2DView(RuntimeEnvironment.getApplication(), parent, camera, 640, 360);
        assertTrue(view.open());
        assertEquals(1, count(VLinkMediasPlay2DView.MSG_MEDIA_READY));
        assertEquals("MediasRead", camera.requests.get(0).getString("func"));

        // 1 s in: from key frame 25, one picture every 40 ms from the reply's date
        assertTrue(view.play(start + 1));
        waitFor(VLinkMediasPlay2DView.MSG_ONDRAW, 3);
        assertEquals(1, count(VLinkMediasPlay2DView.MSG_MEDIA_OK));
        List<Long> dates = new ArrayList<>();
        got.stream().filter(m -> m.what == VLinkMediasPlay2DView.MSG_ONDRAW).forEach(m -> dates.add(m.arg1 | (long) m.arg2 << 24));
        assertEquals(List.of((start + 1) * 1000, (start + 1) * 1000 + 40, (start + 1) * 1000 + 80), dates.subList(0, 3));
        // that read got frames 25..99; the next one the view asks for is past the last recording
        assertEquals(75, camera.requests.get(1).getInt("Frames"));
        assertEquals(0, camera.requests.get(2).getLong("Read"));
        assertEquals(1, count(VLinkMediasPlay2DView.MSG_MEDIA_EOF));

        // recorded while playing: the frames played from then on, in order and whole
        File played = sdcard.newFile("played.avi");
        assertTrue(view.recordOpen(played.getPath()));
        waitFor(VLinkMediasPlay2DView.MSG_ONDRAW, count(VLinkMediasPlay2DView.MSG_ONDRAW) + 25);
        view.recordClose();
        try (RandomAccessFile f = new RandomAccessFile(played, "r")) {
            VLinkAviFile avi = VLinkAviRecordTest.readBack(f);
            assertTrue(avi.videoFrames >= 10);   // one of them in 2 packets
            int first = VLinkAviRecordTest.read(f, avi.getFrame(0).pos + 12, 1)[0] & 0xFF;
            assertTrue(first > 25);
            for (int i = 0; i < avi.videoFrames; i++) {
                VLinkAviFile.FrameIdx idx = avi.getFrame(i);
                byte[] chunk = VLinkAviRecordTest.read(f, idx.pos + 8, (int) idx.lens);
                assertArrayEquals(frame(first + i, 1500), chunk);
                assertEquals((first + i) % 25 == 0 ? 14 : 16, idx.type);
            }
        }

        assertTrue(view.play(start + 4));
        assertEquals(2, count(VLinkMediasPlay2DView.MSG_MEDIA_EOF));
        assertEquals(start + 4, got.stream().filter(m -> m.what == VLinkMediasPlay2DView.MSG_MEDIA_EOF)
                .reduce((a, b) -> b).get().getData().getLong("date"));
        view.onDetachedFromWindow();
    }
}
