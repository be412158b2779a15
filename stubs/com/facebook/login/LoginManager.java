/*
 * Stand-in for the Facebook SDK's LoginManager: there is no account and no login screen here.
 * How a sign-in runs with this stand-in:
 *  1. logInWithPublishPermissions(activity, permissions) starts nothing; it records a pending
 *     login, and getPendingLoginActivity() answers the activity it was asked from.
 *  2. The result arrives as with the SDK: through the CallbackManager given to registerCallback,
 *     when that manager's onActivityResult is called with LOGIN_REQUEST_CODE (MainActivity's
 *     onActivityResult passes results on to it). A test delivers it through the activity, e.g.
 *     shadowOf(activity).callOnActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null).
 *  3. The pending login then ends in onCancel, unless the test called grantNextLogin(userId)
 *     beforehand and the result code is RESULT_OK: then AccessToken's current token is set for that
 *     user and onSuccess gets a LoginResult. A grant serves one login. A result with no login
 *     pending is ignored.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    /** The request code the SDK's login answers under. */
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();
    private static String grantedUserId;

    private Activity pendingLoginActivity;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** For tests: the next sign-in that comes back with RESULT_OK succeeds for this user. */
    public static void grantNextLogin(String userId) {
        grantedUserId = userId;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                finishPendingLogin(resultCode, callback);
            }
        });
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        // permissions is never read. The SDK throws FacebookException when the collection holds a
        // read permission, and otherwise opens its login screen.
        pendingLoginActivity = activity;
    }

    /** The activity the pending sign-in was asked from, or null when none is pending. */
    public Activity getPendingLoginActivity() {
        return pendingLoginActivity;
    }

    /** Drops the pending login and the grant (FacebookSdk.reset calls this). */
    public void reset() {
        pendingLoginActivity = null;
        grantedUserId = null;
    }

    private void finishPendingLogin(int resultCode, FacebookCallback<LoginResult> callback) {
        if (pendingLoginActivity == null) {
            return;
        }
        pendingLoginActivity = null;
        String userId = grantedUserId;
        grantedUserId = null;
        if (resultCode == Activity.RESULT_OK && userId != null) {
            AccessToken accessToken = new AccessToken(userId);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
    }
}
