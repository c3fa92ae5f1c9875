/*
 * Downloads one image on an AsyncTask background thread and hands the decoded Bitmap to a listener
 * on the UI thread. get() starts the task. onStart fires before the download, then either
 * onSuccess with the Bitmap or onError, and onFinish comes last in both cases. The connection
 * comes from GameFeatRequest.open, so it uses the same timeouts and User-Agent as the other
 * requests.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;

// バナー画像の取得
public class GameFeatAsyncRequestImage extends AsyncTask<String, Integer, Bitmap> {

	private GameFeatAsyncRequestImageListener mListener;

	public GameFeatAsyncRequestImage(GameFeatAsyncRequestImageListener listener) {
		mListener = listener;
	}

	/**
	 * An AsyncTask can be executed only once, so each download needs a new instance; a second
	 * get() on the same one throws.
	 */
	public void get(String url) {
		this.execute(url);
	}

	@Override
	protected void onPreExecute() {
		mListener.onStart();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = GameFeatRequest.open(params[0]);
			// Any status other than 200, or bytes that do not decode, yields null, which
			// onPostExecute reports through onError.
			if (connection.getResponseCode() != GameFeatRequest.SUCCESS_CODE) {
				return null;
			}
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result == null) {
			mListener.onError();
		} else {
			mListener.onSuccess(result);
		}
		mListener.onFinish();
	}
}
