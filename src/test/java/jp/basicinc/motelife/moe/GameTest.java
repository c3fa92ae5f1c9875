/*
 * Robolectric tests of the game activity MoteLifeMoe and its static methods. They cover launch
 * layout and ad rotation, lifecycle effects on ads, alarms and notifications, the notification
 * receiver, the help and share screens, analytics logging, package checks, store and URL intents,
 * dialogs and the clipboard. Before each test, launch builds and resumes the activity. It takes
 * the banner as the first child of the content view's second child. Tests then read the intents
 * Robolectric recorded, the latest dialog or a system-service shadow.
 */
package jp.basicinc.motelife.moe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private ActivityController<MoteLifeMoe> controller;
	private MoteLifeMoe game;
	private AdfurikunLayout ad;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MoteLifeMoe.class).setup();
		game = controller.get();
		ViewGroup content = game.findViewById(android.R.id.content);
		// The content view is expected to hold the game view, a container whose first child is the
		// banner, and a top layer, in that order. The lookup depends on that order.
		ad = (AdfurikunLayout) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
	}

	private String adShownAfter(long seconds) {
		// Advances the paused main looper's clock by the given seconds, running every task due in
		// that span, then returns the banner text.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		return ad.getText().toString();
	}

	private Intent nextStarted() {
		return shadowOf(game).getNextStartedActivity();
	}

	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(game.getPackageManager()).installPackage(info);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications() {
		return (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void launchShowsGameViewBannerAndTopLayerAndRotatesAds() {
		ViewGroup content = game.findViewById(android.R.id.content);
		assertEquals(3, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals(game.getResources().getDimensionPixelSize(R.dimen.ad_height), ad.getLayoutParams().height);
		assertTrue(content.getChildAt(2) instanceof LinearLayout);
		assertSame(game, MoteLifeMoe.me);
		// 31 seconds is expected to be enough for the banner to rotate from the first ad to AD 2.
		assertEquals("AD 2", adShownAfter(31));
	}

	@Test
	public void backgroundPausesAdsAndReturnClearsAlarmsAndNotifications() {
		// The second argument is "cid,unix seconds". These calls schedule two alarms one hour
		// ahead, with cids 5 and 100.
		MoteLifeMoe.addNotification("hi", "5," + (System.currentTimeMillis() / 1000 + 3600));
		MoteLifeMoe.addNotification("hi", "100," + (System.currentTimeMillis() / 1000 + 3600));
		// A notification posted directly, so the test can check that returning to the game clears
		// it as well.
		notifications().notify(3, new Notification());
		// While paused, 60 seconds pass and the banner is expected to stay on AD 1.
		controller.pause();
		assertEquals("AD 1", adShownAfter(60));
		controller.resume();
		// Resume is expected to leave one of the two alarms scheduled and to clear every
		// notification.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(0, shadowOf(notifications()).size());
		assertEquals("AD 2", adShownAfter(31));
		// After destroy, the banner text is expected to stay empty even after 60 seconds.
		controller.pause().stop().destroy();
		assertEquals("", adShownAfter(60));
	}

	@Test
	public void notificationAlarmReplacesSameCidSkipsPastAndShowsBody() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the game's clock reads today
		long at = System.currentTimeMillis() / 1000 + 600;
		// The same cid 7 is used twice, so the second call should replace the first and leave one
		// alarm whose body is "come back".
		MoteLifeMoe.addNotification("old", "7," + at);
		MoteLifeMoe.addNotification("come back", "7," + at);
		// at - 601 is one second before now (at is now + 600), so cid 8 should not be scheduled.
		MoteLifeMoe.addNotification("past", "8," + (at - 601));
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The trigger time is in milliseconds, so it is the seconds value times 1000.
		assertEquals(at * 1000, alarm.triggerAtTime);
		// Firing sends the alarm's PendingIntent, and idling lets the receiver post notification
		// 7.
		alarms().fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		Notification n = shadowOf(notifications()).getNotification(7);
		assertEquals("come back", shadowOf(n).getContentText());
		// Tapping the notification must open the game activity.
		assertEquals(new ComponentName(game, MoteLifeMoe.class),
				shadowOf(n.contentIntent).getSavedIntent().getComponent());
	}

	@Test
	public void helpPageShowsUrl() {
		// The URL goes in the intent to WebActivity, which should load it unchanged.
		MoteLifeMoe.showHelpWebView("https://help.example/faq");
		Intent intent = nextStarted();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		View view = ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://help.example/faq", shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
	}

	@Test
	public void analyticsHitsReachTracker() {
		// Hits are expected as log lines under the tag Tracker, prefixed with the package name,
		// with the event's four fields joined by slashes.
		MoteLifeMoe.trackView("Title");
		MoteLifeMoe.trackEvent("share", "tap", "line", 3);
		String hits = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
			hits += item.msg + "\n";
		}
		assertEquals("jp.basicinc.motelife.moe view Title\njp.basicinc.motelife.moe event share/tap/line/3\n", hits);
	}

	@Test
	public void bannerShowHideAndNext() {
		// INVISIBLE keeps the banner's space in the layout, unlike GONE.
		MoteLifeMoe.hideAd();
		assertEquals(View.INVISIBLE, ad.getVisibility());
		MoteLifeMoe.showAd();
		assertEquals(View.VISIBLE, ad.getVisibility());
		// nextAd is expected to switch ads immediately, without waiting for the rotation timer.
		MoteLifeMoe.nextAd();
		assertEquals("AD 2", ad.getText().toString());
	}

	@Test
	public void twitterPostScreenWhenInstalledElseWebTweet() {
		MoteLifeMoe.postTwitter("I won", "http://g.example");
		assertEquals("http://twitter.com/intent/tweet?text=I+won+http%3A%2F%2Fg.example", nextStarted().getDataString());
		// Once the package is installed, its compose activity is targeted directly, with the same
		// text unencoded in EXTRA_TEXT.
		install(MoteLifeMoe.PACKAGE_TWITTER);
		MoteLifeMoe.postTwitter("I won", "http://g.example");
		Intent post = nextStarted();
		assertEquals("com.twitter.android.PostActivity", post.getComponent().getClassName());
		assertEquals("I won http://g.example", post.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookOpensWebShareAndCloses() {
		MoteLifeMoe.postFacebook("I won", "http://g.example");
		Intent intent = nextStarted();
		// Building the activity runs onCreate, which starts the share intent and finishes the
		// activity.
		FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Fg.example&t=I+won",
				shadowOf(share).getNextStartedActivity().getDataString());
		assertTrue(share.isFinishing());
	}

	@Test
	public void lineMessageWhenInstalledElseInstallDialog() {
		// Without LINE installed, a dialog is expected to ask the user to install it.
		MoteLifeMoe.postLine("I won", "http://g.example");
		assertEquals("LINEで共有する場合は、LINEアプリをインストールしてね！",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		install(MoteLifeMoe.PACKAGE_LINE);
		MoteLifeMoe.postLine("I won", "http://g.example");
		assertEquals("line://msg/text/I won http://g.example", nextStarted().getDataString());
	}

	@Test
	public void otherAppsCheckedAndLaunched() {
		assertFalse(MoteLifeMoe.isPackageExists("com.other.game"));
		install("com.other.game");
		ComponentName main = new ComponentName("com.other.game", "com.other.game.Main");
		// A MAIN/LAUNCHER activity is registered so that a launch intent for the package can be
		// resolved.
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(main, filter);
		assertTrue(MoteLifeMoe.isPackageExists("com.other.game"));
		MoteLifeMoe.loadPackage("com.other.game");
		assertEquals(main, nextStarted().getComponent());
	}

	@Test
	public void storePageOfPackage() {
		// Only the package name is expected to appear in the Play Store URL.
		MoteLifeMoe.showAppStore("ignored", "com.other.game");
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.other.game", intent.getDataString());
	}

	@Test
	public void launchUrlViewsIt() {
		MoteLifeMoe.launchUrl("https://news.example/1");
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://news.example/1", intent.getDataString());
	}

	@Test
	public void versionUpAlertOpensUrlOnConfirm() {
		MoteLifeMoe.showVersionUpAlert("新しいバージョンがあります", "https://store.example/app");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新しいバージョンがあります", shadowOf(dialog).getMessage().toString());
		assertEquals("キャンセル", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The positive button should open the URL and dismiss the dialog. Idling lets the work
		// triggered by the click run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("https://store.example/app", nextStarted().getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void serialCodeCopiedAndTold() {
		MoteLifeMoe.copyClipBoard("rscl7t");
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		// The code should become the primary clip's first item, and a dialog should confirm the
		// copy.
		assertEquals("rscl7t", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.startsWith("クリップボードにシリアルコードを保存しました。"));
	}
}
