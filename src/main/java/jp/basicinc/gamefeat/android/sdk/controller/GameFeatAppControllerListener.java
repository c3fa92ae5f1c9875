/*
 * Four callbacks with no payload, which GameFeatAppActivity passes to the controller's UUID and
 * ad-list requests.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

public interface GameFeatAppControllerListener {
	void onStart();

	void onSuccess();

	void onError();

	void onFinish();
}
