/*
 * Same start, success-or-error and finish callbacks, with the response body passed as a string.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

public interface GameFeatAsyncRequestListener {
	void onStart();

	void onSuccess(String response);

	void onError();

	void onFinish();
}
