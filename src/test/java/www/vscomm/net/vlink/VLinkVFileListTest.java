package www.vscomm.net.vlink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;

/** The camera's list of recorded files, asked for and parsed through VLinkVFileList and VLinkFtp. */
@RunWith(RobolectricTestRunner.class)
public class VLinkVFileListTest {
    @Rule public TemporaryFolder sdcard = new TemporaryFolder();

    /**
     * The camera end of one link, in place of the native link (not to be had here): it grants
     * interface 7, answers a token open with token 5 and a token's directory request with the
     * names in its SD-card folder that end with the asked extension, two names a reply, the
     * last reply carrying EOF. Replies come back as the link hands them over: 5-byte packets.
     */
    class CameraLink extends VLinkClient {
        final List<OnStreamRecvedListener> listeners = new ArrayList<>();
        final List<JSONObject> requests = new ArrayList<>();

        @Override public int newInterface() { return 7; }
        @Override public int releaseInterface(int cs) { return 0; }
        @Override public void addOnStreamRecvedListener(OnStreamRecvedListener l) { listeners.add(l); }
        @Override public void removeOnStreamRecvedListener(OnStreamRecvedListener l) { listeners.remove(l); }

        @Override
        public int send(int cs, byte tag, byte[] data, int offset, int len) {
            try {
                JSONObject req = new JSONObject(new String(data, offset, len));
                requests.add(req);
                if ("VFtpTokenOpen".equals(req.optString("REQ")))
                    answer(tag, new JSONObject().put("RES", "VFtpTokenOpen").put("LID", req.getInt("LID")).put("ID", 5));
                else if ("VFtpToken".equals(req.optString("REQ")) && req.getInt("ID") == 5) {
                    String[] names = sdcard.getRoot().list();
                    JSONArray part = new JSONArray();
                    for (int i = 0; i < names.length; i++) {
                        if (names[i].endsWith(req.getString("Ext")))
                            part.put(names[i]);
                        if (part.length() == 2 || i == names.length - 1) {
                            JSONObject res = new JSONObject().put("RES", "VFtpToken").put("ID", 5).put("FileName", part);
                            answer(tag, i == names.length - 1 ? res.put("EOF", 1) : res);
                            part = new JSONArray();
                        }
                    }
                }
                return len;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        private void answer(byte tag, JSONObject json) {
            byte[] body = json.toString().getBytes();
            byte[] pkt = new byte[body.length + 5];
            pkt[0] = tag;
            JCType.short2byte((short) 0, pkt, 1);
            pkt[2] |= (byte) 0x80;
            JCType.short2byte((short) body.length, pkt, 3);
            System.arraycopy(body, 0, pkt, 5, body.length);
            VLinkFrameBuffer parser = new VLinkFrameBuffer(1, null);
            parser.newParse();
            parser.parse(pkt, pkt.length);
            for (OnStreamRecvedListener l : new ArrayList<>(listeners))
                l.OnStreamRecved(7, parser.baseFrameArray.get(0));
        }
    }

    @Test
    public void fileListParsedFromTheCameraAnswer() throws Exception {
        // date (8 hex digits), '_', duration (4 hex digits): 18 characters with the extension
        for (String name : new String[] {"5F5E3000_003C_.avi", "5F5E1000_0010_.avi", "notes.txt",
                "5F5E2000_0100_.avi", "short.avi"})
            new File(sdcard.getRoot(), name).createNewFile();
        CameraLink camera = new CameraLink();
        List<Integer> got = new ArrayList<>();
        Handler parent = new Handler(Looper.getMainLooper(), m -> {
            got.add(m.what);
            return true;
        });

        VLinkVFileList list = new VLinkVFileList(camera, parent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("GetFileList", camera.requests.get(0).getString("func"));
        assertEquals(List.of(VLinkVFileList.MSG_LIST_OK), got);
        assertEquals(3, list.size());
        assertEquals("5F5E1000_0010_.avi", list.get(0).fileName);
        assertEquals(0x5F5E1000L, list.get(0).date);
        assertEquals(0x10, list.get(0).duration);
        assertEquals(0x5F5E2000L, list.get(1).date);
        assertEquals(0x100, list.get(1).duration);
        assertEquals(0x5F5E3000L, list.get(2).date);
        list.destroy();
    }
}
