/*
 * Stand-in for Google Analytics' GoogleAnalytics: nothing is sent anywhere. It makes Trackers that
 * keep their hits; activity start/stop reports are dropped.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker configured by an XML resource (res/xml). */
    public Tracker newTracker(int configResId) {
        // The resource is ignored, unlike GoogleAnalytics, which configures the tracker from it.
        return new Tracker();
    }

    /** A tracker for a tracking id. */
    public Tracker newTracker(String trackingId) {
        // The trackingId is ignored too.
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
