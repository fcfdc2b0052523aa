/*
 * Stand-in for the MobPush SDK (can't be had here; no push server is reached). It keeps whether
 * push is stopped and the receivers it is given (it shows no notification of its own, so the badge
 * and icon settings change nothing), and hands out one registration id for this install. A run plays the push server by handing a message to
 * receivers() while push is not stopped.
 */
package com.mob.pushsdk;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobPush {
	private static volatile boolean stopped = false;
	private static String registrationId;
	private static final List<MobPushReceiver> receivers = new CopyOnWriteArrayList<MobPushReceiver>();

	public static boolean isPushStopped() {
		return stopped;
	}

	public static void restartPush() {
		stopped = false;
	}

	public static void stopPush() {
		stopped = true;
	}

	public static void setShowBadge(boolean show) {
	}

	public static void setNotifyIcon(int icon) {
	}

	public static synchronized void getRegistrationId(MobPushCallback<String> callback) {
		if (registrationId == null)
			registrationId = UUID.randomUUID().toString().replace("-", "");
		callback.onCallback(registrationId);
	}

	public static void addPushReceiver(MobPushReceiver receiver) {
		if (!receivers.contains(receiver))
			receivers.add(receiver);
	}

	/** The receivers a push server would deliver to: none while push is stopped. */
	public static List<MobPushReceiver> receivers() {
		return stopped ? java.util.Collections.<MobPushReceiver>emptyList() : receivers;
	}
}
