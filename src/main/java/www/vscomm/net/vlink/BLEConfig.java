/*
 * Provisions a camera device from the phone: JSON requests go over UDP to the camera address and
 * port, and the phone's own Wi-Fi is switched to the device's open access point or queried for its
 * current network. Each public operation starts a background thread that retries with fixed
 * delays, then reports the outcome as JSON with errno 0 or -1 through onNotify or
 * WifiConfig_onEvent, both of which hand it to JavaScriptMethod.onNotify. The threads share one
 * lazily created socket, one receive buffer and the run flag that destroy clears. getConfig first
 * waits until the access point named in apSSID is up, and apConnect is what sets apSSID.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.WifiMgr;
import www.vscomm.net.webview.JavaScriptMethod;

public class BLEConfig {
	/**
	 * Handler message codes: getConfig sends MSG_GET_CONFIG_FAIL, and newMessageProcess interprets
	 * all six.
	 */
	public final static int MSG_GET_CONFIG_SUCCESS = 0x712A3004;
	public final static int MSG_GET_CONFIG_FAIL    = 0x712A3005;
	public final static int MSG_SET_CONFIG_SUCCESS = 0x712A3006;
	public final static int MSG_SET_CONFIG_FAIL    = 0x712A3007;
	public final static int MSG_CONNECT_WIFI_SUCCESS = 0x712A3008;
	public final static int MSG_CONNECT_WIFI_FAIL    = 0x712A3009;
	
	public String apSSID;
	private int bindStep;
	public String devCID;
	public String devDID;
	public int devType;
	public String wifiBSSID;
	public String wifiPSK;
	public String wifiSSID;
	
	private Handler mHandle;
	/**
	 * UDP port on the device that every cmdRequest targets.
	 */
	private final int configPort = VLinkWifiConfig.configPort;
	/**
	 * Cleared by destroy; every retry loop tests it before each attempt, so pending threads stop
	 * after their current step.
	 */
	private boolean run = true;
	private Context mctx;
	/**
	 * Re-entry guards: a worker exits at once if its flag is already set, and clears it when it
	 * finishes.
	 */
	private boolean getConfigEnable = false;
	private boolean connectThread = false;
	private boolean getCurrentWifiRun = false;

	InetAddress deviceAddr;
	/**
	 * Single 1024-byte receive buffer reused by every cmdRequest; a longer datagram is cut to that
	 * size.
	 */
	private DatagramPacket receivePacket;
	private DatagramSocket mSock;
	
	/**
	 * Pings the camera address and returns true as soon as the output shows a reply from it.
	 */
	public boolean isAvailableByPing() {
		String ip = VLinkWifiConfig.cameraAddr;
		Runtime run = Runtime.getRuntime();
		Process proc = null;
		try
		{
			// -c 200 allows up to 200 probes, but -w 3 ends ping after 3 seconds, so waitFor
			// returns within roughly that time.
			String str = "ping -c 200 -w 3 " + ip;
			proc = run.exec(str);
			proc.waitFor();
			// Output is read only after ping has exited, and one reply line naming the camera
			// address is enough for true.
			BufferedReader buf = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = null;
			while((line = buf.readLine()) != null) {
				if(line.indexOf("from " + ip + ": icmp_seq=",0) > 0) {
					return true;
				}
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return false;
		} finally {
			if(proc != null) {
			proc.destroy();
			}
			run.gc();
		}
		return false;
	}

	/**
	 * Runs on a background thread and returns true at once; the result arrives only as a GetConfig
	 * notify.
	 */
	public boolean getConfig() {
		new Thread(){
			@Override
			public void run() {
				if(getConfigEnable == true)
					return;
				getConfigEnable = true;
				
				JSONObject config;
				JSONObject json = new JSONObject();
				int waitTime=100;
				try {
					json.put("REQ", "GetConfig");
				} catch (JSONException e) {
					e.printStackTrace();
					return ;
				}
				// wait for the device access point to come up
				while (run) {					
					// 100 checks about 100 ms apart: if apSSID is not up within roughly 10 s,
					// failure goes to the handler and to the page as a GetConfig notify with errno
					// -1.
					if(waitTime <= 0){
						if (mHandle != null) mHandle.sendEmptyMessage(MSG_GET_CONFIG_FAIL);
						try {
							JSONObject item = new JSONObject();
							item.put("RES", "GetConfig");
							onNotify(item,-1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						getConfigEnable = false;
						return;
					}
					waitTime--;
					boolean up = WifiMgr.apIsUp(mctx, apSSID);
					if(up) break;
					BLEConfig.this.delayms(100);
				}			
				 // Second phase: up to 101 requests, each bounded by the 200 ms socket timeout
				 // plus a 100 ms pause, roughly 30 s in all.
				 waitTime = 100;
				while (run) {					
					config = cmdRequest(json);
					if (config != null) {
						try {
							// The device reply itself is relabelled as the GetConfig result and
							// its Errorcode removed before it is sent with errno 0.
							config.put("RES", "GetConfig");
							config.remove("Errorcode");
							onNotify(config,0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
					if(waitTime <= 0){
						if (mHandle != null) mHandle.sendEmptyMessage(MSG_GET_CONFIG_FAIL);
						try {
							JSONObject item = new JSONObject();
							item.put("RES", "GetConfig");
							onNotify(item,-1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
					waitTime--;
					BLEConfig.this.delayms(100);
				}
				// Reached after success, timeout or destroy, so a later getConfig can run again.
				getConfigEnable = false;
			}
		}.start();
		return true;
	}

	/**
	 * Sends one JSON request to the device and waits for one reply, returning the parsed reply or
	 * null on any failure.
	 */
	private JSONObject cmdRequest(JSONObject json) {
		// The socket is created on first use with a 200 ms receive timeout.
		if (mSock == null) {
			try {
				mSock = new DatagramSocket();
				mSock.setSoTimeout(200);
			} catch (SocketException e) {
				e.printStackTrace();
				return null;
			}
		}

		try {
			DatagramPacket sendPacket = new DatagramPacket(json.toString().getBytes(),
					json.toString().getBytes().length, deviceAddr, configPort);
			mSock.send(sendPacket);
			// A timeout surfaces as an IOException and is handled below.
			mSock.receive(receivePacket);
			byte[] buf = receivePacket.getData();
			try {
				return new JSONObject(new String(buf));
			} catch (JSONException e) {
				// A reply that is not valid JSON yields null but keeps the socket open.
				e.printStackTrace();
			}
		} catch (IOException e) {
			// Any send or receive failure, timeouts included, drops the socket so the next call
			// builds a fresh one.
			if (!mSock.isClosed()) mSock.close();
			mSock = null;
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Sends a caller-built bind request on a background thread; true only means the thread
	 * started.
	 */
	public boolean BindConfig(final JSONObject bindConfig) {
		new Thread(){
			@Override
			public void run() {
				TimeZone tz = TimeZone.getDefault();
				try {
					// Adds the phone's raw UTC offset in milliseconds (UTC+8 gives 28800000) to
					// the Net object; if there is no Net object, the error is logged and the
					// request goes out without it.
					bindConfig.getJSONObject("Net").put("TMOffset", tz.getRawOffset());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// 51 attempts 100 ms apart; replies that fail to parse or whose RES is not
				// BindDevice are ignored and retried.
				int waitTime = 50;
				while (run) {		
					JSONObject bindDevice = cmdRequest(bindConfig);
					if (bindDevice != null) {
						try {
							if (bindDevice.getString("RES").equals("BindDevice")) {
								// Errorcode 0 forwards the device's reply itself; any other code
								// is reported as a bare BindDevice result with errno -1.
								if (bindDevice.getInt("Errorcode") == 0) {
									bindDevice.remove("Errorcode");
									onNotify(bindDevice,0);	
									break;
								} else {
									JSONObject results = new JSONObject();
									results.put("RES", "BindDevice");
									onNotify(results,-1);
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if(waitTime <= 0){
						try {
							JSONObject results = new JSONObject();
							results.put("RES", "BindDevice");
							onNotify(results,-1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
					waitTime--;
					BLEConfig.this.delayms(100);
				}
			}
        }.start();
        return true;
	}
	
	/**
	 * Builds a BindDevice request from the Wi-Fi credentials, password, member and UUID; returns
	 * false only if the JSON cannot be built, otherwise true once sending has started.
	 */
	public boolean setConfig(String memberID, String uuid, String wifiSSID, String wifiBSSID, String wifiPSK, String password) {
		JSONObject json = new JSONObject();
		try {
			JSONObject wifi = new JSONObject();
			wifi.put("ssid", wifiSSID);
			wifi.put("bssid", wifiBSSID);
			wifi.put("psk", wifiPSK);
			json.put("REQ", "BindDevice");
			json.put("Wifi", wifi);
			json.put("Passwd", password);
			json.put("Member", memberID);
			json.put("UUID", uuid);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} 
		

		new Thread() {
			int trycnt = 5;

			public void run() {
				while (run) {
					JSONObject config = cmdRequest(json);
					if (config != null) {
						try {
							if (config.getString("RES").equals("BindDevice")) {									
								if (config.getInt("Errorcode") == 0) {
									JSONObject results = new JSONObject();
									results.put("RES", "BindDevice");
									onNotify(results,0);										
								} else {
									JSONObject results = new JSONObject();
									results.put("RES", "BindDevice");
									onNotify(results,-1);
								}
		
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// trycnt passes at 5, 4, 3, 2 and 1, so at most six requests go out 500 ms
					// apart before failure is reported.
					if (trycnt-- > 0) {
						delayms(500);
						continue;
					} else {
						try {
							JSONObject results = new JSONObject();
							results.put("RES", "BindDevice");
							onNotify(results, -1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
		}.start();
		
		return true;		
	}

	/**
	 * An interrupt is swallowed, so a sleep can end early without notice.
	 */
	private void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {

		}
	}
	public boolean scanWifi() {
		return true;
	}
	
	/**
	 * Moves the phone onto the open access point ssid and returns true if that was started; the
	 * final outcome comes as an ApConnect event.
	 */
	public boolean apConnect(Context context, String ssid) {
		apSSID = ssid;
		WifiManager wMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wMgr.isWifiEnabled() == false) {
			// Wi-Fi is switched on and given 300 ms before the connection info is read.
			wMgr.setWifiEnabled(true);
			delayms(300);
		}
		
		WifiInfo wifiInfo = wMgr.getConnectionInfo();
		if(wifiInfo != null) {
			// If the phone is already on the target network this returns at once, and clearing
			// connectThread also makes a poller from an earlier call leave its loop.
			if(WifiMgr.ssidIsEqu(ssid, wifiInfo.getSSID())){
				this.connectThread = false;
				return true;
			}else{
				int netId = wifiInfo.getNetworkId();
				// Disables the current network so the system does not rejoin it while the device
				// access point is being joined.
				if (netId != -1) wMgr.disableNetwork(netId);
			}
		}
		wMgr.disconnect();
		delayms(300);
		WifiConfiguration wc = createWifiConfig(context, ssid, "", 0);
		int netId = wMgr.addNetwork(wc);
		// If addNetwork fails, false is returned and no event is sent.
		if (netId == -1) {
			return false;
		}

		wMgr.enableNetwork(netId, true);
		
		new Thread() {
			public void run() {
				// Only one poller runs at a time; a running poller keeps checking apSSID, which a
				// newer call has just replaced.
				if (connectThread) return ;
				connectThread = true;
				int waitTime=0;
				final JSONObject results = new JSONObject();
				while (connectThread) {
					// Re-enables the network every 2 s and then checks apSSID; after 21 failed
					// checks (about 42 s), ApConnect is reported with errno -1.
					wMgr.enableNetwork(netId, true);
					delayms(2000);
					boolean up = WifiMgr.apIsUp(mctx, apSSID);
					if (up) {
						try {
							results.put("SSID", apSSID);
							results.put("Event", "ApConnect");
							WifiConfig_onEvent(results,0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
					waitTime++;
					if(waitTime > 20){
						try {
							results.put("SSID", apSSID);
							results.put("Event", "ApConnect");
							WifiConfig_onEvent(results,-1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
				}
				connectThread = false;
			}
		}.start();
		return true;
	}

	/**
	 * Returns the saved network whose SSID string equals the given one exactly; any exception
	 * while reading the list is logged and treated as not found.
	 */
	private static WifiConfiguration isExist(WifiManager wifiManager, String SSID) { 
		try {
			List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
			for (WifiConfiguration existingConfig : existingConfigs) {
				if (existingConfig.SSID.equals(SSID)) {				
					return existingConfig;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * From API 17 (Jelly Bean MR1) on, createWifiConfig wraps the SSID in double quotes.
	 */
	private static boolean isDoubleQuotation(){
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
	}
	
	private static WifiConfiguration createWifiConfig(Context context, String SSID, String password, int type) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		
		if (isDoubleQuotation())
			SSID = "\"" + SSID + "\"";

		config.SSID = SSID;

		// The lookup uses the same quoted form; any saved entry with that SSID is removed and
		// saved, so the entry the caller adds is the only one for that name.
		WifiConfiguration tempConfig = isExist(wifiManager,SSID);
		if(tempConfig != null) {   
			wifiManager.removeNetwork(tempConfig.networkId);
			wifiManager.saveConfiguration();
		}
		
		// KeyMgmt.NONE with no key set makes this an open-network entry.
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return config;
	}
	/**
	 * Reports the phone's current and last saved SSID/BSSID as a GetCurrentWifi event, after a
	 * one-second delay, on a background thread.
	 */
	public boolean getCurrentWifi() {
		if (getCurrentWifiRun == true) return true;
		getCurrentWifiRun = true;
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (Exception e3) {
				}
								
				String ssid = "";
				String bssid = "";
				String savedSsid = "";
				String savedBssid = "";
				JSONObject result = new JSONObject();

				WifiManager wMgr = (WifiManager) mctx.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wMgr.getConnectionInfo();
				if (wifiInfo != null) {
					String currentSsid = wifiInfo.getSSID();
					if (currentSsid != null && currentSsid.length() > 1) {
						// Strips surrounding quotes: "Home" (6 chars) becomes Home through
						// substring(1, 5), and an unquoted name is kept as it is.
						if (currentSsid.substring(0, 1).equals("\"")) {
							ssid = currentSsid.substring(1, currentSsid.length() - 1);
						} else {
							ssid = currentSsid;
						}
						bssid = wifiInfo.getBSSID();
						
						// The placeholder <unknown ssid> and AP-NetCameraConfig are not stored, so
						// the saved pair keeps the last other network seen.
						if (!("<unknown ssid>".equals(ssid)) && !("AP-NetCameraConfig".equals(ssid))) {
							GlobalValue.Write(mctx, "AP-SSID", ssid);
							GlobalValue.Write(mctx, "AP-BSSID", bssid);
						}
						// Saved values are read back only when an SSID of two or more characters
						// was found; otherwise they stay empty strings.
						savedSsid = GlobalValue.Read(mctx, "AP-SSID");
						savedBssid = GlobalValue.Read(mctx, "AP-BSSID");
					}
				}
				try {
					result.put("ssid", ssid);
					result.put("bssid", bssid);
					result.put("saved_ssid", savedSsid);
					result.put("saved_bssid", savedBssid);
					result.put("Event", "GetCurrentWifi");
					// Sent with errno 0 in every case, even when no network could be read.
					WifiConfig_onEvent(result,0);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				getCurrentWifiRun = false;
			}
		}.start();
		return true;
	}
	/**
	 * Dispatches a page request by its REQ field; an unknown REQ does nothing, and true is
	 * returned regardless.
	 */
	public boolean wifiConfig(JSONObject param) {
		try {
			if (param.getString("REQ").equals("ApConnect")) {
				// Connect 1 joins the named access point, and any other value disconnects from it.
				if (param.getInt("Connect") == 1) {
					apConnect(mctx, param.getString("SSID"));
				} else {
					WifiMgr.apDisconnect(mctx, param.getString("SSID"));
				}
			} else if (param.getString("REQ").equals("GetCurrentWifi")) {
				getCurrentWifi();
			} else if (param.getString("REQ").equals("GoWifiSet")) {
				Intent intent = new Intent();
				try{			
					// Opens the Wi-Fi settings screen by its explicit class name, which differs
					// before API 11.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						intent.setClassName("com.android.settings","com.android.settings.Settings$WifiSettingsActivity");
					}else{
						intent.setClassName("com.android.settings","com.android.settings.wifi.WifiSettings");
					}
					mctx.startActivity(intent);
				}catch(Exception e){
					// If the explicit activity cannot be started, falls back to the generic Wi-Fi
					// settings action.
					intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					mctx.startActivity(intent);
				}
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Asks the device to join the configured Wi-Fi and reports the result as a WifiConnect notify.
	 */
	public boolean deviceConnectWifi() {
		new Thread(){
			private int trycnt = 5;

			@Override
			public void run() {
				JSONObject params = new JSONObject();
				// Stays -1 unless a WifiConnect reply carries Errorcode 0; a WifiConnect reply
				// with any other code ends the retries with -1.
				int errno = -1;
				try {
					params.put("REQ", "WifiConnect");
				} catch (JSONException e2) {
					e2.printStackTrace();
					return ;
				}
				
				while(run) {
					JSONObject jsonobj = cmdRequest(params);
					if(jsonobj != null)
					{						
						try {
							if(jsonobj.getString("RES").equals("WifiConnect"))
							{
								if(jsonobj.getInt("Errorcode") == 0)
								{
									errno = 0;
								}
								break;
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					
					// At most six requests, 100 ms apart.
					if(trycnt-- > 0) {
						BLEConfig.this.delayms(100);
						continue;
					} else {
						break;
					}
				}
				
				// The outcome is reported once in every case, including when destroy stopped the
				// loop before any request.
				JSONObject params1 = new JSONObject();
				try {
					params1.put("RES", "WifiConnect");
					onNotify(params1,errno);	
				} catch (JSONException e1) {
					e1.printStackTrace();
				}	
			}
		}.start();
		return true;
	}
	
	/**
	 * Stops every retry loop at its next check; closing the socket also makes a blocked receive
	 * throw, so cmdRequest returns null.
	 */
	public void destroy() {
		run = false;
		if (mSock != null) mSock.close();
	}
	
	/**
	 * Wraps param with the page handler name VLinkWifiConfig.onEvent, the errno and notify=1, and
	 * passes it to JavaScriptMethod.onNotify.
	 */
	public void onNotify(JSONObject param,int errno)
	{
		try {
			JSONObject result = new JSONObject();
			result.put("Param", param);
			result.put("Func", "VLinkWifiConfig.onEvent");
			result.put("Errno", errno);
			result.put("notify", 1);
			JavaScriptMethod.onNotify(result);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Same envelope as onNotify, but addressed to the WifiConfig_onEvent handler used by the
	 * phone-side Wi-Fi events.
	 */
	public void WifiConfig_onEvent(JSONObject param,int errno)
	{
		try {
			JSONObject result = new JSONObject();
			result.put("Param", param);
			result.put("Func", "WifiConfig_onEvent");
			result.put("Errno", errno);
			result.put("notify", 1);
			JavaScriptMethod.onNotify(result);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
	}
	/**
	 * Resolves the camera address once for all requests; if resolution throws, the exception is
	 * dropped and deviceAddr and receivePacket stay null.
	 */
	public BLEConfig(Handler handle,Context ctx) {
		try {
			mctx = ctx;
			mHandle = handle;
			deviceAddr = InetAddress.getByName(VLinkWifiConfig.cameraAddr);
			receivePacket = new DatagramPacket(new byte[1024], 1024);
		} catch (UnknownHostException e) {
		}
		mSock = null;
	}
	
	/**
	 * Most codes are only logged; MSG_CONNECT_WIFI_SUCCESS also sets bindStep to 88 and calls
	 * destroy, which ends all further requests from this instance.
	 */
	void newMessageProcess(Message msg) {
		switch (msg.what) {
		case MSG_GET_CONFIG_SUCCESS: {
			Log.e("ddd","VLinkWifiConfig.MSG_GET_CONFIG_SUCCESS");
		} break;
		case MSG_GET_CONFIG_FAIL: {
			Log.e("ddd","VLinkWifiConfig.MSG_GET_CONFIG_FAIL");
		} break;
		case MSG_SET_CONFIG_SUCCESS: {
			
		} break;
		case MSG_SET_CONFIG_FAIL: {
			Log.e("ddd","VLinkWifiConfig.MSG_SET_CONFIG_FAIL");
		} break;
		case MSG_CONNECT_WIFI_SUCCESS: {
			Log.e("ddd","VLinkWifiConfig.MSG_CONNECT_WIFI_SUCCESS");
			bindStep = 88;
			destroy();
		} break;
		case MSG_CONNECT_WIFI_FAIL: {
			Log.e("ddd","VLinkWifiConfig.MSG_CONNECT_WIFI_FAIL");
		} break;
		}
	}
}
