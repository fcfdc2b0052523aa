package standin;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.vlink.VLinkClient;

/**
 * Stands in for a camera's SD card reached over the camera link (the device, and the native link
 * under VLinkClient, can't be had here): the camera end of one link, for VLinkFtp's sessions.
 * It grants interface 7 and token 5 to each token open; a "ReadFile" token opens the named file
 * of its SD-card folder. A token's request with Pos/Lens is answered with those bytes of the file
 * (0x92 packets: token, file offset, up to 1024 bytes), one with Ext with the folder's names
 * ending in Ext, two a reply, the last reply carrying EOF; other requests get no answer. Replies
 * reach the listeners as the link hands them over: packets with a 5-byte header.
 */
public class CameraSdCardLink extends VLinkClient {
    public final List<JSONObject> requests = new ArrayList<>();
    private final List<OnStreamRecvedListener> listeners = new ArrayList<>();
    private final File sdcard;
    private RandomAccessFile file;

    public CameraSdCardLink(File sdcard) {
        this.sdcard = sdcard;
    }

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
                File f = new File(sdcard, new File(req.getString("Path")).getName());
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
            } else if ("VFtpToken".equals(req.optString("REQ")) && req.getInt("ID") == 5 && req.has("Ext")) {
                String[] names = sdcard.list();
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
            throw new IllegalStateException(e);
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
