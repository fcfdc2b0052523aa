/* Stand-in for the MobPush SDK (can't be had here): a notification as the push server sends it. */
package com.mob.pushsdk;

import java.util.HashMap;

public class MobPushNotifyMessage {
	private final String title;
	private final String content;
	private final long timestamp;
	private final HashMap<String, String> extras;
	private final boolean voice, shake, light;

	public MobPushNotifyMessage(String title, String content, long timestamp, HashMap<String, String> extras,
			boolean voice, boolean shake, boolean light) {
		this.title = title;
		this.content = content;
		this.timestamp = timestamp;
		this.extras = extras;
		this.voice = voice;
		this.shake = shake;
		this.light = light;
	}

	public HashMap<String, String> getExtrasMap() {
		return extras;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public boolean isVoice() {
		return voice;
	}

	public boolean isShake() {
		return shake;
	}

	public boolean isLight() {
		return light;
	}

	@Override
	public String toString() {
		return "MobPushNotifyMessage{title=" + title + ", content=" + content + ", extras=" + extras + "}";
	}
}
