package standin;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;

import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.vlink.VLinkClient;

/**
 * Stands in for a camera's SD card reached over the camera link (the device, and the native link
 * under VLinkClient, can't be had here): the camera end of one link, for VLinkFtp's sessions.
 * It grants interface 7 and token 5 to each token open. A token opened with any func other than
 * "GetFileList" and "MediasRead" opens the file named in the request's Path, in its SD-card folder.
 * A token's request with Pos/Lens is answered with those bytes of the file (0x92 packets: token,
 * file offset, up to 1024 bytes), one with Ext with the folder's names ending in Ext, two a reply,
 * the last reply carrying EOF. A "MediasRead" token's Read is served from the folder's recordings,
 * named {@code <start date hex seconds>_<duration hex seconds>_.avi}: from the recording that
 * covers the date (or the next one), up to Frames movi chunks from the key frame at or before
 * it, at 25 fps; a Read of 0 goes on after the last read, into the next recording. The reply
 * {"RES":"Read",...,"Errorcode":0,"Date":seconds,"FPS":25} comes first, Errorcode 3 past the last
 * recording; then each chunk as the 0x92 packets of one frame (token, session id, up to 1024 bytes
 * of the chunk), the read's last packet carrying session 0. Other requests get no answer. Replies
 * reach the listeners as the link hands them over: packets with a 5-byte header.
 */
public class CameraSdCardLink extends VLinkClient {
    public final List<JSONObject> requests = new ArrayList<>();
    private final List<OnStreamRecvedListener> listeners = new ArrayList<>();
    private final File sdcard;
    private RandomAccessFile file;
    private String reading;
    private int next;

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
                String func = req.getString("func");
                if (!"GetFileList".equals(func) && !"MediasRead".equals(func))
                    if (f.isFile()) file = new RandomAccessFile(f, "r"); else res.put("Errorcode", 2);
                reading = null;
                answer(tag, res.toString().getBytes());
            } else if ("VFtpToken".equals(req.optString("REQ")) && req.getInt("ID") == 5 && req.has("Pos")) {
                byte[] bytes = new byte[req.getInt("Lens")];
                file.seek(req.getInt("Pos"));
                file.readFully(bytes);
                int pos = req.getInt("Pos");
                answer((byte) 0x92, packets(bytes, 0, bytes.length, o -> pos + o));
            } else if ("VFtpToken".equals(req.optString("REQ")) && req.getInt("ID") == 5 && req.has("Read")) {
                read(tag, req.getLong("Read"), req.getInt("Frames"), req.getInt("SessionID"));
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

    private void read(byte tag, long date, int frames, int session) throws Exception {
        String[] names = sdcard.list((dir, name) -> name.matches("[0-9A-F]{8}_[0-9A-F]{4}_\\.avi"));
        Arrays.sort(names);
        int r = 0, k = next;
        if (date == 0 && reading != null) {
            r = Arrays.asList(names).indexOf(reading);
        } else {
            while (r < names.length && start(names[r]) + Integer.parseInt(names[r].substring(9, 13), 16) <= date)
                r++;
            k = r < names.length ? (int) Math.max(0, date - start(names[r])) * 25 : 0;
        }
        byte[] avi = null;
        List<Integer> chunks = new ArrayList<>();
        for (; r < names.length; r++, k = 0) {
            avi = Files.readAllBytes(new File(sdcard, names[r]).toPath());
            chunks.clear();
            // the movi list: from 512 to the end its size at 504 gives, chunks padded to even
            for (int p = 512; p < 508 + JCType.byte2int(avi, 504); p += 8 + (JCType.byte2int(avi, p + 4) + 1 & ~1))
                chunks.add(p);
            if (k < chunks.size())
                break;
        }
        JSONObject res = new JSONObject().put("RES", "Read").put("ID", 5).put("SessionID", session).put("FPS", 25);
        if (r == names.length) {
            answer(tag, res.put("Errorcode", 3).put("Date", date).toString().getBytes());
            return;
        }
        if (date != 0)
            while (k > 0 && avi[chunks.get(k) + 3] != 'b')
                k--;
        reading = names[r];
        next = Math.min(k + frames, chunks.size());
        answer(tag, res.put("Errorcode", 0).put("Date", start(names[r]) + k / 25).toString().getBytes());
        List<byte[][]> frameList = new ArrayList<>();
        for (int i = k; i < next; i++) {
            int lens = 8 + JCType.byte2int(avi, chunks.get(i) + 4);
            boolean last = i == next - 1;
            frameList.add(packets(avi, chunks.get(i), lens, o -> last && o + 1024 >= lens ? 0 : session));
        }
        // The frames follow the reply, as from a camera: they reach the link after it is handled.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (byte[][] packets : frameList)
                answer((byte) 0x92, packets);
        });
    }

    /** bytes [from, from + lens) as 0x92 packets: token 5, then word(offset), then up to 1024 bytes. */
    private static byte[][] packets(byte[] bytes, int from, int lens, IntUnaryOperator word) {
        List<byte[]> packets = new ArrayList<>();
        for (int o = 0; o < lens; o += 1024) {
            byte[] pkt = new byte[8 + Math.min(1024, lens - o)];
            JCType.int2byte(5, pkt, 0);
            JCType.int2byte(word.applyAsInt(o), pkt, 4);
            System.arraycopy(bytes, from + o, pkt, 8, pkt.length - 8);
            packets.add(pkt);
        }
        return packets.toArray(new byte[0][]);
    }

    private static long start(String name) {
        return Long.parseLong(name.substring(0, 8), 16);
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
