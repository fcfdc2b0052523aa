/* Stand-in for the MobPush SDK (can't be had here): a custom (silent) message. */
package com.mob.pushsdk;

public class MobPushCustomMessage {
	private final String content;

	public MobPushCustomMessage(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "MobPushCustomMessage{content=" + content + "}";
	}
}
