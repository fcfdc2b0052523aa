/*
 * Stand-in for the MobPush SDK's entry point (the SDK can't be had here): it keeps the context it
 * is started with and the privacy grant, and talks to no server.
 */
package com.mob;

import android.content.Context;

public class MobSDK {
	public static final String SDK_VERSION_NAME = "stand-in";
	private static Context context;
	private static boolean policyGranted;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static void submitPolicyGrantResult(boolean granted) {
		policyGranted = granted;
	}
}
