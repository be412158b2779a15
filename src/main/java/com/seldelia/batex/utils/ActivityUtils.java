/*
 * Groups Android helpers for launching screens, opening web addresses, loading banner ads and
 * sending analytics hits. The static methods need only a Context passed in. The two tracking
 * methods use the tracker made by the Context constructor; the no-argument constructor leaves it
 * null, so they need an instance built with a Context.
 */
package com.seldelia.batex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.seldelia.batex.Activities.MainActivity;
import com.seldelia.batex.Activities.WebViewActivity;
import com.seldelia.batex.BatexApplication;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ActivityUtils {

    private static final String TAG = "###ActivityUtils###";
    public static final String HOME_FRAGMENT = "HomeFragment";
    public static final String STAGES_FRAGMENT = "StagesFragment";
    public static final String STAGE_FRAGMENT = "StageFragment";
    public static final String PLAY_FRAGMENT = "PlayFragment";
    public static final String INSTRUCTION_FRAGMENT = "InstructionFragment";
    public static final String PURCHASE_FRAGMENT = "PurchaseFragment";
    public static final String FACEBOOK_FRAGMENT = "FacebookFragment";
    public static final String WEBVIEW_FRAGMENT = "WebviewFragment";

    private Context mContext;

    private MainActivity mainActivity;
    private Tracker tracker;

    /* constructor that also sets up the analytics tracker */
    public ActivityUtils(Context context) {
        // The application context must be a BatexApplication, or the cast when fetching the
        // tracker throws ClassCastException.
        mContext = context;
        //Tracker for analytics
        tracker = ((BatexApplication) mContext.getApplicationContext()).getTracker(BatexApplication.TrackerName.APP_TRACKER);
    }

    public ActivityUtils() {
    }

    /*
        This method opens the url in Chrome if available, otherwise in any browser that can handle it.
     */
    public static void openURLInWebView(Context context, String url) {
        try {
            // The address is wrapped in a browser-specific scheme first; the plain address is only
            // used when nothing handles the wrapped one.
            Uri uri = Uri.parse("googlechrome://navigate?url=" + url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            // resolveActivity returns null when no installed app can take the wrapped address;
            // then the data is swapped for the plain url, which any browser can open.
            if (browserIntent.resolveActivity(context.getPackageManager()) == null) {
                browserIntent.setData(Uri.parse(url));
            } else {
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setPackage limits the intent to that single package, so no other app is offered.
                browserIntent.setPackage("com.android.chrome");
            }
            context.startActivity(browserIntent);
        } catch (Exception e) {
            // Any failure, such as no app able to show the address, ends here and the user gets a
            // short toast.
            e.printStackTrace();
            Toast.makeText(context, "Please install browser to continue", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts launchClass with an explicit intent; failures are only printed, so the caller gets no
     * sign the screen did not open.
     */
    public static void launchNewActivity(Context context, Class launchClass) {
        try {
            Intent mIntent = new Intent(context, launchClass);
            context.startActivity(mIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the address in WebViewActivity, passing it as an extra under CONFIG.URL, so the
     * reading side must use that same key. Exceptions here are not caught.
     */
    public static void openURLInApp(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(CONFIG.URL, url);
        context.startActivity(intent);
    }

    /**
     * initiate banner ad view
     */
    public static void loadAd(AdView adView) {
        // A default request with no extra settings; adView must be non-null.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /*
    Method to track the analytics on events
    */
    public void trackerMethod(String eventCategory,String eventAction,String Label){
        // The value is fixed at 1, so each call counts as one event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(eventCategory)
                .setAction(eventAction)
                .setLabel(Label)
                .setValue(1)
                .build());
    }

    /*
        method to track the analytics when screen is visited by user
     */
    public void trackerForScreen(String homeScreen,String eventCategory,String eventAction,String Label){
        // The screen name is set on the tracker before the screen view is sent so that hit carries
        // it; it stays set for later hits from this tracker, including the event sent next.
        tracker.setScreenName(homeScreen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        //Registering a user event
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(eventCategory)
                .setAction(eventAction)
                .setLabel(Label)
                .setValue(1)
                .build());
    }
}
