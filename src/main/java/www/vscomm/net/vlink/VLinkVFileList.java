/*
 * Fetches the list of recorded AVI files from the remote device. The constructor opens a
 * "GetFileList" token with VLinkFtp. The open event reaches the local handler, which clears the
 * list and asks for the .avi files in one directory. OnJson parses each batch of names, keeping
 * only those it can read a date and duration from. When a message carries "EOF", it sorts the list
 * by date and posts MSG_LIST_OK to the owner, after which size() and get() read the result.
 */
package www.vscomm.net.vlink;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.common.VLinkFrameBuffer;

public class VLinkVFileList {
    private final String TAG = "VLinkVFileList";
    /**
     * Internal message to the local handler; MSG_LIST_OK is what the owner receives.
     */
    private final int MSG_VFTP_OPEN_SUCCESS = 0;
    public static final int MSG_LIST_OK = 1160773921;

    /**
     * One listed file: its name plus the date and duration parsed from it.
     */
    public class VFileList{
        public String fileName;
        public long date;
        public int duration;
    }

    /**
     * Orders entries by ascending date.
     */
    public class SortComparator implements Comparator{
        @Override
        public int compare(Object o1, Object o2) {
            VFileList s = (VFileList) o1;
            VFileList t = (VFileList) o2;

            return (int) (s.date - t.date);
        }
    }

    private ArrayList<VFileList> vFileLists = null;
    private Handler parendHandle = null;
    private Handler handler = null;
    private VLinkClient vLinkClient = null;
    private VLinkClientRender cRender = null;
    private VLinkFrameBuffer jsonFrameBuffer = null;
    private VLinkFtp vLinkFtp = null;
    private VLinkFtp.OnEventCall vftpEvent = new VLinkFtp.OnEventCall() {
        @Override
        public void OnJson(JSONObject json) {
            //解析JSON数据
            try {
                // Names may come over several JSON messages and are appended across calls until
                // one has "EOF".
                JSONArray dirArray = json.getJSONArray("FileName");
                for(int i=0; i<dirArray.length(); i++){
                    VFileList vFileList = new VFileList();
                    vFileList.fileName = dirArray.get(i).toString();
                    // Only names exactly 18 characters long are kept. Characters 0 to 7 are read
                    // as hex for the date and 9 to 12 as hex for the duration. Example: a name
                    // starting "0000001F" with "003C" at 9 to 12 gives date 31 and duration 60. A
                    // non-hex part throws NumberFormatException, which the JSONException catch
                    // does not stop.
                    if(vFileList.fileName.length() == 18){
                        vFileList.date =Long.valueOf(vFileList.fileName.substring(0, 8), 16);
                        vFileList.duration = Integer.valueOf(vFileList.fileName.substring(9, 9+4), 16);
                        vFileLists.add(vFileList);
                    }
                }

                // isNull is true when the key is missing, so sorting and notifying wait for the
                // final batch.
                if(!json.isNull("EOF")){
                    SortComparator sortComparator = new SortComparator();
                    Collections.sort(vFileLists , sortComparator);
                    //准备完成
                    parendHandle.sendEmptyMessage(MSG_LIST_OK);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void OnEvent(int event) {
            // 2: token opened
            if(event == VLinkFtp.EVENT_TOKENOPEN_SUCCESS){
                //可以读取数据了
                handler.sendEmptyMessage(MSG_VFTP_OPEN_SUCCESS);
            }
        }

        @Override
        public void OnByte(int id, int last, byte[] buffer, int offset, int size) {
        }
    };

    /**
     * The handler is created before cRender, which receives it. The list request goes out last,
     * once the callback is registered.
     */
    public VLinkVFileList(VLinkClient vLinkClient, Handler handle) {
        vFileLists = new ArrayList<VFileList>();
        this.parendHandle = handle;
        handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        this.vLinkClient = vLinkClient;
        cRender = new VLinkClientRender(this.vLinkClient, handler);
        jsonFrameBuffer = new VLinkFrameBuffer(20, new byte[]{(byte) 0x90});
        cRender.addFrameBuffer(jsonFrameBuffer);

        //发送请求
        vLinkFtp = new VLinkFtp(this.vLinkClient);
        vLinkFtp.addEvent(this.vftpEvent);

        // Returns at once; entries appear only after the token opens and the JSON arrives.
        vLinkFtp.tokenOpen("GetFileList", "");
    }

    public int size(){
        return vFileLists.size();
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for a position outside 0 to size()-1.
     */
    public VFileList get(int pos){
        return vFileLists.get(pos);
    }

    public void destroy(){
        vLinkFtp.destroy();
        cRender.destroy();
    }

    private void messageProcess(Message msg){
        msg.getData();
        switch (msg.what){
            case MSG_VFTP_OPEN_SUCCESS:
                Log.e(TAG, "MSG_VFTP_OPEN_SUCCESS");
                // Clearing here makes any open event start a fresh list.
                vFileLists.clear();
                vLinkFtp.getFiles("/mnt/sdmmc/usr/camvideo/", ".avi");
                break;

            // Connection state messages from cRender are only logged.
            case VLinkClient.MSG_CONNECTED:
                Log.e(TAG, "MSG_CONNECTED");
                break;
            case VLinkClient.MSG_DISCONNECTED:
                Log.e(TAG, "MSG_DISCONNECTED");
                break;
            case VLinkClient.MSG_CLIENT_IDLE:
                Log.e(TAG, "MSG_CLIENT_IDLE");
                break;
            default:
                break;
        }

    }
}
