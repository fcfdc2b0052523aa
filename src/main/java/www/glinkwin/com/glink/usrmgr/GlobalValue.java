/*
 * Persists and reads string values by key in the app-private SharedPreferences file named
 * GlobalValue, so Write and Read share one store.
 */
package www.glinkwin.com.glink.usrmgr;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalValue {
	
	public static void Write(Context context,String defname,String regValue){
		SharedPreferences share = context.getSharedPreferences("GlobalValue", context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = share.edit();
		editor.putString(defname, regValue);
		editor.commit();
	}
	
	
	public static String Read(Context context,String defname){
		SharedPreferences share = context.getSharedPreferences("GlobalValue", context.MODE_PRIVATE);
		// An unset key reads back as the empty string.
		return share.getString(defname, "");
	}
}
