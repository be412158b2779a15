/*
 * Stand-in for the Facebook SDK's AccessToken: the signed-in account. There is none by default;
 * only a granted sign-in (LoginManager.grantNextLogin) or a test's own setCurrentAccessToken sets one.
 */
package com.facebook;

public final class AccessToken {
    /**
     * Kept only in memory, unlike the SDK, which caches the token in SharedPreferences across app
     * launches.
     */
    private static AccessToken currentAccessToken;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Sets the current token (null signs out) and tells the tracking AccessTokenTrackers when it changes. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        if (oldAccessToken != accessToken) {
            AccessTokenTracker.notifyTrackers(oldAccessToken, accessToken);
        }
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + userId + "}";
    }
}
