/*
 * Drives the ad SDK on the device. A single shared instance keeps the app context, a UUID, a site
 * ID and an ad type, builds the request URLs that carry them, and reports to the ad server through
 * GameFeatAsyncRequest. On first use it loads the UUID from the app's own preferences, or failing
 * that from another installed app's preferences, and loads the site ID from manifest meta-data.
 * The ad flow fetches a package list, keeps only the packages installed here and posts them back,
 * and clicks are reported before the store or browser opens. Conversions are kept as a JSON map in
 * preferences, keyed by package, and each entry is removed once the server accepts it or it
 * expires.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppActivity;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatOverlayActivity;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameFeatAppController {
	/**
	 * Base for every endpoint constant below. A system property of this name overrides the
	 * built-in value, which is read once when the class loads.
	 */
	public static final String API_DOMAIN = System.getProperty("gamefeat.api_domain", "https://api.adsdk.example/api/v1/");
	private static final String SDK_VERSION = "v1";
	public static final String ADS_TYPE_GET_KEY = "adsType";
	public static final String SITE_ID_GET_KEY = "siteID";
	private static final String REQUEST_UUID_URL = API_DOMAIN + "requestUUID.json";
	private static final String REQUEST_APP_LIST_URL = API_DOMAIN + "requestAppList.json";
	private static final String REPORT_INSTALL_APPS_URL = API_DOMAIN + "reportInstallApps";
	private static final String SEND_CPI_URL = API_DOMAIN + "reportCv/";
	private static final String SEND_CLICK_URL = API_DOMAIN + "reportClick/";
	private static final String REQUEST_BANNER = API_DOMAIN + "requestBanner";
	private static final String REQUEST_RECT_BANNER = API_DOMAIN + "requestRectBanner";
	private static final String REQUEST_OVERLAY = API_DOMAIN + "requestOverlay";
	private static final String CPI_KEY = "cpi";
	private static final String UUID_KEY = "uuid";
	private static final String DOWNLOAD_URL = "gamefeat://";
	private static final String CONFIG_FILE_NAME = "gamefeat_sdk";
	private static final String META_SITE_ID = "gamefeat_site_id";
	/**
	 * Lifetime of a stored conversion entry: 24 × 60 × 60 × 1000 = 86,400,000 ms, added to the
	 * click time to form the expire value.
	 */
	private static final long CPI_LIMIT_TERM = 24 * 60 * 60 * 1000; // 24時間
	private static final String JSON_AD_ID = "ad_id";
	private static final String JSON_EXPIRE = "expire";
	private static final String JSON_CV_TIME = "cv_time";
	/**
	 * Process-wide singleton set up by getIncetance; the static getUserAgent also reads it.
	 */
	private static GameFeatAppController instance;

	private String mSiteId;

	/**
	 * Runs configure only on the first call; later calls just swap in the new caller's application
	 * context. Each call clears the cached installed-app list, so the next isExistAppli reads a
	 * fresh one from the package manager.
	 */
	public static GameFeatAppController getIncetance(Context context) {
		if (instance == null) {
			instance = new GameFeatAppController();
			instance.configure(context);
		} else {
			instance.setContext(context);
		}
		instance.mAppInfoList = null;
		return instance;
	}
	private Context mContext;
	private List<ApplicationInfo> mAppInfoList;
	public String mUuid;
	public String mUserAgent = "";
	private GFAdsType adsType = GFAdsType.DEFAULT;

	public static String getUserAgent() {
		return (instance == null) ?
				getUserAgentDefault() :
				instance.mUserAgent;
	}

	/**
	 * Base user-agent text built from the device model and API level. configure appends SIM fields
	 * to it, and getUserAgent falls back to it before any instance exists.
	 */
	private static String getUserAgentDefault() {
		return "Andorid" + "; " +
		"GameFeatSDK" + "; " +
		android.os.Build.MODEL + "; " +
		"API LEVEL " + android.os.Build.VERSION.SDK_INT + "; "+
		"";
	}

	/**
	 * These show overloads open the ad list screen from the caller's context, optionally passing a
	 * site ID or ad type as extras under the keys defined above.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, GameFeatAppActivity.class);
		context.startActivity(intent);
	}
	public static void show(Context context, String siteId) {
		Intent intent = new Intent(context, GameFeatAppActivity.class);
		intent.putExtra(SITE_ID_GET_KEY, siteId);
		context.startActivity(intent);
	}
	public static void show(Context context, GFAdsType adsType) {
		Intent intent = new Intent(context, GameFeatAppActivity.class);
		intent.putExtra(ADS_TYPE_GET_KEY, adsType);
		context.startActivity(intent);
	}

	public static void showOverlay(Context context, int displayMode) {
		Intent i = new Intent(context, GameFeatOverlayActivity.class);
		i.putExtra(GameFeatOverlayActivity.DISPLAY_MODE,
				displayMode);
		context.startActivity(i);
	}

	/**
	 * Order matters: the context must be set before getUuid and searchUuid read preferences. A
	 * telephony failure is printed and leaves the user agent without SIM fields, and a failure in
	 * loadSiteId leaves mSiteId as it was.
	 */
	private void configure(Context context) {
		setContext(context);
		mUuid = getUuid(); // uuid取得
		mUserAgent = getUserAgentDefault();
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			mUserAgent += "Operator=" + tm.getSimOperator() + "; ";
			mUserAgent += "OperatorName=" + tm.getSimOperatorName() + "; ";
			mUserAgent += "PhoneType=" + tm.getPhoneType() + "; ";

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Falls back to a UUID stored by another installed app under the same preference naming
		// scheme; it stays empty if none is found.
		if (!(isUuid())) { // UUID取得出来ない時に再度取得を試みる
			mUuid = searchUuid();
		}

		try {
			loadSiteId(); // SITE ID取得
		} catch (Exception e) {
		}
	}

	// Context セット
	private void setContext(Context context) {
		// The application context is kept instead of the caller's, so the singleton does not hold
		// on to an activity.
		mContext = context.getApplicationContext();
	}

	public boolean isUuid() {
		if (mUuid != null && mUuid.length() != 0)
			return true;
		return false;
	}

	private String getUuid() {
		return getSelfPreference().getString(UUID_KEY, "");
	}

	/**
	 * The uuid and site ID are appended as they are, without URL encoding, so a null site ID
	 * appears as the text "null".
	 */
	public String getRequestAdsUrl() {
		return adsType.getUrl() +
				"?" +
				"uuid=" + mUuid +
				"&site_id=" + mSiteId;
	}

	/**
	 * Runs two chained requests: the app-list GET, then the installed-package POST. The listener's
	 * onSuccess comes only from the POST, while a failure of the first request or of its parsing
	 * ends with onError and onFinish.
	 */
	public void requestAds(final GameFeatAppControllerListener listener) {
		requestAppList(listener);
	}

	// アプリ一覧リクエスト
	@SuppressWarnings("unchecked")
	private void requestAppList(final GameFeatAppControllerListener listener) {
		// Expects a response shaped like {"Items":{"packagename":[...]}}, and names not installed
		// on this device are dropped before posting. Any parse failure calls onError and onFinish
		// directly, because this request's own onFinish does nothing.
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					JSONArray jsonArray = json.getJSONObject("Items").getJSONArray("packagename");
					JSONArray jsonPackageNames = new JSONArray();
					for (int i = 0; i < jsonArray.length(); i++) {
						String packageName = jsonArray.getString(i);
						if (isExistAppli(packageName)) {
							jsonPackageNames.put(packageName);
						}
					}
					postPackage(jsonPackageNames, listener);
				} catch (Exception e) {
					listener.onError();
					listener.onFinish();
				}
			}

			@Override
			public void onStart() {
				listener.onStart();
			}

			// Left empty so the listener's onFinish comes from postPackage or from the error paths
			// here, not from this first request as well.
			@Override
			public void onFinish() {
			}

			@Override
			public void onError() {
				listener.onError();
				listener.onFinish();
			}
		});

		client.get(
				REQUEST_APP_LIST_URL +
				"?uuid=" + mUuid +
				"&site_id=" + mSiteId);
	};

	// アプリ一覧送信
	private void postPackage(JSONArray jsonPackageNames, final GameFeatAppControllerListener listener) {
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			@Override
			public void onSuccess(String response) {
				listener.onSuccess();
			}

			@Override
			public void onStart() {
				listener.onStart();
			}

			@Override
			public void onFinish() {
				listener.onFinish();
			}

			@Override
			public void onError() {
				listener.onError();
			}
		});

		// Body is a JSON object with uuid, site_id and the filtered package array; an empty array
		// is still posted.
		JSONObject json = new JSONObject();
		try {
			json.put("uuid", mUuid);
			json.put("site_id", mSiteId);
			json.putOpt("packages", jsonPackageNames);
		} catch (Exception e) {
		}
		client.post(REPORT_INSTALL_APPS_URL, json.toString());
	}

	// 他アプリからUUIDを取得
	private String searchUuid() {
		// Returns the first non-empty uuid found in any installed app's gamefeat_sdk_<package>
		// preferences, or "" when none is found. Packages whose preferences can't be opened are
		// skipped.
		List<ApplicationInfo> appInfoList = mContext.getPackageManager().getInstalledApplications(
				PackageManager.GET_META_DATA);

		String uuid = "";

		for (ApplicationInfo info : appInfoList) {
			SharedPreferences sp = getOtherPreference(info.packageName);
			if (sp == null)
				continue;

			uuid = sp.getString(UUID_KEY, "");

			if (uuid.length() != 0) {
				break;
			}
		}
		return uuid;
	}

	// uuid登録
	@SuppressWarnings("unchecked")
	public void registUuid(final GameFeatAppControllerListener listener) {
		// On success, stores Items.uuid in memory and in this app's preferences before calling
		// onSuccess, so a later getUuid returns it. A response without that field reports onError,
		// and onFinish still follows from GameFeatAsyncRequest.
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					mUuid = json.getJSONObject("Items").getString(UUID_KEY);
					SharedPreferences.Editor e = getSelfPreference().edit();
					e.putString(UUID_KEY, mUuid);
					e.commit();
					listener.onSuccess();
				} catch (Exception e) {
					listener.onError();
				}
			}

			@Override
			public void onStart() {
				listener.onStart();
			}

			@Override
			public void onFinish() {
				listener.onFinish();
			}

			@Override
			public void onError() {
				listener.onError();
			}
		});

		client.get(REQUEST_UUID_URL);
	}

	// 通常URLかSDK用URLか判断
	public boolean isNormalUrl(String url) {

		if (url.indexOf(DOWNLOAD_URL) != 0) {
			return true;
		}
		return false;
	}

	// 変換されたURLから本来のURLを取得
	public String getOtherDlUrl(String url) {

		// Returns the UTF-8-decoded value of the first query parameter named url, or "" when that
		// parameter is absent or the URL can't be parsed.
		String dlUrl = "";
		try {
			List<NameValuePair> list = URLEncodedUtils.parse(new URI(url), "UTF-8");

			for (NameValuePair valuePair : list) {
				if (valuePair.getName().compareTo("url") == 0) {
					dlUrl = valuePair.getValue();
					break;
				}
			}
		} catch (Exception e) {

		}

		return dlUrl;
	}

	// SDK用URLからCPI情報を保存
	public GameFeatAd addCpiFromUrl(String url) {

		String adid = "";
		String packagename = "";

		if (url.indexOf(DOWNLOAD_URL) == 0) { // GameFeatCPIURL
			try {
				List<NameValuePair> list = URLEncodedUtils.parse(new URI(url), "UTF-8");

				for (NameValuePair valuePair : list) {
					if (valuePair.getName().compareTo("ad_id") == 0) {
						adid = valuePair.getValue();
					} else if (valuePair.getName().compareTo("id") == 0) {
						packagename = valuePair.getValue();
					}
				}
				addCpi(packagename, adid);
			} catch (Exception e) {
			}
		}

		return new GameFeatAd(packagename, adid);

	}

	// CVリストの追加
	public GameFeatAd addCpiFromMarketUrl(String url) {

		// Same parse as addCpiFromUrl but without the scheme check, so any parsable URL with ad_id
		// and id parameters is recorded.
		String adid = "";
		String packagename = "";

		try {
			List<NameValuePair> list = URLEncodedUtils.parse(new URI(url), "UTF-8");

			for (NameValuePair valuePair : list) {
				if (valuePair.getName().compareTo("ad_id") == 0) {
					adid = valuePair.getValue();
				} else if (valuePair.getName().compareTo("id") == 0) {
					packagename = valuePair.getValue();
				}
			}
			addCpi(packagename, adid);
		} catch (Exception e) {
		}

		return new GameFeatAd(packagename, adid);
	}

	// CVリストの追加（追加処理）
	private void addCpi(String packageName, String adid) {

		// Replaces any earlier entry for the package, so a repeat click resets its 24-hour window
		// and clears its cv_time. Example: a click at t = 1,000,000 ms stores expire 87,400,000.
		JSONObject json = getCpi();

		if (json == null)
			json = new JSONObject();

		try {
			if (json.has(packageName)) {
				json.remove(packageName);
			}
			JSONObject obj = new JSONObject();
			obj.put(JSON_AD_ID, adid);
			obj.put(JSON_EXPIRE, System.currentTimeMillis() + CPI_LIMIT_TERM);
			// cv_time 0 means no send has failed yet; the error callback in the private sendCpi
			// replaces it with the time of the failure.
			obj.put(JSON_CV_TIME, 0);
			json.put(packageName, obj);

			SharedPreferences.Editor e = getSelfPreference().edit();
			e.putString(CPI_KEY, json.toString());
			e.commit();

		} catch (Exception e) {
		}
	}

	// CV保存リスト取得
	private JSONObject getCpi() {
		// Returns null when nothing is stored under cpi or the stored text is not valid JSON, and
		// every caller treats null as an empty map.
		SharedPreferences sp = getSelfPreference();
		JSONObject object = null;
		try {
			object = new JSONObject(sp.getString(CPI_KEY, ""));
		} catch (Exception e) {

		}
		return object;
	}

	//保存リストからCVを送信
	public void sendCpi() {
		// For each stored package that is now installed, sends the conversion if it is still
		// before expire and drops the entry otherwise; entries for packages not installed are kept
		// unchanged. The pruned map is written back at once, and each send's callbacks later
		// reread the stored map and update it themselves.
		JSONObject json = getCpi();
		if (json == null) {
			json = new JSONObject();
		}

		for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
			String packageName = iterator.next();
			log("JSON_LOOP:" + packageName);
			if (isExistAppli(packageName)) {
				try {
					JSONObject obj = json.getJSONObject(packageName);

					if (System.currentTimeMillis() < obj
							.getLong(JSON_EXPIRE)) {
						String adid = obj.getString(JSON_AD_ID);
						long cvTime = obj.getLong(JSON_CV_TIME);
						sendCpi(packageName, adid, cvTime);
					} else {
						log("TIME_OVER");
						// Removing through the keys iterator removes the entry from json itself,
						// so the write below saves the pruned map.
						iterator.remove();
					}
				} catch (Exception e) {

				}
			}
		}

		SharedPreferences.Editor e = getSelfPreference().edit();
		e.putString(CPI_KEY, json.toString());
		e.commit();
	}

	// CV再送処理
	public void reSendCpi() {
		// Resends only entries whose first send failed (cv_time > 0) and passes that recorded
		// time, whatever their install state or expire value.
		JSONObject json = getCpi();
		if (json == null) {
			json = new JSONObject();
		}

		for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
			String packageName = iterator.next();
			try {
				JSONObject obj = json.getJSONObject(packageName);

				long cvTime = obj.getLong(JSON_CV_TIME);

				if(cvTime > 0){
					String adid = obj.getString(JSON_AD_ID);
					sendCpi(packageName, adid, cvTime);
				}
			} catch (Exception e) {

			}

		}
	}

	// クリック送信
	public void sendClick(GameFeatAd adinfo) {
		// All callbacks are empty, so a failed click report is neither retried nor surfaced.
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			@Override
			public void onSuccess(String response) {
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onError() {

			}
		});

		client.get(
				SEND_CLICK_URL +
				"?pid=" + adinfo.getPackagename() +
				"&uuid=" + mUuid +
				"&site_id=" + mSiteId +
				"&ad_id=" + adinfo.getAdID());
	}

	// CV送信
	private void sendCpi(final String packageName, final String adid, final long cvTime) {

		// Success deletes the package's entry. Failure stamps cv_time only on the first attempt,
		// so later resends keep reporting the original time.
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = getCpi();

					if (json == null) {
						json = new JSONObject();
					}

					json.remove(packageName);

					SharedPreferences.Editor e = getSelfPreference().edit();
					e.putString(CPI_KEY, json.toString());
					e.commit();

				} catch (Exception e) {
				}
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onError() {
				try {

					JSONObject json = getCpi();
					if (json == null) {
						json = new JSONObject();
					}
					// If the entry is already gone, getJSONObject throws and nothing is written.
					JSONObject obj = json
							.getJSONObject(packageName);

					// 初回送信失敗時のみCV時刻を記録
					if (cvTime == 0) {
						obj.put(JSON_CV_TIME, System.currentTimeMillis());
						json.remove(packageName);
						json.put(packageName, obj);

						SharedPreferences.Editor e = getSelfPreference().edit();
						e.putString(CPI_KEY, json.toString());
						e.commit();
					}

				} catch (Exception e) {
				}
			}
		});

		// The request carries the recorded failure time on a resend, or the current time on a
		// first send.
		long sendTime = cvTime;
		if (sendTime == 0) {
			sendTime = System.currentTimeMillis();
		}

		client.get(
				SEND_CPI_URL +
				"?pid=" + packageName +
				"&uuid=" + mUuid +
				"&site_id=" + mSiteId +
				"&ad_id=" + adid +
				"&cv_time=" + sendTime);
	}

	// マーケットへ遷移
	public void startMarket(Context context, GameFeatAd adinfo) {

		// The click is reported before the store page opens; any exception, such as having no app
		// that handles market links, is swallowed.
		try {
			sendClick(adinfo);
			startOtherAppli(context, "market://details?id=" + adinfo.getPackagename().toString());

		} catch (Exception e) {

		}
	}

	// ブラウザへ遷移
	// httpから始まる完全なURLを指定すること
	public void startBrowser(Context context, GameFeatAd adinfo, String url) {
		try {
			sendClick(adinfo);
			startOtherAppli(context, url);
		} catch (Exception e) {

		}
	}

	// 他アプリへ遷移
	private void startOtherAppli(Context context, String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the stored application
		// context, start the view.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.startActivity(intent);
	}

	// 指定パッケージがインストール済みか確認
	public boolean isExistAppli(String packageName) {
		// The list stays cached until the next getIncetance call clears it, so apps installed in
		// between are not seen.
		if(mAppInfoList == null)
			mAppInfoList = mContext.getPackageManager().getInstalledApplications(
					PackageManager.GET_META_DATA);

		for (ApplicationInfo info : mAppInfoList) {

			if (info.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	// オーバーレイ広告のURL
	public String getOverlayUrl(int w, int h) {
		// The time parameter makes each call's URL distinct.
		return REQUEST_OVERLAY +
		"?uuid=" + mUuid +
		"&site_id=" + mSiteId +
		"&w=" + w  +
		"&h=" + h  +
		"&time=" + System.currentTimeMillis();
	}

	// テンプレートバナーの表示
	public void getBanner(GameFeatAsyncRequestImageListener listener) {

		GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);

		client.get(
				REQUEST_BANNER +
				"?uuid=" + mUuid +
				"&site_id=" + mSiteId);
	}

	// 四角テンプレートバナーの表示
	public void getRectBanner(GameFeatAsyncRequestImageListener listener) {
		GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);
		client.get(
				REQUEST_RECT_BANNER +
				"?uuid=" + mUuid +
				"&site_id=" + mSiteId);
	}

	public void log(String msg) {
	}

	// SharePreference取得
	private SharedPreferences getSelfPreference() {
		// This app's own file is named gamefeat_sdk_ plus its package name, and getOtherPreference
		// reads other apps' files by the same pattern.
		return mContext.getSharedPreferences(CONFIG_FILE_NAME + "_" +
				mContext.getPackageName(),
				Context.MODE_PRIVATE);
	}

	// 指定pkgのSharePreference取得
	private SharedPreferences getOtherPreference(String packageName) {
		SharedPreferences preferences = null;
		try {
			// createPackageContext throws for an unknown package; any failure returns null, so
			// searchUuid skips that package.
			Context context = mContext.createPackageContext(
					packageName,
					Context.CONTEXT_RESTRICTED);
			preferences = context.getSharedPreferences(
					CONFIG_FILE_NAME + "_" + packageName,
					Context.MODE_PRIVATE);
		} catch (Exception e) {
		}

		return preferences;
	}

	// AndroidManifestからサイトID読み込み
	public void loadSiteId() {
		try {
			PackageItemInfo info = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(),
					PackageManager.GET_META_DATA);

			// toString turns a numeric meta-data value into text. A missing key or absent metaData
			// throws and leaves mSiteId unchanged.
			mSiteId = info.metaData.get(META_SITE_ID).toString();

		} catch (Exception e) {
		}
	}

	// サイトID設定
	public void setSiteId(String siteId) {
		// Overrides the manifest value for every request URL built afterwards.
		mSiteId = siteId;
	}

	// サイトID取得
	public String getSiteId() {
		return mSiteId;
	}

	public void setAdsType(GFAdsType adsType) {
		this.adsType = adsType;
	}

	public GFAdsType getAdsType() {
		return this.adsType;
	}
}
