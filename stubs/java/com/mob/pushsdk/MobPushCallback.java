/* Stand-in for the MobPush SDK (can't be had here): the answer to an asynchronous request. */
package com.mob.pushsdk;

public interface MobPushCallback<T> {
	void onCallback(T result);
}
