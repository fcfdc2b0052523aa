/*
 * Runs a token-based file-transfer exchange over one VLinkClientRender. tokenOpen sends
 * VFtpTokenOpen with this instance's local id (LID); the matching reply sets tokenid. getFiles,
 * mediasRead, readFile and tokenClose then carry that ID. Incoming frames land in a binary buffer
 * and a JSON buffer, and the render's MSG_ONDATA drives messageProcess on the Handler's thread.
 * There, replies and binary chunks reach OnEventCall only when their LID or ID matches this
 * instance. destroy closes the token and detaches everything.
 */
package www.vscomm.net.vlink;

import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;

public class VLinkFtp {


    public int sessionId;
    /**
     * Incremented by each constructor call, so successive instances get LIDs 1, 2, 3 and replies
     * can be told apart.
     */
    private static int global_self_tokenid = 0;
    private VLinkFrameBuffer binBuffer;
    private VLinkFrameBuffer jsonBuffer;
    private int self_tokenid;
    /**
     * 0 until a VFtpTokenOpen reply carrying a nonzero ID and no Errorcode arrives; requests sent
     * before then carry ID 0.
     */
    private int tokenid;
    public static final int EVENT_TOKENOPEN_ERROR = 1;
    public static final int EVENT_TOKENOPEN_SUCCESS = 2;
    public static final int EVENT_TOKENOPEN_FILE_OPEN_ERROR = 3;

    private Handler handler;
    private VLinkClient vLinkClient;
    private VLinkClientRender vRender;
    private String tokenPathName;

    private OnEventCall eventCallback;

    public void addEvent(OnEventCall eventCallback) {

        this.eventCallback = eventCallback;
    }

    public VLinkFtp(VLinkClient vClient) {
        global_self_tokenid++;
        this.self_tokenid = global_self_tokenid;
        this.tokenid = 0;
        vLinkClient = vClient;
        this.tokenPathName = " ";
        // Created with the no-argument Handler constructor, so it uses the Looper of the thread
        // that builds this object, and every callback runs on that thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }

        };
        vRender = new VLinkClientRender(vClient, handler);

        // The binary buffer is built with 0x92 and the JSON buffer with 0x91, the same byte that
        // the JSON requests below pass as their device.
        binBuffer = new VLinkFrameBuffer(1024, new byte[]{(byte) 0x92});
        jsonBuffer = new VLinkFrameBuffer(512, new byte[]{(byte) 0x91});

