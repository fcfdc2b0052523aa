/*
 * Sets up a device over Wi-Fi. apConnect joins the device's open access point, then getConfig,
 * BindConfig, setConfig and deviceConnectWifi send JSON requests to it over UDP through
 * cmdRequest, each on its own thread with a bounded retry loop. Each outcome is wrapped with Func,
 * Errno and notify and passed to JavaScriptMethod.onNotify: request results go through onNotify,
 * access-point and current-Wi-Fi events through WifiConfig_onEvent. The threads share the run
 * flag, which destroy clears to end the request loops, plus the single socket mSock and the single
 * receive buffer. getConfig polls the apSSID that apConnect stores, so apConnect goes first.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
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

public class VLinkWifiConfig {
	
	/**
	 * Set while a getCurrentWifi thread is pending; calls made in that time return true without
	 * starting another lookup.
	 */
	private boolean getCurrentWifiRun = false;
	public String devDID;	
	
	public int devType;
	/**
	 * Resolved once from cameraAddr in the constructor, so cameraAddr must be changed before
	 * construction to affect requests; isAvailableByPing reads cameraAddr directly instead.
	 */
	InetAddress deviceAddr;
    /**
     * One 1024-byte buffer reused by every cmdRequest call; DatagramSocket cuts a longer datagram
     * to 1024 bytes.
     */
    private DatagramPacket receivePacket;
    /**
     * Created on first use by cmdRequest and set back to null after any I/O error, so the next
     * request opens a fresh socket.
     */
    private DatagramSocket mSock;
    /** The camera's address on its access point and its UDP config port: settings, these by default. */
    public static String cameraAddr = "192.168.8.1";
    public static int configPort = 8009;
    /**
     * Cleared only by destroy; each request loop checks it once per pass, so a loop ends at its
     * next check rather than at once.
     */
    private boolean run = true;
    private int bindStep;
	private Context mctx;
	private Handler mHandle;
	/**
	 * If resolving cameraAddr throws, deviceAddr and receivePacket both stay null.
	 */
	public VLinkWifiConfig(Handler h, Context c){
		mctx = c;
		mHandle = h;
		try {
            deviceAddr = InetAddress.getByName(cameraAddr);
            receivePacket = new DatagramPacket(new byte[1024],1024);
        } catch (UnknownHostException e) {
        }
      	mSock = null;
	}
    /**
     * Runs the system ping with up to 200 echoes and a 3-second deadline, then scans its output.
     * Returns true as soon as a line holds "from <cameraAddr>: icmp_seq=" past its first
     * character. Returns false when no line matches or on an I/O or interrupt error. Blocks the
     * caller for about 3 s.
     */
    public boolean isAvailableByPing() {  
        Runtime runtime = Runtime.getRuntime();  
        Process process = null;  
        try {  
            process = runtime.exec("ping -c 200 -w 3 "+cameraAddr);  
            // Output is read only after ping exits, so the whole -w 3 run passes before any line
            // is checked.
            process.waitFor();
              
            BufferedReader reader = new BufferedReader(  
            new InputStreamReader(process.getInputStream()));  
            String tmp = "";  
            
            while((tmp = reader.readLine())!=null){
                if (tmp.indexOf("from "+cameraAddr+": icmp_seq=", 0) > 0)
                    return true;
            }
        } catch (IOException e) {   
            e.printStackTrace();  
        }catch (InterruptedException e) {  
            e.printStackTrace();  
        }
        finally{
            // Runs on every exit path, including the early true return, so no ping process
            // outlives the call.
            if(null!=process){
                process.destroy();
            }
            runtime.gc();
        }

        return false;  
    }  
	
	/**
	 * Set while a GetConfig thread runs; a second thread started in that time returns at once.
	 */
	private boolean getConfigEnable = false;

	/**
	 * Returns true once the worker thread starts, not when the config arrives. The result comes
	 * through onNotify with RES "GetConfig": Errno 0 with the device's reply (Errorcode removed),
	 * -1 when the access point does not come up or the retries run out.
	 */
	public boolean getConfig(){
		new Thread(){
			public void run(){
				// The busy check runs inside the new thread, so getConfig still returns true when
				// this thread quits at once without sending any notification.
				if (getConfigEnable)
					 return;
				getConfigEnable = true;
				
				// First phase: up to 100 polls, 100 ms apart, about 10 s in all, for apSSID to
				// come up.
				int iTime = 100;
				JSONObject getconfig = new JSONObject();
				try {
					getconfig.put("REQ", "GetConfig");
				} catch (JSONException e1) {
					e1.printStackTrace();
					return;
				}
				
				// Runs up to 100 passes. When it runs out it reports the failure, clears
				// getConfigEnable and returns without sending a request.
				while(run){
					if (iTime > 0){
			        	iTime --;
			            // apSSID is stored by apConnect, which must run first for this check to
			            // name the intended network.
			            if(WifiMgr.apIsUp(mctx, apSSID)){
			                break;
			            }
			            delayms(100);
					}
					else
					{
						if(mHandle != null){
							mHandle.sendEmptyMessage(MSG_GET_CONFIG_FAIL);
						}
						JSONObject param1 = new JSONObject();
						try {
							param1.put("RES", "GetConfig");
							onNotify(param1, -1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						getConfigEnable = false;
						return;
					}
				}
				// Second phase: up to 101 requests, since the budget is checked only after a miss.
				// Each miss costs up to 200 ms of receive timeout plus a 100 ms sleep, so failure
				// takes about 101 × 0.2 + 100 × 0.1 = 30 s.
				iTime = 100;
				
		        while(run){
					JSONObject result = cmdRequest(getconfig);
					if(null != result){
			        	try {
							result.put("RES", "GetConfig");
							// Errorcode is not checked: any reply that parses as JSON counts as
							// success and goes out with Errno 0.
							result.remove("Errorcode");
						} catch (JSONException e) {
							e.printStackTrace();
						}
			        	onNotify(result,0);
						break;
					}
					else
					{
						if (iTime > 0){
				        	iTime --;
			                delayms(100);
				        }
						else
						{
							// On failure the Handler also gets MSG_GET_CONFIG_FAIL; success
							// reaches only onNotify.
							if(mHandle != null){
			    				mHandle.sendEmptyMessage(MSG_GET_CONFIG_FAIL);
			    			}
		    				JSONObject param1 = new JSONObject();
		    	        	try {
								param1.put("RES", "GetConfig");
								onNotify(param1, -1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						}
					}
				} 
		        
		        // Reached after success, after failure, or when run was cleared, so a later
		        // getConfig can start again.
		        getConfigEnable = false;
			}
		}.start();
		
		return true;
	}
	/*
	* if can connect 192.168.8.1:8009.
	* return not null, else return null
	* 
	*/
	private JSONObject cmdRequest(JSONObject jsonObj){
		// Sends one request and waits for one reply. Returns the parsed reply, or null on a
		// socket, send, timeout or parse failure. The 200 ms timeout raises
		// SocketTimeoutException, an IOException, so a timeout also closes and drops the socket.
		if(mSock == null){
			try {
				mSock = new DatagramSocket();
			    mSock.setSoTimeout(200);//set timeout as 200ms
			}
			catch (SocketException e1) {
			    e1.printStackTrace();
			    return null;
			}
		}
		JSONObject param = null;
		try{
			// The request goes out as the default-charset bytes of the JSON text, to deviceAddr on
			// configPort.
			DatagramPacket sendPacket = new DatagramPacket(jsonObj.toString().getBytes(), jsonObj.toString().getBytes().length, deviceAddr, configPort);
			mSock.send(sendPacket);
		    // Blocks for up to 200 ms and keeps the first datagram that arrives, in the shared
		    // receivePacket.
		    mSock.receive(receivePacket);
		    
		    byte[] rcvBuf = receivePacket.getData();
	        try {
	        	param = new JSONObject(new String(rcvBuf));
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        	return null;
	        }
		    return param;  
		}catch (IOException e) {
			if(!mSock.isClosed()){
			mSock.close();
			}
			mSock = null;
			e.printStackTrace();
		}
        return null;
	}

	/**
	 * Sends the caller's request as given, after adding TMOffset to its Net object. TMOffset is
	 * the default time zone's raw offset in milliseconds, so UTC+8 gives 8 × 3600 × 1000 =
	 * 28800000. This changes the caller's JSONObject; without a Net object the request goes out
	 * without TMOffset. Tries up to 51 times, 100 ms apart.
	 */
	public boolean BindConfig(final JSONObject json){
		new Thread(){
			public void run(){
				JSONObject result = null;
				int trycnt = 50;
				TimeZone tz = TimeZone.getDefault();
		        int time_offset = tz.getRawOffset();
		        try {
					json.getJSONObject("Net").put("TMOffset", time_offset);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// If destroy clears run, the loop ends without any notification.
				while(run){
					result = cmdRequest(json);
					
					// Only a reply whose RES is BindDevice settles the outcome. Errorcode 0
					// forwards the reply, minus Errorcode, with Errno 0; any other code reports
					// Errno -1 at once. Any other reply, or a missing field, counts as a miss and
					// is retried.
					if(null != result){
	 					try {
							if(result.getString("RES").equals("BindDevice")){
				                if(result.getInt("Errorcode") == 0){
				                	result.remove("Errorcode");
				                	onNotify(result,0);
				                	return;
				                } else {
				                	JSONObject func = new JSONObject();
				                	func.put("RES", "BindDevice");
				                	onNotify(func,-1);
				                	return;
				                }
				            }
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					if (trycnt > 0){
			        	trycnt --;
			            delayms(100);
			        }
					else{
						JSONObject func = new JSONObject();
			        	try {
			        		func.put("RES", "BindDevice");
							onNotify(func,-1);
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
	
    public static final int MSG_GET_CONFIG_SUCCESS = 0x712A3004;
    public static final int MSG_GET_CONFIG_FAIL = 0x712A3005;
    public static final int MSG_SET_CONFIG_SUCCESS = 0x712A3006;
    public static final int MSG_SET_CONFIG_FAIL = 0x712A3007;
    public static final int MSG_CONNECT_WIFI_SUCCESS = 0x712A3008;
    public static final int MSG_CONNECT_WIFI_FAIL = 0x712A3009;
    public String apSSID;
    public String wifiBSSID;
    public String wifiSSID;
    public String wifiPSK;
    public String devCID;
    /**
     * Builds a BindDevice request with Wifi {ssid, bssid, psk} and Passwd, with phoneDID as Member
     * and phoneSW as UUID; returns false only when building it fails. The thread tries up to 6
     * times, 500 ms apart. The notification carries only RES with Errno 0 or -1, not the device's
     * reply.
     */
    public boolean setConfig(final String phoneDID, final String phoneSW, final String ssid, final String bssid, final String psk, final String password){
    	final JSONObject json = new JSONObject();
        try {
			JSONObject wifi = new JSONObject();
            wifi.put("ssid", ssid);
            wifi.put("bssid",bssid);
            wifi.put("psk",psk);
            json.put("REQ","BindDevice");
            json.put("Wifi", wifi);
            json.put("Passwd", password);
            json.put("Member",phoneDID);
            json.put("UUID",phoneSW);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		new Thread(){
			// A field of the anonymous thread, so each setConfig call counts its own retries.
			int trycnt = 5;
			public void run(){
				JSONObject result = null;
				while(run){

					result = cmdRequest(json);
					if(null != result){
													
						try{
							if(result.getString("RES").equals("BindDevice")){
								int errno;
				                if(result.getInt("Errorcode") == 0){
				                	errno = 0;
				                } else {
				                	errno = -1;
				                }
								JSONObject json1 = new JSONObject();
	                        	json1.put("RES", "BindDevice");
	                        	onNotify(json1,errno);
	                            return;
				            }
						} catch (JSONException e_pr) {
							e_pr.printStackTrace();
						}
					}
					if (trycnt > 0){
			        	trycnt --;
			            delayms(500);
			        }
					else{
						try {
							JSONObject json1 = new JSONObject();
                        	// After the retries run out, the failure is reported with RES
                        	// "BindDevice", as a reply is.
                        	json1.put("RES", "BindDevice");
                        	onNotify(json1,-1);
							
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						break;
					}
				}		        
			}
		}.start();
    	return true;
    }
	/**
	 * Interruptions are swallowed, so an interrupted sleep just ends early and the caller carries
	 * on.
	 */
	private void delayms(int time){
        try{
            Thread.sleep(time);
        }catch(Exception e){
            
        }
    }
	public boolean scanWifi(){
		
		return true;
	}
    
    /**
     * Sends WifiConnect up to 6 times, 100 ms apart. Unlike the other requests, one notification
     * always follows the loop. errno stays -1 unless a WifiConnect reply arrives, so running out
     * of tries and clearing run both report -1.
     */
    public boolean deviceConnectWifi(){
        new Thread(){
            int trycnt = 5;
            public void run(){
                JSONObject json = new JSONObject();
                try {
                    json.put("REQ","WifiConnect");
                } catch (JSONException e_pj) {
                    e_pj.printStackTrace();
                    return;
                }
                
                JSONObject result = null;
                int errno = -1;
                
                while(run){
                    result = cmdRequest(json);
                    if(null != result){                            
                        
                        try{
                            if(result.getString("RES").equals("WifiConnect")){
                                if(result.getInt("Errorcode") == 0){
                                	errno = 0;
                                } else {
                                	errno = -1;
                                }
                                break;
                            }
                        } catch (JSONException e_pr) {
                            e_pr.printStackTrace();
                        }
                    }
                    if (trycnt > 0){
			        	trycnt --;
			            delayms(100);
			        }
					else{
						break;
					}
                }
                
                {
	                JSONObject notify = new JSONObject();
	                try {
	                	notify.put("RES", "WifiConnect");
						onNotify(notify,errno);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
                
            }
        }.start();
        return true;
    }
	/**
	 * Closing the socket makes a blocked receive throw, so cmdRequest returns null at once. The
	 * apConnect thread loops on connectThread, not run, and is not stopped here.
	 */
	public void destroy(){
		run = false;
		if(mSock != null){
			mSock.close();
		}
	}
    /**
     * Wraps data as Param, with Func VLinkWifiConfig.onEvent, the given Errno and notify 1, before
     * handing it to JavaScriptMethod.onNotify; JSON errors are only logged.
     */
    public void onNotify(JSONObject data,int errorCode){
    	JSONObject param = new JSONObject();
    	try {
			param.put("Param",data);
			param.put("Func", "VLinkWifiConfig.onEvent");
			param.put("Errno",errorCode);
			param.put("notify", 1);
			JavaScriptMethod.onNotify(param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Same envelope as onNotify but with Func WifiConfig_onEvent; it carries the ApConnect and
	 * GetCurrentWifi events.
	 */
	public void WifiConfig_onEvent(JSONObject data,int errorCode){
		JSONObject param = new JSONObject();
    	try {
			param.put("Param",data);
			param.put("Func", "WifiConfig_onEvent");
			param.put("Errno",errorCode);
			param.put("notify", 1);
			JavaScriptMethod.onNotify(param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private boolean connectThread = false;
	/**
	 * Runs on the caller's thread until the worker starts, sleeping 300 ms after turning Wi-Fi on
	 * and again after disconnecting. Returns true at once, with no event, when already on SSID.
	 * Returns false when the open network cannot be added. Otherwise returns true and reports the
	 * outcome later as an ApConnect event.
	 */
	public boolean apConnect(final Context context,String SSID){
        apSSID = SSID;
		final WifiManager mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				
        if(!mWifiManager.isWifiEnabled()){
            mWifiManager.setWifiEnabled(true);
            delayms(300);
        }
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        
        if(null!=mWifiInfo){
            if(WifiMgr.ssidIsEqu(SSID, mWifiInfo.getSSID()))
            {
            	// Clearing the flag also stops a connect thread that is still looping, at its next
            	// check and without an event.
            	connectThread = false;
            	return true;
            }
            
            // -1 means there is no current network to disable.
            int curNetId = mWifiInfo.getNetworkId();
            if(curNetId != -1)
            {
            	mWifiManager.disableNetwork(curNetId);
            }
        }
        mWifiManager.disconnect();
        delayms(300);        
        final int netId = mWifiManager.addNetwork(createWifiConfig(context,SSID, "", 0));
        if(netId==-1){
            return false;
        }else{
            mWifiManager.enableNetwork(netId, true);

			new Thread(){ 
                public void run(){
    				// Only one connect loop runs. If an earlier one is still active, this thread
    				// exits and the earlier one keeps polling the apSSID field, which now names
    				// the new network.
    				if (connectThread)
   					 return;
    				connectThread = true;
                    int runCount = 0;
                    // One object serves both outcomes; put overwrites SSID and Event.
                    JSONObject notify = new JSONObject();

                    while(connectThread){
                        mWifiManager.enableNetwork(netId, true);
                        // Re-enables the network every 2 s. runCount must exceed 20, so 21 failed
                        // checks, about 42 s, end in Errno -1.
                        delayms(2000);
                        if(WifiMgr.apIsUp(mctx, apSSID)){
                            try {
                            	notify.put("SSID", apSSID);
                            	notify.put("Event", "ApConnect");
                            	WifiConfig_onEvent(notify, 0);
                            } catch (JSONException e_pj) {
                                e_pj.printStackTrace();
                            }
                            connectThread = false;
                            break;
                        } else {
                            runCount++;
                            if (runCount > 20){
                                try {
                                    notify.put("SSID", apSSID);
                                    notify.put("Event", "ApConnect");
                                    WifiConfig_onEvent(notify, -1);
                                } catch (JSONException e_pj) {
                                    e_pj.printStackTrace();
                                }
                                connectThread = false;
                                break;
                            }
                        }
                    }
                }
            }.start();
            return true;
        }

    }
	
	/**
	 * Compares stored SSIDs exactly, so the caller must pass the same quoting form. Any exception,
	 * such as a null list, gives null.
	 */
	private static WifiConfiguration isExist(WifiManager wifiManager,String SSID){
        try{
            List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
            
            for (WifiConfiguration existingConfig : existingConfigs)
            {
                if (existingConfig.SSID.equals(SSID))
                {
                    return existingConfig;
                }
            }
            return null;
        }catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }
    /**
     * True on API level 17 and above, where createWifiConfig wraps the SSID in double quotes.
     */
    private static boolean isDoubleQuotation(){
        return android.os.Build.VERSION.SDK_INT >= 17;
    }
    /**
     * Builds an open network configuration: key management NONE, all other sets cleared. Any saved
     * network with the same SSID is removed, and the list saved, before addNetwork receives the
     * new entry.
     */
    private static WifiConfiguration createWifiConfig(Context mContext,String SSID,String Passwd,int methodType){     
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);  
        WifiConfiguration config = new WifiConfiguration();  
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        if (isDoubleQuotation()){
            config.SSID = "\"" + SSID + "\"";
        } else {
            config.SSID = SSID;
        }
        WifiConfiguration tempConfig = isExist(wifiManager,config.SSID);  
        if (tempConfig != null){
            wifiManager.removeNetwork(tempConfig.networkId);
            wifiManager.saveConfiguration();
        }
        
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        return config;  
    }  
    
    /**
     * Returns true at once. After a 1 s wait the thread reports a GetCurrentWifi event with the
     * current and saved SSID and BSSID. With no connection info, or an SSID shorter than 2
     * characters, all four values go out as empty strings.
     */
    public boolean getCurrentWifi(){
    	if(getCurrentWifiRun) 
    		return true;
    	getCurrentWifiRun = true;
    	new Thread(){
            public void run(){
                try{
                    Thread.sleep(1000);
                }catch(Exception e){
                    
                }
                
                WifiManager wifiManager = (WifiManager)mctx.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                JSONObject json = new JSONObject();
                
                String ssid = "";
                String bssid = "";
                String savedSsid = "";
                String savedBssid = "";
                
                if(null != info){
                    String str = info.getSSID();
                    if (str != null && str.length() > 1){
                    	// Drops one character from each end when the SSID starts with a quote, so
                    	// '"Home"' becomes 'Home'.
                    	if (str.substring(0, 1).equals("\""))
                        	str = str.substring(1, str.length() - 1);
                        ssid = str;
                        bssid = info.getBSSID();
                        // The "<unknown ssid>" placeholder and the AP-NetCameraConfig network are
                        // not stored, so the saved pair keeps the last other network seen.
                        if(!"<unknown ssid>".equals(ssid) && !"AP-NetCameraConfig".equals(ssid)){
                        	GlobalValue.Write(mctx, "AP-SSID", ssid);
                        	GlobalValue.Write(mctx, "AP-BSSID", bssid);
                        }
                        // Saved values are read back only when a current SSID was found.
                        savedSsid = GlobalValue.Read(mctx, "AP-SSID");
                    	savedBssid = GlobalValue.Read(mctx, "AP-BSSID");
                    }
                }
                

                try {
                    json.put("ssid",ssid);
                    json.put("bssid", bssid);
                    json.put("saved_ssid", savedSsid);
                    json.put("saved_bssid", savedBssid);
                    json.put("Event","GetCurrentWifi");
                    WifiConfig_onEvent(json,0);
                } catch (JSONException e_pj) {
                    e_pj.printStackTrace();
                }
                getCurrentWifiRun = false;
            }
        }.start();

    	return true;
    }
    /**
     * Dispatches on REQ. ApConnect connects when Connect is 1 and otherwise calls
     * WifiMgr.apDisconnect; GetCurrentWifi starts the lookup; GoWifiSet opens the system Wi-Fi
     * settings. Unknown REQ values are ignored, a missing key is only logged, and the result is
     * always true.
     */
    public boolean wifiConfig(JSONObject json){
    	try {
			if(json.getString("REQ").equals("ApConnect")){
				if(json.getInt("Connect") == 1){
					apConnect(mctx,json.getString("SSID"));
				}
				else{
					WifiMgr.apDisconnect(mctx, json.getString("SSID"));
				}
			} else if(json.getString("REQ").equals("GetCurrentWifi")){
				getCurrentWifi();
			}
			else if(json.getString("REQ").equals("GoWifiSet")){
				Intent intent = new Intent();
				try{
					   // Opens the settings screen by explicit class, with one class name on API
					   // 11 and above and another below. If starting it throws, falls back to the
					   // WIFI_SETTINGS action.
					   if (android.os.Build.VERSION.SDK_INT >= 11)
					   {
					    String cmdName = "com.android.settings.Settings$WifiSettingsActivity";    
					    intent.setClassName("com.android.settings",cmdName);            
					   }
					   else
					   {
					    String cmdName = "com.android.settings.wifi.WifiSettings";    
					    intent.setClassName("com.android.settings",cmdName);        
					   }
					
					   mctx.startActivity(intent);
					
					  }catch(Exception e)
					  {
					      intent = new Intent("android.settings.WIFI_SETTINGS");
					      mctx.startActivity(intent);
					  }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return true;
    }
    /**
     * Logs each known code; MSG_CONNECT_WIFI_SUCCESS also sets bindStep and calls destroy, which
     * ends the request loops. Other codes are ignored.
     */
    void newMessageProcess(Message msg){
    	switch(msg.what){
    	case MSG_GET_CONFIG_SUCCESS:
			Log.e("ddd", "VLinkWifiConfig.MSG_GET_CONFIG_SUCCESS");
    		break;
    	case MSG_CONNECT_WIFI_SUCCESS:
			Log.e("ddd", "VLinkWifiConfig.MSG_CONNECT_WIFI_SUCCESS");
			bindStep = 88;
			destroy();
    		break;
    	case MSG_GET_CONFIG_FAIL:
    		Log.e("ddd", "VLinkWifiConfig.MSG_GET_CONFIG_FAIL");
    		break;
    	case MSG_SET_CONFIG_FAIL:
    		Log.e("ddd", "VLinkWifiConfig.MSG_SET_CONFIG_FAIL");
    		break;
    	case MSG_CONNECT_WIFI_FAIL:
    		Log.e("ddd", "VLinkWifiConfig.MSG_CONNECT_WIFI_FAIL");
    		break;
	    default:
			
    		break;
    	}
    	
    }

    
}
