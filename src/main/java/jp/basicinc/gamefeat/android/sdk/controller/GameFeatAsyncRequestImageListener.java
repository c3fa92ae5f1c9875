/*
 * GameFeatAsyncRequestImage calls onStart, then onSuccess or onError, then onFinish.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.graphics.Bitmap;

public interface GameFeatAsyncRequestImageListener {
	void onStart();

	void onSuccess(Bitmap bitmap);

	void onError();

	void onFinish();
}
