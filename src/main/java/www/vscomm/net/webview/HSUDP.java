/*
 * Runs one UDP session per device CID for the web page, and each public JSONObject method can be
 * called by name through updCall. create binds a local socket on a port remembered per CID,
 * connects it to the given server, registers the instance and starts a receive thread. connect
 * sends a plaintext handshake carrying a random local UUID. The reply's UUID feeds an MD5 session
 * key, after which keepAlive and sendJson encrypt with it and incoming data is decrypted and
 * passed to JavaScript callbacks. destroy or a socket error unregisters the session and ends the
 * thread, which closes the socket.
 */
package www.vscomm.net.webview;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.common.AesUtils;
import www.vscomm.net.common.JCType;


public class HSUDP {
    private static final String TAG = "HSUDP";
    /**
     * Holds live sessions by CID. create refuses a CID already present here, and updCall finds its
     * target instance here.
     */
    private static HashMap<String,HSUDP> map = new HashMap<String, HSUDP>();
    /**
     * Remembers the local port chosen for each CID. Entries stay after destroy, so a later create
     * for the same CID tries the same port first. Guarded by synchronizing on this map.
     */
    private static HashMap<String,Socket> socketMap = new HashMap<String, Socket>();
    /**
     * Holds the last port handed out. It is incremented before use, so the first new CID binds
     * port 50001.
     */
    static int basePort = 50000;

    private String mCID;
    private int tx_sn;
    /**
     * Numeric form of the CID from index 10 onward. It is written as the first four bytes of every
     * outgoing packet, and incoming packets must carry the same value.
     */
    private int ncid;
    private InetAddress mSrvAddr;
    private int mPort;
    private String uuid;
    private String pwd;
    /**
     * Session key set in recvPorcess from the handshake reply. While it is null, keepAlive refuses
     * to send and encrypted incoming data is dropped.
     */
    private byte[] devKey = null;
    /**
     * Declared volatile because destroy clears it from the caller's thread while the receive
     * thread loops on it.
     */
    private volatile boolean mRun = true;




    private DatagramSocket sock = null;
    private DatagramPacket recvPack = null;
    boolean udpConnected = false;

    public HSUDP(String cid) {
        mCID = cid;
        tx_sn = 0;
        sock = null;
        uuid = getRandomString(8);
        // The CID needs at least 16 characters, because substring(10) must leave six for the
        // conversion and the key derivation copies the CID's first 16 bytes.
        ncid = str_cid_2_int6(mCID.substring(10));       

    }

    /**
     * Mutable holder for a port number. create overwrites port when it has to bind elsewhere, so
     * the CID keeps the port that actually worked.
     */
    public static class Socket{
        int port;
        public Socket(int p){port = p;}
    }

    // Decodes six base-36 characters (0-9, A-Z), last character least significant.
    public int str_cid_2_int6(String cid_str)
    {
        int i = 0, ii = 0;
        int[] cid = new int[6];
        int res;

        for (i = 0; i<6; i++){
            // Characters below 65 are read as digits by subtracting 48. All others are read as
            // letters, with 'A' worth 10.
            res = cid_str.charAt(i);
            if (res<65)
                cid[5 - i] = res - 48;
            else
                cid[5 - i] = res - 65 + 10;
        }

        res = 0;
        // The weights ii run 1, 36, 36^2 ... 36^5, and cid[0] holds the last character, which
        // makes it least significant. For example, "000010" gives 1*36 = 36 and "00000Z" gives 35.
        for (i = 0, ii = 1; i<6; i++, ii *= 36){
            res += cid[i] * ii;
        }
        return res;
    }


    public static String getRandomString(int length){
        String str="_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random=new SecureRandom();
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<length;i++){
            // nextInt(63) picks an index from 0 to 62, so any of the 63 characters in str can
            // appear.
            int number=random.nextInt(63);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    } 

