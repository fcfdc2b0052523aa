/*
 * Wraps one connection of the native ssudp library to a device given by cid and password. Events
 * passed to onEvent become Messages on a main-looper handler. messageProcess then updates the
 * connection state, parses data into frames for the stream listeners, reports status and JSON
 * frames to the web layer through JavaScriptMethod.onNotify, and copies each message to every
 * handler added with registerEventHandle. send splits outgoing data into packets of the native
 * packet size, each with a 5-byte header. The no-argument constructor instead starts a thread that
 * polls the native library for JSON notifications.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.webview.JavaScriptMethod;

public class VLinkClient{
	public static final byte TAGID_JSON = (byte) (0x90);
	public static final int MSG_ADD_EVENT_HANDLE = 990107;
	public static final int MSG_REMOVE_EVENT_HANDLE = 990108;
	public static final int MSG_CLIENT_IDLE = 990109;
	public String str_cid;
	public String str_pwd;
	private int vlinkCs;
	private int vlinkObj;
	public String linkSts;
	private boolean vlinkConnected;
	private Handler handler;
	private int vlinkPacketSize;
	public static final int MSG_CONNECTED = 990102;
	public static final int MSG_DISCONNECTED = 990103;
	public static final int MSG_DATA = 990106;

	public static final int MSG_STS_CONNECTED = 990110;
	public static final int MSG_STS_DISCONNECTED = 990111;
	public static final int MSG_STS_OFFLINE = 990112;
	public static final int MSG_STS_ONLINE = 990113;
	public static final int MSG_STS_PWDERROR = 990114;
	private static int vlinkMaxClient = 0;
	private VLinkFrameBuffer baseFrame;
	private final int VLINK_EVENT_DATA = 0;
	private final int VLINK_EVENT_CONNECT = 1;
	private final int VLINK_EVENT_TRY_CONNECT = 2;
	private final int VLINK_EVENT_NEW_CS = 3; // 连接到新的客户端
	private final int VLINK_EVENT_BUFFER_FULL = 4;
	private final int VLINK_EVENT_BUFFER_VALUED = 5;
	private final int VLINK_EVENT_HOST_ONLINE = 6;
	private final int VLINK_EVENT_HOST_OFFLINE = 7;
	private final int VLINK_EVENT_IDLE = 20;
	private final int VLINK_EVENT_DISCONNECT = -1;
	private final int VLINK_EVENT_REMOTE_MEMORY_ERROR = -2;
	private final int VLINK_EVENT_LOCAL_MEMORY_ERROR = -3;
	private final int VLINK_EVENT_NOTCONNECT = -4;
	private final int VLINK_EVENT_PWD_ERROR = -10 ;
	private final int VLINK_EVENT_CONNECT_FULL = -11;
	private final String TAG = "VLinkClient";
	private JSONObject jsUUID;
	private final int MAX_CALLBACK = 6;
	/**
	 * Per-slot listener state: 0 is free, 1 is active, and 2 is removed but not yet cleared. The
	 * clearing happens on the next data delivery.
	 */
	private int listenerArray[] = new int[MAX_CALLBACK];
	private OnStreamRecvedListener mOnStreamRecvedListener[] = new OnStreamRecvedListener[MAX_CALLBACK];

	static {
		// Every native method below needs this library, so it is loaded when the class is
		// initialised.
		System.loadLibrary("ssudp");
	}

	public VLinkClient() {
		notifyRecvThread();
	}

	public VLinkClient(String cid, String pwd, JSONObject uuid) {
		str_cid = cid;
		str_pwd = pwd;
		linkSts = "MSG_STS_DISCONNECTED";
		// Bound to the main looper, so messageProcess, and the listener and handler callbacks it
		// triggers, run on the main thread whatever thread calls onEvent.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
			}
		};
		vlinkObj = vlinkClientCreate(cid.getBytes(), pwd.getBytes(), uuid.toString().getBytes(), 0, 0);
		// Queried once here; send sizes every packet from this value.
		vlinkPacketSize = vlinkGetPacketSize(vlinkObj);
		baseFrame = new VLinkFrameBuffer(0, null);
		baseFrame.newParse();
	}

	private void messageProcess(Message msg) {
		switch (msg.what) {
		case MSG_CONNECTED:
			vlinkCs = msg.arg1;
			vlinkConnected = true;
			linkSts = "MSG_STS_CONNECTED";
			break;
		case MSG_DISCONNECTED:
			vlinkConnected = false;
			linkSts = "MSG_STS_DISCONNECTED";
			break;
		case MSG_STS_ONLINE:
			linkSts = "MSG_STS_ONLINE";
			break;
		case MSG_STS_OFFLINE:
			linkSts = "MSG_STS_OFFLINE";
			break;
		case MSG_STS_PWDERROR:
			linkSts = "MSG_STS_PWDERROR";
			break;
		}
		// Data messages go to frame parsing and do not notify the web layer. Every other message
		// except idle reports the current linkSts, so a what with no case repeats the last status.
		if (msg.what == MSG_DATA) {
			byte[] data = msg.getData().getByteArray("netdata");
			streamRecvedListener(data, data.length);
		} else if (msg.what != MSG_CLIENT_IDLE)
			onNotify(linkSts);
		// Every message, data included, is also copied to the registered handlers with arg1 set to
		// cs.
		eventHandle(msg, msg.arg1);
	}

	public interface OnStreamRecvedListener {
		void OnStreamRecved(int obj, VLinkFrameBuffer.Frame frame);
	}

	public void addOnStreamRecvedListener(OnStreamRecvedListener l) {
		synchronized (this) {
			int i = 0, freeSlot = MAX_CALLBACK;
			for (i = 0; i < MAX_CALLBACK; i++) {
				// Adding a listener that is already present keeps its slot. If it was pending
				// removal, it is made active again instead of taking a second slot.
				if (mOnStreamRecvedListener[i] == l) {
					if (listenerArray[i] == 2)
						listenerArray[i] = 1;
					return;
				}
				// When several slots are free, the last one found is used.
				if (listenerArray[i] == 0)
					freeSlot = i;
			}
			if (freeSlot == MAX_CALLBACK) {
				Log.e(TAG, "addOnStreamRecvedListener full");
				return;
			}
			mOnStreamRecvedListener[freeSlot] = l;
			listenerArray[freeSlot] = 1;
		}
	}

	public void removeOnStreamRecvedListener(OnStreamRecvedListener l) {
		synchronized (this) {
			for (int i = 0; i < MAX_CALLBACK; i++) {
				if (mOnStreamRecvedListener[i] == l && listenerArray[i] == 1) {
					// Removal only marks the slot; the next streamRecvedListener pass frees it and
					// drops the reference.
					listenerArray[i] = 2;
				}
			}
		}
	}

	private void streamRecvedListener(byte buf[], int len) {
		// parse returns how many frames it completed from this buffer, and they are read back from
		// baseFrameArray by index.
		int frameCount = baseFrame.parse(buf, len);
		for (int i = 0; i < frameCount; i++) {
			VLinkFrameBuffer.Frame frame = baseFrame.baseFrameArray.get(i);
			// JSON-tagged frames go to the web layer as the Transmit field, and ones that fail to
			// parse are logged and dropped. These frames are still passed to the listeners below.
			if (frame.tag == TAGID_JSON) {
				try {
					onNotifyJson("TAGID_JSON", new JSONObject(new String(frame.buffer, frame.offset, frame.size)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		for (int i = 0; i < MAX_CALLBACK; i++) {
			if (listenerArray[i] == 2) {
				listenerArray[i] = 0;
				mOnStreamRecvedListener[i] = null;
			} else if (mOnStreamRecvedListener[i] != null) {
				for (int j = 0; j < frameCount; j++) {
					// Each active listener gets every frame of this buffer, tagged with the
					// current connection id rather than the message's cs.
					mOnStreamRecvedListener[i].OnStreamRecved(vlinkCs, baseFrame.baseFrameArray.get(j));
				}
			}
		}

	}

	private void eventHandle(Message msg, int cs) {
		msg.arg1 = cs;

		Iterator<Handler> iterator = handlerArrayList.iterator();
		while (iterator.hasNext()) {
			Handler hand = iterator.next();
			// Each copy is obtained from its target handler so it is delivered there. copyFrom
			// brings over what, the args and the data, but not the target.
			Message msg1 = hand.obtainMessage();

			msg1.copyFrom(msg);
			hand.sendMessage(msg1);
		}

	}

	public void registerEventHandle(Handler hand) {
		synchronized (this) {
			if (!handlerArrayList.contains(hand))
				handlerArrayList.add(hand);
		}
	}

	public void unRegisterEventHandle(Handler hand) {
		synchronized (this) {
			if (handlerArrayList.contains(hand))
				handlerArrayList.remove(hand);
		}
	}

	public void triggerEvent(Handler hand) {
		Message msg = hand.obtainMessage();
		// Gives one handler the current state at once, without waiting for the next status change.
		msg.arg1 = vlinkCs;
		if( isConnected() )
			msg.what = MSG_STS_CONNECTED;
		else
			msg.what = MSG_STS_DISCONNECTED;

		hand.sendMessage(msg);
	}

	/**
	 * Handlers that receive a copy of every processed message; they are added and removed under
	 * the lock on this.
	 */
	private ArrayList<Handler> handlerArrayList = new ArrayList<Handler>();

	public int newInterface() {
		synchronized (this) {
			// Returns 0 when the native retain returns -1; otherwise returns the retained
			// connection id.
			if ( vlinkRetain(vlinkCs) == -1)
				return 0;
		}
		return vlinkCs;
	}
	public int releaseInterface(int cs) {
		synchronized (this) {
			// Only the current connection id can be released; any other id gives -1.
			if( cs != vlinkCs )
				return -1;
			return vlinkRelease(vlinkCs);
		}
	}
	public int destroy() {
		vlinkDestroy( vlinkObj );
		return 0;
	}

	public int connectEnable(int cs) {
		return vlinkConnect(vlinkObj, cs);
	}

	public void sendMsgEvent() {
		int i;
		synchronized (this) {
			for (i = 0; i < handlerArrayList.size(); i++) {
				Handler hand = handlerArrayList.get(i);
				hand.obtainMessage();
			}
		}
	}

	private int onJavaNotify(byte[] data, int lens) {
		try {
			// Only the first lens bytes are parsed as JSON, and a notification that fails to parse
			// is logged and dropped.
			JavaScriptMethod.onNotify(new JSONObject(new String(data, 0, lens)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void vlinkGolbalInit(Context context, String apikey, int port) {
		// The country code comes from PhoneCountry for this context, and the key is passed as its
		// platform-default bytes.
		vlinkGlobalInitEx(512, PhoneCountry.getLocalCode(context), port, apikey.getBytes(), 1);
	}
	private static void globalInit() {
	}
	public static native long ppexClientAdd(byte[] cid,byte[] productkey,byte[] uuid);
	public static native long ppexOnMessage(byte[] data,int datalen);
	public static native byte[] vlinkAppApiJsonCall(String cmd);

	private native void vlinkDestroy( int obj);
	private native int vlinkClientCreate( byte[] cid, byte[] pwd, byte[] puuid,  int localport, int vport);
	private native int vlinkSetNotify();
	private native int vlinkConnect(int objId, int csId);
	private native int vlinkClose(int objId);
	private native int vlinkRetain(int csId);
	private native int vlinkRelease(int csId);
	private native int vlinkSend(int cs, byte[] msg, int lens, int flag);
	private native int vlinkGetPacketSize(int objId);
	private native void vlinkSetNetInfo(int obj, int type, int value);
	private static native int vlinkGlobalInit(int code, int port);
	private static native int vlinkGlobalInitEx(int buffer, int code, int port, byte[] apikey,int mode);
	private native int vlinkNotifyRecv(byte[] buf,int maxlens);
	private void onNotifyInit() {

	}

	public void notifyRecvThread() {
		final byte[] msgbuf = new byte[80*1024];
		// The native call is allowed 20 bytes less than the buffer holds.
		final int maxlens = 80 * 1024 - 20;
		final Thread thread = new Thread() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
				while (true) {
					// Polls without end: a positive result is a notification length, and anything
					// else waits 40 ms before polling again.
					int rcd = vlinkNotifyRecv( msgbuf, maxlens );
					if( rcd > 0 )
						onJavaNotify( msgbuf, rcd );
					else
					{
						try {
							Thread.sleep(40);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		thread.start();
	}

	public void setNetInfo( int mode, int rate ){
		// Ignored until a native object exists.
		if( vlinkObj != 0 )
			vlinkSetNetInfo( vlinkObj, mode, rate);
	}
	public boolean isConnected() {
		return vlinkConnected;
	}

	public void onNotify(String event){

		try {
			JSONObject json = new JSONObject();
			JSONObject params = new JSONObject();
			params.put("CID",str_cid);
			params.put("Event",event);
			json.put("Param", params);
			json.put("Func","VLinkClient.onEvent");
			json.put("Errno",0);
			json.put("notify",1);
			JavaScriptMethod.onNotify(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void onNotifyJson(String event,JSONObject transmit){

		try {
			JSONObject json = new JSONObject();
			JSONObject params = new JSONObject();
			params.put("CID",str_cid);
			params.put("Event",event);
			params.put("Transmit",transmit);
			json.put("Param", params);
			json.put("Func","VLinkClient.onEvent");
			json.put("Errno",0);
			json.put("notify",1);
			JavaScriptMethod.onNotify(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private int onEvent( int cs, int event, byte[] data, int lens ){
		// Maps native event codes to handler messages that carry cs in arg1. Codes with no case,
		// or with an empty case, post nothing and still return 0.
		switch( event ){
		case VLINK_EVENT_IDLE:
			Log.e("onEvent", "VLINK_EVENT_IDLE");
			{
				Message msg = handler.obtainMessage();
				msg.what = MSG_CLIENT_IDLE;
				msg.arg1 = cs;
				handler.sendMessage(msg);
			}
			break;
		case VLINK_EVENT_PWD_ERROR:
			Log.e("onEvent", "VLINK_EVENT_PWD_ERROR");
		{
			Message msg = handler.obtainMessage();
			msg.what = MSG_STS_PWDERROR;
			msg.arg1 = cs;
			handler.sendMessage(msg);
		}
			break;
			case VLINK_EVENT_CONNECT_FULL:
			break;
			case VLINK_EVENT_NEW_CS:
				Log.e("onEvent", "VLINK_EVENT_NEW_CS");
				// A new connection is retained at once, and no message is posted.
				vlinkRetain(cs);
			break;
			case VLINK_EVENT_DATA:
			{
				Message msg = handler.obtainMessage();
				Bundle bundle = new Bundle();
				// The data travels in the bundle under "netdata", the key that messageProcess
				// reads back.
				bundle.putByteArray("netdata",data);
				msg.setData(bundle);
				msg.arg1 = cs;
				msg.what = MSG_DATA;
				handler.sendMessage(msg);
			}
			break;
		case VLINK_EVENT_DISCONNECT:
			{
				Message msg = handler.obtainMessage();
				msg.what = MSG_DISCONNECTED;
				msg.arg1 = cs;
				handler.sendMessage(msg);
			}
			break;
		case VLINK_EVENT_CONNECT:
			{
				Message msg = handler.obtainMessage();
				msg.what = MSG_CONNECTED;
				msg.arg1 = cs;
				handler.sendMessage(msg);
			}
			break;
		case VLINK_EVENT_LOCAL_MEMORY_ERROR:
			break;
		case VLINK_EVENT_REMOTE_MEMORY_ERROR:
			break;
		case VLINK_EVENT_TRY_CONNECT:
			break;
		case VLINK_EVENT_BUFFER_FULL:
			break;
		case VLINK_EVENT_BUFFER_VALUED:
			break;
		case VLINK_EVENT_HOST_ONLINE:
		{
			Message msg = handler.obtainMessage();
			msg.what = MSG_STS_ONLINE;
			msg.arg1 = cs;
			handler.sendMessage(msg);
		}
			break;
		case VLINK_EVENT_HOST_OFFLINE:
			Log.e("onEvent", "VLINK_EVENT_HOST_OFFLINE");
		{
			Message msg = handler.obtainMessage();
			msg.what = MSG_STS_OFFLINE;
			msg.arg1 = cs;
			handler.sendMessage(msg);
		}
			break;
		}
		return 0;
	}

	// 5字节包头：标记、帧序号（结束标志置于第3字节最高位）、长度
	private int packet( byte[] buffer, int offset , byte tag, short id, short lens, byte last ){
		buffer[offset] = tag;
		JCType.short2byte(id, buffer, offset + 1);
		// Applied after the id is written, since short2byte would otherwise overwrite the flag
		// bit.
		buffer[offset + 2] |= last << 7;
		JCType.short2byte(lens, buffer, offset + 3);
		return offset + 5;
	}
	public int send(int obj,byte tag,String string){
		return send(obj,tag, string.getBytes());
	}
	public int send(int obj,JSONObject json){
		return send(obj,VLinkClient.TAGID_JSON, json.toString().getBytes());
	}
	public int send(int obj,byte tag,JSONObject json){
		return send(obj,tag, json.toString().getBytes());
	}
	public int send( int cs, byte tag, byte[] data, int offset, int len ){
		// Sends only on the current connection while connected; otherwise returns -1 without
		// sending anything.
		if( vlinkCs != 0 && vlinkConnected && cs == vlinkCs ){
			int lens = 0, ids=0, last = 0, size = 0, rcd=0;
			byte[] msg = new byte[vlinkPacketSize];
			while( lens < len ){
				// Each packet carries at most vlinkPacketSize - 5 payload bytes. With a packet
				// size of 1024 and 2500 bytes of data, packets carry 1019, 1019 and 462 bytes with
				// ids 0, 1 and 2, and only the last has the flag set.
				if( (len - lens) > vlinkPacketSize - 5 ){
					last = 0;
					size = vlinkPacketSize - 5;
				}else{
					last = 1;
					size = len - lens;
				}
				packet( msg, 0, tag, (short) ids, (short) size, (byte) last );
				++ids;
				System.arraycopy(data, offset, msg, 5, size);
				offset = offset + size;
				rcd = vlinkSend( vlinkCs, msg, size+5, 0);
				// Stops at the first send that returns zero or less. The result of the last send
				// is returned, and a negative one also marks the connection as down.
				if( rcd <= 0 )
					break;
				// Advances by a full payload even after the final, shorter packet, which only ends
				// the loop.
				lens = lens + vlinkPacketSize - 5;
			}
			if( rcd < 0 )
				vlinkConnected = false;
			return rcd;
		}
		return -1;
	}
	public int send(int cs, byte tag, byte[] data ) {
		return send( cs, tag, data, 0, data.length );
	}
}
