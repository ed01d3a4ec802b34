package com.calravel.wakemeup.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calravel.wakemeup.R;

/**
 * Allow to track in google analytics the different activity open.<br/>
 * Page view tracking
 * 
 * 
 */
public class Google {
	/**
	 * Track the activity open.
	 * 
	 * @param p_context
	 *            The context given (Activity, Fragment)
	 */
	public static void Track(Context p_context, String pActivityName) {
		// Get tracker.
		Tracker t = GoogleAnalytics.getInstance(p_context).newTracker(R.xml.global_tracker);
		// This is a new tracker on every call, so advertising ID collection is switched on again
		// before each screen view is sent.
		t.enableAdvertisingIdCollection(true);
		// Set screen name.
		t.setScreenName(pActivityName);

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
