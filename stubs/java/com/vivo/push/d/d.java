/*
 * Stand-in for the vivo push SDK's profile-id manager (the SDK can't be had here; no server is
 * reached): it keeps this app's profile ids itself and answers each request from them.
 */
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;

import java.util.LinkedHashSet;
import java.util.Set;

public class d {
	static final int ADD = 1, DELETE = 2, DELETE_ALL = 3;
	/** The request failed: an empty id, an id already there to add, or one not there to delete. */
	public static final int ERROR_PROFILE_ID = 8002;

	final Set<String> profileIds = new LinkedHashSet<String>();

	/** Adds, deletes or clears a profile id; the callback gets the ids that remain. */
	static void d(d manager, String profileId, IPushRequestCallback callback, int op) {
		boolean done;
		synchronized (manager.profileIds) {
			if (op == DELETE_ALL) {
				manager.profileIds.clear();
				done = true;
			} else if (profileId == null || profileId.isEmpty()) {
				done = false;
			} else if (op == ADD) {
				done = manager.profileIds.add(profileId);
			} else {
				done = op == DELETE && manager.profileIds.remove(profileId);
			}
		}
		if (callback == null)
			return;
		if (done)
			callback.onSuccess(new LinkedHashSet<String>(manager.profileIds));
		else
			callback.onError(ERROR_PROFILE_ID);
	}
}
