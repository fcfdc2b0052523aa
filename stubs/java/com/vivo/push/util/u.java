/* Stand-in for the vivo push SDK's log helper (the SDK can't be had here). */
package com.vivo.push.util;

import android.util.Log;

public final class u {
	public static void b(String msg) {
		Log.i("VivoPush", msg);
	}
}
