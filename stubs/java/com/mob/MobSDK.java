/*
 * Stand-in for the MobPush SDK's entry point (the SDK can't be had here): there is no server to
 * start or to tell of the privacy grant, so both calls do nothing.
 */
package com.mob;

import android.content.Context;

public class MobSDK {
	public static final String SDK_VERSION_NAME = "stand-in";

	public static void init(Context ctx) {
	}

	public static void submitPolicyGrantResult(boolean granted) {
	}
}
