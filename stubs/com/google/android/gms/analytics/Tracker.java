/*
 * Stand-in for Google Analytics' Tracker: send(hit) keeps a copy of the hit instead of sending it
 * (getSentHits()); the screen name set last is added to each later hit under "screenName".
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<>(hit);
        if (screenName != null) {
            kept.put("screenName", screenName);
        }
        sentHits.add(kept);
    }

    /** The hits sent so far, oldest first (keys as HitBuilders writes them, plus "screenName"). */
    public List<Map<String, String>> getSentHits() {
        // The real Tracker has no such method; this returns the live synchronized list, not a
        // copy.
        return sentHits;
    }
}
