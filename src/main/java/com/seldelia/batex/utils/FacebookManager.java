/*
 * Wraps the Facebook SDK for one Activity so that the app can log in and share a text with an
 * image URL. The constructor initializes the SDK, makes a share dialog, and puts an AlertDialog
 * builder on the application object, which publishOnWall later reads back. publishOnWall checks
 * the network status string. When there is a token it posts at once. Otherwise it starts a login
 * through start() and saves the text, the image URL and a login-for-post flag in
 * PreferenceManager. postOnFacebookParams shows a link share dialog when the SDK can show one, and
 * it also sends an asynchronous Graph POST to /me.
 */
package com.seldelia.batex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.seldelia.batex.Activities.FacebookSession;
import com.seldelia.batex.BatexApplication;
import com.seldelia.batex.models.Stage;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.InputStream;

public class FacebookManager {
    private static final String TAG = "###FacebookManager###";

    private Stage mStage;
    private int mRetryCount;
    private FacebookSession mFacebookSessionListener;
    private Handler mHandler;

    private Activity mActivity;
    private NetworkUtils networkUtils;
    private BatexApplication batexApplication;
    private PreferenceManager preferenceManager;

    /**
     * Holds the last known token: postOnFacebookParams sets it, and the tracker made there
     * replaces it when the SDK's current token changes.
     */
    private AccessToken accessToken;
    private int postRetriveCount = 0;
    private InputStream stream;
    private String line = "";
    private String imagePath;

    private AlertDialog.Builder builder;
    public static boolean retryFacebookPost = false;

    ShareDialog shareDialog;
    CallbackManager callbackManager;

    private AccessTokenTracker accessTokenTracker;
    LoginManager loginManager;
    private boolean pendingLoginReauthorization = false;
    private boolean pendingPublishReauthorization = false;

    /**
     * The SDK is initialized before the ShareDialog is built. The builder is stored on the
     * application, so every later getBuilder() call in publishOnWall changes this same instance.
     */
    public FacebookManager(Activity activity) {
        mHandler = new Handler();
        mActivity = activity;

        FacebookSdk.sdkInitialize(mActivity);
        shareDialog = new ShareDialog(mActivity);
        builder = new AlertDialog.Builder(mActivity);


        batexApplication = (BatexApplication) mActivity.getApplication();
        batexApplication.setBuilder(builder);
        loginManager = LoginManager.getInstance();

    }

    public static String getTAG() {
        return TAG;
    }

    /**
     * With a current token it only sends an asynchronous GET to /me. Without one it starts a
     * publish-permission login with a null permission collection. In both cases it sets
     * pendingLoginReauthorization.
     */
    public void start() {
        pendingLoginReauthorization = true;


        if (AccessToken.getCurrentAccessToken() != null)
        {
            this.getFields();
            Log.v("FacebookManager", "FacebookManager AccessToken not null ");
        }
        else
        {
            Log.v("FacebookManager", "FacebookManager AccessToken null ");
            loginManager.logInWithPublishPermissions(mActivity, null);

        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // Replaces the ShareDialog made in the constructor with a new one for the same Activity.
        shareDialog = new ShareDialog(mActivity);

        Log.v("FacebookManager ", "FacebookManager onCreate ");
    }

    public void onResume() {


    }


    /**
     * Only logs the request code, the result code and the intent; it does not pass them to the
     * SDK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("request code", String.valueOf(requestCode));
        Log.d("result code", String.valueOf(resultCode));
        Log.d("data", String.valueOf(data));

    }

    public void onPause() {

    }

    public void onDestroy() {


    }

    public void onSaveInstanceState(Bundle outState) {
    }




    public void setFacebookSessionListener(FacebookSession facebookSessionListener) {
        this.mFacebookSessionListener = facebookSessionListener;
    }


    /**
     * The status string must match exactly. The two checks are separate, so any other status shows
     * no dialog and posts nothing.
     */
    public void publishOnWall(String textToPublish, String imageUrl) {

        networkUtils = new NetworkUtils();
        String check = networkUtils.getConnectivityStatusString(mActivity);
        if (check.equals("Network unavailable")) {
            batexApplication.getBuilder().setCancelable(false);
            batexApplication.getBuilder().setTitle(check);
            batexApplication.getBuilder().setMessage("Unable to share on Facebook");
            batexApplication.getBuilder().setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system settings screen with request code 0, so the result comes
                    // back to the Activity's onActivityResult.
                    mActivity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            });
            batexApplication.getBuilder().setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            batexApplication.getBuilder().create().show();
        }
        if (check.equals("Wifi enabled") || check.equals("Mobile data enabled")) {

            if (AccessToken.getCurrentAccessToken() == null) {

                // Log in first and keep the post so it can be sent once the login completes
                this.start();
                // The values are stored under the literal keys textToPublish and imageUrl.
                // PreferenceManager.getString returns an empty string for a key that was never
                // saved.
                preferenceManager = new PreferenceManager(mActivity);
                preferenceManager.setLoginForPost(true);
                preferenceManager.saveString("textToPublish", textToPublish);
                preferenceManager.saveString("imageUrl", imageUrl);


            } else {

                postOnFacebookParams(textToPublish,imageUrl);


            }

            // Runs in both branches, after the post is sent or saved.
            Log.v("FacebookManager", "message to publish " + textToPublish);
            Log.v("FacebookManager", "access token " + AccessToken.getCurrentAccessToken());
            Log.v("FacebookManager", "caption to publish BATEX - The cricket phone app that trains your fitness & concentration to score big 100s.");
            Log.v("FacebookManager", "description to publish BATEX-Not just another net!");

        }

    }


    public void postOnFacebookParams(String textToPublish, String imageUrl) {

        // Reads the token at call time. The Graph request below asks the SDK again and does not
        // use this field.
        accessToken = AccessToken.getCurrentAccessToken();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

                accessToken = currentAccessToken;

                Log.d("token", String.valueOf(accessToken));

            }
        };

        // The message and the name both carry textToPublish, and picture carries imageUrl, so an
        // empty text gives empty fields.
        Bundle postParams = new Bundle();
        postParams.putString("message", textToPublish);
        postParams.putString("name", textToPublish);
        postParams.putString("caption","BATEX - The cricket phone app that trains your fitness & concentration to score big 100s.");
        postParams.putString("description", "BATEX-Not just another net!");
        postParams.putString("picture",imageUrl);
        postParams.putString("link","http://www.cricket-tips.example/");

        // When the dialog cannot be shown, nothing is displayed, but the Graph request below is
        // still sent.
        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(textToPublish)
                    .setContentDescription("BATEX-Not just another net!")
                    .setContentUrl(Uri.parse("http://www.cricket-video.example/#/app"))
                    .setImageUrl(Uri.parse(imageUrl))
                    .build();
            shareDialog.show(linkContent);
        }


        // Sends the same parameters as a POST to /me with the current token. The request runs off
        // the caller's thread through executeAsync.
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(), "/me", postParams, HttpMethod.POST, new GraphRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse response) {

            }
        });

        request.executeAsync();
    }

    private void getFields() {

        // Sends a GET to /me with no parameters, using the current token.
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(), "/me", null, HttpMethod.GET, new GraphRequest.Callback() {

                    @Override
                    public void onCompleted(GraphResponse response) {

                    }
                });
        request.executeAsync();
    }


}
