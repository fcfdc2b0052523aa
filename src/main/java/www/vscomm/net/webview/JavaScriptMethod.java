/*
 * Bridges an embedded WebView's JavaScript to native code, which the page reaches through methods
 * marked @JavascriptInterface. jsonLocalCall parses a JSON request, looks up its "Func" string in
 * a name-to-handler map that funcInit fills, and returns the handler's JSON reply, which always
 * carries an "Errno" field. jsonCall passes the request straight to VLinkClient. jsonAsyncCall and
 * the static onNotify methods put work on the shared vsMessage queue. A background thread started
 * by funcInit drains that queue and hands results to the page's jsonAsyncCallBack through
 * invokeJsMethod, which posts loadUrl onto the Handler's thread.
 */
package www.vscomm.net.webview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.VlinkApp.VLinkVideoDraw;
import www.vscomm.net.audio.HiFiAudioPlay;
import www.vscomm.net.common.PermissionUtils;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.vlink.VLinkClientGroup;
import www.vscomm.net.vlink.VLinkVoip;
import www.vscomm.net.vlink.VSMessage;

public class JavaScriptMethod {
	private Context mctx;
	private static final int ADD_FUNC = 0;
	private static final int DEL_FUNC = 1;
	private static final int RUN_FUNC = 2;
	private static final int ADD_FUNC_STRING = 3;
	/**
	 * ON_NOTIFY is used both as a queue message type and as its arg1; with arg1 ON_NOTIFY the
	 * payload goes to the page unchanged, and with arg1 ON_JSNCALL it is first run through
	 * VLinkClient.
	 */
	final static int ON_NOTIFY = 0;
	final static int ON_JSNCALL = 1;
	/**
	 * Error codes that handlers put in "Errno"; 0 means success. Several handlers also return -1
	 * or -1024, which have no constant here.
	 */
	public static int AAPI_ERRNO_JSON		= -1002401;	/* json解析失败 */
	public static int AAPI_ERRNO_FUNC_NOT_FOUND = -1002402;
	public static int AAPI_ERRNO_FILE_OPEN = -1002403;
	public static int AAPI_ERRNO_FILE_WRITE = -1002404;
	public static int AAPI_ERRNO_FILE_READ = -1002405;
	public static int AAPI_ERRNO_NO_FILE = -1002406;
	public static int AAPI_ERRNO_UNKNOW		= -1002400;

	static ArrayList arrayList;
	private H5WebView parentView;

	/**
	 * Static, so each new instance replaces the WebView that jsCallback and invokeJsMethod load
	 * JavaScript into.
	 */
	public static WebView mWebView;
	private boolean asyncCallEnd = true;
	private VLinkClientGroup cliGrp;

	/*----------------------多线程---------------*/
	public static VSMessage vsMessage = new VSMessage(512);	//消息队列
	/**
	 * Created by the constructor with the no-argument Handler constructor, so it is bound to the
	 * Looper of the thread that built the instance. Posted work runs there, which is why the
	 * WebView calls are routed through it.
	 */
	private static Handler mHandler;
	/*-----------------------------------*/

	public interface jsonCallFunction {
		/**
		 * A handler receives the whole request object, including "Func" and usually "Param", and
		 * returns the JSON text that jsonLocalCall hands back to the page; a thrown JSONException
		 * makes jsonLocalCall return an empty string.
		 */
		String function(JSONObject jsonObject) throws JSONException;
	}

	/**
	 * Maps "Func" names to handlers; a name registered twice keeps only the last handler, as
	 * HashMap.put replaces it.
	 */
	private HashMap<String,jsonCallFunction> hashMapFunc;

	private static JavaScriptMethod singleton = null;
	/**
	 * Holds JSON objects only in process memory and is shared by every instance; it is separate
	 * from the "GlobalValue" SharedPreferences file that Write and Read use.
	 */
	private static JSONObject globalValue;		// 全局变量

	/**
	 * Builds the instance only on the first call; later calls return it and ignore their
	 * arguments.
	 */
	public static JavaScriptMethod getInstance(H5WebView parentView, WebView webView, Context ctx) {
		if (singleton == null) {
			singleton = new JavaScriptMethod(parentView,webView, ctx);
		}
		return singleton;
	}
	/**
	 * Returns null until the three-argument getInstance has run once.
	 */
	public static JavaScriptMethod getInstance() {
		return singleton;
	}



	/**
	 * Must run on a thread with a Looper, normally the UI thread, because the Handler built here
	 * captures the current thread's Looper. It also overwrites the static mWebView and arrayList.
	 */
	public JavaScriptMethod(H5WebView parentView, WebView webView, Context ctx) {

		this.parentView = parentView;
		mctx = ctx;

		cliGrp = VLinkClientGroup.getInstance();

		mWebView = webView;

		arrayList = new ArrayList();

		hashMapFunc = new HashMap<String, jsonCallFunction>();

		// handleMessage only delegates to the superclass; the Handler is used solely through post.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};	// mHandler 可用于UI绘制
	}