    /**
     * Returns a JSON status string: -2 for a missing field, 5 if the CID already has a live
     * session, -3 if the address cannot be resolved or the socket cannot be set up, and 0 once the
     * receive thread has started.
     */
    public static String create(JSONObject js)
    {
        HSUDP obj;
        int port;
        String pwd,cid,ip;
        try{
            cid = js.getString("cid");
            ip = js.getString("ip");
            port = js.getInt("port");
            pwd = js.getString("pwd");
        }catch(JSONException e){
            return "{\"errno\":-2,\"msg\":\"param error\"}";
        }
        obj = map.get(cid);
        if (obj!=null){
            Log.e(TAG,"exist");
            return "{\"errno\":5,\"msg\":\"exist\"}";
        }


        obj = new HSUDP(cid);
        synchronized(HSUDP.socketMap){
            Socket mysock = socketMap.get(cid);
            if (mysock==null){
                // A CID seen for the first time takes the port after basePort and keeps it in
                // socketMap.
                basePort++;mysock = new Socket(basePort);
                socketMap.put(cid,mysock);
                Log.i(TAG,"bind basePort="+basePort);
            }	
            try{
                obj.sock = new DatagramSocket(mysock.port);
            }catch (SocketException e)
            {
                // If the remembered port cannot be bound, ports are probed upward from basePort
                // until a bind succeeds, and the new port is stored for the CID. Probing gives up
                // once basePort reaches 65533.
                while(true){
                    if (basePort >= 65533)
                        break;

                    try{
                            basePort++;
                            obj.sock = new DatagramSocket(basePort);
                            mysock.port = basePort;
                            Log.i(TAG,"rebind basePort="+basePort);
                            break;
                    }catch (SocketException e1){
                        e1.printStackTrace();
                    }
                }
            }
        }

        try {
            obj.pwd = pwd;
            obj.mPort = port;
            obj.mSrvAddr = InetAddress.getByName(ip);
            obj.recvPack = new DatagramPacket(new byte[2048], 2048);
			obj.sock.setReuseAddress(true);
			// Connecting fixes the peer, so send can use packets without an address and receive
			// accepts datagrams only from that server.
			obj.sock.connect(obj.mSrvAddr,obj.mPort);
            obj.udpConnected = true;
            Log.e(TAG,"create");
        } catch (SocketException e0) {
            obj.udpConnected = false;
            obj.sock.close();
            Log.e(TAG, e0.toString());                         
             return "{\"errno\":-3,\"msg\":\"DatagramSocket error\"}";
        } catch (UnknownHostException e1){
            obj.udpConnected = false;
            obj.sock.close();
            Log.e(TAG, e1.toString());
            return "{\"errno\":-3,\"msg\":\"DatagramSocket error\"}";
        }


        // Registration happens only after a successful connect, so a failed attempt leaves no map
        // entry and the CID can be created again.
        map.put(cid,obj);
        obj.thread();
        return "{\"errno\":0}";
    }



    public void thread() {
        new Thread(){
            public void run(){
                try {
                    // The 100 ms timeout wakes the loop to re-check mRun, so destroy stops it
                    // within about one timeout.
                    sock.setSoTimeout(100);
                } catch (SocketException e1) {
                    e1.printStackTrace();
                    mRun = false;
                }

                while(mRun){
                    try {
                        sock.receive(recvPack);
                        int lens = recvPack.getLength();
                        if (lens <= 0) continue;
                        // recvPack's buffer is reused for every datagram; recvPorcess copies the
                        // payload out before the next receive overwrites it.
                        byte[] data = recvPack.getData();
                        recvPorcess(data,lens);
                    } catch (SocketTimeoutException e2){
                        continue;
                    } catch (IOException e3){
                        Log.e(TAG,"IOException");
                        e3.printStackTrace();
                        // The map entry is removed only if it still points to this instance, so a
                        // newer session under the same CID stays registered.
                        if (map.get(mCID) == HSUDP.this) map.remove(mCID);
                        mRun = false;
                        break;
                    }
                }
                // The socket is closed here by the receive thread, not by destroy.
                sock.close();
                sock = null;
                Log.e(TAG,"exit");
            }
        }.start();
    }

