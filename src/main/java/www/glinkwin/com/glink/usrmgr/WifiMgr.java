/*
 * Joins an open Wi-Fi access point and later restores the network that was active before.
 * apConnect disables the active network, remembers its id in the static oldnetworkid, and
 * disconnects. It then has createWifiConfig replace any saved entry for the SSID, adds and enables
 * the new configuration, and records its id in curnetid. apDisconnect, or disconnectAP when the
 * current SSID passes wifiAPFilter, drops the connection, deletes saved entries for that SSID and
 * re-enables the remembered network. That state is static and shared by every caller, so apConnect
 * has to run before apDisconnect for the earlier network to return.
 */
package www.glinkwin.com.glink.usrmgr;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class WifiMgr {
	
    /**
     * Security choices read by createWifiConfig; both apConnect overloads pass WIFICIPHER_NOPASS,
     * so only the open-network branch is taken from this class.
     */
    private static final int WIFICIPHER_NOPASS = 0;
    private static final int WIFICIPHER_WEP = 1;
    private static final int WIFICIPHER_WPA = 2;
    /**
     * Id of the network active before the last apConnect; -1 means none is remembered, and
     * apDisconnect then falls back to reconnect().
     */
    private static int oldnetworkid = -1;
    /**
     * Id returned by the last successful addNetwork in apConnect and re-enabled by
     * enableCurrentNetid; it stays 0 until such a call.
     */
    private static int curnetid = 0;
    private static final String TAG = "WifiMgr"; 
    
    private static boolean isDebugVersion(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public static boolean wifiAPFilter(String ssid)
    {
    	// the prefix compared below is 9 characters long
    	if(ssid.length() < 9) {
    		return false;
    	}else{
    	    // The length check above keeps substring(0,9) from throwing; for example, a
    	    // 12-character SSID is cut to its first 9 characters before the case-sensitive
    	    // comparison.
    	    String aporiginssid = ssid.substring(0,9);
    	    String aporiginssidcomp = "SmartDoor";
    	    if (aporiginssid.equals(aporiginssidcomp)) {
    		    return true;
    	    }else{
    		    return false;
    	    }
    	}
    }
    
    /**
     * Removes every saved configuration whose SSID equals str, and persists the list only when at
     * least one was removed. Pass str unquoted: on API 17 and later it is wrapped in double quotes
     * here to match how configured SSIDs are stored.
     */
    public static void  deleteAllConfig(Context context,String str)
    {  	
    	WifiManager  wm  =  (WifiManager)  context. getSystemService( Context.WIFI_SERVICE);
    	if (isDoubleQuotation()) {
    		str = "\"" + str + "\"";
    	}
    	boolean isChanged = false;
    	Iterator<WifiConfiguration>  iter =  wm. getConfiguredNetworks(). iterator();
    	while (iter.hasNext()) {
    		WifiConfiguration wifiConfig =  iter.next();
    		if (wifiConfig.SSID.equals(str)){
    			 wm. removeNetwork(wifiConfig. networkId); 
    			 isChanged = true;
    		}
    	}
    	if (isChanged){
    		 wm. saveConfiguration();
    	}
    }
    
    /**
     * Returns the first saved configuration whose SSID equals the given string exactly, so the
     * caller must pass the stored (quoted) form. It yields null when none matches or when the
     * lookup throws.
     */
    private static WifiConfiguration isExist(WifiManager wifiManager, String SSID) {
    	try{
    	    List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
    	    for (WifiConfiguration   existingConfig : existingConfigs) {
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
     * Compares two SSIDs while ignoring one pair of surrounding quotes: a string starting with a
     * quote loses its first and last characters, so the quoted form "Cam1" and plain Cam1 both
     * become Cam1 and match. Both arguments must be non-empty.
     */
    public static boolean ssidIsEqu(String sTarget,String sSource){
    	String target = sTarget;
    	if(target.charAt(0) == '"'){
    		target = target.substring(1,target.length() - 1);
    	}
    	String source = sSource;
    	if(source.charAt(0) == '"'){
    		source = source.substring(1,source.length() - 1);
    	}
    	if(source.equals(target)){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Drops the connection only when Wi-Fi is on and the current SSID, with its quotes stripped,
     * passes wifiAPFilter. Every exception is swallowed, so the caller gets no failure signal.
     */
    public static void disconnectAP(Context context){
		try{
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wm.isWifiEnabled()) {
			    String ssid = wm.getConnectionInfo().getSSID();
				if (ssid.charAt(0) == '"') {
		            ssid = ssid.substring(1, ssid.length() - 1);
				}
				boolean isSmartDoorAp = WifiMgr.wifiAPFilter(ssid);
				if(isSmartDoorAp){
					WifiMgr.apDisconnect(context,ssid);
				}
			}
		}catch(Exception ex){
		} 
    }
    
    public static WifiInfo currentConnection(Context context){
    	WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	return wm. getConnectionInfo();
    }
    
    /**
     * True only when the connected SSID matches ssid (quotes ignored) and the current IPv4 address
     * has every bit of the constant mask set; an SSID match alone is not enough.
     */
    public static boolean apIsUp(Context context,String ssid){
    	WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo info = wm. getConnectionInfo();
    	boolean ret = false;
    	String currentSsid = info.getSSID();
    	if(null != currentSsid){
  			if(ssidIsEqu(ssid,currentSsid)){
  				int ipval = info.getIpAddress();
  				if (0x008A8C0 == (ipval & 0x008A8C0))
  				{
  					ret = true;
  				}
  			}
    	}
    	return ret;
    }
    
    /**
     * Builds a fresh configuration for SSID, quoting it on API 17 and later. It first removes any
     * saved entry with that stored SSID and persists the removal, so no earlier entry for it
     * remains. A Type other than the three constants leaves every allowed set cleared.
     */
    private static WifiConfiguration createWifiConfig(Context context,String SSID,String Password,int Type){
    	WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();
        if (isDoubleQuotation()) {
        	SSID = "\"" + SSID + "\"";
        }
        wifiConfig.SSID = SSID;
        WifiConfiguration tempConfig = isExist(wm, SSID);
        if (tempConfig != null) {
            wm.removeNetwork(tempConfig.networkId);
            wm.saveConfiguration();
        }
    	// Open network: key management is NONE and Password is not read in this branch.
    	if(Type == WIFICIPHER_NOPASS){
    		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); 
    	}else if(Type == WIFICIPHER_WEP){
            wifiConfig.hiddenSSID = true;
            wifiConfig.wepKeys[0] = "\"" + Password + "\"";   
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.wepTxKeyIndex = 0;
    	}else if (Type == WIFICIPHER_WPA) {  
            wifiConfig.preSharedKey = "\"" + Password + "\"";  
            wifiConfig.hiddenSSID = true;  
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);    
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);    
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);    
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);    
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);    
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);    
            wifiConfig.status = WifiConfiguration.Status.ENABLED;    
        }  
    	return wifiConfig;
    }
    
    /**
     * Disables and disconnects the active network if there is one, then deletes saved entries for
     * ssid (pass it unquoted; deleteAllConfig adds the quotes). It then re-enables the network
     * apConnect remembered, or calls reconnect() when none was remembered and Wi-Fi is on.
     * Exceptions are swallowed.
     */
    public static void apDisconnect(Context context,String ssid){
    	try{
	    	WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    	WifiInfo curconnect = wm.getConnectionInfo();
	    	if(curconnect != null){
	    		int activeNetId = curconnect.getNetworkId();
	    		if(activeNetId != -1){
	    			wm.disableNetwork(activeNetId);
	    			wm.disconnect();
	    		}
	    	}
	    	deleteAllConfig(context,ssid);
	    	int oldnetid = getOldWifiNetworkId();
	    	if(oldnetid != -1){
	    		wm.enableNetwork(oldnetid, true);
	    	}else{
	    		if(wm.isWifiEnabled()){
	    			wm.reconnect();
	    		}
	    	}
    	}catch(Exception e){
    		
    	}
    }
    
    /**
     * True on API 17 (JELLY_BEAN_MR1) and later, the levels where callers here wrap SSIDs in
     * double quotes.
     */
    private static boolean isDoubleQuotation() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        }
        return false;
    }
    
    public static void  enableWifi(Context context){
    	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
    	if( ! wifiManager.isWifiEnabled() ){ 
    		wifiManager.setWifiEnabled(true);
    	} 
    }
    
    public static int getOldWifiNetworkId(){
    	return oldnetworkid;
    }
    
    /**
     * Connects to the open network SSID and blocks the calling thread for up to about 600 ms: 300
     * ms after switching Wi-Fi on when it was off, and 300 ms after disconnecting. Returns false
     * if addNetwork gives -1, otherwise the result of enableNetwork with disableOthers set to
     * true.
     */
    public static boolean apConnect(Context context,String SSID){
    	WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	if( ! wm.isWifiEnabled() ){ 
    		wm.setWifiEnabled(true);
    		try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
    	}
    	// Cleared first so that an id remembered by an earlier call is not restored when no
    	// network is active now.
    	oldnetworkid = -1;
    	WifiInfo curconnect = wm.getConnectionInfo();
    	if(curconnect != null){
    		int activeNetId = curconnect.getNetworkId();
    		if(activeNetId != -1){
    			wm.disableNetwork(activeNetId);
    			oldnetworkid = activeNetId;
    		}
    	}
    	wm.disconnect();
    	try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
    	WifiConfiguration wconfig;
    	wconfig = createWifiConfig(context, SSID, "", WIFICIPHER_NOPASS);
    	int netid = wm.addNetwork(wconfig);
    	if(netid == -1){
    		return false;
    	}else{
    		boolean ret = wm.enableNetwork(netid,true);
    		Log.e("apConnect", "enableNetwork=" + ret);
    		// curnetid is updated only on this path; a failed addNetwork leaves the earlier value.
    		curnetid = netid;
    		return ret;
    	}
    }
    
    /**
     * Same sequence as the two-argument overload, except that oldnetworkid is not reset first, so
     * when no network is active the id from an earlier call is kept; nothing is logged.
     */
    public static boolean apConnect(Context context,String SSID,String Password){
    	WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	if( ! wm.isWifiEnabled() ){ 
    		wm.setWifiEnabled(true);
    		try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
    	}
    	WifiInfo curconnect = wm.getConnectionInfo();
    	if(curconnect != null){
    		int activeNetId = curconnect.getNetworkId();
    		if(activeNetId != -1){
    			wm.disableNetwork(activeNetId);
    			oldnetworkid = activeNetId;
    		}
    	}
    	wm.disconnect();
    	try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
    	WifiConfiguration wconfig;
    	wconfig = createWifiConfig(context, SSID, "", WIFICIPHER_NOPASS);
    	int netid = wm.addNetwork(wconfig);
    	if(netid == -1){
    		return false;
    	}else{
    		boolean ret = wm.enableNetwork(netid,true);
    		curnetid = netid;
    		return ret;
    	}
    }
    
    /**
     * Re-enables the network from the last successful apConnect and disables the others; before
     * any such call curnetid is 0.
     */
    public static void enableCurrentNetid(Context context){
    	WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	wm.enableNetwork(curnetid,true);
    }
    
    /**
     * Only asks the system to start a scan and returns null; results are not collected here.
     */
    public static List<ScanResult> wifiScan(Context context){     
    	WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	wm.startScan();
    	return null;
    }
    
    public static boolean isNetworkAvailable(Context context) {
    	ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo  = mgr.getActiveNetworkInfo();
    	// True only for an active Wi-Fi network that is connected.
    	if(networkInfo  != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)){
    		if(((networkInfo.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR) || (networkInfo.getDetailedState() ==  NetworkInfo.DetailedState.CONNECTING))){
    			return false;
    		}
    		if(networkInfo.getDetailedState() !=  NetworkInfo.DetailedState.CONNECTED){
    			return false;
    		}
    	}else{
    		return false;
    	}
    	return true;  
    }
    
    /**
     * On API 21 and later, files a request for a Wi-Fi network with internet capability. The
     * callback ignores the network it receives, so this method does not bind the process to it;
     * below API 21 nothing happens.
     */
    @TargetApi(21)
    public static void bindWifiNetwork(final Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();

            cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                }
            });
        }
    }
    
    public interface OnPermissionCallbackListener {
        void onGranted();

        void onDenied(List<String> permissions);
    }
    
}
