/*
 * Stand-in for the analytics library's Tracker (not part of this source): each hit is written to
 * the log under the tag "Tracker", with the app it comes from, instead of being sent.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class Tracker {
	private final Context context;

	Tracker(Context context) {
		this.context = context;
	}

	public void trackView(String view) {
		Log.i("Tracker", context.getPackageName() + " view " + view);
	}

	public void trackEvent(String category, String action, String label, Long value) {
		Log.i("Tracker", context.getPackageName() + " event " + category + "/" + action + "/" + label + "/" + value);
	}
}