    public String connect(JSONObject js){
        try {
            JSONObject js2 = new JSONObject();
            js2.put("REQ", "KeepAlive");
            js2.put("UUID",uuid);
            byte[] data = js2.toString().getBytes();
            // Packet layout: a 4-byte ncid, a 2-byte command, then the JSON. The array has 64
            // spare bytes, but only the first 6 + data.length are sent.
            byte[] msg = new byte[64 + 6 + data.length];

            JCType.int2byte(ncid, msg, 0);
            JCType.short2byte((short) 0x7838, msg, 4);
            // The handshake payload is plaintext, since no key exists yet; recvPorcess builds the
            // key from the reply.
            System.arraycopy(data, 0, msg, 6, data.length);


            DatagramPacket pack = new DatagramPacket(msg,6+data.length);
            if(send(pack)) {
                Log.i(TAG,"connect");
                    return "{\"errno\":0}";
            }
        } catch (JSONException e) {
                e.printStackTrace();
        }
        return "{\"errno\":-1}";
    }

    public String keepAlive(JSONObject js){
        try {
            JSONObject js2 = new JSONObject();
            js2.put("REQ","KeepAlive");
            js2.put("SN", tx_sn);
            // tx_sn advances even when the devKey check below then rejects the call.
            tx_sn++;
            byte[] data = js2.toString().getBytes();
            byte[] msg = new byte[64+6+data.length];

            JCType.int2byte(ncid,msg,0);
            // Returns -1 until the handshake reply has set devKey.
            if (devKey == null) return "{\"errno\":-1}";
            JCType.short2byte((short)0x3838,msg,4);
            byte[] enc = AesUtils.aesEncrypt(data, 0, this.devKey);
            System.arraycopy(enc, 0, msg, 6, enc.length);
            DatagramPacket pack = new DatagramPacket(msg,6+enc.length);
            if(send(pack)) return "{\"errno\":0}";
        } catch (JSONException e){
            e.printStackTrace();
        }
        return "{\"errno\":-1}";
    }

    public boolean send(DatagramPacket pack){
        try {
            sock.send(pack);
            return true;
        } catch(IOException e){
            e.printStackTrace();
            return false;
        }
    }

    public String sendJson(JSONObject js){
        try {
            // Only the nested "js" object is sent. A missing "js" field or a send failure gives
            // -2, and a null encryption result gives -1.
            byte[] data = js.getJSONObject("js").toString().getBytes();
            Log.e(TAG,js.toString());

            byte[] enc = AesUtils.aesEncrypt(data, 0, this.devKey);
            if (enc == null) return "{\"errno\":-1}";
            byte[] msg = new byte[6+enc.length];
            System.arraycopy(enc,0,msg,6,enc.length);
            int psize = 6 + enc.length;
            JCType.int2byte(ncid,msg,0);
            JCType.short2byte((short)0x3838,msg,4);

            DatagramPacket pack = new DatagramPacket(msg,psize);
            if (send(pack)) return "{\"errno\":0}";
        } catch (JSONException e){
            e.printStackTrace();
        }
        return "{\"errno\":-2}";
    }

    public String destroy(JSONObject js){
        // Only the registration and the run flag are cleared here. The receive thread closes the
        // socket, and the CID's port stays in socketMap for reuse.
        map.remove(mCID);
        mRun = false;
        Log.e(TAG,"destroy:"+mCID);
        return "{\"errno\":0}";
    }

    public String checkValued(JSONObject js){

        // Reports whether the receive loop is still meant to run. It turns -1 after destroy or a
        // socket error.
        if (mRun){
            return "{\"errno\":0}";
        }
        return "{\"errno\":-1}";
    }

