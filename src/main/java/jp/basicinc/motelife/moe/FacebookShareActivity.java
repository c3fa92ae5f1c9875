/*
 * Builds the web sharer URL from the FACEBOOK_URL and FACEBOOK_STATUS extras, starts a view intent
 * for it and finishes at once without a screen of its own.
 */
package jp.basicinc.motelife.moe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Facebookのシェア画面（Web版）を開いて閉じる
 */
public class FacebookShareActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			String share = "https://www.facebook.com/sharer/sharer.php?u="
					+ URLEncoder.encode(getIntent().getStringExtra("FACEBOOK_URL"), "UTF-8")
					+ "&t=" + URLEncoder.encode(getIntent().getStringExtra("FACEBOOK_STATUS"), "UTF-8");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(share)));
		} catch (UnsupportedEncodingException e) {
		}
		finish();
	}
}