        vRender.addFrameBuffer(binBuffer);
        vRender.addFrameBuffer(jsonBuffer);
        // Client events reach the same handler, but messageProcess acts only on MSG_ONDATA.
        vLinkClient.registerEventHandle(handler);
    }

    /**
     * 打开或创建
     */
    public boolean tokenOpen(String func, String fileName) {
        // Returns true once the request is sent with a positive count; the outcome of the open
        // arrives later through OnEvent. For example, fileName "a.avi" opens
        // "/mnt/sdmmc/usr/camvideo/a.avi".
        this.tokenPathName = " ";
        String path = "/mnt/sdmmc/usr/camvideo/" + fileName;
        try {
            JSONObject json = new JSONObject();
            json.put("LID", self_tokenid);
            json.put("REQ", "VFtpTokenOpen");
            json.put("func", func);
            json.put("Path", path);
            int count = vRender.sendJson((byte) 0x91, json);
            if (count > 0) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 关闭一个令牌
     */
    public boolean tokenClose() {
        try {
            this.tokenPathName = " ";
            JSONObject json = new JSONObject();
            json.put("REQ", "VFtpTokenClose");
            json.put("ID", this.tokenid);
            int count = vRender.sendJson((byte) 0x91, json);
            if (count > 0) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean getFiles(String path, String specialFilters) {
        try {
            JSONObject json = new JSONObject();
            json.put("REQ", "VFtpToken");
            json.put("Path", path);
            json.put("Ext", specialFilters);
            json.put("ID", tokenid);
            int count = vRender.sendJson((byte) 0x91, json);
            if (count > 0) {
                return true;
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return false;
    }

    /**
     * MSG_ONDATA posted by a different render carries a different arg1 and is skipped. Binary
     * frames are drained before JSON frames.
     */
    private void messageProcess(Message msg) {
        switch (msg.what) {
            case VLinkClientRender.MSG_ONDATA:

                if (vRender.connid != msg.arg1) break;
                VLinkFrameBuffer.Frame df = binBuffer.get();
                while (df != null) { // 二进制

                    // The first 4 bytes carry the token id; the payload starts after them. A
                    // 100-byte frame gives OnByte 96 bytes from offset 4.
                    int id = JCType.byte2int(df.buffer, 0);
                    if (id == this.tokenid && eventCallback != null) { // 自身 token
                        eventCallback.OnByte(df.id, df.last, df.buffer, 4, df.size - 4);
                    }
                    // Frees every frame, whether or not it matched, so unmatched frames cannot
                    // fill the buffer.
                    binBuffer.free();
                    df = binBuffer.get();
                }

                df = jsonBuffer.get();
                while (df != null) { // json
                    try {
                        JSONObject json = new JSONObject(new String(df.buffer, 0, df.size));
                        // A frame without "RES" makes json.get throw; the catch is inside the
                        // loop, so that frame is still freed.
                        if ((eventCallback != null) && (json.get("RES") != null)) {
                            if (json.getString("RES").equals("VFtpTokenOpen")) {
                                // The LID check makes other VLinkFtp instances on the same client
                                // ignore this reply.
                                if (json.getInt("LID") == self_tokenid) {
                                    // Reply ID 0 means the open failed. A nonzero ID with a
                                    // nonzero Errorcode reports a file-open error, and tokenid
                                    // stays unchanged in both cases.
                                    if (json.getInt("ID") == 0) {
                                        eventCallback.OnEvent(EVENT_TOKENOPEN_ERROR);
                                    } else {

                                        int Errorcode = 0;
                                        try {
                                            // A missing or null Errorcode counts as 0, which is
                                            // success.
                                            if (!json.isNull("Errorcode")) {
                                                Errorcode = json.getInt("Errorcode");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (Errorcode == 0) {
                                            this.tokenid = json.getInt("ID");
                                            eventCallback.OnEvent(EVENT_TOKENOPEN_SUCCESS);
                                        } else {
                                            eventCallback.OnEvent(EVENT_TOKENOPEN_FILE_OPEN_ERROR);
                                        }
                                    }
                                }
                            } else {
                                // All other replies go to OnJson only when their ID equals the
                                // current tokenid; a reply without "ID" throws and is dropped.
                                if (this.tokenid == json.getInt("ID")) {
                                    eventCallback.OnJson(json);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonBuffer.free();
                    df = jsonBuffer.get();
                }
                break;
            default:
                break;
        }

    }

    /**
     * @param sessionId 会话ID
     */
    public boolean mediasRead(long read, int frames, int sessionId) {
        JSONObject json = new JSONObject();
        try {
            this.sessionId = sessionId;
            json.put("REQ", "VFtpToken");
            json.put("ID", this.tokenid);
            json.put("Read", read);
            json.put("Frames", frames);
            json.put("SessionID", sessionId);
            if (vRender.sendJson((byte) 0x91, json) > 0) {
                return true;
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return false;
    }

    public boolean readFile(int pos, int lens) {
        JSONObject json = new JSONObject();
        try {

            json.put("REQ", "VFtpToken");
            json.put("ID", this.tokenid);
            json.put("Pos", pos);
            json.put("Lens", lens);

            if (vRender.sendJson((byte) 0x91, json) > 0) {
                return true;
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取视频文件列表
     */
    public boolean getVideoFileList() {
        JSONObject json = new JSONObject();
        try {
            json.put("REQ", "GetFileList");
            json.put("Path", "/mnt/sdmmc/usr/camvideo/");
            json.put("Ext", ".avi");
            int count = vRender.sendJson(json);
            if (count > 0) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * The close request goes out while the render is still attached. The render is then destroyed,
     * and the handler is unregistered last.
     */
    public void destroy() {
        this.tokenClose();
        vRender.destroy();
        vLinkClient.unRegisterEventHandle(handler);
    }

    /**
     * All three callbacks run on the Handler's thread from messageProcess, and only once addEvent
     * has set a callback.
     */
    public interface OnEventCall {
        /**
         * 事件回调
         */
        public void OnEvent(int event);

        /**
         * JSON 数据回调
         */
        public void OnJson(JSONObject json);


        /**
         * 字节数组回调
         */
        public void OnByte(int id, int last, byte[] buffer, int offset, int size);
    }

}
