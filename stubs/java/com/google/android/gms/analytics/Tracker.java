// Stand-in for Google Analytics' Tracker, which no registry serves: each screen hit it is sent is logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String mScreenName;

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // This only logs the hit, where the real Tracker queues it for dispatch.
        Log.i("GoogleAnalytics", hit.get("&t") + " " + mScreenName);
    }
}
