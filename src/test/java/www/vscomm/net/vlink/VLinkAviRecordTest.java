package www.vscomm.net.vlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import www.vscomm.net.common.VLinkFrameBuffer;

/** A recording made through VLinkAviRecord, read back through VLinkAviFile as the remote view reads it. */
@RunWith(RobolectricTestRunner.class)
public class VLinkAviRecordTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The views' ring: each frame of the camera comes as packets (id 0.., last on the end one). */
    private final VLinkFrameBuffer ring = new VLinkFrameBuffer(64, null);

    private byte[] feed(VLinkAviRecord rec, int n, boolean key, int packets, int size) {
        byte[] whole = new byte[packets * size];
        for (int p = 0; p < packets; p++) {
            byte[] pkt = new byte[size];
            for (int i = 0; i < size; i++)
                pkt[i] = (byte) (n * 31 + p * 7 + i);
            System.arraycopy(pkt, 0, whole, p * size, size);
            ring.add(pkt, 0, (short) p, (short) size, (byte) (key ? 14 : 16), p == packets - 1 ? 1 : 0);
            rec.add(ring.get());
            ring.free();
        }
        return whole;
    }

    /** Reads the file as VLinkRemoteVideo2DView does: 512-byte header, 8 bytes at idxPos, the index. */
    static VLinkAviFile readBack(RandomAccessFile f) throws Exception {
        VLinkAviFile avi = new VLinkAviFile();
        byte[] head = read(f, 0, 512);
        avi.headerInit(head, 0);
        avi.getIdxLens(read(f, avi.idxPos, 8), 0);
        byte[] idx = read(f, avi.idxPos + 8, avi.idxLens);
        avi.addIdxFrameBuffer(idx, 0, idx.length);
        avi.frameIdxInit();
        assertEquals(f.length(), avi.idxPos + 8 + avi.idxLens);
        return avi;
    }

    static byte[] read(RandomAccessFile f, long pos, int lens) throws Exception {
        byte[] b = new byte[lens];
        f.seek(pos);
        f.readFully(b);
        return b;
    }

    @Test
    public void recordingReadsBackInOrder() throws Exception {
        File file = new File(tmp.getRoot(), "rec.avi");
        VLinkAviRecord rec = new VLinkAviRecord(8192);
        feed(rec, 0, true, 2, 100);   // a GOP before the recording starts, dropped at the next key frame
        feed(rec, 1, false, 2, 100);
        List<byte[]> frames = new ArrayList<>();
        List<Boolean> keys = new ArrayList<>();
        frames.add(feed(rec, 2, true, 3, 50)); keys.add(true);   // cached GOP: written when the file opens
        frames.add(feed(rec, 3, false, 1, 33)); keys.add(false);
        rec.open(file.getPath());
        for (int n = 4; n < 12; n++) {
            boolean key = n % 4 == 3;
            frames.add(feed(rec, n, key, 1 + (n + 2) % 3, 41 + n)); keys.add(key);   // frame 4: one packet
        }
        rec.close();
        feed(rec, 12, true, 1, 10);   // after close: not written

        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            assertEquals("RIFF", new String(read(f, 0, 4)));
            VLinkAviFile avi = readBack(f);
            assertEquals(frames.size(), avi.videoFrames);
            assertEquals(frames.size() * 40, avi.durationMs);
            for (int i = 0; i < frames.size(); i++) {
                VLinkAviFile.FrameIdx idx = avi.getFrame(i);
                assertEquals(keys.get(i) ? 14 : 16, idx.type);
                assertEquals(frames.get(i).length, idx.lens);
                byte[] chunk = read(f, idx.pos, (int) idx.lens + 8);
                assertEquals(keys.get(i) ? "00db" : "00dc", new String(chunk, 0, 4));
                assertArrayEquals("frame " + i, frames.get(i), Arrays.copyOfRange(chunk, 8, chunk.length));
            }
            assertEquals(null, avi.getFrame(frames.size()));
            // key frames at 0, 5 and 9, dated 40 ms a frame: a seek lands on the first key frame at or after the time
            assertEquals(5, avi.seekFramesByDate(100));
            assertEquals(9, avi.seekFramesByDate(201));
        }
    }

    @Test
    public void frameLargerThanTheBufferIsLeftOutAndRecordingGoesOn() throws Exception {
        File file = new File(tmp.getRoot(), "big.avi");
        VLinkAviRecord rec = new VLinkAviRecord(8192);
        rec.open(file.getPath());
        feed(rec, 0, true, 9, 30000);   // 270000 bytes; the buffer holds 262144
        for (int p = 0; p < 10; p++) {   // 8 packets fit, the 9th does not, the last one would
            ring.add(new byte[30000], 0, (short) p, (short) (p < 9 ? 30000 : 10), (byte) 16, p / 9);
            rec.add(ring.get());
            ring.free();
        }
        byte[] next = feed(rec, 1, true, 2, 20);
        rec.close();
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            VLinkAviFile avi = readBack(f);
            assertEquals(1, avi.videoFrames);
            VLinkAviFile.FrameIdx idx = avi.getFrame(0);
            assertArrayEquals(next, read(f, idx.pos + 8, (int) idx.lens));
        }
    }
}
