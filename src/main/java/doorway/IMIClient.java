/*
 * Keeps one session to a device over three UDP IMISocket paths, one per entry of SERVERS. The
 * constructor builds the sockets and starts each loop. When all three have a stored TTL, the one
 * with the lowest TTL sends its first keepalive sooner. Sockets report back by posting to this
 * object's handler, where messageProcess keeps cliIsCnnected and device.connected in step and
 * passes status and data on to registered handlers. When one socket connects, messageProcess
 * destroys the others. Sends stamp a rising SN and write the same bytes to every socket still in
 * the list.
 */
package doorway;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class IMIClient {

    /**
     * Listeners for forwarded data and status; register and unregister lock this object and keep
     * the entries unique.
     */
    private ArrayList<Handler> handlerArrayList = null;
    /**
     * Starts with three sockets whose list index equals their mID, and shrinks to one once a
     * socket reports MSG_CONNECTED.
     */
    private ArrayList<IMISocket> socketsArrayList = null;
    /**
     * Selects which status sendMsgEvent broadcasts; it is set and cleared together with
     * device.connected.
     */
    private boolean cliIsCnnected = false;

    /**
     * MSG_CONNECTED, MSG_DISCONNECTED, MSG_STS_OFFLINE and MSG_NET_DATA arrive from IMISocket.
     * MSG_NET_DATA, MSG_STS_OFFLINE, MSG_STS_CONNECTED and MSG_STS_DISCONNECTED are passed on to
     * registered handlers.
     */
    public static final int MSG_CONNECTED = 990102;
    public static final int MSG_DISCONNECTED = 990103;
    public static final int MSG_TICKS = 990105;
    public static final int MSG_DATA = 990106;
    public static final int MSG_STS_CONNECTED = 990110;
    public static final int MSG_STS_DISCONNECTED = 990111;
    public static final int MSG_STS_ONLINE = 990113;
    public static final int MSG_STS_OFFLINE = 990112;
    public static final int MSG_STS_PWDERROR = 990114;
    public static final int MSG_CLIENT_IDLE = 990109;

    public static final int MSG_NET_DATA = 950110;

    // IMI servers (one port for all); runs and tests may point them elsewhere
    public static String[] SERVERS = {"203.0.113.1", "203.0.113.2", "203.0.113.3"};
    public static int SERVER_PORT = 65530;

    // IMI Client 协议标识（命令字）
    public static final byte TAGID_JSON = (byte) 0x90;

    private Context mCtx;
    private final String TAG = "IMIClient";

    /**
     * Random 8-character id for this client; keepalives send it while unconnected, and its first 8
     * bytes go into the session key text.
     */
    public String str_uuid = "";
    public String str_pwd;
    public String str_cid;
    IMISocket cur_sk = null;

    /**
     * Numeric client id that prefixes every datagram; received packets with a different id are
     * dropped.
     */
    public int ncid;

    public VDevice device = new VDevice();
    /**
     * Shared sequence counter: send increments it before stamping, connected keepalives stamp it
     * and then increment it, and a new connection resets it to 0.
     */
    public long tx_sn = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor, so all
     * socket events are processed on that thread.
     */
    public Handler handler;
    public boolean srv_droped;
    public boolean userConnected;

    public IMIClient(Context mCtx, String str_cid, String str_pwd) {
        this.mCtx = mCtx;
        handlerArrayList = new ArrayList<>();
        socketsArrayList = new ArrayList<>();
        str_uuid = getRandomString(8);
        this.str_pwd = str_pwd;
        this.str_cid = str_cid;
        // str_cid needs at least 16 characters: substring(10) must leave six characters for
        // str_cid_2_int6, and the key text copies 16 bytes.
        ncid = str_cid_2_int6(str_cid.substring(10));

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        IMISocket sk;
        IMISocket sk1;
        IMISocket sk2;
        sk = new IMISocket(this.mCtx, this.str_uuid, 0, this, SERVERS[0], SERVER_PORT);
        sk1 = new IMISocket(this.mCtx, this.str_uuid, 1, this, SERVERS[1], SERVER_PORT);
        sk2 = new IMISocket(this.mCtx, this.str_uuid, 2, this, SERVERS[2], SERVER_PORT);
        socketsArrayList.add(sk);
        socketsArrayList.add(sk1);
        socketsArrayList.add(sk2);

        // A TTL of 0 means nothing was stored for that server. For example, TTLs 120, 80 and 200
        // make socket 1 send its first keepalive after 50 ms and the others after 1000 ms; with
        // any TTL missing, all keep the default 1000 ms.
        int ok_cnt = 0;
        cur_sk = null;
        long best_score = 1000000;
        for (IMISocket so : socketsArrayList) {
            if (so.TTL > 0) {
                ok_cnt++;
            }
            if (so.TTL > 0 && so.TTL < best_score) {
                best_score = so.TTL;
                cur_sk = so;
            }
            Log.e("TTL=" + so.mID, "" + so.TTL);
        }
        if (ok_cnt >= 3 && cur_sk != null) {
            for (IMISocket so : socketsArrayList) {
                so.connect_delayms = 1000;
            }
            cur_sk.connect_delayms = 50;
        }
        // Each loop schedules the first keepalive and starts that socket's receive thread.
        sk.loop();
        sk1.loop();
        sk2.loop();
    }

    public void registerEventHandle(Handler handle) {
        synchronized (this) {
            if (!handlerArrayList.contains(handle)) {
                handlerArrayList.add(handle);
            }
        }
    }

    public void unRegisterEventHandle(Handler handle) {
        synchronized (this) {
            if (handlerArrayList.contains(handle)) {
                handlerArrayList.remove(handle);
            }
        }
    }

    /**
     * 销毁IMI客户端
     */
    public int destroy() {
        // Clears pending socket events before closing each socket, so no queued event is handled
        // after teardown.
        handler.removeCallbacksAndMessages(null);
        for (IMISocket so : socketsArrayList) {
            so.destroy();
        }
        return 0;
    }

    /**
     * Reads six base-36 digits, 0-9 then A-Z, with the first character most significant. For
     * example, "00001Z" gives 1*36 + 35 = 71.
     */
    public int str_cid_2_int6(String str) {
        int[] int_array = new int[6];
        for (int i = 0; i < 6; i++) {
            int ch = str.charAt(i);
            if (ch < 'A') {
                ch = str.charAt(i) - '0';
                int_array[5 - i] = ch;
            } else {
                ch = str.charAt(i) - 'A';
                int_array[5 - i] = ch + 10;
            }
        }
        int v = 0;
        int s = 1;
        for (int i = 0; i < 6; i++) {
            v += int_array[i] * s;
            s = s * 36;
        }
        return v;
    }

    /**
     * nextInt(63) yields indices 0 to 62, which covers the whole 63-character alphabet.
     */
    public static String getRandomString(int length) {
        String str = "_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(63);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    public void reconnect() {
        for (IMISocket so : socketsArrayList) {
            so.reconnect();
        }
    }

    /**
     * Posts MSG_STS_CONNECTED or MSG_STS_DISCONNECTED, chosen by cliIsCnnected, to each registered
     * handler under the registration lock.
     */
    public void sendMsgEvent() {
        synchronized (this) {
            if (handlerArrayList != null) {
                for (Handler handle : handlerArrayList) {
                    handle.sendEmptyMessage(cliIsCnnected ? MSG_STS_CONNECTED : MSG_STS_DISCONNECTED);
                }
            }
        }
    }

    /**
     * Increments tx_sn before stamping, so the first SN after a connection is 1; a JSONException
     * is only printed, and the message is still sent.
     */
    public boolean send(JSONObject json) {
        try {
            tx_sn++;
            json.put("SN", tx_sn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return send(json.toString());
    }

    /**
     * SN号已经存在，不再叠加产生新的SN号
     */
    public boolean resend(JSONObject json) {

        return send(json.toString());
    }

    /**
     * Queues the bytes on every socket in the list; a socket without a session key drops them.
     * Returns true in every case.
     */
    public boolean send(String dataJson) {
        for (IMISocket so : socketsArrayList) {
            so.write(dataJson.getBytes());
        }
        return true;
    }

    public boolean send(byte[] data) {
        for (IMISocket so : socketsArrayList) {
            so.write(data);
        }
        return true;
    }

    /**
     * Removes and destroys one non-matching socket per pass. Breaking after each removal restarts
     * the iteration, which avoids a ConcurrentModificationException.
     */
    void dropOtherClient(int mID) {
        IMISocket sk;
        if (socketsArrayList.size() <= 1) {
            return;
        }
        while (socketsArrayList.size() > 1) {
            for (IMISocket so : socketsArrayList) {
                if (so.mID != mID) {
                    sk = so;
                    socketsArrayList.remove(so);
                    sk.destroy();
                    break;
                }
            }
        }
    }
    /**
     * 消息处理函数
     */
    private void messageProcess(Message msg) {
        int mID = msg.arg2;
        // The first data received while the flags differ sets both to connected and broadcasts
        // that, before the payload is forwarded to each handler.
        if (msg.what == MSG_NET_DATA) {
            if (cliIsCnnected != device.connected) {
                cliIsCnnected = true;
                device.connected = true;
                sendMsgEvent();
            }
            for (Handler handle : handlerArrayList) {
                Message message = handle.obtainMessage();
                message.what = msg.what;
                message.obj = msg.obj;
                handle.sendMessage(message);
                Log.e("messageProcess:" + str_cid + "  " + ((byte [])msg.obj).length, "" + new String((byte[])msg.obj));
            }
        } else if (msg.what == MSG_STS_OFFLINE) {
            // MSG_STS_OFFLINE is forwarded only while the client is already flagged disconnected;
            // in every case both flags are then cleared and the status is broadcast.
            for (Handler handle : handlerArrayList) {
                if (!cliIsCnnected) {
                    handle.sendEmptyMessage(IMIClient.MSG_STS_OFFLINE);
                }
            }
            cliIsCnnected = false;
            device.connected = false;
            sendMsgEvent();
        } else if (msg.what == MSG_CONNECTED) {
            // msg.arg2 is the reporting socket's mID. While all three sockets remain, it equals
            // that socket's list index, and that socket is the one kept.
            if (socketsArrayList.size() > 1) {
                IMISocket sk = socketsArrayList.get(msg.arg2);
                dropOtherClient(msg.arg2);
            }
            cliIsCnnected = true;
            device.connected = true;
            sendMsgEvent();
        } else if (msg.what == MSG_DISCONNECTED) {
            cliIsCnnected = false;
            device.connected = false;
            sendMsgEvent();
        }
    }


}
