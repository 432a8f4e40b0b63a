/*
 * Lazily builds one analytics tracker for the given tracking id on the first getTracker call and
 * returns that same tracker afterwards; synchronized so two concurrent first calls cannot build
 * two.
 */
package de.bralefen.svibe;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class StzApplication extends Application {

    private static final String TRACKING_ID = "UA-00000000-1";

    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
