/* Stand-in for the vivo push SDK (can't be had here): the answer to a profile-id request. */
package com.vivo.push.restructure.request;

public interface IPushRequestCallback<T> {
	void onSuccess(T result);

	void onError(int code);
}
