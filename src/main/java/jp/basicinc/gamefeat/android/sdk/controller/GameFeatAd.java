/*
 * Immutable pair of an ad's package name and ad ID, set once by the constructor and only read
 * afterwards.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

// 広告情報（パッケージ名と広告ID）
public class GameFeatAd {
	private final String packagename;
	private final String adid;

	public GameFeatAd(String packagename, String adid) {
		this.packagename = packagename;
		this.adid = adid;
	}

	public String getPackagename() {
		return packagename;
	}

	public String getAdID() {
		return adid;
	}
}
