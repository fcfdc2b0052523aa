/*
 * Stand-in for the WeChat pay registration (a billing service, not rebuilt here): nothing is
 * registered, and the app is never seen as paid.
 */
package www.vscomm.net.wxapi;

import android.content.Context;
import android.util.Log;

public class WXPay {
	public static boolean regToWx(Context context) {
		Log.i("WXPay", "stand-in: WeChat pay not registered");
		return false;
	}
}
