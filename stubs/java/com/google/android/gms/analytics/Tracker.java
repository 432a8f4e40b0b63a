/*
 * Stand-in for Google Analytics' Tracker (stubs/, see README): send logs the hit under the tag
 * "Analytics", and nothing once the app has opted out.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        if (!analytics.appOptOut) {
            Log.i("Analytics", trackingId + " " + hit.get("&t") + " " + screenName);
        }
    }
}
