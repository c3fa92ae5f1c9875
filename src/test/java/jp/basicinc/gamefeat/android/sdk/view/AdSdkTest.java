/*
 * Robolectric tests of the ad SDK against StandInAdServer, a loopback HTTP server bound to the
 * port in API_DOMAIN. Before each test, the controller singleton is reset through reflection,
 * AsyncTasks are made to run inline, a server listing com.ad.one and com.ad.two is started, the
 * game activity is launched and com.ad.one is marked installed. Each test then drives the
 * activities and idles the main looper so callbacks arrive. It then checks the requests the server
 * logged, the SharedPreferences the SDK writes and the intents that were started.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import adserver.StandInAdServer;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestImageListener;
import jp.basicinc.motelife.moe.MoteLifeMoe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
	/**
	 * The port is read from API_DOMAIN so the SDK's requests reach the local server. This needs
	 * API_DOMAIN to name an explicit port, because URI.getPort returns -1 when there is none.
	 */
	private static final int PORT = URI.create(GameFeatAppController.API_DOMAIN).getPort();
	private StandInAdServer server;
	private MoteLifeMoe game;

	@Before
	public void start() throws Exception {
		// Cleared before the game launches, so the next getIncetance call cannot return a
		// controller built during an earlier test.
		Field instance = GameFeatAppController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null); // the singleton outlives a test
		// Each AsyncTask's background work runs synchronously on the calling thread. Results are
		// still posted to the main looper, which is why the tests call idleMainLooper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The server offers two ads, but only com.ad.one is installed below, so only that package
		// should appear in reportInstallApps.
		server = new StandInAdServer(PORT, "com.ad.one", "com.ad.two");
		// setup drives the activity through create, start, resume and visible.
		game = Robolectric.buildActivity(MoteLifeMoe.class).setup().get();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.ad.one";
		shadowOf(game.getPackageManager()).installPackage(info);
	}

	@After
	public void stop() {
		server.stop();
	}

	private List<String> received(String path) {
		List<String> found = new ArrayList<String>();
		// The list is copied to an array first, because the server thread may add to the
		// synchronized list while it is being read.
		for (String request : server.received.toArray(new String[0])) {
			if (request.contains(path)) {
				found.add(request);
			}
		}
		return found;
	}

	/**
	 * The preferences file the tests expect the SDK to write, named after the game's package.
	 */
	private SharedPreferences prefs() {
		return game.getSharedPreferences("gamefeat_sdk_" + game.getPackageName(), Context.MODE_PRIVATE);
	}

	private WebView webView(Activity activity) {
		// The single view the activity passed to setContentView.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private GameFeatAppActivity showOfferwall() {
		// Robolectric records the started intent instead of launching it. The test therefore
		// builds the activity from that intent and idles so the network callbacks are delivered.
		MoteLifeMoe.showGameFeat();
		Intent intent = shadowOf(game).getNextStartedActivity();
		GameFeatAppActivity wall = Robolectric.buildActivity(GameFeatAppActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return wall;
	}

	@Test
	public void offerwallRegistersUuidReportsInstalledAppsShowsListAndSendsConversions() {
		// A pending entry for the installed com.ad.one that expires an hour (3,600,000 ms) from
		// now, with cv_time 0.
		prefs().edit().putString("cpi", "{\"com.ad.one\":{\"ad_id\":\"1\",\"expire\":"
				+ (System.currentTimeMillis() + 3600000) + ",\"cv_time\":0}}").commit();
		GameFeatAppActivity wall = showOfferwall();
		// The offerwall's onResume is expected to have reported that entry exactly once.
		assertEquals(1, received("reportCv/?pid=com.ad.one").size());
		String uuid = prefs().getString("uuid", "");
		// 36 characters is the length of a hyphenated UUID string, which is the form
		// StandInAdServer returns.
		assertEquals(36, uuid.length());
		assertEquals(1, received("requestUUID.json").size());
		assertTrue(received("reportInstallApps").get(0).contains("\"packages\":[\"com.ad.one\"]"));
		assertEquals(GameFeatAppController.API_DOMAIN + "adList?uuid=" + uuid + "&site_id=1000",
				shadowOf(webView(wall)).getLastLoadedUrl());
	}

	@Test
	public void offerwallSaysSoAndClosesWhenServerUnreachable() {
		// With the server stopped before launch, the first request fails. The test expects the
		// toast and finish from the error listener.
		server.stop();
		GameFeatAppActivity wall = showOfferwall();
		assertEquals("サーバーに接続できませんでした", ShadowToast.getTextOfLatestToast());
		assertTrue(wall.isFinishing());
	}

	@Test
	public void adLinksKeepConversionReportClickAndOpenStoreOrUrl() throws Exception {
		GameFeatAppActivity wall = showOfferwall();
		WebView web = webView(wall);
		// The client installed by createWebView, called directly to simulate taps on links.
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(web, "gamefeat://download?id=com.ad.two&ad_id=2"));
		ShadowLooper.idleMainLooper();
		JSONObject pending = new JSONObject(prefs().getString("cpi", "")).getJSONObject("com.ad.two");
		assertEquals("2", pending.getString("ad_id"));
		// The expiry should be about 24 hours (86,400,000 ms) from now, with a tolerance of one
		// minute.
		assertEquals(System.currentTimeMillis() + 24 * 3600 * 1000L, pending.getLong("expire"), 60000);
		assertTrue(received("reportClick/").get(0).contains("pid=com.ad.two&uuid=" + prefs().getString("uuid", "")));
		assertEquals("market://details?id=com.ad.two", shadowOf(wall).getNextStartedActivity().getDataString());

		client.shouldOverrideUrlLoading(web, "gamefeat://download?id=com.ad.one&ad_id=1&url=http%3A%2F%2Fdl.example%2Fone%3Fq%3Da%2Bb");
		assertEquals("http://dl.example/one?q=a+b", shadowOf(wall).getNextStartedActivity().getDataString());

		client.shouldOverrideUrlLoading(web, "market://details?id=com.ad.three&ad_id=3");
		assertEquals("market://details?id=com.ad.three", shadowOf(wall).getNextStartedActivity().getDataString());
		assertTrue(prefs().getString("cpi", "").contains("com.ad.three"));

		// Plain http links return false, so the WebView loads them itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://page.example/2"));
	}

	@Test
	public void conversionsReportedDroppedRetriedAndExpired() throws Exception {
		// Two entries: com.ad.one stays valid for an hour, and com.ad.old has expire 1, a time
		// long past.
		prefs().edit().putString("cpi", "{\"com.ad.one\":{\"ad_id\":\"1\",\"expire\":" + (System.currentTimeMillis() + 3600000)
				+ ",\"cv_time\":0},\"com.ad.old\":{\"ad_id\":\"9\",\"expire\":1,\"cv_time\":0}}").commit();
		PackageInfo old = new PackageInfo();
		old.packageName = "com.ad.old";
		shadowOf(game.getPackageManager()).installPackage(old);
		GameFeatAppController controller = GameFeatAppController.getIncetance(game);

		// Sending while the server is down should drop the expired entry and keep com.ad.one with
		// a non-zero cv_time for the retry.
		server.stop();
		controller.sendCpi();
		ShadowLooper.idleMainLooper();
		JSONObject kept = new JSONObject(prefs().getString("cpi", ""));
		assertFalse(kept.has("com.ad.old"));
		long cvTime = kept.getJSONObject("com.ad.one").getLong("cv_time");
		assertTrue(cvTime > 0);

		// A new server on the same port, which is free again after the earlier stop.
		server = new StandInAdServer(PORT, "com.ad.one");
		controller.reSendCpi();
		ShadowLooper.idleMainLooper();
		// The retry should send the stored cv_time unchanged. After delivery the stored JSON
		// should be the empty object.
		assertTrue(received("reportCv/").get(0).contains("pid=com.ad.one&uuid=" + controller.mUuid + "&site_id=1000&ad_id=1&cv_time=" + cvTime));
		assertEquals("{}", prefs().getString("cpi", ""));
	}

	@Test
	public void overlayKeepsOrientationAndShowsPageForScreenSize() {
		game.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // newer platforms refuse world-readable files
		// Requests landscape; the overlay activity should pass it on to setRequestedOrientation.
		GameFeatAppController.showOverlay(game, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Intent intent = shadowOf(game).getNextStartedActivity();
		GameFeatOverlayActivity overlay = Robolectric.buildActivity(GameFeatOverlayActivity.class, intent).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, overlay.getRequestedOrientation());
		int w = overlay.getResources().getDisplayMetrics().widthPixels;
		int h = overlay.getResources().getDisplayMetrics().heightPixels;
		// The expected URL has an empty uuid, because none is registered in this test, plus the
		// screen size. Only the prefix is compared because the time value changes from run to run.
		assertTrue(shadowOf(webView(overlay)).getLastLoadedUrl().startsWith(
				GameFeatAppController.API_DOMAIN + "requestOverlay?uuid=&site_id=1000&w=" + w + "&h=" + h + "&time="));
	}

	@Test
	public void bannersReachListener() {
		final List<Bitmap> banners = new ArrayList<Bitmap>();
		GameFeatAsyncRequestImageListener listener = new GameFeatAsyncRequestImageListener() {
			public void onStart() {}
			public void onSuccess(Bitmap bitmap) { banners.add(bitmap); }
			public void onError() {}
			public void onFinish() {}
		};
		GameFeatAppController controller = GameFeatAppController.getIncetance(game);
		// StandInAdServer returns 320x50 for the banner and 300x250 for the rectangle. Checking
		// one side of each tells them apart, and idling delivers them in request order.
		controller.getBanner(listener);
		controller.getRectBanner(listener);
		ShadowLooper.idleMainLooper();
		assertEquals(2, banners.size());
		assertEquals(320, banners.get(0).getWidth());
		assertEquals(250, banners.get(1).getHeight());
	}
}
