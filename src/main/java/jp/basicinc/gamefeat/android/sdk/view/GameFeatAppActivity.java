/*
 * Shows the offerwall. onCreate passes the intent's site ID and ad type to the shared controller,
 * builds a WebView, requests the ad list and loads the controller's ad-list URL when that
 * succeeds. If the controller has no UUID yet, registration runs first and the ad request starts
 * from its success callback, so the two requests run one after the other. Either request's onError
 * shows a toast and closes the activity. createWebView handles ad links and is shared with the
 * overlay.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAd;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppControllerListener;
import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;

// 広告一覧（オファーウォール）
public class GameFeatAppActivity extends Activity {
	private GameFeatAppController mController;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mController = GameFeatAppController.getIncetance(this);
		String siteId = getIntent().getStringExtra(GameFeatAppController.SITE_ID_GET_KEY);
		if (siteId != null) {
			mController.setSiteId(siteId);
		}
		GFAdsType adsType = (GFAdsType) getIntent().getSerializableExtra(GameFeatAppController.ADS_TYPE_GET_KEY);
		// A missing type falls back to DEFAULT, so setAdsType never receives null.
		mController.setAdsType(adsType == null ? GFAdsType.DEFAULT : adsType);

		mWebView = createWebView(this);
		setContentView(mWebView);

		final GameFeatAppControllerListener adsListener = new Listener() {
			@Override
			public void onSuccess() {
				mWebView.loadUrl(mController.getRequestAdsUrl());
			}
		};
		if (mController.isUuid()) {
			mController.requestAds(adsListener);
		} else {
			// UUID登録後に広告一覧を取得
			mController.registUuid(new Listener() {
				@Override
				public void onSuccess() {
					mController.requestAds(adsListener);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one right after onCreate.
		mController.sendCpi();
	}

	// 通信エラー時は通知して閉じる
	private abstract class Listener implements GameFeatAppControllerListener {
		@Override
		public void onStart() {
		}

		@Override
		public void onError() {
			if (!isFinishing()) {
				Toast.makeText(GameFeatAppActivity.this, "サーバーに接続できませんでした", Toast.LENGTH_LONG).show();
				finish();
			}
		}

		@Override
		public void onFinish() {
		}
	}

	// 広告リンクを処理する WebView（GameFeatOverlayActivity と共用）
	static WebView createWebView(final Activity activity) {
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				GameFeatAppController controller = GameFeatAppController.getIncetance(activity);
				if (url.startsWith("market://")) {
					controller.startMarket(activity, controller.addCpiFromMarketUrl(url));
					return true;
				}
				// Returning false lets the WebView load an ordinary page itself. Returning true
				// means the link was handled here.
				if (controller.isNormalUrl(url)) {
					return false;
				}
				GameFeatAd ad = controller.addCpiFromUrl(url);
				String otherUrl = controller.getOtherDlUrl(url);
				// A non-empty other-download URL opens in a browser; a null or empty one falls
				// back to the store page for the ad.
				if (otherUrl != null && otherUrl.length() != 0) {
					controller.startBrowser(activity, ad, otherUrl);
				} else {
					controller.startMarket(activity, ad);
				}
				return true;
			}
		});
		return webView;
	}
}
