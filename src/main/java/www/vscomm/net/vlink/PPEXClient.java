/*
 * Reads framed messages from the native link layer on a background thread and routes them by type:
 * PCM audio goes to a HiFiAudioPlay created on demand, JSON notifications go to
 * JavaScriptMethod.onNotify, and transmit payloads are wrapped in an event envelope first.
 * Building an instance starts the receive loop at once. The audioPlay field is used only by
 * onMessage, which runs only on that thread. The public onNotify* methods build similar envelopes
 * whose Func is PPEXClient.onEvent.
 */
package www.vscomm.net.vlink;

import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.audio.HiFiAudioPlay;
import www.vscomm.net.common.JCType;
import www.vscomm.net.webview.JavaScriptMethod;

public class PPEXClient
{
	final private String TAG = "PPEXClient";
	
	static public final byte SID_BROKER = 0;
	static public final byte SID_CTRL = 1;
	static public final byte SID_REAL_AUDIO = 2;
	static public final byte SID_JSON_COMMON = 3;
	static public final byte SID_FTP_DATA = 4;
	static public final byte SID_JSON_TRABSMIT = 5;
	
	static public final byte VMMSG_NULL = 100;
	static public final byte VMMSG_CONNECTING = 101;
	static public final byte VMMSG_DISCONNECT = 102;
	static public final byte VMMSG_IDFERROR = 103;
	static public final byte VMMSG_CONNECTED = 104;
	static public final byte VMMSG_P2P_CONNECTED = 105;
	static public final byte VMMSG_P2P_DISCONNECT = 106;
	static public final byte VMMSG_JSON_NOTIFY = 111;
	static public final byte VMMSG_PCM_16BIT_2CH = 110;
	static public final byte VMMSG_PCM_16BIT_1CH = 113;
	static public final byte VMMSG_AUDIO_BUFFER_CLEAR = 112;
	
	private HiFiAudioPlay audioPlay;
	
	/**
	 * Runs once when the class is initialised, so the ssudp library is loaded before any
	 * constructor starts the receive thread.
	 */
	static 
	{
		System.loadLibrary("ssudp");			
	}
	
	public PPEXClient()
	{
		audioPlay = null;
		
		PPEXClientWaitMessage();
	}
	
	public void PPEXClientWaitMessage()
	{
		// One buffer is refilled on every pass, and onMessage runs on this same thread before the
		// next refill.
		final byte [] msgbuf = new byte[81900];
		
		new Thread()
		{
			public void run()
			{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
				
				while (true)
				{
					long received = VLinkClient.ppexOnMessage(msgbuf, msgbuf.length);
					// A result shorter than 16 bytes cannot hold the header and is skipped.
					if (received >= 16)
					{
						// Header: packet length, message type, node id, timestamp
						int packlen = JCType.byte2int(msgbuf, 0);
						// Read as an int but cast to byte before dispatch, so only its low byte
						// picks the branch.
						int msgty = JCType.byte2int(msgbuf, 4);
						int id = JCType.byte2int(msgbuf, 8);
						long time = JCType.byte2Uint(msgbuf, 12);
						
						// packlen includes the header, so only 16 to 81900 is accepted.
						if (packlen < 16 || packlen > msgbuf.length)
						{
							continue;
						}
						
						// A frame declaring 1936 bytes gives a 1920-byte payload starting at
						// offset 16.
						onMessage(id, time, (byte)msgty, msgbuf, 16, packlen - 16);
					}
				}
			}
		}.start();
	}
	
	private void onMessage(int nid, long time, byte msgty, byte [] buf, int offset, int length)
	{			
		if (msgty == VMMSG_NULL)
		{
			return;
		}
		else if (msgty == VMMSG_CONNECTED || msgty == VMMSG_P2P_CONNECTED || msgty == VMMSG_P2P_DISCONNECT
				 || msgty == VMMSG_CONNECTING || msgty == VMMSG_DISCONNECT)
		{	
			// Connection state changes are ignored here
		}
		else if (msgty == VMMSG_AUDIO_BUFFER_CLEAR)
		{
			if (audioPlay != null)
			{
				audioPlay.clearBuffer();
			}
		}
		else if (msgty == VMMSG_PCM_16BIT_1CH)
		{
			// A mono packet while a non-mono player exists discards that player so a 1-channel,
			// 48000 Hz one is built.
			if (audioPlay != null && audioPlay.chs != 1)
			{
				audioPlay.clearBuffer();
				audioPlay.destroy();
				audioPlay = null;
			}
			if (audioPlay == null)
			{
				audioPlay = new HiFiAudioPlay(48000, 1);
				audioPlay.play();
			}
			// If the new player reports audio disabled, the reference is dropped and this packet
			// is discarded, so the next PCM message tries a fresh player.
			if (!audioPlay.audioEnable || audioPlay == null)
			{
				audioPlay = null;
				return;
			}

			audioPlay.fillAudioBytes(time, buf, offset, length);
		}
		else if (msgty == VMMSG_PCM_16BIT_2CH)
		{
			if (audioPlay != null && audioPlay.chs != 2)
			{
				audioPlay.clearBuffer();
				audioPlay.destroy();
				audioPlay = null;
			}
			if (audioPlay == null)
			{
				audioPlay = new HiFiAudioPlay(48000, 2);
				audioPlay.play();
			}
			if (!audioPlay.audioEnable || audioPlay == null)
			{
				audioPlay = null;
				return;
			}

			audioPlay.fillAudioBytes(time, buf, offset, length);
		}
		else if (msgty == VMMSG_JSON_NOTIFY)
		{
			JavaScriptMethod.onNotify(new String(buf, offset, length));
		}
		else if (msgty == SID_JSON_TRABSMIT)
		{
			onNotifyTransmit(nid, new String(buf, offset, length));
		}
	}
	
	/**
	 * Produces {"Param":{"NID","Event":"Transmit","Data"},"Func","notify":1}, with Data embedded
	 * as an escaped string, not a nested object; a JSONException is printed and nothing is sent.
	 */
	public void onNotifyTransmit(int nid, String json)
	{
		try{
			JSONObject notify = new JSONObject();
			
			JSONObject json_parm = new JSONObject();
			json_parm.put("NID", nid);
			json_parm.put("Event", "Transmit");
			json_parm.put("Data", json);
			
			notify.put("Param", json_parm);
			notify.put("Func", "PPEXClient.onEvent");
			
			notify.put("notify", 1);
			JavaScriptMethod.onNotify(notify.toString());
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * json must hold an int "ID" and an array "List", or the JSONException stops the notify; this
	 * envelope has no "notify" key.
	 */
	public void onNotifyFtpFiles(int nid, JSONObject json)
	{
		try {
			JSONObject notify = new JSONObject();
			JSONObject param = new JSONObject();
			
			param.put("ID", json.getInt("ID"));
			param.put("NID", nid);
			param.put("Event", "GetFiles");
			param.put("List", json.getJSONArray("List"));
			
			notify.put("Param", param);
			notify.put("Func", "PPEXClient.onEvent");
			
			JavaScriptMethod.onNotify(notify.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other envelopes this one also sets Errno to 0.
	 */
	public void onNotifyEvent(int nid, String event)
	{
		try{
			JSONObject notify = new JSONObject();
			
			JSONObject json_parm = new JSONObject();
			json_parm.put("NID", nid);
			json_parm.put("Event", event);
			
			notify.put("Param", json_parm);
			notify.put("Func", "PPEXClient.onEvent");
			
			notify.put("Errno", 0);
			notify.put("notify", 1);
			JavaScriptMethod.onNotify(notify.toString());
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}
}
