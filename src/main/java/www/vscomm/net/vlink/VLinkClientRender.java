/*
 * Attaches to a VLinkClient as one logical interface: the constructor obtains a connid from
 * newInterface and registers a stream listener. Incoming frames tagged with that connid are
 * offered to every VLinkFrameBuffer added through addFrameBuffer, and MSG_ONDATA is posted to the
 * parent Handler so the owner can drain the buffers on its own thread. Every send is tagged with
 * the same connid. destroy detaches the listener, releases the interface and drops the buffer
 * list.
 */
package www.vscomm.net.vlink;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.common.VLinkFrameBuffer;

public class VLinkClientRender {

    /**
     * Used as Message.what; VLinkFtp's handler reacts only to MSG_ONDATA.
     */
    public static final int MSG_ONFRAME = 73660921;
    public static final int MSG_ONDATA = 73660922;
    /**
     * Assigned by vClient.newInterface(); the listener treats 0 as having no interface and drops
     * every frame.
     */
    public int connid;

    private Handler parentHandler;
    private VLinkClient vClient;
    /**
     * Set by destroy without the lock and checked before each frame, so callbacks already under
     * way stop handling new frames.
     */
    private boolean isExit;
    public ArrayList<VLinkFrameBuffer> vFrameList;

    public VLinkClientRender(VLinkClient client, Handler hand) {

        parentHandler = hand;
        vClient = client;
        connid = vClient.newInterface();

        isExit = false;

        vFrameList = new ArrayList<VLinkFrameBuffer>();

        // Registered last, after vFrameList exists, so a frame arriving at once finds the list
        // ready.
        vClient.addOnStreamRecvedListener(mOnStreamListener);
    }

    private VLinkClient.OnStreamRecvedListener mOnStreamListener = new VLinkClient.OnStreamRecvedListener() {

        @Override
        public void OnStreamRecved(int connid, VLinkFrameBuffer.Frame df) {

            if (VLinkClientRender.this.connid == 0) {
                return;
            }

            if ((isExit == false) && (VLinkClientRender.this.connid == connid)) {

                boolean isSuc = false;
                // Each frame goes to all buffers. One MSG_ONDATA is posted if at least one buffer
                // took it. arg1 carries the connid so a handler shared by several renders can
                // filter. The list is changed, and dropped at destroy, by other threads under the
                // render's lock.
                synchronized (VLinkClientRender.this) {
                    if (vFrameList != null)
                        for (VLinkFrameBuffer frameBuffer : vFrameList) {
                            if (frameBuffer.add(df)) isSuc = true;
                        }
                }
                if (isSuc && parentHandler != null) {
                    Message msg = parentHandler.obtainMessage();
                    msg.arg1 = connid;
                    msg.what = MSG_ONDATA;
                    parentHandler.sendMessage(msg);
                }
            }
        }
    };

    public void addFrameBuffer(VLinkFrameBuffer vFrame) {
        synchronized (this) {
            vFrameList.add(vFrame);
        }
    }

    /**
     * Removing a buffer that is not in the list leaves the list unchanged; any exception is
     * swallowed.
     */
    public void removeFrameBuffer(VLinkFrameBuffer vFrame) {
        synchronized (this) {
            try {
                vFrameList.remove(vFrame);
            } catch (Exception e) {

            }
        }
    }

    /**
     * isExit is set first so that callbacks stop at once. Nulling the list under the lock waits
     * for any callback still looping over the buffers, and the listener then skips the null list.
     * The render must not be used after this call.
     */
    public void destroy() {
        isExit = true;
        vClient.removeOnStreamRecvedListener(mOnStreamListener);
        vClient.releaseInterface(connid);
        synchronized (this) {
            vFrameList = null;
        }
    }

    public int startVideoStream(int channel, int enable) throws JSONException {
        return vClient.send(connid, VLinkCommand.startRealVideo(channel, enable));
    }

    /**
     * Uses channel 0 through the two-argument form, so VideoChannel is always sent.
     */
    public int startVideoStream(int enable) throws JSONException {
        return startVideoStream(0, enable);
    }

    /**
     * Sends the whole array, from offset 0 to buffer.length.
     */
    public int send(byte device, byte[] buffer) {
        return vClient.send(connid, device, buffer, 0, buffer.length);
    }

    public int send(byte device, byte[] buffer, int offset, int size) {
        return vClient.send(connid, device, buffer, offset, size);

    }

    public int send(byte device, byte[] buffer, int size) {
        return vClient.send(connid, device, buffer, 0, size);
    }

    public int sendJson(JSONObject json) {
        return vClient.send(connid, json);
    }

    /**
     * The device byte selects the target stream; VLinkFtp passes 0x91 for its JSON requests.
     */
    public int sendJson(byte device, JSONObject json) {
        return vClient.send(connid, device, json);
    }

}
