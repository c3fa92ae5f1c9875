/*
 * Runs one HTTP GET or POST off the main thread through GameFeatRequest and reports back with
 * onStart first, then onSuccess with the body or onError, and always onFinish last.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.os.AsyncTask;

import java.util.HashMap;

public class GameFeatAsyncRequest extends AsyncTask<String, Integer, HashMap<String, String>> {

	private GameFeatAsyncRequestListener mListener;
	private String METHOD_GET = "GET";
	private String METHOD_POST = "POST";
	
	public GameFeatAsyncRequest(GameFeatAsyncRequestListener listener) {
		mListener = listener;
	}
	
	/**
	 * An AsyncTask can be executed only once, so each request needs a new instance.
	 */
	public void get(String url) {
		this.execute(METHOD_GET, url);
	}
	
	public void post(String url, String strJson) {
		this.execute(METHOD_POST, url, strJson);
	}

	@Override
	protected void onPreExecute() {
		mListener.onStart();
	}

	@Override
	protected HashMap<String, String> doInBackground(String... params) {

		// Params are the method, the URL and an optional JSON body.
		String method = params[0];
		String url = params[1];
		String strJson = "";
		if(params.length >= 3) {
			strJson = params[2];
		}
		
		HashMap<String, String> result = null;
		
		if(method.indexOf(METHOD_GET) >= 0) {
			result = GameFeatRequest.getData(url);
		} else if(method.indexOf(METHOD_POST) >= 0) {
			result = GameFeatRequest.postData(url, strJson);
		} else {
			return null;
		}

		int statusCode = Integer.parseInt(result.get(GameFeatRequest.STATUS_CODE));
		// Any status other than SUCCESS_CODE becomes null, which onPostExecute reports as onError.
		if(statusCode != GameFeatRequest.SUCCESS_CODE) {
			return null;
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(HashMap<String, String> result) {

		if(result == null) {
			mListener.onError();
		} else {
			mListener.onSuccess(result.get(GameFeatRequest.RESULT));
		}
		
		mListener.onFinish();
	}

}
