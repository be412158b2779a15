/*
 * Stand-in for the Facebook SDK's FacebookSdk: there is nothing to set up. reset() is for tests:
 * it clears everything the stand-in holds (token, trackers, pending login and grant, records).
 */
package com.facebook;

import android.content.Context;

import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Empty, unlike the SDK, which loads the app ID from the manifest here.
     */
    public static void sdkInitialize(Context context) {
    }

    public static void reset() {
        AccessTokenTracker.stopAllTracking();
        AccessToken.setCurrentAccessToken(null);
        LoginManager.getInstance().reset();
        ShareDialog.getShownContents().clear();
        GraphRequest.getExecutedRequests().clear();
    }
}
