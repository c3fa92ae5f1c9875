/*
 * Runs HTTP GET or POST calls and returns the outcome as a map instead of throwing. getData and
 * postData both go through request, which sends a JSON body only when one is given. open applies
 * the shared timeouts and User-Agent and is also used by GameFeatAsyncRequestImage. The calls
 * block, so on Android they must not run on the main thread.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

// HTTP通信
public class GameFeatRequest {
	public static final String STATUS_CODE = "status_code";
	public static final String RESULT = "result";
	public static final int SUCCESS_CODE = 200;
	// 接続できなかった時のステータス
	private static final int ERROR_CODE = -1;
	/**
	 * Applied to both connecting and reading, in milliseconds, so each step waits at most 10
	 * seconds.
	 */
	private static final int TIMEOUT = 10000;

	public static HashMap<String, String> getData(String url) {
		return request(url, null);
	}

	public static HashMap<String, String> postData(String url, String strJson) {
		return request(url, strJson);
	}

	// GameFeatAsyncRequestImage と共用
	static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestProperty("User-Agent", GameFeatAppController.getUserAgent());
		return connection;
	}

	private static HashMap<String, String> request(String url, String strJson) {
		HashMap<String, String> result = new HashMap<String, String>();
		// These defaults remain when open or the connection throws before a response. A failure
		// while the body is read keeps the real status but leaves result empty.
		result.put(STATUS_CODE, String.valueOf(ERROR_CODE));
		result.put(RESULT, "");
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			// Any non-null body switches the request to POST, even an empty string. Null keeps the
			// default GET.
			if (strJson != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(strJson.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			result.put(STATUS_CODE, String.valueOf(status));
			// For statuses of 400 and above the body is on the error stream, and getInputStream
			// would throw there. getErrorStream can return null, which is why the next line checks
			// it.
			InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				in.close();
				// The body is decoded as UTF-8 whatever charset the server declares.
				result.put(RESULT, body.toString("UTF-8"));
			}
		} catch (Exception e) {
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
}
