/*
 * Runs one UDP path from the client to one server address. It has a receive thread, a Handler that
 * drives keepalives and sends, and a single-thread executor that does the blocking socket sends.
 * Every datagram starts with a 6-byte header, the client's ncid in 4 bytes and a 2-byte command,
 * and received packets with another id are dropped. Until a connect reply arrives, keepalives
 * carry the client UUID as plain JSON. The reply's device UUID completes the key text that
 * AesUtils.md5 turns into devKey, and later payloads are AES-encrypted. A timed test packet
 * measures the line TTL, which is stored per server address.
 */
package doorway;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.vscomm.net.common.AesUtils;
import www.vscomm.net.common.JCType;

public class IMISocket {
    public int mID;
    private Context mCtx;
    private IMIClient mClient;
    /**
     * A single worker runs the sends off the handler thread and sends packets in the order they
     * were queued.
     */
    private ExecutorService pool;
    /**
     * Set by destroy; it ends both loops of the receive thread.
     */
    private boolean isExit;

    /**
     * Created in the constructor, so it runs on the constructing thread's Looper, and
     * messageProcess always runs there.
     */
    private Handler handler;

    private static final int MSG_WRITE = 0;
    private static final int MSG_BIND_CLIENT = 1;
    private static final int MSG_DROP_SRV = 2;
    private static final int MSG_WRITE_KEEPALIVE = 3;
    private static final int MSG_TEST = 4;
    /**
     * 14400 fits in a short, and it survives recvPorcess's 0x3fff mask (16383), so a reply with
     * this command matches the test branch.
     */
    private final int IMI_Client_Test = 4*60*60; // 测试包的命令字，同时作为两次测试的间隔，单位 S

    private DatagramSocket mSock;
    private InetAddress srvAddr;
    /**
     * Reused for every receive; a datagram longer than 1024 bytes is truncated to the buffer.
     */
    private DatagramPacket recvPack;


    /**
     * Null until the first connect reply. While it is null, writes are dropped and connected
     * keepalives are skipped.
     */
    private byte[] devKey = null;
    public int connectCount = 0;
    /**
     * Keepalive tick period in ms. It grows by 100 per tick while under 10000; for example,
     * starting from 1000 it reaches 10000 after 90 ticks.
     */
    public int connect_delayms = 1000;
    private boolean isConnected = false;
    /**
     * Boot-clock time when the next keepalive is due; 0 makes the next tick send one.
     */
    private long keep_alive_next_ms = 0;
    /**
     * Boot-clock deadline for hearing from the server; if a sending tick finds it passed, it
     * reports a disconnect.
     */
    private long keep_alive__ms = 0;
    /**
     * Counts test packets sent. Ticks call ttlCmd only while it is 0, so no test follows the first
     * one sent.
     */
    private int ttl_id = 0;
    /**
     * Boot-clock seconds after which a new line test is due; it stays 0 when nothing is stored.
     */
    public long TTL_TME = 0;
    /**
     * Measured round trip in ms; IMIClient's constructor ranks sockets by it.
     */
    public long TTL = 0;
    private long send_ttl = 0;
    private String uuid;
    private int port;
    private String mip;

