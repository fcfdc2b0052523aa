/*
 * Bridges a shared BLE link to a web-view page. Scanning, connecting and 20-byte chunked sends go
 * through the BLE instance, whose events arrive on this object's Handler and become JSON reports
 * (device list, connect status) that BLEConfig_onEvent passes to JavaScript. Most static builders
 * frame device commands with a 0x55 marker, a rolling gdoor_index byte and a CRC8 trailer; key
 * requests and secure commands also replace the stored password with an MD5 digest. Secure
 * commands rely on initPwd having filled the password and on a 16-byte key reply having set
 * bleRandKey and secureIndex. Incoming data takes one of two paths: bleRecv joins text fragments
 * into a JSON object, while bleRecvPacket joins up to five sequenced packets and hands them to
 * bleProcessRecvData, which posts Handler messages. All of this protocol state is static, so every
 * instance and caller shares it.
 */
package www.vscomm.net.ble;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.common.JCType;
import www.vscomm.net.webview.JavaScriptMethod;

public class BLECFG {
    //************************************** BLE communication module
    //Variable delarations
    static String TAG = "BLETAG";
    /**
     * Keyed by advertised name, so devices sharing a name appear once; each BLEDevice holds only
     * that name, and ble.devBDInfo is looked up by the same key when the list is reported.
     */
    public HashMap<String, BLEDevice> bleDevMap = new HashMap<String, BLEDevice>();
    private long updatems = 0L;
    private static BLECFG singleton;

    static final byte SYNC_FLAG = (byte)0x80;
    private static final byte CMD_SIZE = 4;
    /**
     * Holds the index byte of the last reply passed to processRecvedData, taken from the byte
     * after the 0x55 marker.
     */
    static byte gdoor_sync_index = 0;
    /**
     * Rolling sequence byte placed in outgoing commands; each builder increments it but wraps at
     * its own limit (239 to 1, or 0x70, 0x78, 0x7D, 0xE0 to 0), so the value one builder leaves is
     * where the next continues.
     */
    static byte gdoor_index = 0;
    /**
     * Always 16 bytes, zero padded by initPwd; key requests and secure commands use it only as MD5
     * input and overwrite it with the digest before returning.
     */
    private static byte blePwd16[] = new byte[16];  //Password
    /**
     * Bit 0 of the first reassembled byte; when set, the receiver expects 23 more bytes than the
     * length byte states.
     */
    static final byte MD5_FLAG = 0x01;
    /**
     * Filled from a 16-byte key reply; secure commands hash it, but their returned length stops at
     * offset 23, where the CRC overwrites its first byte, so the key is not part of the frame.
     */
    private static byte bleRandKey[] = new byte[16];    //The key
    /**
     * Written low byte then high byte at offsets 21 and 22 of secure commands; reset to 1 when a
     * new key arrives and wraps from 30000 to 0.
     */
    static short secureIndex = 0;  //Serial number of security orders
    public static final byte ACK_FLAG = (byte)0x80;

    //Secure packet complete defines
    private static final int SECURE_PACK_SIZE = 19;     //Each secure cmd supports 19 bytes
    /**
     * Up to five 19-byte packets make one incoming message, though bleRecvPacket rejects any
     * expected length above 64 bytes.
     */
    private static final int CACHE_MAX = 5;
    /**
     * Low seven bits of byte 0 in each outgoing packet; counts 0 to 120 and wraps, so it never
     * reaches the start-flag bit.
     */
    private static byte blePackIndex = 0; //Packet sequence number
    /**
     * Each 21-byte row holds up to 19 payload bytes at 0 to 18; index 20 (SECURE_PACK_SIZE+1) is
     * the filled flag, and index 19 is spare.
     */
    private static byte blePacketBuffer[][] = new byte[CACHE_MAX][SECURE_PACK_SIZE+1+1];

    /**
     * Whole-second time of the previous packet; a long enough gap drops any partly assembled
     * message.
     */
    private static long prevdate = 0;
    /**
     * Sequence number of the start packet of the message being assembled; -1 means none is open
     * and the next packet must carry the start flag.
     */
    private static int minIndex = -1;

    /**
     * Collects text fragments until a closing brace; recvlens is the fill count, and -1 means
     * fragments are dropped until one begins with an opening brace.
     */
    static byte bleBufferArray[] = new byte[2048];
    static int recvlens = -1;

    /**
     * The no-argument Handler binds to the looper of the thread creating this object, so
     * messageProcess and the delayed work in send run on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            messageProcess(msg);
            super.handleMessage(msg);
        }
    };

    /**
     * Shared instance from BLE.getInstance; its scan list (mLeDevices) and device info (devBDInfo)
     * are read directly when reporting.
     */
    private BLE ble;