	/**
	 * Lets other classes add JSON handlers under their own "Func" names after construction.
	 */
	public void registerJsonCallFunc(String funcName,jsonCallFunction jsonFunc)
	{
		hashMapFunc.put(funcName,jsonFunc);
	}

	/**
	 * Must be called before the page uses jsonLocalCall, since an empty map answers every name
	 * with -1024. It also starts the queue-draining thread before cliGrp.onNotifyInit, so
	 * notifications queued from then on have a consumer.
	 */
	public void funcInit()
	{
		registerJsonCallFunc("UDPSocket", UDPSocket_Call);
		registerJsonCallFunc("HSUDP", HSUDP_Call);
		registerJsonCallFunc("Local.GetConnectedWifi", Local_GetConnectedWifi);
		registerJsonCallFunc("Local.PushEnable", Local_PushEnable);
		registerJsonCallFunc("Local.WebInjectionJS", Local_WebInjectionJS);
		registerJsonCallFunc("Local.JumpToIEBrowser", Local_JumpToIEBrowser);
		registerJsonCallFunc("Local.JumpToTencentMM", Local_JumpToTencentMM);
		registerJsonCallFunc("Local.HttpGet", Local_HttpGet);
		registerJsonCallFunc("Local.UIOTBind", UIOT.Local_Bind);
		registerJsonCallFunc("Local.UIOTHttpGet", UIOT.Local_HttpGet);
		registerJsonCallFunc("Local.SIMBOSSBind", SIMBOSS.Local_Bind);
		registerJsonCallFunc("Local.SIMBOSSHttpGet", SIMBOSS.Local_HttpGet);
		registerJsonCallFunc("Local.WUXINHttpGet", WUXIN.Local_HttpGet);
		registerJsonCallFunc("Local.SSCCOMHttpGet", SSCCOM.Local_HttpGet);
		registerJsonCallFunc("Local.CheckPermission", Local_CheckPermission);
		registerJsonCallFunc("Local.AppExit", Local_AppExit);
		registerJsonCallFunc("Local.GetLocalLanguage", Local_GetLocalLanguage);
		registerJsonCallFunc("Local.UpdatePushMsg", Local_UpdatePushMsg);
		registerJsonCallFunc("Local.DeletePushMsg", Local_DeletePushMsg);
		registerJsonCallFunc("Local.ReadPushMsg", Local_ReadPushMsg);
		registerJsonCallFunc("Local.LoadFileBase64", Local_LoadFileBase64);
		registerJsonCallFunc("Local.CheckFile", Local_CheckFile);
		registerJsonCallFunc("Local.GetPath", Local_GetPath);
		registerJsonCallFunc("Local.MkPath", Local_MkPath);
		registerJsonCallFunc("Local.GetLocalNetInfo", Local_GetLocalNetInfo);
		registerJsonCallFunc("Local.ValueWrite", Local_ValueWrite);
		registerJsonCallFunc("Local.ValueRead", Local_ValueRead);
		registerJsonCallFunc("Local.SetPushEnable", Local_SetPushEnable);
		registerJsonCallFunc("Local.GlobalValueRead", Local_GlobalValueRead);
		registerJsonCallFunc("Local.GlobalValueWrite", Local_GlobalValueWrite);
		registerJsonCallFunc("Local.GetVirtualKeyHeight", Local_GetVirtualKeyHeight);
		registerJsonCallFunc("Sandbox.Read", Sandbox_Read);
		registerJsonCallFunc("Sandbox.Write", Sandbox_Write);
		registerJsonCallFunc("Local.GoPermissionSet", Local_GoPermissionSet);
		registerJsonCallFunc("Local.GetPermission", Local_GetPermission);
		registerJsonCallFunc("FileMgr.SaveToAlbum", FileMgr_SaveToAlbum);
		registerJsonCallFunc("VLinkVideoDraw.SetScale", VLinkVideoDraw_SetScale);
		registerJsonCallFunc("VLinkVideoDraw.Destroy", VLinkVideoDraw_Destroy);
		registerJsonCallFunc("VLinkVideoDraw.Create", VLinkVideoDraw_Create);
		registerJsonCallFunc("VLinkVideoDraw.SetVisibility", VLinkVideoDraw_SetVisibility);
		registerJsonCallFunc("VLinkVideoDraw.SetFrame", VLinkVideoDraw_SetFrame);
		registerJsonCallFunc("VLinkVideoDraw.AudioEnable", VLinkVideoDraw_AudioEnable);
		// The same handler is registered under all three WifiConfig names and passes only "Param"
		// to parentView.wifiConfig, so the "Func" name itself never reaches it.
		registerJsonCallFunc("WifiConfig.GetCurrentWifi", VLinkWifiConfig_WifiConfig);
		registerJsonCallFunc("WifiConfig.ApConnect", VLinkWifiConfig_WifiConfig);
		registerJsonCallFunc("WifiConfig.GoWifiSet", VLinkWifiConfig_WifiConfig);
		registerJsonCallFunc("BLEConfig.Create", BLEConfig_Create);
		registerJsonCallFunc("BLEConfig.GetBDName", BLEConfig_GetBDName);
		registerJsonCallFunc("BLEConfig.Destroy", BLEConfig_Destroy);
		registerJsonCallFunc("BLEConfig.Connect", BLEConfig_Connect);
		registerJsonCallFunc("BLEConfig.TTS", BLEConfig_TTS);
		registerJsonCallFunc("BLEConfig.ScanEnable", BLEConfig_ScanEnable);
		registerJsonCallFunc("WebRtc.Create", WebRtc_Create);
		registerJsonCallFunc("WebRtc.Destroy", WebRtc_Destroy);

		messageThreadRun();
		cliGrp.onNotifyInit();
	}

