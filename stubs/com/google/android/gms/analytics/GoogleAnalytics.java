/*
 * Stand-in for Google Analytics' GoogleAnalytics: nothing is sent anywhere. It makes Trackers that
 * keep their hits, and keeps the activity start/stop reports it is given
 * (getActivityReports(): "start <Activity class>" / "stop <Activity class>").
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final List<String> activityReports = Collections.synchronizedList(new ArrayList<String>());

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
        return new Tracker();
    }

    /** A tracker for a tracking id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        activityReports.add("start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        activityReports.add("stop " + activity.getClass().getName());
    }

    public List<String> getActivityReports() {
        return activityReports;
    }
}