    /**
     * The shared BLE instance is stopped and disconnected before this handler takes its messages;
     * BLE_MSG_RELOAD then lists devices already found by an earlier scan.
     */
    public BLECFG(Context context){
        ble = BLE.getInstance(context);
        ble.scanEnable(false);
        ble.disconnect();
        // The handler is attached before RELOAD is queued, so the first report comes from this
        // instance once its thread's looper runs the message.
        ble.setHandler(handler);
        handler.sendEmptyMessage(BLE.BLE_MSG_RELOAD);
    }

    /**
     * Enabling clears both the local name map and the BLE scan list, so a new scan reports only
     * devices found afresh; disabling keeps what was found.
     */
    public void scanEnable(boolean enable){
        if(enable){
            bleDevMap.clear();
            ble.clearScan();
        }
        ble.scanEnable(enable);
    }

    /**
     * Scanning stops before connecting; the returned flag is BLE.connect's result, while
     * JavaScript learns of the link only from BLE_MSG_FIND_CTRLPOINT (ConnectStatus 1) or
     * BLE_MSG_DISCONNECT (ConnectStatus 0).
     */
    public boolean connect(String address){
        ble.scanEnable(false);
        if(ble.connect(address)){
            return true;
        }else{
            return false;
        }
    }

    // Send data in 20 byte pieces
    public boolean send(final String string){
        // The work is posted 2 ms later on the handler's thread, so this returns true before
        // anything is sent, and the outcome of sendData is not reported back.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Default-charset bytes are cut into 20-byte arrays; a fresh zeroed array per
                // chunk pads the last one, so 45 bytes go out as 20, 20, then 5 plus 15 zeros, and
                // an empty string sends nothing.
                byte[] data = string.getBytes();
                byte[] array;
                int index = 0;
                int lens = data.length;
                while(lens > 0){
                    array = new byte[20];
                    if(lens >= 20){
                        System.arraycopy(data, index, array, 0, 20);
                        lens -= 20;
                    }else{
                        System.arraycopy(data, index, array, 0, lens);
                        lens = 0;
                    }
                    ble.sendData(array);
                    index += 20;
                }
            }
        },2);
        return true;
    }

    /**
     * Stops the link and the scan, then detaches this instance's handler from the shared BLE.
     */
    public void destroy(){
        ble.disconnect();
        ble.scanEnable(false);
        ble.setHandler(null);
    }

    //Checks if it is the target bluetooth, filter other bluetooth
    boolean blenameFilter(String blename)
    {
        // indexOf(...) == 0 is a prefix test: a name is kept only if it starts with one of the
        // four strings below; a match elsewhere in the name does not count.
        if(blename.indexOf("AudioV2") == 0){
            return true;
        }
        if(blename.indexOf("NetCam") == 0){
            return true;
        }
        if(blename.indexOf("DoorW") == 0){
            return true;
        }
        if(blename.indexOf("AudioExplorer") == 0){
            return  true;
        }
        return false;
    }

    /**
     * Reports every map key as {"BDNames":[...]} with Name and Date, adding Battery, Ver and
     * G4Connected when devBDInfo has an entry for that name, and the SIM and registration fields
     * only when Ver is 0x12; HashMap order leaves the list order unspecified.
     */
    private void notifyBleName(){

        try
        {
            JSONArray jarray = new JSONArray();
            for (String key : bleDevMap.keySet()){
                BLE.DeviceBDInfo devInfo = ble.devBDInfo.get(key);
                JSONObject jb = new JSONObject();
                jb.put("Name", key);
                if(devInfo != null){
                    jb.put("Battery", devInfo.pwcap);               // power
                    jb.put("Ver", devInfo.ver);
                    jb.put("G4Connected", devInfo.connected4g);     // 4g status
                    if(devInfo.ver == 0x12){
                        jb.put("G4Sim", devInfo.g4_sim_status);     // 4G card
                        jb.put("G4CGREG", devInfo.g4_step_status);  // Network registration
                    }
                }
                if(devInfo!=null)
                    jb.put("Date", devInfo.date);                   // Device time
                else
                    jb.put("Date", 0);
                jarray.put(jb);
            }
            JSONObject jo = new JSONObject();
            jo.put("BDNames", jarray);
            BLEConfig_onEvent(jo, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the handler's thread for each message the shared BLE sends while this instance's
     * handler is attached.
     */
    private void messageProcess(Message msg){
        Bundle bundle = msg.getData();
        switch (msg.what){
            case BLE.BLE_MSG_RELOAD: //Clear the scan list, add to the list by scanning the notification again
            {
                // Rebuilds the map from the scan list rather than merging, so names no longer
                // listed disappear; duplicate names collapse into one entry, and the list is
                // reported even when empty.
                bleDevMap.clear();
                for(int i=0; i<ble.mLeDevices.size(); i++){
                    String blename = ble.mLeDevices.get(i).device.getName();
                    if(blenameFilter(blename)){
                        if(bleDevMap.get(blename)==null){
                            BLEDevice devOne = new BLEDevice(blename);
                            bleDevMap.put(blename, devOne);
                        }
                    }
                }
                notifyBleName();
            }
            break;

            case BLE.BLE_MSG_FIND_DEVICE: //Find a new bluetooth and add it to the list
            {
                // Only a name not yet in the map triggers a report, so repeated advertisements
                // from the same device stay silent.
                String blename = new String(bundle.getByteArray("BLE_NAME"));
                if(blenameFilter(blename)){
                    if(bleDevMap.get(blename)==null){
                        BLEDevice devOne = new BLEDevice(blename);
                        bleDevMap.put(blename, devOne);
                        notifyBleName();
                    }
                }
            }
            break;

            case BLE.BLE_MSG_DEVICE_UPDATE: //Report the device list again
                notifyBleName();
                break;
            case BLE.BLE_MSG_DISCONNECT: //Bluetooth disconnected
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("ConnectStatus",0);
                    BLEConfig_onEvent(jo, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case BLE.BLE_MSG_FIND_CTRLPOINT: //Find out the characteristic value
            {
                Log.e("BLETAG", "BLE_MSG_FIND_CTRLPOINT");
                try {
                    JSONObject jo = new JSONObject();
                    // ConnectStatus 1 is sent here rather than on the raw connection, so
                    // JavaScript sees the link as up only once the characteristic is found.
                    jo.put("ConnectStatus",1);
                    BLEConfig_onEvent(jo, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            default:
                break;
        }
    }

    // Build a new device command
    public static byte[] mkNewCmd(byte code)
    {
        // Builds the 12-byte frame IOTDevice parses: length 10 (total minus the 2-byte length
        // field) at 0, 1 at 2 (dstaddr), 0x1000 at 4 (srcaddr), 0x0100000A at 6 (groupaddr), the
        // code at 10 and a zero checksum at 11, in whatever byte order JCType writes.
        byte cmd[] = new byte[12];
        JCType.short2byte((short)(cmd.length-2), cmd, 0);
        JCType.short2byte((short)1, cmd, 2);
        JCType.short2byte((short)0x1000, cmd, 4);
        JCType.int2byte(0x0100000A, cmd, 6); //Cmd code
        cmd[10] = code;
        cmd[11] = 0; //cs
        return cmd;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public static int RemoteMakeCommand(byte cmd, byte []data){
        data[0] = (byte)0xAA;
        data[1] = 0x00;
        data[2] = gdoor_index;
        data[3] = cmd;
        data[4] = CalcCRC8(data, 1, 3);
        gdoor_index = (byte)(gdoor_index + 1);
        if((gdoor_index&0xFF) >= 240)
            gdoor_index = 1;
        return 5;
    }

    /**
     * Same frame as RemoteMakeCommand with command 0x82 fixed, sharing its counter and wrap.
     */
    public static int RemoteMakeReadStatusCommand(byte []data){
        data[0] = (byte)0xAA;
        data[1] = 0x00;
        data[2] = gdoor_index;
        data[3] = (byte)0x82;
        data[4] = CalcCRC8(data, 1, 3);
        gdoor_index = (byte)(gdoor_index + 1);
        if((gdoor_index&0xFF) >= 240)
            gdoor_index = 1;
        return 5;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////

    //Initialize the Bluetooth password, input the pwd value
    public static void initPwd(byte[] pwd){
        // pwd may be at most 16 bytes, else arraycopy throws; a shorter password is followed by
        // zeros, so a 6-byte one is hashed as 6 bytes plus 10 zeros.
        java.util.Arrays.fill(blePwd16, (byte)(0x00));
        System.arraycopy(pwd, 0, blePwd16, 0, pwd.length);
    }

    //Reads the status information of the lock
    public static byte[] bleMakeReadDoorStatus(){
        // Six bytes: 0x00 (MD5 flag clear), 0x55, length 0, index, 0x82, CRC over the first five.
        // The wrap test is signed, so an index of 0x80 or more left by another builder counts on
        // through 0xFF to 0x00 before the 0x70 limit applies.
        byte cmd[] = new byte[5+1];
        cmd[0] = 0x00;
        cmd[1] = 0x55;
        cmd[2] = 0x00;
        cmd[3] = gdoor_index;
        cmd[4] = (byte)0x82;
        cmd[5] = CalcCRC8(cmd, 0, cmd.length-1);
        gdoor_index++;
        if(gdoor_index>=0x70)
            gdoor_index = 0;
        return cmd;
    }

    /**
     * Wraps up to 19 bytes of a built command in one 20-byte packet: byte 0 is blePackIndex with
     * bit 7 set when dir is true (first packet) and clear otherwise, then the bytes, then 0xFF
     * fill. A 24-byte secure command thus takes two calls, 19 bytes then 5; lens over 19 makes
     * arraycopy throw.
     */
    public static byte[] bleMakePacket(boolean dir, byte preBuild[], int lens){
        byte cmd[] = new byte[SECURE_PACK_SIZE+1];

        java.util.Arrays.fill(cmd, (byte)(0xFF));
        if(dir){    //start flag set
            cmd[0] = blePackIndex;
            cmd[0] |= 0x80;
        }else{
            cmd[0] = blePackIndex;
            cmd[0] &= 0x7F;
        }

        System.arraycopy(preBuild, 0, cmd, 1, lens);
        blePackIndex++;
        if(blePackIndex > 120)
            blePackIndex = 0;

        return cmd;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Read door status command
    public static final byte DOOR_CMD_READ = (byte)0x02;

    //Secure command: password, serial number and random key signed with MD5
    public static int bleMakeSecureCommand(byte[] cmd, byte command){
        // Layout: 0x01 (MD5 flag), 0x55, 0, index, command, password at 5, secureIndex at 21 and
        // 22, key at 23 to 38, so cmd must hold 39 bytes. The MD5 of those 39 bytes replaces the
        // password, the CRC of bytes 0 to 22 goes to 23, and 24 is returned.
        cmd[0] = 0x01;
        cmd[1] = 0x55;
        cmd[2] = 0x00;
        cmd[3] = gdoor_index;
        cmd[4] = command;

        System.arraycopy(blePwd16, 0, cmd, 5, 16);
        cmd[5+16] = (byte)secureIndex;
        cmd[5+16+1] = (byte)(secureIndex>>8);
        System.arraycopy(bleRandKey, 0, cmd, 5+16+2, 16);
        //md5 over the whole command, written over the password
        System.arraycopy(md16(cmd, 5+16+2+16), 0, cmd, 5, 16);

        cmd[5+16+2] = CalcCRC8(cmd, 0, 5+16+2);
        // Both counters move only after the digest is taken, so each command is signed with the
        // values it carries.
        secureIndex++;
        if(secureIndex >= 30000)
            secureIndex = 0;
        gdoor_index++;
        // Unsigned test here, so the index runs 0 to 0xDF.
        if((gdoor_index&0xFF) >= 0xE0)
            gdoor_index = 0;

        return 5+16+2+1;
    }

    //Builds the request key command
    public static int bleMakeCommandRequestKey(byte []cmd){
        // Same 24-byte frame as a secure command with command 0xC6, but two random bytes stand
        // where secureIndex goes and no key follows, so the MD5 covers only the first 23 bytes.
        // 0xC6 with bit 7 cleared is 0x46, the code bleProcessRecvData treats as the key reply.
        Random myRand = new Random();
        cmd[0] = 0x01;
        cmd[1] = 0x55;
        cmd[2] = 0x00;
        cmd[3] = gdoor_index;
        cmd[4] = (byte)0xC6;

        System.arraycopy(blePwd16, 0, cmd, 5, blePwd16.length);

        //data
        int index = 0;
        // Casting nextInt to byte keeps its low 8 bits; a new Random is made on each call.
        cmd[5+16] = (byte)myRand.nextInt();
        cmd[5+16+1] = (byte)myRand.nextInt();
        index = 5+16+2;
        //md5 ---------------------------
        System.arraycopy(md16(cmd, index), 0, cmd, 5, 16);

        cmd[index] = CalcCRC8(cmd, 0, index);
        index+=1;
        gdoor_index++;
        if(gdoor_index>=0x78)
            gdoor_index = 0;

        return index;
    }


    /**
     * Flag clear: 0x00, 0x55, length 16, index, 0xF8, password zero padded to 16 bytes at 5, CRC
     * of the first 21 bytes at 21, returning 22. 0xF8 with bit 7 cleared is 0x78, the reply code
     * that raises BLE_MSG_SETPWDOK.
     */
    public static int bleMakeSetPwdCommand(byte[] cmd, byte []pwd){
        cmd[0] = 0x00;
        cmd[1] = 0x55;
        cmd[2] = 0x10;
        cmd[3] = gdoor_index;
        cmd[4] = (byte)0xF8;

        java.util.Arrays.fill(cmd, 5, 5+16, (byte)0x00);
        System.arraycopy(pwd, 0, cmd, 5, pwd.length);

        cmd[5+16] = CalcCRC8(cmd, 0, 5+16);

        gdoor_index++;
        if(gdoor_index>=0x7D)
            gdoor_index = 0;

        return 5+16+1;
    }

    // password extension
    public static int bleMakeSetPwdCommandEx(byte[] cmd, byte []pwd){
        // Like bleMakeSetPwdCommand, but the length byte and CRC follow the real password length:
        // a 6-byte password puts the CRC of bytes 0 to 10 at 11 and returns 12. cmd still needs 21
        // bytes because the zero fill always covers offsets 5 to 20.
        cmd[0] = 0x00;
        cmd[1] = 0x55;
        cmd[2] = (byte)pwd.length;
        cmd[3] = gdoor_index;
        cmd[4] = (byte)0xF8;

        java.util.Arrays.fill(cmd, 5, 5+16, (byte)0x00);
        System.arraycopy(pwd, 0, cmd, 5, pwd.length);

        int index = 5+pwd.length;
        cmd[index] = CalcCRC8(cmd, 0, index);
        index++;

        gdoor_index++;
        if(gdoor_index>=0x7D)
            gdoor_index = 0;

        return index;
    }

    /**
     * Only the filled flags at index 20 are cleared; payload bytes stay until overwritten. Every
     * caller in this class passes -1.
     */
    static void resetPacket(int startIndex){
        for(byte i=0; i<CACHE_MAX; i++)
            blePacketBuffer[i][SECURE_PACK_SIZE+1] = 0;
        minIndex = startIndex;
    }

    /**
     * Wraps param as {"Param":param,"Func":"BLEConfig_onEvent","Errno":errno,"notify":1} for
     * JavaScriptMethod.onNotify; instance callbacks and the static receive path all report here,
     * with errno 0 in every call in this class.
     */
    public static void BLEConfig_onEvent(JSONObject param, int errno){
        try {
            JSONObject jo = new JSONObject();
            jo.put("Param",param);
            jo.put("Func","BLEConfig_onEvent");
            jo.put("Errno",errno);
            jo.put("notify",1);
            JavaScriptMethod.onNotify(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text receive path: a chunk starting with '{' restarts the buffer, dropping any partial
     * message, and chunks before any '{' are ignored. Trailing bytes of value 13 or less, such as
     * CR, LF and NUL, are trimmed first.
     */
    public static int bleRecv(byte recv[], int lens, Handler myhandle){
        Log.e("bleRecv",new String(recv));
        if(recv[0] == '{'){
            recvlens = 0;
        }
        while(lens > 0){
            if((recv[lens-1]&0xFF) > 13)
                break;
            lens--;
        }
        // A message must fit with its terminating zero, so recvlens + lens must stay below 2048;
        // otherwise fragments are ignored until the next '{'.
        if(recvlens >= 0 && recvlens + lens >= bleBufferArray.length){
            recvlens = -1;
            return 0;
        }
        if(recvlens >= 0){
            System.arraycopy(recv, 0, bleBufferArray, recvlens, lens);
            recvlens += lens;
            bleBufferArray[recvlens] = 0;
            // Completion is judged by the last kept byte: '{"a":' then '1}\r\n' trims the second
            // chunk to '1}', which ends in '}', so '{"a":1}' is parsed. A parse error only prints
            // the trace, and collection restarts at 0 either way.
            if(lens > 0 && (recv[lens-1] == '}' || (recv[lens-1]&0xFF) < 13)){
                try {
                    JSONObject jo = new JSONObject(new String(bleBufferArray, 0, recvlens));
                    BLEConfig_onEvent(jo,0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                recvlens = 0;
            }
        }
        // recvlens can pass 2020 only while a message is still open; collection then stops until
        // the next '{'.
        if(recvlens > 2020){
            recvlens = -1;
        }
        return 0;
    }

    /**
     * Binary receive path: byte 0 holds a 7-bit sequence number and, in bit 7, the start flag;
     * packets are stored by offset from the start packet's number. Returns 1 only when a message
     * was completed and dispatched.
     */
    public static int bleRecvPacket(byte []recv, int lens, Handler myhandle){
        int offset = 0;
        int index = recv[offset]&0x7F;
        offset++;
        //A packet holds at most 20 bytes
        if(lens > (SECURE_PACK_SIZE+1)){
            return 0;
        }

        // Whole seconds are compared, so a real gap of 6 s or more always resets, 5 s or less
        // never does, and in between it depends on where the second boundaries fall.
        long curdate = (System.currentTimeMillis()/1000);
        if((curdate-prevdate)>5){ // > 5s
            resetPacket(-1);
        }
        prevdate = curdate;
        while(true){
            // With no message open, the packet must carry the start flag; a stray continuation is
            // dropped.
            if(minIndex == -1){ // not init, the first packet must carry the start flag
                if((recv[offset-1]&0x80) == 0){
                    resetPacket(-1);
                    return 0;
                }
                minIndex = index;
                break;
            }
            // A number outside minIndex to minIndex+4 drops the open message and loops, so the
            // packet is judged again as a possible start.
            if(index<minIndex || (index-minIndex)>=CACHE_MAX){
                resetPacket(-1);
                continue;
            }
            // A continuation inside the window is stored; a start packet inside it drops the open
            // message, and the loop takes this packet as the new start.
            if((recv[offset-1]&0x80) == 0){
                break;
            }
            //A new start flag restarts the sequence
            resetPacket(-1);
        }
        //Save the packet
        System.arraycopy(recv, 1, blePacketBuffer[index-minIndex], 0, lens-1);
        blePacketBuffer[index-minIndex][SECURE_PACK_SIZE+1] = 1; //set packet flag
        // Slot 0 holds the start packet, so its bytes are the frame header: flags at 0, the 0x55
        // marker at 1, the data length at 2.
        if(blePacketBuffer[0][1] != 0x55){
            resetPacket(-1);
            return 0;
        }
        // Expected total is length + 5, plus 23 when the MD5 flag is set: length 4 needs 9 bytes
        // and one packet, while length 16 with the flag needs 44 bytes, so three packets (44 <=
        // 57).
        int packetCount = blePacketBuffer[0][2]+5; //data length plus header
        if((blePacketBuffer[0][0]&MD5_FLAG) != 0){
            packetCount += 23;
        }
        if(packetCount > 64){ //Packet length error
            resetPacket(-1);
            return 0;
        }
        int i = 0;
        // Counts filled slots from 0 up to the first gap; once they hold packetCount bytes, the
        // message is dispatched and the cache cleared.
        while(i<CACHE_MAX && blePacketBuffer[i][SECURE_PACK_SIZE+1] != 0){
            i++;
            if(packetCount <= (SECURE_PACK_SIZE*i)){
                //Received all the data, extract the data for processing.
                bleProcessRecvData(myhandle);
                resetPacket(-1);
                return 1;
            }
        }
        return 0;
    }

    /**
     * cmd is the offset of the 0x55 marker; bit 7 of the command byte is masked off before
     * matching. Status data is passed on as 19 bytes from the marker in BLE_MSG_SMARTDOOR_DATA.
     */
    static void processRecvedData(byte []pdata, int cmd, Handler myhandle){
        // bleProcessRecvData passes 1, where the marker sits after the flag byte.
        if(pdata[cmd] != 0x55){
            return;
        }
        CalcCRC8(pdata, cmd+1, (byte)(pdata[cmd+1]+2+3)-2); //header(2)+return_lens(1)+command(1)-csstartindex(2)

        // Saved before the command check, so any reply with the marker updates gdoor_sync_index.
        gdoor_sync_index = pdata[cmd+2];
        switch(pdata[cmd+3] & 0x7F){
            case DOOR_CMD_READ: // Data for processing
                if(myhandle!=null) {
                    byte preArray[] = new byte[SECURE_PACK_SIZE];
                    System.arraycopy(pdata, cmd, preArray, 0, SECURE_PACK_SIZE);
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("DOOR_READ",preArray);
                    msg.setData(bundle);
                    msg.what = BLE.BLE_MSG_SMARTDOOR_DATA;
                    myhandle.sendMessage(msg);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Splices the filled slots in order into one 95-byte array, clearing their flags; at the first
     * empty slot it dispatches on the command byte at offset 4, giving reply handlers the data at
     * offset 5 and the length byte at offset 2.
     */
    public static void bleProcessRecvData(Handler myhandle){
        byte pdata[] = new byte[SECURE_PACK_SIZE*CACHE_MAX];
        //Splicing data packets
        for(int i=0; i<CACHE_MAX; i++){
            if(blePacketBuffer[i][SECURE_PACK_SIZE+1] != 0){
                System.arraycopy(blePacketBuffer[i], 0, pdata, SECURE_PACK_SIZE*i, SECURE_PACK_SIZE);
                blePacketBuffer[i][SECURE_PACK_SIZE+1] = 0; //clear the packet flag
                continue;
            }
            //received all the packet
            switch(pdata[4]){
                // Reply codes are request codes with bit 7 clear: 0x02 for 0x82, 0x46 for 0xC6,
                // 0x78 for 0xF8.
                case DOOR_CMD_READ: //status
                    processRecvedData(pdata, 1, myhandle);
                    break;

                case 0x36:
                    bleRecvCommandRequestOther(pdata, 5, pdata[2],myhandle);
                    break;

                // Returns at once; later slots are cleared by resetPacket in bleRecvPacket.
                case 0x46://Server random key
                    bleRecvCommandRequestKey(pdata, 5, pdata[2],myhandle);
                    return;

                case 0x78:
                    if(myhandle != null)
                        myhandle.sendEmptyMessage(BLE.BLE_MSG_SETPWDOK);
                    break;

                default:
                    break;
            }
            //handle the command only once
            pdata[4] = 0;
        }
    }

    //Generic response information
    static int bleRecvCommandRequestOther(byte[] precv, int cmd, int result, Handler myhandle){
        // Only a 4-byte payload is acted on: all zeros raises BLE_MSG_NEED_SETPWD and all 0xFF
        // raises BLE_MSG_PWDERR; any other value or length sends nothing.
        if(result == 4){
            if(myhandle != null){
                if(precv[cmd+0] == 0 && precv[cmd+1] == 0 && precv[cmd+2] == 0 && precv[cmd+3] == 0){
                    myhandle.sendEmptyMessage(BLE.BLE_MSG_NEED_SETPWD);
                }else if(precv[cmd+0] == (byte)0xFF && precv[cmd+1] == (byte)0xFF && precv[cmd+2] == (byte)0xFF && precv[cmd+3] == (byte)0xFF){
                    myhandle.sendEmptyMessage(BLE.BLE_MSG_PWDERR); //Error reason ff ff ff ff
                    Log.e("err","pwd");
                }
            }
        }
        return 0;
    }

    /**
     * Accepts only a 16-byte payload as the new key; secureIndex restarts at 1, so the next secure
     * command carries 1 in bytes 21 and 22.
     */
    static int bleRecvCommandRequestKey(byte[] precv,  int cmd, int result, Handler myhandle){ //Commands to request keys (generic)
        if(result == 16){
            java.util.Arrays.fill(bleRandKey, (byte)0x00);
            System.arraycopy(precv, cmd, bleRandKey, 0, result);
            secureIndex = 1;
            if(myhandle!=null){
                myhandle.sendEmptyMessage(BLE.BLE_MSG_GETPWDOK); //Update key
            }
        }
        return 0;
    }

    /**
     * Hashes only the first lens bytes of data; returns null if MD5 cannot be obtained.
     */
    public static byte[] md16(byte[] data, int lens){
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return null;
        }
        // update hashes a whole array, so the first lens bytes are copied out; lens must not
        // exceed data.length. The MD5 digest is 16 bytes, matching the 16-byte slot callers copy
        // it into.
        byte [] prefix = new byte[lens];
        System.arraycopy(data, 0, prefix, 0, lens);
        md.update(prefix);
        return md.digest();
    }

    /**
     * 256-entry table indexed by the data byte XOR the running value in CalcCRC8.
     */
    private static byte[] crcdata = { // CRC
            (byte)0x00,(byte)0xfe,(byte)0xff,(byte)0x01,(byte)0xfd,(byte)0x03,(byte)0x02,(byte)0xfc,
            (byte)0xf9,(byte)0x07,(byte)0x06,(byte)0xf8,(byte)0x04,(byte)0xfa,(byte)0xfb,(byte)0x05,
            (byte)0xf1,(byte)0x0f,(byte)0x0e,(byte)0xf0,(byte)0x0c,(byte)0xf2,(byte)0xf3,(byte)0x0d,
            (byte)0x08,(byte)0xf6,(byte)0xf7,(byte)0x09,(byte)0xf5,(byte)0x0b,(byte)0x0a,(byte)0xf4,
            (byte)0xe1,(byte)0x1f,(byte)0x1e,(byte)0xe0,(byte)0x1c,(byte)0xe2,(byte)0xe3,(byte)0x1d,
            (byte)0x18,(byte)0xe6,(byte)0xe7,(byte)0x19,(byte)0xe5,(byte)0x1b,(byte)0x1a,(byte)0xe4,
            (byte)0x10,(byte)0xee,(byte)0xef,(byte)0x11,(byte)0xed,(byte)0x13,(byte)0x12,(byte)0xec,
            (byte)0xe9,(byte)0x17,(byte)0x16,(byte)0xe8,(byte)0x14,(byte)0xea,(byte)0xeb,(byte)0x15,
            (byte)0xc1,(byte)0x3f,(byte)0x3e,(byte)0xc0,(byte)0x3c,(byte)0xc2,(byte)0xc3,(byte)0x3d,
            (byte)0x38,(byte)0xc6,(byte)0xc7,(byte)0x39,(byte)0xc5,(byte)0x3b,(byte)0x3a,(byte)0xc4,
            (byte)0x30,(byte)0xce,(byte)0xcf,(byte)0x31,(byte)0xcd,(byte)0x33,(byte)0x32,(byte)0xcc,
            (byte)0xc9,(byte)0x37,(byte)0x36,(byte)0xc8,(byte)0x34,(byte)0xca,(byte)0xcb,(byte)0x35,
            (byte)0x20,(byte)0xde,(byte)0xdf,(byte)0x21,(byte)0xdd,(byte)0x23,(byte)0x22,(byte)0xdc,
            (byte)0xd9,(byte)0x27,(byte)0x26,(byte)0xd8,(byte)0x24,(byte)0xda,(byte)0xdb,(byte)0x25,
            (byte)0xd1,(byte)0x2f,(byte)0x2e,(byte)0xd0,(byte)0x2c,(byte)0xd2,(byte)0xd3,(byte)0x2d,
            (byte)0x28,(byte)0xd6,(byte)0xd7,(byte)0x29,(byte)0xd5,(byte)0x2b,(byte)0x2a,(byte)0xd4,
            (byte)0x81,(byte)0x7f,(byte)0x7e,(byte)0x80,(byte)0x7c,(byte)0x82,(byte)0x83,(byte)0x7d,
            (byte)0x78,(byte)0x86,(byte)0x87,(byte)0x79,(byte)0x85,(byte)0x7b,(byte)0x7a,(byte)0x84,
            (byte)0x70,(byte)0x8e,(byte)0x8f,(byte)0x71,(byte)0x8d,(byte)0x73,(byte)0x72,(byte)0x8c,
            (byte)0x89,(byte)0x77,(byte)0x76,(byte)0x88,(byte)0x74,(byte)0x8a,(byte)0x8b,(byte)0x75,
            (byte)0x60,(byte)0x9e,(byte)0x9f,(byte)0x61,(byte)0x9d,(byte)0x63,(byte)0x62,(byte)0x9c,
            (byte)0x99,(byte)0x67,(byte)0x66,(byte)0x98,(byte)0x64,(byte)0x9a,(byte)0x9b,(byte)0x65,
            (byte)0x91,(byte)0x6f,(byte)0x6e,(byte)0x90,(byte)0x6c,(byte)0x92,(byte)0x93,(byte)0x6d,
            (byte)0x68,(byte)0x96,(byte)0x97,(byte)0x69,(byte)0x95,(byte)0x6b,(byte)0x6a,(byte)0x94,
            (byte)0x40,(byte)0xbe,(byte)0xbf,(byte)0x41,(byte)0xbd,(byte)0x43,(byte)0x42,(byte)0xbc,
            (byte)0xb9,(byte)0x47,(byte)0x46,(byte)0xb8,(byte)0x44,(byte)0xba,(byte)0xbb,(byte)0x45,
            (byte)0xb1,(byte)0x4f,(byte)0x4e,(byte)0xb0,(byte)0x4c,(byte)0xb2,(byte)0xb3,(byte)0x4d,
            (byte)0x48,(byte)0xb6,(byte)0xb7,(byte)0x49,(byte)0xb5,(byte)0x4b,(byte)0x4a,(byte)0xb4,
            (byte)0xa1,(byte)0x5f,(byte)0x5e,(byte)0xa0,(byte)0x5c,(byte)0xa2,(byte)0xa3,(byte)0x5d,
            (byte)0x58,(byte)0xa6,(byte)0xa7,(byte)0x59,(byte)0xa5,(byte)0x5b,(byte)0x5a,(byte)0xa4,
            (byte)0x50,(byte)0xae,(byte)0xaf,(byte)0x51,(byte)0xad,(byte)0x53,(byte)0x52,(byte)0xac,
            (byte)0xa9,(byte)0x57,(byte)0x56,(byte)0xa8,(byte)0x54,(byte)0xaa,(byte)0xab,(byte)0x55,
    };


    /**
     * Starts from 0, replaces the value with the table entry for each byte XOR the value, and
     * returns the complement, covering bytes offset to offset+nLen-1; nLen 0 gives 0xFF.
     */
    static byte CalcCRC8(byte[] pData, int offset, int nLen)
    {
        byte crc = 0;
        for(int i=0;i<nLen;++i)
        {
            crc = crcdata[(pData[i+ offset] ^ crc) & 0xFF];
        }
        return (byte)(~crc);
    }


    /**
     * Reads the frame layout mkNewCmd builds, through JCType at the same offsets; the buffer must
     * hold at least 11 bytes, and 12 when the length field exceeds 11.
     */
    public static class IOTDevice{
        public short lens;
        public short dstaddr;
        public short srcaddr;
        public int groupaddr;
        public byte cmd;
        /**
         * 16 bytes, of which only param[0] is ever filled.
         */
        public byte[] param;
        public byte sum;
        //Constructor  1
        public IOTDevice(byte[] buffer){
            init(buffer, buffer.length);
        }

        //Constructor  2
        public IOTDevice(byte buffer[], int len){
            init(buffer, len);
        }

        private void init(byte[] buffer, int len){
            short length = JCType.byte2short(buffer, 0);
            dstaddr = JCType.byte2short(buffer, 2);
            srcaddr = JCType.byte2short(buffer, 4);
            groupaddr = JCType.byte2int(buffer, 6);
            // Only the low 7 bits of byte 10 are kept.
            cmd = (byte)(buffer[10]&0x7F);
            param = new byte[16];
            // A frame from mkNewCmd has length 10, so param stays all zero.
            if(length > 11){
                param[0] = buffer[11];
            }
        }
    }

//********************************** end BLE communication module ****************************************************

    public class BLEDevice{
        /**
         * Only the name is kept; as an inner class, each instance also holds a reference to its
         * BLECFG.
         */
        String blename;
        public BLEDevice(String name) {
            blename = name;
        }
    }
}
