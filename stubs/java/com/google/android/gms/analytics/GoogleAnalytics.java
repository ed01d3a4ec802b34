// Stand-in for Google Analytics of Play services, which no registry serves: hands out trackers that log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        // Each call gives a fresh object, unlike Play services, whose getInstance returns one
        // shared instance.
        return new GoogleAnalytics();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
