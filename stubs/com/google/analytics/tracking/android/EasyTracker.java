/*
 * Stand-in for the analytics library's EasyTracker (not part of this source): it holds the
 * context and hands out one Tracker, which logs each hit instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private Context context;

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Tracker getTracker() {
		return new Tracker(INSTANCE.context);
	}
}
