package www.vscomm.net.vlink;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;

/** Token sessions of VLinkFtp to a camera's SD card: its file list, and a recording played remotely. */
@RunWith(RobolectricTestRunner.class)
public class VLinkFtpTest {
    @Rule public TemporaryFolder sdcard = new TemporaryFolder();

    /**
     * The camera end of one link, in place of the native link (not to be had here): it grants
     * interface 7 and token 5 to each token open; a "ReadFile" token opens the named file of its
     * SD-card folder. A token's request with Pos/Lens is answered with those bytes of the file
     * (0x92 packets: token, file offset, up to 1024 bytes), one without with the folder's names
     * ending in Ext, two a reply, the last reply carrying EOF. Replies come as 5-byte-header packets.
     */
    class CameraLink extends VLinkClient {
        final List<OnStreamRecvedListener> listeners = new ArrayList<>();
        final List<JSONObject> requests = new ArrayList<>();
        RandomAccessFile file;

        @Override public int newInterface() { return 7; }
        @Override public int releaseInterface(int cs) { return 0; }
        @Override public void addOnStreamRecvedListener(OnStreamRecvedListener l) { listeners.add(l); }
        @Override public void removeOnStreamRecvedListener(OnStreamRecvedListener l) { listeners.remove(l); }

        @Override
        public int send(int cs, byte tag, byte[] data, int offset, int len) {
            try {
                JSONObject req = new JSONObject(new String(data, offset, len));
                requests.add(req);
                if ("VFtpTokenOpen".equals(req.optString("REQ"))) {
                    JSONObject res = new JSONObject().put("RES", "VFtpTokenOpen").put("LID", req.getInt("LID")).put("ID", 5);
                    File f = new File(sdcard.getRoot(), new File(req.getString("Path")).getName());
                    if ("ReadFile".equals(req.getString("func")))
                        if (f.isFile()) file = new RandomAccessFile(f, "r"); else res.put("Errorcode", 2);
                    answer(tag, res.toString().getBytes());
                } else if ("VFtpToken".equals(req.optString("REQ")) && req.getInt("ID") == 5 && req.has("Pos")) {
                    byte[] bytes = new byte[req.getInt("Lens")];
                    file.seek(req.getInt("Pos"));
                    file.readFully(bytes);
                    List<byte[]> packets = new ArrayList<>();
                    for (int p = 0; p < bytes.length; p += 1024) {
                        byte[] pkt = new byte[8 + Math.min(1024, bytes.length - p)];
                        JCType.int2byte(5, pkt, 0);
                        JCType.int2byte(req.getInt("Pos") + p, pkt, 4);
                        System.arraycopy(bytes, p, pkt, 8, pkt.length - 8);
                        packets.add(pkt);
                    }
                    answer((byte) 0x92, packets.toArray(new byte[0][]));
                } else if ("VFtpToken".equals(req.optString("REQ")) && req.getInt("ID") == 5) {
                    String[] names = sdcard.getRoot().list();
                    JSONArray part = new JSONArray();
                    for (int i = 0; i < names.length; i++) {
                        if (names[i].endsWith(req.getString("Ext")))
                            part.put(names[i]);
                        if (part.length() == 2 || i == names.length - 1) {
                            JSONObject res = new JSONObject().put("RES", "VFtpToken").put("ID", 5).put("FileName", part);
                            answer(tag, (i == names.length - 1 ? res.put("EOF", 1) : res).toString().getBytes());
                            part = new JSONArray();
                        }
                    }
                }
                return len;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** One message: its packets numbered from 0, the last one marked. */
        private void answer(byte tag, byte[]... packets) {
            byte[] msg = new byte[0];
            for (int i = 0; i < packets.length; i++) {
                byte[] pkt = new byte[packets[i].length + 5];
                pkt[0] = tag;
                JCType.short2byte((short) i, pkt, 1);
                pkt[2] |= (byte) (i == packets.length - 1 ? 0x80 : 0);
                JCType.short2byte((short) packets[i].length, pkt, 3);
                System.arraycopy(packets[i], 0, pkt, 5, packets[i].length);
                byte[] all = new byte[msg.length + pkt.length];
                System.arraycopy(msg, 0, all, 0, msg.length);
                System.arraycopy(pkt, 0, all, msg.length, pkt.length);
                msg = all;
            }
            VLinkFrameBuffer parser = new VLinkFrameBuffer(1, null);
            parser.newParse();
            int n = parser.parse(msg, msg.length);
            for (OnStreamRecvedListener l : new ArrayList<>(listeners))
                for (int i = 0; i < n; i++)
                    l.OnStreamRecved(7, parser.baseFrameArray.get(i));
        }
    }

    private final List<Message> got = new ArrayList<>();
    private final Handler parent = new Handler(Looper.getMainLooper(), m -> {
        got.add(Message.obtain(m));
        return true;
    });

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
        CameraLink camera = new CameraLink();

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

    @Test
    public void remoteViewPlaysARecordingFromTheCamera() throws Exception {
        // 520 one-packet frames recorded through VLinkAviRecord, a key frame every 25
        String name = "5F5E1000_0015_.avi";
        VLinkAviRecord rec = new VLinkAviRecord(8192);
        rec.open(new File(sdcard.getRoot(), name).getPath());
        VLinkFrameBuffer ring = new VLinkFrameBuffer(4, null);
        for (int n = 0; n < 520; n++) {
            byte[] pkt = {0, 0, 0, 1, (byte) n, (byte) (n >> 8)};
            ring.add(pkt, 0, (short) 0, (short) pkt.length, (byte) (n % 25 == 0 ? 14 : 16), 1);
            rec.add(ring.get());
            ring.free();
        }
        rec.close();
        CameraLink camera = new CameraLink();

        VLinkRemoteVideo2DView view = new VLinkRemoteVideo2DView(RuntimeEnvironment.getApplication(), parent, camera, 640, 360);
        assertTrue(view.open("/mnt/sdmmc/usr/camvideo/", name));
        assertEquals(1, count(VLinkRemoteVideo2DView.MSG_OPEN_FILE_SUCCESS));
        assertEquals("ReadFile", camera.requests.get(0).getString("func"));
        assertEquals(520 * 40, view.getDuration());

        assertTrue(view.play());
        assertEquals(1, count(VLinkRemoteVideo2DView.MSG_FILE_EOF));
        assertEquals(3 + 520, camera.requests.stream().filter(r -> r.has("Pos")).count());
        // the decoder thread starts once 512 frames are buffered; pictures are numbered from frame 0
        for (int i = 0; i < 100 && count(VLinkRemoteVideo2DView.MSG_ONDRAW) < 2; i++)
            Thread.sleep(50);
        view.pause();
        List<Integer> drawn = new ArrayList<>();
        got.stream().filter(m -> m.what == VLinkRemoteVideo2DView.MSG_ONDRAW).forEach(m -> drawn.add(m.arg1));
        assertEquals(List.of(0, 1), drawn.subList(0, 2));

        // after the end of the file a seek reads again from the key frame at that time
        assertTrue(view.seek(100 * 40));
        assertEquals(2, count(VLinkRemoteVideo2DView.MSG_FILE_EOF));
        assertEquals(3 + 520 + 420, camera.requests.stream().filter(r -> r.has("Pos")).count());
        view.pause();
        shadowOf(Looper.getMainLooper()).idle();
        view.close();
    }
}