	/**
	 * Stores Param.Value under Param.Key in the same preferences file that Local.ValueWrite uses,
	 * so keys written through either name overwrite each other.
	 */
	private jsonCallFunction Sandbox_Write = new jsonCallFunction() {
	public String function(JSONObject jsonObject) throws JSONException {
		Write(jsonObject.getJSONObject("Param").getString("Key"), jsonObject.getJSONObject("Param").getString("Value"));

		return "{\"Errno\":0}";
	}
};
	/**
	 * Returns the stored string, or "" if the key was never written, because Read supplies "" as
	 * its default.
	 */
	private jsonCallFunction Sandbox_Read = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			result.put("Errno",0);
			result.put("Value",Read(jsonObject.getJSONObject("Param").getString("Key")));
			return result.toString();
		}
	};
	/**
	 * A missing key makes getJSONObject throw, and jsonLocalCall then returns "". Before any
	 * write, globalValue is null and the reply is {"Errno":0} with no "Value".
	 */
	private jsonCallFunction Local_GlobalValueRead = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			if(globalValue != null){
			JSONObject result = new JSONObject();
			result.put("Errno",0);
			result.put("Value",globalValue.getJSONObject(jsonObject.getJSONObject("Param").getString("Key")));
			return result.toString();
		} else {
				return "{\"Errno\":0}";
			}
		}
	};

	/**
	 * Param.Value must be text that parses as a JSON object, for example "{\"a\":1}"; anything
	 * else throws before anything is stored.
	 */
	private jsonCallFunction Local_GlobalValueWrite = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			if(globalValue == null){
				globalValue = new JSONObject();
			}
			JSONObject jsonVlue = new JSONObject(jsonObject.getJSONObject("Param").getString("Value"));
			globalValue.put(jsonObject.getJSONObject("Param").getString("Key"),jsonVlue);
			return "{\"Errno\":0}";
		}
	};


	/**
	 * Writes synchronously through Write; the JSONObject built here is not used.
	 */
	private jsonCallFunction Local_ValueWrite = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			Write(jsonObject.getJSONObject("Param").getString("Key"), jsonObject.getJSONObject("Param").getString("Value"));
			return "{\"Errno\":0}";
		}
	};

	private jsonCallFunction Local_ValueRead = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			String result = Read(jsonObject.getJSONObject("Param").getString("Key"));
			JSONObject json = new JSONObject();
			json.put("Errno", 0);
			json.put("Value", result);
			return json.toString();
		}
	};

	/**
	 * Replies with the difference of the two heights that parentView reports; for example, 2340
	 * and 2214 give {"Errno":0,"Value":126}.
	 */
	private jsonCallFunction Local_GetVirtualKeyHeight = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			int hasVirtualKey = parentView.getHasVirtualKey();
			int noHasVirtualKey = parentView.getNoHasVirtualKey();
			Log.e("dpi==>","==>"+hasVirtualKey+" "+noHasVirtualKey);
			return "{\"Errno\":0,\"Value\":"+(hasVirtualKey - noHasVirtualKey)+"}";
		}
	};

	/**
	 * Keeps per-CID push settings as JSON text under the preferences key CID, shaped like
	 * {"<CID>":{"PushEnable":n}}. PushEnable defaults to 1 if Param lacks it.
	 */
	private jsonCallFunction Local_SetPushEnable = new jsonCallFunction() {
		public String function(JSONObject jsonObject) {
			JSONObject jsonPushConfig = null;
			String CID = null;
			int PushEnable = 1;
			try {
				CID = jsonObject.getJSONObject("Param").getString("CID");
				PushEnable = jsonObject.getJSONObject("Param").getInt("PushEnable");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Read returns "" for a new CID, and parsing "" throws, which routes control to the
			// catch block that builds a fresh config.
			String strJsonPushConfig = Read(CID);

			try {
				jsonPushConfig = new JSONObject(strJsonPushConfig);
			} catch (JSONException e) {
				e.printStackTrace();
				// Builds the same structure that a stored config is expected to have, so the put
				// below finds the CID entry.
				try {
					// 创建新键值
					jsonPushConfig = new JSONObject();
					JSONObject jsonPush = new JSONObject();
					jsonPush.put("PushEnable",PushEnable);
					jsonPushConfig.put(CID,jsonPush);
				} catch (JSONException e1) {
					e.printStackTrace();
				}
			}

			// If a stored config has no entry for CID, getJSONObject throws, the exception is
			// swallowed, and the old config is written back unchanged.
			try {
				jsonPushConfig.getJSONObject(CID).put("PushEnable", PushEnable);
			} catch (JSONException e) {
			}

		Write(CID,jsonPushConfig.toString());
		return "{\"Errno\":0}";
		}
	};

	/**
	 * Like the other handlers that forward Param to parentView, this reports
	 * AAPI_ERRNO_FUNC_NOT_FOUND when parentView returns false, and 0 otherwise.
	 */
	private jsonCallFunction Local_GetLocalNetInfo = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.getNetInfo(jsonObject.getJSONObject("Param"))){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};

	/**
	 * ExternPath is the root of shared external storage and AppPath is the app's private files
	 * directory.
	 */
	private jsonCallFunction Local_GetPath = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			String ExternPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String AppPath = mctx.getFilesDir().getPath();
			JSONObject Json = new JSONObject();
			Json.put("ExternPath",ExternPath);
			Json.put("AppPath",AppPath);
			Json.put("Errno",0);
			return Json.toString();
		}
	};

	/**
	 * Only "LOCATION" is checked; any other name yields false.
	 */
	private jsonCallFunction Local_GetPermission = new jsonCallFunction() {

		@Override
		public String function(JSONObject jsonObject) throws JSONException {

			String PermissionName = jsonObject.getJSONObject("Param").getString("PermissionName");
			boolean Errno=false;
			if("LOCATION".equals(PermissionName))
			{
				Errno = PermissionUtils.isLocationEnabled(mctx);
			}
			// Unlike the other handlers, Errno here is a JSON boolean and not a number.
			return "{\"Errno\":"+Errno+"}";			 // true有权限 false无权限
		}
	};

	/**
	 * NoSuchFieldException and IllegalAccessException from PermissionUtils are only logged, and
	 * the reply is always {"Errno":0}.
	 */
	private jsonCallFunction Local_GoPermissionSet = new jsonCallFunction() {

		@Override
		public String function(JSONObject jsonObject) throws JSONException {

			try {
				PermissionUtils.toPermissionSetting(mctx);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return "{\"Errno\":0}";
		}
	};

	private jsonCallFunction FileMgr_SaveToAlbum = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.saveToAlbum(jsonObject.getJSONObject("Param"))){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};

	/**
	 * Creates each directory level that ends with a '/', at most 100 levels. For "/a/b/c/" it
	 * makes "/a/", "/a/b/" and "/a/b/c/". A final segment without a trailing '/' is not created,
	 * so it passes the existence check only if it already exists.
	 */
	private jsonCallFunction Local_MkPath = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			int errno = AAPI_ERRNO_UNKNOW;
			JSONObject result = new JSONObject();
			String Path = jsonObject.getJSONObject("Param").getString("Path");
			int index=1;
			// The search starts at 1 so that a leading '/' is not taken as an empty first segment.
			for(int count=100; count > 0;count--)
			{					// 利用sir = "Path/"从第一个"/"开始指向直到最后一个"/"
				index = Path.indexOf("/", index);
				if(index == -1)
					break;
				File file = new File(Path.substring(0,index+1));
				if(!file.exists())
					file.mkdir();
				// Moves past the '/' just found and the character after it, which assumes each
				// segment has at least one character.
				index+=2;	// 指向下一个字符
			}
			File file = new File(Path);
			// Success is judged only by whether the full path exists afterwards; mkdir results are
			// not checked.
			errno = file.exists() ? 0 : AAPI_ERRNO_FILE_WRITE;
			result.put("Errno", errno);
			return result.toString();
		}
	};





	VLinkVideoDraw realVideoView = null;
	/**
	 * Forwards Param to parentView.realVideoView; the surrounding VLinkVideoDraw handlers follow
	 * the same pattern with their own parentView methods.
	 */
	private jsonCallFunction VLinkVideoDraw_Create = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.realVideoView(jsonObject.getJSONObject("Param"))){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};


	private jsonCallFunction VLinkVideoDraw_Destroy = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.destroy(jsonObject.getJSONObject("Param"))){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};

	private jsonCallFunction VLinkVideoDraw_SetVisibility = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.setVisibility(jsonObject.getJSONObject("Param"))){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};

	private jsonCallFunction RealVideo2D_MotorEnable = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.motorEnable(jsonObject.getJSONObject("Param"))){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};
	private jsonCallFunction VLinkVideoDraw_SetFrame = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.setFrame(jsonObject.getJSONObject("Param"))){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};
	private jsonCallFunction VLinkVideoDraw_SetScale = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.setScale(jsonObject.getJSONObject("Param"))){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};
	private jsonCallFunction VLinkVideoDraw_AudioEnable = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.audioEnable(jsonObject.getJSONObject("Param"))){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};



	private jsonCallFunction RealVideo2D_SnapShot = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.snapShot(jsonObject.getJSONObject("Param"))){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};
	/**
	 * Errno is 0 if the path exists, whether it is a file or a directory, and AAPI_ERRNO_NO_FILE
	 * if it does not.
	 */
	private jsonCallFunction Local_CheckFile = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			File file = new File(jsonObject.getJSONObject("Param").getString("PathName"));
			if(file.exists())
			return "{\"Errno\":0}";
			else
				return "{\"Errno\":" + AAPI_ERRNO_NO_FILE + "}";
		}
	};

	/**
	 * Shared by the three WifiConfig names registered in funcInit.
	 */
	private jsonCallFunction VLinkWifiConfig_WifiConfig = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.wifiConfig(jsonObject.getJSONObject("Param"))){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};

	/**
	 * Does nothing but report success.
	 */
	private jsonCallFunction WebRtc_Destroy = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			return "{\"Errno\":0}";
		}
	};

	/**
	 * Stores Param.Mode in the static HiFiAudioPlay.denoiseMode before passing it to
	 * VLinkVoip.WebrtcDenoiseInit, so other code reading that field sees the new mode.
	 */
	private jsonCallFunction WebRtc_Create = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			int mode = jsonObject.getJSONObject("Param").getInt("Mode");
			HiFiAudioPlay.denoiseMode = mode;
			VLinkVoip.WebrtcDenoiseInit(HiFiAudioPlay.denoiseMode);
			return "{\"Errno\":0}";
		}
	};
	/**
	 * The BLE create, scan, destroy and permission-check requests all go through
	 * parentView.bleSendMessage, tagged with different H5WebView message codes.
	 */
	private jsonCallFunction BLEConfig_Create = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			Log.e("BLE","BLEConfig_Create");
			if(!parentView.bleSendMessage(jsonObject.getJSONObject("Param"),H5WebView.MSG_BLE_CREATE)){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};

	/**
	 * Errno is always 0; "Connect" is 1 only when a BLE config exists and connect(Name) succeeds.
	 */
	private jsonCallFunction BLEConfig_Connect = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			int Connect = 0;
			if(parentView.bleConfig != null){
				String Name = jsonObject.getJSONObject("Param").getString("Name");
				if(parentView.bleConfig.connect(Name))
					Connect = 1;
			}
			return "{\"Errno\":0,\"Connect\":"+Connect+"}";
		}
	};

	/**
	 * Appends a newline to Param.Data before sending; the result of send is not reported, and the
	 * reply is {"Errno":0} even when no BLE config exists.
	 */
	private jsonCallFunction BLEConfig_TTS = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			if(parentView.bleConfig != null){
				String Data = jsonObject.getJSONObject("Param").getString("Data");
				if(parentView.bleConfig.send(Data+"\n"))
				;
			}
			return "{\"Errno\":0}";
		}
	};

	private jsonCallFunction BLEConfig_ScanEnable = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.bleSendMessage(jsonObject.getJSONObject("Param"),H5WebView.MSG_BLE_SCANENABLE)){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			result.put("Errno", 0);
			return result.toString();
		}
	};

	/**
	 * Lists the keys of bleDevMap; when bleConfig is null the reply has only "Errno":0 and no
	 * "BDNames" array.
	 */
	private jsonCallFunction BLEConfig_GetBDName = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(parentView.bleConfig	!= null){
				JSONArray BDNames = new JSONArray();
				Set<String> nameSet = parentView.bleConfig.bleDevMap.keySet();
				for( String name:nameSet){
					BDNames.put(name);
				}
				result.put("BDNames",BDNames);
			}
			result.put("Errno", 0);
			return result.toString();
		}
	};

	private jsonCallFunction BLEConfig_Destroy = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			JSONObject result = new JSONObject();
			if(!parentView.bleSendMessage(jsonObject.getJSONObject("Param"),H5WebView.MSG_BLE_DESTROY)){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};

	/**
	 * Hands the function name and script text to parentView, which stores or applies them.
	 */
	private jsonCallFunction Local_WebInjectionJS = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			String JSFunc = jsonObject.getJSONObject("Param").getString("JSFunc");
			String JSText = jsonObject.getJSONObject("Param").getString("JSText");
			parentView.setWebInjection(JSFunc,JSText);
			return "{\"Errno\":0}";
		}
	};
	private jsonCallFunction Local_PushEnable = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			String PushEnable = jsonObject.getJSONObject("Param").getString("PushEnable");
			parentView.SetPushEanble(PushEnable);
			return "{\"Errno\":0}";
		}
	};


	/**
	 * Both socket names delegate the whole request to a static updCall, which builds the reply
	 * itself.
	 */
	private jsonCallFunction HSUDP_Call = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			return HSUDP.updCall(jsonObject);
		}
	};
	private jsonCallFunction UDPSocket_Call = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			return UDPSocket.updCall(jsonObject);
		}
	};





	/**
	 * Replies with the file's bytes as one Base64 string without line breaks, under "Data".
	 */
	private jsonCallFunction Local_LoadFileBase64 = new jsonCallFunction() {
	public String function(JSONObject jsonObject) throws JSONException {
		JSONObject result = new JSONObject();
		File file = new File(jsonObject.getJSONObject("Param").getString("PathName"));
		if (file.exists()) {
			try {
				InputStream inputStream = new FileInputStream(file);
				// The buffer is sized by available() and filled with a single read call.
				int available = inputStream.available();
				byte[] buffer = new byte[available];
				inputStream.read(buffer);
				inputStream.close();
				byte[] encode = Base64.encode(buffer, Base64.NO_WRAP);
				String Data = new String(encode);
				result.put("Errno",0);
				result.put("Data",Data);
				return result.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both when the file is missing and when reading fails, so an IOException is also
		// reported as AAPI_ERRNO_NO_FILE.
		return "{\"Errno\":" + AAPI_ERRNO_NO_FILE + "}";
	}
};
	/**
	 * Returns the push messages from SQLFunction.queryPushMsg as "PushMsg", or Errno -1 when the
	 * query returns null.
	 */
	private jsonCallFunction Local_ReadPushMsg = new jsonCallFunction() {
	public String function(JSONObject jsonObject) throws JSONException {
		String CID = jsonObject.getJSONObject("Param").getString("CID");
		// "*" maps to device 0. Otherwise the characters after the first ten are parsed as base
		// 36; for example, a suffix "1Z" gives 1*36+35 = 71. A CID of ten characters or fewer
		// throws StringIndexOutOfBoundsException, which jsonLocalCall does not catch.
		long DeviceID = CID.equals("*")?0:Integer.parseInt(CID.substring(10),36);
		JSONArray jsonSQL = SQLFunction.queryPushMsg(DeviceID);
		if (jsonSQL!=null) {
			JSONObject result = new JSONObject();
			try {
				result.put("Errno",0);
				result.put("PushMsg",jsonSQL);
				return result.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				return "{\"Errno\":-1}";
			}
		}else{
			 return "{\"Errno\":-1}";
		 }
	}
};

	/**
	 * Param.Date is used as the item key for SQLFunction.delete; the Update handler below passes
	 * it to SQLFunction.update the same way.
	 */
	private jsonCallFunction Local_DeletePushMsg = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			long itemID = jsonObject.getJSONObject("Param").getLong("Date");
			SQLFunction.delete(itemID);
			return "{\"Errno\":0}";
		}
	};
	private jsonCallFunction Local_UpdatePushMsg = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			long itemID = jsonObject.getJSONObject("Param").getLong("Date");
			SQLFunction.update(itemID);
			return "{\"Errno\":0}";
		}
	};
	private jsonCallFunction Local_AppExit = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			parentView.appExit();
			return "{\"Errno\":0}";
		}
	};
	private jsonCallFunction Local_CheckPermission = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			if(!parentView.bleSendMessage(jsonObject.getJSONObject("Param"),H5WebView.MSG_CHECK_Permission)){
				return "{\"Errno\":" + AAPI_ERRNO_FUNC_NOT_FOUND + "}";
			}
			return "{\"Errno\":0}";
		}
	};

	/**
	 * Returns the default locale's language code, such as "en", as "Lan".
	 */
	private jsonCallFunction Local_GetLocalLanguage = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			Locale currentLocale = Locale.getDefault();
			String lan = currentLocale.getLanguage();
			return "{\"Lan\":\""+lan+"\",\"Errno\":0}";
		}
	};

	/**
	 * Starts another app's launcher activity, named explicitly by package and class. If that app
	 * is not installed, startActivity throws ActivityNotFoundException, which jsonLocalCall does
	 * not catch.
	 */
	private jsonCallFunction Local_JumpToTencentMM = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			Intent intent = new Intent();
			ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
			intent.setAction("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.LAUNCHER");
			// FLAG_ACTIVITY_NEW_TASK is needed because mctx may not be an Activity, and starting
			// an activity from a non-Activity context requires it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(componentName);
			mctx.startActivity(intent);
			return "{\"Errno\":0}";
		}
	};

	/**
	 * Opens Param.URL with a chooser of the apps that handle ACTION_VIEW for it; the chooser title
	 * asks the user to pick the system's built-in browser.
	 */
	private jsonCallFunction Local_JumpToIEBrowser = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			String URL = jsonObject.getJSONObject("Param").getString("URL");
			Intent intent=new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url=Uri.parse(URL);
			intent.setData(content_url);
			// If no app resolves the URL, nothing is launched, but the reply is still {"Errno":0}.
			if(intent.resolveActivity(mctx.getPackageManager())!=null){
				intent.resolveActivity(mctx.getPackageManager());
				mctx.startActivity(Intent.createChooser(intent,"请选择系统自带浏览器"));
			}

			return "{\"Errno\":0}";
		}
	};

	/**
	 * Replies {"Errno":0} at once and performs the GET on a new thread. The result is later
	 * delivered to the page function named by Param.CallBack, tagged with Param.ID so the page can
	 * match replies to requests.
	 */
	private jsonCallFunction Local_HttpGet = new jsonCallFunction() {
	public String function(JSONObject jsonObject) throws JSONException {
		try {
			final long id = jsonObject.getJSONObject("Param").getLong("ID");
			final String urlpath  = jsonObject.getJSONObject("Param").getString("URL");
			final String callback  = jsonObject.getJSONObject("Param").getString("CallBack");

			// A separate thread is used because network access on the main thread is not allowed
			// on Android, and this handler may be reached from the WebView's JavaScript bridge.
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
					URL url = new URL(urlpath);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(4000);
					int code = connection.getResponseCode();
					JSONObject HttpGet = new JSONObject();
					HttpGet.put("ID",id);
					HttpGet.put("ResponseCode",code);
					// Only a 200 response adds "Data", which is the body read in 128 KiB chunks
					// and decoded as UTF-8. Other codes reach the callback with just "ID" and
					// "ResponseCode".
					if (code == 200){
						InputStream inputStream = connection.getInputStream();//获取输入流
						//inputStream转为byte[]
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] b = new byte[128*1024];
						int len;
						while ((len = inputStream.read(b)) != -1)
							body.write(b, 0, len);
						inputStream.close();
						String str = new String(body.toByteArray(),"utf-8");

						HttpGet.put("Data",str );
					}
						connection.disconnect();
						invokeJsMethod(callback, HttpGet.toString());
					}catch (Exception e)
					{
						// Any failure, such as a malformed URL, passing the 4000 ms connect
						// timeout or a read error, is reported as ResponseCode -1.
						invokeJsMethod(callback, "{\"ID\":" + id + ",\"ResponseCode\":-1}");
					}
				}
			};
			thread.start();
			return "{\"Errno\":0}";
		}catch (Exception es)
		{
			// Reached when Param, ID, URL or CallBack is missing; no thread is started in that
			// case.
			return "{\"Errno\":-1}";
		}
	}
};


	/**
	 * Replies with the SSID and BSSID of the current Wi-Fi connection, or Errno -1 when there is
	 * no connection info or the SSID is null or one character long.
	 */
	private jsonCallFunction Local_GetConnectedWifi = new jsonCallFunction() {
		public String function(JSONObject jsonObject) throws JSONException {
			WifiManager wifiManager =(WifiManager)mctx.getSystemService(Context.WIFI_SERVICE);
			//得到当前连接的wifi
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();

			JSONObject result = new JSONObject();
			String wifiName="";
			String wifiBssid="";
			if(connectionInfo!=null){
				String str=connectionInfo.getSSID();
				if(str == null || str.length()<= 1 ){
					return "{\"Errno\":-1}";
				}
				// Android reports a UTF-8 SSID wrapped in double quotes, for example "\"Home\"",
				// which this strips to Home.
				if(str.substring(0,1).equals("\"")){
					str=str.substring(1,str.length()-1);
				}
				wifiName=str;
				wifiBssid=connectionInfo.getBSSID();
				try
				{
					result.put("ssid",wifiName);
					result.put("bssid",wifiBssid);
					result.put("Errno",0);
					return result.toString();
				} catch (JSONException e)
				{
					e.printStackTrace();
					return "{\"Errno\":-1}";
				}
			}else{
				return "{\"Errno\":-1}";
			}
		}
	};
	/**
	 * Synchronous pass-through to the native VLinkClient API; the returned bytes are decoded with
	 * the platform's default charset.
	 */
	@JavascriptInterface
	public String jsonCall(String jsonString){
		byte[] bs = VLinkClient.vlinkAppApiJsonCall(jsonString);
		return new String(bs);
	}


	/**
	 * Called by the page through the JavaScript bridge, which runs it off the UI thread; handlers
	 * that touch views go through parentView.
	 */
	@JavascriptInterface
	public String jsonLocalCall(String jsonString){
		JSONObject jsonObject;
		String result = "";
		try
		{
			jsonObject = new JSONObject(jsonString);
			String FuncName = jsonObject.getString("Func");
			jsonCallFunction callfunction = hashMapFunc.get(FuncName);

			if(callfunction != null) {
				return callfunction.function(jsonObject);
			}else {
				// Unknown names get Errno -1024 with the name in ErrMsg; for example, "Foo" yields
				// {"Errno":-1024,"ErrMsg":"Foo:not found"}.
				result = "{\"Errno\":-1024,\"ErrMsg\":\""+FuncName+":not found\"}";
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Still "" here when the request was not valid JSON, had no "Func", or a handler threw a
		// JSONException.
		return result;
	}
	/**
	 * Queues a notification object that the worker thread passes to the page's jsonAsyncCallBack
	 * unchanged, because arg1 is 0, which equals ON_NOTIFY.
	 */
	public static void onNotify(JSONObject jsonObject){
		vsMessage.sendMessage(ON_NOTIFY, 0, jsonObject);
	}

	/**
	 * Uses message type 3 for notifications that are already JSON text, which the worker forwards
	 * to the page without parsing.
	 */
	public static void onNotify(String json){
		vsMessage.sendMessage(3, 0, json);
	}


	/**
	 * Static counterpart of invokeJsMethod that uses the static Handler and WebView; it fails with
	 * a NullPointerException if no instance has been constructed.
	 */
	public static void jsCallback(final String callfuncName, final String value){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:" + callfuncName + "(" + value + ")");
			}
		});
	}

	/*------------------异步-----------------*/
	private void messageThreadRun() {
		// Runs for the life of the process and waits on vsMessage, so jsonAsyncCall and onNotify
		// only queue work and never block on VLinkClient or the WebView.
		new Thread() {
			@Override
			public void run() {
				VSMessage.Message msg = new VSMessage.Message();
				while (true) {
					if(vsMessage.waitMessage(msg)) {
						if (msg.what == ON_NOTIFY) {
							try {
								JSONObject jsonObject = (JSONObject) msg.obj;

								// With arg1 ON_JSNCALL, the request goes to VLinkClient; its reply
								// is tagged with the request's "Func" so the page can tell which
								// call finished.
								if (msg.arg1 == ON_NOTIFY) {
									invokeJsMethod("jsonAsyncCallBack", jsonObject.toString());
								} else {

									// If the native reply is not a JSON object, the JSONException
									// is only logged and the page gets no callback for that
									// request.
									byte[] jsonByte = VLinkClient.vlinkAppApiJsonCall(jsonObject.toString());
									String string = new String(jsonByte);
									JSONObject jsonSend = new JSONObject(string);	// 如果JSONCALL有错误
									jsonSend.put("Func", jsonObject.get("Func").toString());	// 会无返回
									invokeJsMethod("jsonAsyncCallBack", jsonSend.toString());
								}
							} catch (JSONException e) {

								e.printStackTrace();

							}
						}else if (msg.what == 3){
							// Only arg1 0 is delivered; type-3 messages with any other arg1 are
							// dropped.
							String string = (String)msg.obj;
							if (msg.arg1 == 0){
								invokeJsMethod("jsonAsyncCallBack", string);
							}
						}
					}

				}
			}
		}.start();

	}

	/**
	 * Returns "{}" at once; the real result comes later through jsonAsyncCallBack. A request that
	 * is not valid JSON is logged and never queued.
	 */
	@JavascriptInterface
	public String jsonAsyncCall(String jsonString){
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			vsMessage.sendMessage(ON_NOTIFY, ON_JSNCALL, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return	"{}";
	}

	/**
	 * The json text becomes a raw JavaScript argument, so it must be a valid expression; for
	 * example, ("cb", "{\"ID\":5}") loads javascript:cb({"ID":5}). Posting to mHandler keeps
	 * WebView calls on the thread that owns it.
	 */
	public void invokeJsMethod(final String invokeFunc, final String json) {	// CallJs
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:" + invokeFunc + "(" + json + ")");
			}
		});
	}

	/**
	 * 写数据的函数到sharedpreferences文件中
	 */
	private void Write(String key,String value) {
		// Uses the private "GlobalValue" preferences file (mode 0 is MODE_PRIVATE); commit writes
		// synchronously, so a following Read sees the value.
		SharedPreferences sp = mctx.getSharedPreferences("GlobalValue", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 从sharedpreferences文件中读取数据 key String
	 */
	private String Read(String key) {
		// A key that was never written yields "".
		SharedPreferences sp = mctx.getSharedPreferences("GlobalValue", 0);
		return sp.getString(key, "");// 如果无数据第二个参数也相当于是方法的返回值
	}
}
