/*
 * Kinds of ad list. Each kind maps to a page path that is appended to the controller's API_DOMAIN,
 * so DEFAULT gives API_DOMAIN + "adList".
 */
package jp.basicinc.gamefeat.android.sdk.enums;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

// 広告一覧の種類
public enum GFAdsType {
	DEFAULT("adList");

	private final String page;

	GFAdsType(String page) {
		this.page = page;
	}

	// 広告一覧ページのURL
	public String getUrl() {
		return GameFeatAppController.API_DOMAIN + page;
	}
}