    public static String updCall(JSONObject js){
        HSUDP obj;
        String key;

        try {
            key = js.getString("cid");
            String func = js.getString("call");
            obj = map.get(key);
            // Only "create" may run without an existing session. create is static, so the null
            // target passed to invoke is ignored.
            if (obj==null && !func.equals("create")){
                return "{\"errno\":-10000,\"msg\":\"no object\"}";
            }

            Class<?> cls = HSUDP.class;
            try {
                // getMethod finds only public methods taking one JSONObject. For example,
                // {"cid":…, "call":"keepAlive"} invokes keepAlive on that CID's session.
                // getHostAddr takes no argument, so it cannot be reached this way. Any reflection
                // failure, or an exception thrown inside the called method, falls through to
                // -10001.
                Method mf = cls.getMethod(func, new Class<?>[]{JSONObject.class});
                return ((String)mf.invoke(obj, new Object[]{js}));
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{\"errno\":-10001}";
    }

    private void recvPorcess(byte[] msg, int lens) {
        String str;
        byte[] data;

        // Packets of 6 bytes or fewer have no payload after the header and are ignored, as are
        // packets whose ncid belongs to another session.
        if (lens <= 6) return;
        int ncid = JCType.byte2int(msg, 0);
        short cmd = JCType.byte2short(msg, 4);

        if (this.ncid != ncid) return;

        // Bit 0x4000 is split off as a flag and the low 14 bits form the command. For example,
        // 0x7839 gives ops 0x4000 and cmd 0x3839 (the plaintext handshake reply branch), while
        // 0x3839 gives ops 0 and takes the encrypted branch.
        short ops = (short)(cmd & 0x4000);
        cmd = (short)(cmd & 0x3fff);
        data = new byte[lens - 6];
        System.arraycopy(msg, 6, data, 0, data.length);

        Log.e(TAG, "cmd=" + String.format("%x", cmd) + " lens=" + lens);

        if (cmd == 0x3839) {
            if (ops > 0) {
                JSONObject js;
                try {
                    js = new JSONObject(new String(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (!js.has("UUID")) return;
                try {
                    str = js.getString("UUID");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // The remote UUID must be exactly 8 characters, because the key input reserves 8
                // bytes for it.
                if (str.length() != 8) return;

                // Session key: md5(cid[16] + pwd + local uuid[8] + remote uuid[8])
                byte[] txt = new byte[pwd.length() + 16 + 8 + 8];
                int n = 0;
                System.arraycopy(mCID.getBytes(), 0, txt, n, 16);
                n += 16;
                System.arraycopy(pwd.getBytes(), 0, txt, n, pwd.length());
                n += pwd.length();

                System.arraycopy(uuid.getBytes(), 0, txt, n, 8);
                n += 8;
                System.arraycopy(str.getBytes(), 0, txt, n, 8);

                this.devKey = AesUtils.md5(txt);

                // Tells the page the key is ready; keepAlive and sendJson can succeed only from
                // this point.
                JavaScriptMethod.jsCallback("HSUDP.onConnected", "{\"cid\":\"" + mCID + "\",\"uid\":\"" + uuid + "\"}");
            } else {
                // Encrypted payloads arriving before the handshake completes are dropped.
                // Decrypted JSON is tagged with cid so the page can tell sessions apart.
                if (devKey == null) return;
                try {
                    byte[] orig = AesUtils.aesDecrypt(data, 0, this.devKey);
                    if (orig == null) return;

                    JSONObject js = new JSONObject(new String(orig));
                    js.put("cid", mCID);
                    JavaScriptMethod.jsCallback("HSUDP.onMessage", js.toString());
                } catch (Exception e){
                    e.printStackTrace();
                    Log.e("AesDecError", "recvPorcess from <= "+data.length);
                }
            }
        } else if (cmd == 0x3938){
            JavaScriptMethod.jsCallback("HSUDP.onOffline", "{\"cid\":\"" + mCID+"\"}");
        }
    }

    /**
     * Returns the first local address whose text contains the prefix fixed in the code. It returns
     * an empty string if none matches or the interfaces cannot be listed.
     */
    public String getHostAddr(){
        String hostAddr = "";
        Enumeration<NetworkInterface> nifs;
        try {
            nifs = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : Collections.list(nifs)){
                Enumeration<InetAddress> nifAddresses = nif.getInetAddresses();
                for(InetAddress addr:Collections.list(nifAddresses)){
                    if(addr.toString().indexOf("192.168.8.")>=0){
                        Log.i("nifAddresses==>",addr.toString());
                        hostAddr = addr.getHostAddress();
                        return hostAddr;
                    }
                }
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
        return hostAddr;
    }
}
