/*
 * Application entry point that calls WXPay.regToWx, creates the local push-message table, starts
 * or stops the push service and makes sure a push id is stored. onCreate reads the stored
 * "PushEnable" flag into CDefine.mobPushEnable. When the flag is on, mobpushThread builds a
 * main-thread handler and initialises the push SDK on a background thread, which registers
 * registrationIdCallback and mobPushReceiver. Notifications that reach the receiver are posted to
 * that handler. If a login password is stored, the handler saves the message with msgWrite and
 * shows it through notify_normal_singLine. The registration callback and get16UUID both write the
 * same "pushuuid" key.
 */
package www.glinkwin.com.glink.Application;

import CDefine.CDefine;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.mob.MobApplication;
import com.mob.MobSDK;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.MobPushReceiver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.ui.Load;
import www.glinkwin.com.glink.ui.NotifyUtil;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.vscomm.net.AudioCam.R;
import www.vscomm.net.webview.SQLFunction;
import www.vscomm.net.wxapi.WXPay;

public class AppRoot extends MobApplication {
	private SQLFunction sql;
	/**
	 * Created only in mobpushThread, so it exists only when push is enabled at startup.
	 */
	private Handler handler;
	//获取唯一标记的监听器
	final MobPushCallback registrationIdCallback = new MobPushCallback<String>() {
		@Override
		public void onCallback(String registrationId) {
			// Overwrites "pushuuid", the same key that get16UUID fills with a generated id when
			// the key is empty or short.
			Log.e("MobPush", "getRegistrationId:"+registrationId);
			/**手机注册唯一标记*/
			GlobalValue.Write(getApplicationContext(),"pushuuid",registrationId);
		}
	};
	//注册消息接收处理的监听器
	final MobPushReceiver mobPushReceiver = new MobPushReceiver() {
		@Override
		public void onCustomMessageReceive(Context context, MobPushCustomMessage mobPushCustomMessage) {
			Log.e("MobPush", "onCustomMessageReceive=" + mobPushCustomMessage.toString());
		}

		@Override
		public void onNotifyMessageReceive(Context context, MobPushNotifyMessage mobPushNotifyMessage) {
			Log.e("MobPush", "onNotifyMessageReceive=" + mobPushNotifyMessage.toString());
			{
				// The message is not handled here. It is posted to the handler, so storing it and
				// notifying run on the main thread, where onCreate created the handler.
				Message message =handler.obtainMessage();
				message.obj = mobPushNotifyMessage;
				handler.sendMessage(message);
			}
		}

		@Override
		public void onNotifyMessageOpenedReceive(Context context, MobPushNotifyMessage mobPushNotifyMessage) {
			Log.e("MobPush", "MessageOpenedReceive=" + mobPushNotifyMessage.toString());
		}

		@Override
		public void onTagsCallback(Context context, String[] tags, int operation, int errorCode) {
			Log.e("MobPush", "onTagsCallback=" + tags.toString());
		}

		@Override
		public void onAliasCallback(Context context, String alias, int operation, int errorCode) {
			Log.e("MobPush", "onAliasCallback=" + alias);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		WXPay.regToWx(this);
		msgWriteInit();
		// Push is on only when the stored value is exactly "On"; a missing value counts as off.
		String pushEnable = GlobalValue.Read(getApplicationContext(),"PushEnable");
		if (pushEnable!=null && pushEnable.equals("On"))
			CDefine.mobPushEnable = true;
		else
			CDefine.mobPushEnable = false;
		Log.e("MobPush", "PushEnable=" + CDefine.mobPushEnable);
		/**是否启动推送*/
		if(CDefine.mobPushEnable){
			mobpushThread();
			MobPush.restartPush();
		}
		else {
			MobPush.stopPush();
			Log.e("MobPush", "stopPush");
		}
		// Runs whether or not push is enabled, so a "pushuuid" value is present after every
		// startup.
		vlink_pushid_init();
	}
	private void mobpushThread() {
		/**移动推送的线程事务*/
		/**处理接收到的消息通过handler*/
		handler = new Handler( new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				/**判断是否登录了*/
				if(GlobalValue.Read(getApplicationContext(),"UsrPwd").length() > 1){
					MobPushNotifyMessage message = (MobPushNotifyMessage)msg.obj;
					try {
						HashMap<String, String> map = message.getExtrasMap();
						// Only messages whose extras carry "NCID" are saved. A non-numeric NCID is
						// logged, and the notification is still shown below.
						String valueNCID = map.get("NCID");
						if (valueNCID != null) {
							msgWrite(Integer.parseInt(valueNCID), message.getTimestamp(), message.getTitle(), message.getContent());
						}
					} catch (Exception e) {
						Log.e("MobPush",e.toString());
					}
					notify_normal_singLine(getApplicationContext(),message);
				}
				else
				{
					MobPush.stopPush();
					Log.e("MobPush", "stopPush");
				}
				// Returning false lets the Handler's own handleMessage run as well, and the
				// Handler here does not override it.
				return false;
			}
		}
		) ;
		if(CDefine.mobPushEnable) {
				// SDK init, policy consent, badge and icon setup run on a new thread. The id
				// callback and the receiver are registered last, after init has returned.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.e("MobPush", "SDK_VERSION_NAME=" + MobSDK.SDK_VERSION_NAME);
						MobSDK.init(AppRoot.this);
						MobSDK.submitPolicyGrantResult(true);
						MobPush.setShowBadge(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							MobPush.setNotifyIcon(R.mipmap.appicon_audiocam);
						} else {
							MobPush.setNotifyIcon(R.mipmap.appicon_audiocam);
						}
						/**获取注册唯一标记*/
						Log.e("MobPush", "getRegistrationId:" + registrationIdCallback);
						MobPush.getRegistrationId(registrationIdCallback);
						MobPush.addPushReceiver(mobPushReceiver);
					}
				}).start();
		}
	}
	private void msgWriteInit() {
		// The message timestamp is the primary key, so a second message with the same timestamp
		// cannot be stored as a new row.
		String createSql = "CREATE TABLE IF NOT EXISTS pushmsg(Date INTEGER PRIMARY KEY,NCID INTEGER,Read,INTEGER, Data TEXT)";
		SQLFunction.initTable(getApplicationContext(),createSql);
	}
	private void msgWrite(long ncid,long date,String title,String content) {
		Context context = getApplicationContext();
		// Title, content and timestamp are stored together as a single JSON text in Data, and Read
		// starts at 0.
		JSONObject objData = new JSONObject();
		try {
			objData.put("Title", title);
			objData.put("Content", content);
			objData.put("Date",date);
			// 单引号转义，避免破坏SQL字符串
			String sqlstr ="insert into pushmsg(Date,NCID,Read,Data) values ("
					+ date
					+ ","
					+ ncid
					+ ",0"
					+ ",'"
					+ objData.toString().replace("'", "''")
					+ "')";
			SQLFunction.insert(context,sqlstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void msgRead(int ncid) {
	}

	/**获取当前APP的产品的手机唯一标示号*/
	public static String getUniqueID(Context context) {
		try {
			ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE);
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// Prepending an empty string turns a null id into the text "null" instead of throwing.
			String tmDevice = "" + tm.getDeviceId();//MEID
			String tmSerial = "" + tm.getSimSerialNumber();//SIM卡序列号
			String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// The high half of the UUID is the Android ID's hash. The low half is the device id
			// hash shifted into the top 32 bits and ORed with the SIM serial hash. Any exception
			// along the way returns an empty string.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32)
					| tmSerial.hashCode());
			return deviceUuid.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public String md5(String s) {
		if (TextUtils.isEmpty(s)) return "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Base64 of the 16-byte digest is 24 characters ending in "==", and DEFAULT adds a
			// trailing newline. Dropping the last three characters leaves 22.
			String result = Base64.encodeToString(md5.digest(s.getBytes()),Base64.DEFAULT);
			return result.substring(0,result.length()-3);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String gen16UUID() {
		UUID uuid = UUID.randomUUID();
		String idstr = uuid.toString(); // 转换成字符串
		// A random UUID's first three dash groups hold 8, 4 and 4 hex digits. Their 16-digit join
		// is hashed, and "U" plus the first seven hash characters gives an 8-character id.
		String[] subuuid = idstr.split("-");
		String prefix = "U";
		StringBuilder sb = new StringBuilder();
		sb.append(subuuid[0]).append(subuuid[1]).append(subuuid[2]);
		String guids = prefix + md5(sb.toString());
		guids = guids.substring(0,8);
		return guids;
	}

	public String get16UUID() {
		// Any stored value of 8 or more characters is kept as it is, including one written by the
		// registration callback.
		String guid = GlobalValue.Read(getApplicationContext(),"pushuuid");
		/**没有或长度不足时重新生成一个*/
		if(guid == null || guid.length() <8) {
			guid = gen16UUID();
			GlobalValue.Write(getApplicationContext(),"pushuuid",guid);
		}
		Log.e("Mobpush",guid);
		return guid;
	}

	private void vlink_pushid_init() {
		get16UUID();
	}

	//显示推送通知
	private void notify_normal_singLine(Context context,MobPushNotifyMessage message) {
		//点击夹带意图(跳转到加载界面)
		Intent intent = new Intent(context, Load.class);
		// SINGLE_TOP reuses Load if it is already on top. Request code 0 with FLAG_UPDATE_CURRENT
		// makes every notification share and update one PendingIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent=PendingIntent.getActivity(context,0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

		//设置相关标题信息
		int icon = CDefine.getAppIconId();
		// The app name becomes the notification title, and the push title and content become its
		// two text lines.
		String titleName = getApplicationContext().getString(CDefine.getAppNameId());
		String content = message.getTitle();
		String text  = message.getContent();
		//设置关联PendingIntent
		NotifyUtil notifyUtil= new NotifyUtil(context,1);
		notifyUtil.notify_normal_singline(pendingIntent,icon,titleName,content,text,
				message.isVoice(),message.isShake(),message.isLight());//最后三个参数：响铃、震动、闪灯
	}

	private void push_init() {
	}
}
