/*
 * Robolectric tests for the Facebook settings box, FacebookManager.publishOnWall and
 * WebViewActivity. Network state is forced through the ConnectivityManager shadow. Sign-in is
 * completed by granting the next login and returning LoginManager's request code to MainActivity.
 * The share dialog's contents and the executed Graph requests then show whether a post went out
 * and with which user's token. PreferenceManager is read directly to check the stored flags and
 * the post kept for after sign-in.
 */
package com.seldelia.batex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.seldelia.batex.Activities.FacebookStringToPost;
import com.seldelia.batex.Activities.MainActivity;
import com.seldelia.batex.Activities.WebViewActivity;
import com.seldelia.batex.utils.ActivityUtils;
import com.seldelia.batex.utils.FacebookManager;
import com.seldelia.batex.utils.NetworkUtils;
import com.seldelia.batex.utils.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

/** Facebook settings, posting to Facebook through MainActivity's sign-in callback, and the in-app web view. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * The post text and image shared by the publish tests; assertPosted compares against them.
     */
    private static final String TEXT = "I finished BATEX Stage 1!";
    private static final String IMAGE = "https://www.cricket-training.example/files/pvbatex/junior-level.jpg";

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void facebookSectionShowsTheStoredBoxAndTickingSignsInUntickingTurnsPostingOff() {
        PreferenceManager prefs = new PreferenceManager(host.app);
        // Stored before the activity starts, so the section opens with the box already ticked.
        prefs.setPostToFacebook(true);
        MainActivity activity = host.start();
        CheckBox box = openFacebookSection(activity);
        TextView label = activity.findViewById(R.id.fragment_list_item_text);
        assertEquals(activity.getString(R.string.fragment_facebook_settings_post_to_facebook), label.getText().toString());
        assertTrue(box.isChecked());

        box.performClick();
        // Unticking turns off both the posting flag and the milestones flag.
        assertFalse(prefs.isPostToFacebookEnabled() || prefs.isAccomplishingMilestonesEnabled());

        box.performClick();
        Host.idle();
        // Ticking with the network up sets both flags again and starts a sign-in from this
        // activity without showing any dialog.
        assertTrue(prefs.isPostToFacebookEnabled() && prefs.isAccomplishingMilestonesEnabled());
        assertSame(activity, LoginManager.getInstance().getPendingLoginActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tickingWithTheNetworkDownAsksToOpenSettingsAndCancelUnticks() {
        MainActivity activity = host.start();
        // The network is dropped after start and before the box is ticked.
        setNetwork(null);
        CheckBox box = openFacebookSection(activity);

        AlertDialog dialog = tick(box);
        assertEquals("Network unavailable", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Cleared so that the started activity read below is the one launched by the dialog's
        // button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The positive button opens the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The box was left ticked, so this click unticks it before tick ticks it again.
        box.performClick();
        dialog = tick(box);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // Cancel unticks the box and leaves both flags off.
        assertFalse(box.isChecked());
        PreferenceManager prefs = new PreferenceManager(activity);
        assertFalse(prefs.isPostToFacebookEnabled() || prefs.isAccomplishingMilestonesEnabled());
    }

    @Test
    public void networkUtilsAnswersFromTheConnectivityState() {
        Context context = host.app;
        // Each case sets the active network and then reads the text; a disconnected Wi-Fi counts
        // as unavailable, just like no network at all.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Wifi enabled", NetworkUtils.getConnectivityStatusString(context));
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Mobile data enabled", NetworkUtils.getConnectivityStatusString(context));
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("Network unavailable", NetworkUtils.getConnectivityStatusString(context));
        setNetwork(null);
        assertEquals("Network unavailable", NetworkUtils.getConnectivityStatusString(context));
    }

    @Test
    public void publishOnWallWithoutATokenKeepsThePostAndMainActivityPostsItAfterSignIn() {
        MainActivity activity = host.start();
        // With no current token, publishOnWall stores the text, the image and a login-for-post
        // flag, starts sign-in and sends nothing yet.
        new FacebookManager(activity).publishOnWall(TEXT, IMAGE);
        PreferenceManager prefs = new PreferenceManager(activity);
        assertEquals(Arrays.asList(TEXT, IMAGE, true),
                Arrays.asList(prefs.getString("textToPublish"), prefs.getString("imageUrl"), prefs.isLoginForPostEnabled()));
        assertSame(activity, LoginManager.getInstance().getPendingLoginActivity());
        assertTrue(ShadowDialog.getLatestDialog() == null && GraphRequest.getExecutedRequests().isEmpty());

        // Granting the login and returning the login request code drives MainActivity's sign-in
        // callback, which posts the kept text.
        LoginManager.grantNextLogin("batsman");
        shadowOf(activity).callOnActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
        Host.idle();
        assertPosted("batsman");
    }

    @Test
    public void aKeptPostIsSentOnceAndALaterSignInFromTheSettingsBoxPostsNothing() {
        MainActivity activity = host.start();
        new FacebookManager(activity).publishOnWall(TEXT, IMAGE);
        LoginManager.grantNextLogin("batsman");
        shadowOf(activity).callOnActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
        Host.idle();
        // One request after the first sign-in.
        assertEquals(1, GraphRequest.getExecutedRequests().size());

        // Signed out, so ticking the settings box starts a fresh sign-in.
        AccessToken.setCurrentAccessToken(null);
        openFacebookSection(activity).performClick();
        Host.idle();
        LoginManager.grantNextLogin("batsman");
        shadowOf(activity).callOnActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
        Host.idle();
        // Still one request: the first sign-in used up the kept post, so the second sign-in posts
        // nothing.
        assertEquals(1, GraphRequest.getExecutedRequests().size());
    }

    @Test
    public void publishOnWallWithATokenPostsAtOnce() {
        MainActivity activity = host.start();
        // With a current token, no sign-in starts and no post is kept.
        AccessToken.setCurrentAccessToken(new AccessToken("opener"));
        new FacebookManager(activity).publishOnWall(TEXT, IMAGE);
        Host.idle();
        assertNull(LoginManager.getInstance().getPendingLoginActivity());
        assertFalse(new PreferenceManager(activity).isLoginForPostEnabled());
        // The post goes out under the existing token's user.
        assertPosted("opener");
    }

    @Test
    public void publishOnWallWithTheNetworkDownSaysSoAndNeitherSignsInNorPosts() {
        MainActivity activity = host.start();
        setNetwork(null);
        new FacebookManager(activity).publishOnWall(TEXT, IMAGE);
        Host.idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The failure appears in a platform AlertDialog, while the settings box prompt uses the
        // support-library AlertDialog.
        assertEquals("Unable to share on Facebook", shadowOf(dialog).getMessage().toString());
        assertNull(LoginManager.getInstance().getPendingLoginActivity());
        assertFalse(new PreferenceManager(activity).isLoginForPostEnabled());
    }

    @Test
    public void webViewActivityLoadsTheAddressPassedUnderConfigUrl() {
        MainActivity activity = host.start();
        ActivityUtils.openURLInApp(activity, "https://www.coaching-site.example/PVBatex");
        // openURLInApp starts an activity; its intent is replayed into a real WebViewActivity to
        // check which address it loads.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.activity_web_view_web_view);
        assertEquals("https://www.coaching-site.example/PVBatex", shadowOf(view).getLastLoadedUrl());
    }

    private static CheckBox openFacebookSection(MainActivity activity) {
        activity.findViewById(R.id.activity_main_bottom_facebook_button).performClick();
        Host.idle();
        // The box takes its row's id, so it is the row's second child.
        ViewGroup row = activity.findViewById(R.id.fragment_facebook_post_to_facebook);
        return (CheckBox) row.getChildAt(1);
    }

    private static AlertDialog tick(CheckBox box) {
        box.performClick();
        Host.idle();
        assertTrue(box.isChecked());
        // The settings box prompt is a support-library AlertDialog, hence this cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting null makes the connectivity shadow report no active network.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The share dialog got the link content and a POST to /me went out with the token of userId. */
    private static void assertPosted(String userId) {
        // Only the first shown share content is checked.
        ShareLinkContent content = ShareDialog.getShownContents().get(0);
        assertEquals(TEXT, content.getContentTitle());
        assertEquals(IMAGE, content.getImageUrl().toString());
        assertEquals(1, GraphRequest.getExecutedRequests().size());
        GraphRequest request = GraphRequest.getExecutedRequests().get(0);
        assertEquals(Arrays.asList(HttpMethod.POST, "/me", userId),
                Arrays.asList(request.getHttpMethod(), request.getGraphPath(), request.getAccessToken().getUserId()));
        Bundle params = request.getParameters();
        // The Graph POST carries the message, caption, description, picture and link; its caption
        // and description come from FacebookStringToPost's subHeading and caption.
        assertEquals(Arrays.asList(TEXT, FacebookStringToPost.subHeading, FacebookStringToPost.caption, IMAGE,
                        "http://www.cricket-tips.example/"),
                Arrays.asList(params.getString("message"), params.getString("caption"), params.getString("description"),
                        params.getString("picture"), params.getString("link")));
    }
}
