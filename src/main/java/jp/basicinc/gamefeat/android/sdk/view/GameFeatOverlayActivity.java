/*
 * Full-screen overlay ad. It applies the orientation passed in the intent, then loads the
 * controller's overlay URL for the current screen width and height. The WebView handles ad links
 * the same way as the offerwall.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

// オーバーレイ広告
public class GameFeatOverlayActivity extends Activity {
	// 画面の向き（ActivityInfo.SCREEN_ORIENTATION_*）
	public static final String DISPLAY_MODE = "display_mode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, the orientation stays unspecified and the system chooses it.
		setRequestedOrientation(getIntent().getIntExtra(DISPLAY_MODE,
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

		WebView webView = GameFeatAppActivity.createWebView(this);
		setContentView(webView);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		webView.loadUrl(GameFeatAppController.getIncetance(this)
				.getOverlayUrl(metrics.widthPixels, metrics.heightPixels));
	}
}
