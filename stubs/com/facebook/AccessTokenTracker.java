/*
 * Stand-in for the Facebook SDK's AccessTokenTracker: tracks from construction on, as the SDK's
 * does, and is told synchronously when AccessToken.setCurrentAccessToken changes the token.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    /**
     * There is no stopTracking here, unlike the SDK. A tracker stays listed until stopAllTracking
     * clears them all.
     */
    private static final List<AccessTokenTracker> trackers = new ArrayList<>();

    public AccessTokenTracker() {
        trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void notifyTrackers(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }

    static void stopAllTracking() {
        trackers.clear();
    }
}