    public IMISocket(Context ctx, String uuid, int id, IMIClient client, String ip, int port) {
        this.uuid = uuid;
        mID = id;
        mCtx = ctx;
        mClient = client;
        pool = Executors.newSingleThreadExecutor();
        isExit = false;
        mip = ip;
        this.port = port;
        srvAddr = null;
        connect_delayms = 1000;
        getTTL(mCtx);
        recvPack = new DatagramPacket(new byte[1024], 1024);
        try {
            mSock = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
    }

    /**
     * 获取TTL值
     */
    public void getTTL(Context ctx) {
        // Leaves TTL and TTL_TME at 0 when no value is stored, and reads TTL_TME only if a TTL
        // value exists.
        String read = GlobalValue.Read(ctx, "IMIConnectTTL_"+mip);
        if (read.equals("")) {
            return;
        }
        TTL = Integer.parseInt(read);
        String imiConnectTTL = GlobalValue.Read(ctx, "IMIConnectTME_"+mip);
        if (imiConnectTTL.equals("")) {
            return;
        }
        TTL_TME = Integer.parseInt(imiConnectTTL);
    }

    /**
     * Stores both values as decimal strings under keys suffixed with the server address, which
     * getTTL reads back on the next start.
     */
    public void writeTTL(Context ctx,int t,int ti) {
        GlobalValue.Write(ctx, "IMIConnectTTL_"+mip, ""+t);
        GlobalValue.Write(ctx, "IMIConnectTME_"+mip, ""+ti);
    }

    /**
     * The receive thread retries name resolution every 5 s and then blocks on receive. After an
     * IOException it pauses 1 s; once destroy closes the socket and sets isExit, the loop ends.
     */
    public void loop() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_WRITE_KEEPALIVE);
            }
        }, connect_delayms);
        new Thread() {
            @Override
            public void run() {
                while(!isExit) {
                    try {
                        srvAddr = InetAddress.getByName(mip);
                        break;
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        try {Thread.sleep(5000);} catch (InterruptedException e1) {e1.printStackTrace();}
                    }
                }
                while (!isExit) {
                    try {
                        mSock.receive(recvPack);
                        if (recvPack.getLength() > 0) {
                            byte[] data = recvPack.getData();
                            // Passes the shared buffer and its length; recvPorcess copies the
                            // payload out before the next receive overwrites it.
                            recvPorcess(data, recvPack.getLength());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            Log.e("err", "ip:=>" + mip);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Zeroing the due time makes the next keepalive tick send at once.
     */
    public void reconnect() {
        keep_alive_next_ms = 0;
    }

    private void messageProcess(Message msg) {

        int ncid;
        // Test packet of 10 bytes: ncid, the test command, then the current ttl_id.
        if (msg.what == MSG_TEST) {
            ncid = mClient.ncid;

            byte[] bytes = new byte[10];
            JCType.int2byte(ncid, bytes, 0);
            JCType.short2byte((short) IMI_Client_Test, bytes, 4);
            JCType.int2byte(ttl_id, bytes, 6);
            ttl_id++;
            final DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, srvAddr, this.port);
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 发送归端包，测试
                        mSock.send(sendPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (msg.what == MSG_WRITE) {
            ncid = mClient.ncid;
            final byte[] rawb = (byte[]) msg.obj;
            if (devKey == null) {
                return;
            } // 已连接需要使用加密传输
            byte[] aes = AesUtils.aesEncrypt(rawb,0,devKey);
            if (aes == null) {return;}
            byte[] bytes = new byte[aes.length + 6];
            System.arraycopy(aes,0,bytes,6,aes.length);
            int size = 6 + aes.length;
            JCType.int2byte(ncid, bytes, 0);
            JCType.short2byte((short)0x3838, bytes, 4);

            final DatagramPacket sendPacket = new DatagramPacket(bytes, size, srvAddr, this.port);
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e("sendPacket", "" + new String(rawb));
                        mSock.send(sendPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                        notify_disconnect();
                        keep_alive_next_ms = 0;
                    }
                }});
        } else if (msg.what == MSG_WRITE_KEEPALIVE) {
            if (srvAddr == null) {
                return;
            }
            // The line test goes out alongside the keepalive, and only while no test has been sent
            // yet.
            if (ttl_id == 0) {
                ttlCmd();
            } // 发送包括归端包一起。

            // Acts only after the due time has passed; if the receive deadline has passed too, it
            // reports a disconnect first.
            if (keep_alive_next_ms < bootTime()) {
                if (keep_alive__ms < bootTime()) {
                    notify_disconnect();
                }
                keep_alive_next_ms = bootTime() + connect_delayms;
                final JSONObject json = new JSONObject();
                try {
                    json.put("REQ", "KeepAlive");
                    // Unconnected keepalives carry the UUID in plain JSON; connected ones carry
                    // the current tx_sn and are encrypted.
                    if (!isConnected){
                        json.put("UUID", uuid);
                    } else {
                        json.put("SN", mClient.tx_sn);
                        mClient.tx_sn++;
                    }
                    byte[] send_bytes = json.toString().getBytes();
                    // The buffer leaves 64 spare bytes so that cipher text up to 64 bytes longer
                    // than the JSON fits; only len + 6 bytes are sent.
                    byte[] bytes = new byte[6 + 64 + send_bytes.length];
                    JCType.int2byte(mClient.ncid, bytes, 0);
                    int len = 0;
                    if (!isConnected) {
                        JCType.short2byte((short) 0x7838, bytes, 4);

                        System.arraycopy(send_bytes, 0, bytes, 6, send_bytes.length);
                        len = send_bytes.length;
                    } else {
                        if (devKey == null) {return;} // 已连接需要使用加密传输
                        JCType.short2byte((short)0x3838, bytes, 4);
                        byte[] aes = AesUtils.aesEncrypt(send_bytes,0,devKey);
                        System.arraycopy(aes,0,bytes,6,aes.length);
                        len = aes.length;
                    }

                    final DatagramPacket sendPacket = new DatagramPacket(bytes, len + 6, srvAddr, this.port);
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mSock.send(sendPacket);
                            } catch (IOException e) {
                                e.printStackTrace();
                                notify_disconnect();
                                // Clearing the deadline makes the next due tick report a
                                // disconnect; the retry is due 500 ms later.
                                keep_alive__ms = 0;
                                keep_alive_next_ms = bootTime() + 500;
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (connect_delayms < 10000) {
                connect_delayms += 100;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(MSG_WRITE_KEEPALIVE);
                }
            }, connect_delayms);
        }
    }

    /**
     * Acts only when moving from connected to disconnected, so repeated failures post
     * MSG_DISCONNECTED once. It also makes the next tick send a keepalive.
     */
    void notify_disconnect() {
        if (isConnected) {
            isConnected = false;
            keep_alive_next_ms = 0;
            mClient.handler.sendEmptyMessage(IMIClient.MSG_DISCONNECTED);
        }
    }

    /**
     * Uses a monotonic ms clock since boot, so changes to the wall clock do not shift the timers.
     */
    private long bootTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Same alphabet and method as IMIClient.getRandomString.
     */
    public static String getRandomString(int length){
        String str = "_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < length; i++){
            int number = random.nextInt(63);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 接收处理消息
     */
    private void recvPorcess(byte[] buf, int len) {
        // A packet must hold more than the 6-byte header.
        if (len <= 6) {
            return;
        }
        int cid = JCType.byte2int(buf, 0);
        short cmd = JCType.byte2short(buf, 4);
        if (mClient.ncid != cid) {
            return;
        }
        // Bit 0x4000 flags an ack, and the low 14 bits are the command. For example, 0x7839 gives
        // ack 0x4000 and command 0x3839.
        short ack = (short)(cmd & 0x4000);
        cmd = (short)(cmd & 0x3fff);
        byte[] data = new byte[len - 6];
        System.arraycopy(buf, 6, data, 0, data.length);
        // Any packet with this command marks the socket and the device connected before the other
        // checks run.
        if (cmd == (short)0x3839) {
            boolean wasConnected = isConnected;
            isConnected = true;
            mClient.device.connected = true;

            // An ack must carry an 8-character UUID. Each valid ack restarts the timers (next
            // keepalive in 5 s, deadline in 15 s) and rebuilds devKey. Only an ack received while
            // disconnected resets tx_sn and posts MSG_CONNECTED.
            if (ack > 0) {
                JSONObject recObj;
                try {
                    recObj = new JSONObject(new String(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (!recObj.has("UUID")) // 缺少参数
                    return;
                String devUuid = "";
                try {
                    devUuid = recObj.getString("UUID");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (devUuid.length() != 8) {
                    return;
                }
                keep_alive_next_ms = bootTime() + 5000;
                keep_alive__ms = bootTime() + 15000;

                // Key text is 16 bytes of str_cid, then the password, then the client and device
                // UUIDs at 8 bytes each; a 6-character password gives 16 + 6 + 8 + 8 = 38 bytes.
                byte[] keyText = new byte[16 + mClient.str_pwd.length() + 8 + 8];
                // 由CID、密码、本端UUID和设备UUID生成会话密钥
                System.arraycopy(mClient.str_cid.getBytes(),0,keyText,0,16);
                System.arraycopy(mClient.str_pwd.getBytes(),0,keyText,16,mClient.str_pwd.length());
                int pos = 16+mClient.str_pwd.length();System.arraycopy(mClient.str_uuid.getBytes(),0,keyText,pos,8);
                pos += 8;
                System.arraycopy(devUuid.getBytes(),0,keyText,pos,8);
                devKey = AesUtils.md5(keyText);

                if (wasConnected) { return; }
                mClient.tx_sn = 0;

                Message msg = mClient.handler.obtainMessage();
                msg.what = IMIClient.MSG_CONNECTED;
                msg.arg2 = this.mID;
                mClient.handler.sendMessage(msg);

                Log.e("AESKEY", "ID:"+mID+"  CID:"+mClient.str_cid+"  CUUID:"+mClient.str_uuid+"  DUUID:"+devUuid);
            }else {
                if (devKey == null) {return;} // 下发的数据需要解密
                byte [] plain = AesUtils.aesDecrypt(data,0,devKey);
                if (plain == null) {
                    Log.e("AesDecError", "recvPorcess from <= " + new String(data));
                    return;
                }
                keep_alive_next_ms = bootTime() + 5000;
                keep_alive__ms = bootTime() + 15000;
                Message msg = mClient.handler.obtainMessage();
                msg.what = IMIClient.MSG_NET_DATA;
                msg.arg1 = cmd;
                msg.arg2 = this.mID;
                msg.obj = plain;
                mClient.handler.sendMessage(msg);
            }
        } else if (cmd == (short)0x3938) { // 设备断开了
            mClient.handler.sendEmptyMessage(IMIClient.MSG_STS_OFFLINE);
            keep_alive_next_ms = bootTime() + 5000;
            isConnected = false;
        } else if (cmd == (short)0x3A38) {

        } else if (cmd == (short)IMI_Client_Test) { // 归端包
            // TTL is the ms elapsed since ttlCmd queued the test. The next test becomes due 14400
            // s later, and both values are stored.
            TTL = bootTime() - send_ttl;
            TTL_TME = bootTime() / 1000 + IMI_Client_Test; // 4小时后再测一次线路
            writeTTL(mCtx, (int)TTL,(int)TTL_TME);
        }
    }

    /**
     * send_ttl is stamped when the test is queued, so the measured TTL also includes handler queue
     * time.
     */
    public void ttlCmd(){
        if ( TTL_TME < bootTime()/1000) {
            handler.sendEmptyMessage(MSG_TEST);
            send_ttl = bootTime();
        }
    }

    /**
     * Hands the bytes to the handler thread and returns true even if the packet is dropped later
     * for lack of a key.
     */
    public boolean write(byte[] obj) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_WRITE;
        msg.arg1 = mClient.ncid;
        msg.obj = obj;
        handler.sendMessage(msg);
        return true;
    }

    /**
     * Closing the socket wakes the receive thread's blocking receive, so the thread can see
     * isExit.
     */
    public boolean destroy() {
        Log.e("IMISocket", "destroy ip =>" + mip);
        isExit = true;
        pool.shutdown();
        handler.removeCallbacksAndMessages(null);
        mSock.close();
        return true;
    }
}
