/*
 * Keeps objects and flags that live as long as the app process, and at start-up checks which paid
 * levels the user owns. onCreate loads the preference store, sets up the file manager, creates the
 * level list adapter and the billing manager, then asks for the purchase inventory. The listener
 * turns each product's purchase into a Level entry marked purchased and available, saves the
 * purchase flags to preferences, and adds the entry to the adapter. Analytics trackers are created
 * only when first asked for. Screens share views, dialog builders and download flags through plain
 * getters and setters.
 */
package com.seldelia.batex;

import android.app.AlertDialog;
import android.app.Application;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seldelia.batex.Activities.PurchaseLevelAdapter;
import com.seldelia.batex.iap.IabHelper;
import com.seldelia.batex.iap.IabResult;
import com.seldelia.batex.iap.InAppPurchaseManager;
import com.seldelia.batex.iap.Inventory;
import com.seldelia.batex.iap.Purchase;
import com.seldelia.batex.models.Level;
import com.seldelia.batex.utils.DownloadManagerMod;
import com.seldelia.batex.utils.FileManager;
import com.seldelia.batex.utils.NetworkUtils;
import com.seldelia.batex.utils.PreferenceManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 *<h1>BatEx Android App</h1>
 * <p>
 * Class: BatexApplication
 *
 * This is the main Application class for the app. This is used
 * to keep some objects persistent across the entire life cycle
 * of the app process.
 */

public class BatexApplication extends Application{

    /**
     * Used only when getTracker builds the APP_TRACKER instance; the other trackers come from XML
     * resources.
     */
    private static final String GOOGLE_TRACKER_ID = "UA-00000000-0";
    public static final String ONE = "1";
    public static final String TWO = "2";
    public static final String THREE = "3";
    public static final String FOUR = "4";
    public static final String FIVE = "5";
    public static final String SIX = "6";
    /**
     * Level folder names passed to FileManager.isLevelPresent, so a level counts as available only
     * if its files are on disk.
     */
    public static final String JUNIOR_LEVEL = "Junior";
    public static final String CLUB_LEVEL = "Club";
    public static final String PRO_LEVEL = "Pro";
    public static final String INTERNATIONAL_LEVEL = "International";

    /**
     * These views and builders are set from elsewhere and held for the life of the process. They
     * stay null until a caller sets them.
     */
    private TextView downloadProgressText;
    private ProgressBar progressBar;
    private NetworkUtils networkUtils;
    private InAppPurchaseManager mBillingManager;
    private PurchaseLevelAdapter mAdapter;
    private TextView stageNameText;
    private AlertDialog.Builder builder;
    private TextView downloadLevelText;
    /**
     * Boxed flags start at false, but their setters accept null. A caller that unboxes the getter
     * result after a null was stored would throw NullPointerException.
     */
    private Boolean downloadInProgress = false;
    private Boolean imageZoomFlag = false;
    private DownloadManagerMod downloadManagerMod;
    private AlertDialog.Builder alertBuilder;
    private String skuString;
    private Boolean downloadLevelsRestoreFlag = false;
    private PreferenceManager mPreferenceManager;
    private Boolean restoreLevelsFlag = false;
    private GoogleAnalytics googleAnalytics;
    private Tracker tracker;
    /**
     * Separate from imageZoomFlag. It is set through setZoomSts with a primitive, so it can never
     * become null.
     */
    private Boolean isZoom = false;

    /**
     * Builds the tracker from the global_tracker resource on the first call and reuses it
     * afterwards. It needs googleAnalytics, which onCreate assigns, so it must not be called
     * before onCreate. It is synchronized so two threads calling it first still share one tracker.
     * It keeps its own tracker, not the one getTracker(GLOBAL_TRACKER) caches in mTracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker==null)
            tracker = googleAnalytics.newTracker(R.xml.global_tracker);
        return tracker;
    }
    /**
     * Keys for the tracker cache in getTracker; each value picks which configuration builds the
     * tracker.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Filled lazily by getTracker, which is synchronized, so reads and writes through it happen
     * under the application's lock.
     */
    HashMap<TrackerName, Tracker> mTracker = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first because the inventory listener below reads and writes purchase and
        // download flags through it.
        mPreferenceManager = PreferenceManager.get(this);
        new FileManager().init();
        // Created before the inventory query so the listener has a list to add Level entries to.
        mAdapter = new PurchaseLevelAdapter(getApplicationContext());
        mBillingManager = InAppPurchaseManager.getInstance(getApplicationContext());
        googleAnalytics = GoogleAnalytics.getInstance(this);
        // The result arrives in this listener. The listener reads the mBillingManager field when
        // it runs, so a manager swapped in through setmBillingManager before then is the one that
        // checks payloads.
        mBillingManager.getInventory(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // Both values null is reported as a billing setup failure. A result with a null
                // inventory is reported as a product query failure. In both cases no levels are
                // added.
                if (result == null && inv == null) {
                    Toast.makeText(getApplicationContext(),"Problem setting up in-app billing", Toast.LENGTH_SHORT).show();
                } else if (inv == null) {
                    Toast.makeText(getApplicationContext(),"Problem fetching products information", Toast.LENGTH_SHORT).show();
                } else {
                    // Any exception is caught here and only its stack trace is printed. Levels
                    // added before the failure stay in the adapter, and the later ones are
                    // skipped.
                    try {
                        // Check if purchased
                        String levelTitle = getApplicationContext().getString(R.string.fragment_purchase_junior_level_string);
                        Level level1 = new Level(1, levelTitle);

                        // A purchase counts only if the item is in the inventory, its developer
                        // payload passes verification, and its state is 0. Otherwise the
                        // preference flag is written false, so a saved true from an earlier run is
                        // cleared.
                        Purchase level1Purchase = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1.toString());
                        if (level1Purchase != null && mBillingManager.verifyDeveloperPayload(level1Purchase)
                                && level1Purchase.getPurchaseState() == 0 /* purchased */) {
                            mPreferenceManager.setJuniorLevelStagesPurchased(true);
                            level1.setIsPurchased(true);
                            // Available means purchased, marked downloaded in preferences, and
                            // present on disk. For example, if the download flag is true but the
                            // Junior folder is gone, the level shows as not available.
                            if (mPreferenceManager.isJuniorLevelStagesDownloaded() && FileManager.isLevelPresent(JUNIOR_LEVEL))
                                level1.setIsAvailable(true);
                            else level1.setIsAvailable(false);
                        }  else {
                            mPreferenceManager.setJuniorLevelStagesPurchased(false);
                            level1.setIsPurchased(false);
                            level1.setIsAvailable(false);
                        }
                        // The adapter is notified after every add, so the list fills in step by
                        // step.
                        mAdapter.add(level1);
                        mAdapter.notifyDataSetChanged();

                        levelTitle = getApplicationContext().getString(R.string.fragment_purchase_club_level_string);
                        Level level2 = new Level(2, levelTitle);

                        // Same check as for the Junior level, using the Club flags and folder. The
                        // Pro and International levels below follow the same pattern with ids 3
                        // and 4.
                        Purchase level2Purchase = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2.toString());
                        if (level2Purchase != null && mBillingManager.verifyDeveloperPayload(level2Purchase) && level2Purchase.getPurchaseState() == 0 /* purchased */) {
                            mPreferenceManager.setClubLevelPurchased(true);
                            level2.setIsPurchased(true);
                            if (mPreferenceManager.isClubLevelDownloaded() && FileManager.isLevelPresent(CLUB_LEVEL))
                                level2.setIsAvailable(true);
                            else
                                level2.setIsAvailable(false);
                        } else {
                            mPreferenceManager.setClubLevelPurchased(false);
                            level2.setIsAvailable(false);
                            level2.setIsPurchased(false);
                        }
                        mAdapter.add(level2);
                        mAdapter.notifyDataSetChanged();

                        levelTitle = getApplicationContext().getString(R.string.fragment_purchase_pro_level_string);
                        Level level3 = new Level(3, levelTitle);

                        Purchase level3Purchase = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3.toString());
                        if (level3Purchase != null && mBillingManager.verifyDeveloperPayload(level3Purchase) && level3Purchase.getPurchaseState() == 0 /* purchased */) {
                            mPreferenceManager.setProLevelPurchased(true);
                            level3.setIsPurchased(true);
                            if (mPreferenceManager.isProLevelDownloaded() && FileManager.isLevelPresent(PRO_LEVEL))
                                level3.setIsAvailable(true);
                            else level3.setIsAvailable(false);
                        } else {
                            mPreferenceManager.setProLevelPurchased(false);
                            level3.setIsAvailable(false);
                            level3.setIsPurchased(false);
                        }
                        mAdapter.add(level3);
                        mAdapter.notifyDataSetChanged();

                        levelTitle = getApplicationContext().getString(R.string.fragment_purchase_international_level_string);
                        Level level4 = new Level(4, levelTitle);

                        Purchase level4Purchase = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4.toString());
                        if (level4Purchase != null && mBillingManager.verifyDeveloperPayload(level4Purchase) && level4Purchase.getPurchaseState() == 0 /* purchased */) {
                            mPreferenceManager.setInternationalLevelPurchased(true);
                            level4.setIsPurchased(true);
                            if (mPreferenceManager.isInternationalLevelDownloaded() && FileManager.isLevelPresent(INTERNATIONAL_LEVEL))
                                level4.setIsAvailable(true);
                            else level4.setIsAvailable(false);
                        } else {
                            mPreferenceManager.setInternationalLevelPurchased(false);
                            level4.setIsAvailable(false);
                            level4.setIsPurchased(false);
                        }
                        mAdapter.add(level4);
                        mAdapter.notifyDataSetChanged();

                        levelTitle = getApplicationContext().getString(R.string.fragment_purchase_all_levels_string);
                        // Id 5 is the all-levels bundle entry, added to the adapter after the four
                        // single levels.
                        Level buyAllLevel = new Level(5, levelTitle);

                        Purchase buyAllLevelPurchase = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_5.toString());
                        // A bundle purchase marks all four levels purchased, both in preferences
                        // and on the Level objects already in the adapter. The adapter shows these
                        // changes when it is notified below.
                        if (buyAllLevelPurchase != null && mBillingManager.verifyDeveloperPayload(buyAllLevelPurchase) && buyAllLevelPurchase.getPurchaseState() == 0 /* purchased */) {
                            mPreferenceManager.setJuniorLevelStagesPurchased(true);
                            mPreferenceManager.setClubLevelPurchased(true);
                            mPreferenceManager.setProLevelPurchased(true);
                            mPreferenceManager.setInternationalLevelPurchased(true);
                            buyAllLevel.setIsAvailable(true);
                            buyAllLevel.setIsPurchased(true);
                            level1.setIsPurchased(true);
                            level2.setIsPurchased(true);
                            level3.setIsPurchased(true);
                            level4.setIsPurchased(true);
                            // These checks only turn availability on. A level whose files are
                            // missing keeps the false value set earlier.
                            if (mPreferenceManager.isJuniorLevelStagesDownloaded() && FileManager.isLevelPresent(JUNIOR_LEVEL))
                                level1.setIsAvailable(true);
                            if (mPreferenceManager.isClubLevelDownloaded() && FileManager.isLevelPresent(CLUB_LEVEL))
                                level2.setIsAvailable(true);
                            if (mPreferenceManager.isProLevelDownloaded() && FileManager.isLevelPresent(PRO_LEVEL))
                                level3.setIsAvailable(true);
                            if (mPreferenceManager.isInternationalLevelDownloaded() && FileManager.isLevelPresent(INTERNATIONAL_LEVEL))
                                level4.setIsAvailable(true);
                        } else {
                            if(level1.isPurchased() || level2.isPurchased() || level3.isPurchased() || level4.isPurchased()){
                                buyAllLevel.setIsAvailable(true);
                                buyAllLevel.setIsPurchased(true);
                            } else {
                                buyAllLevel.setIsPurchased(false);
                                buyAllLevel.setIsAvailable(false);
                            }
                        }
                        mAdapter.add(buyAllLevel);
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds each kind of tracker once and caches it by enum value. APP_TRACKER uses the ID
     * string, GLOBAL_TRACKER uses the global_tracker resource, and any other key, null included,
     * uses the ecommerce resource. A null key is stored under null in the HashMap.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTracker.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER)
                t = analytics.newTracker(GOOGLE_TRACKER_ID);
            else if (trackerId == TrackerName.GLOBAL_TRACKER)
                t = analytics.newTracker(R.xml.global_tracker);
             else
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            mTracker.put(trackerId, t);
        }
        return mTracker.get(trackerId);
    }

    public TextView getDownloadProgressText() {
        return downloadProgressText;
    }

    public void setDownloadProgressText(TextView downloadProgressText) {
        this.downloadProgressText = downloadProgressText;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public TextView getStageNameText() {
        return stageNameText;
    }

    public void setStageNameText(TextView stageNameText) {
        this.stageNameText = stageNameText;
    }

    public AlertDialog.Builder getBuilder() {
        return builder;
    }

    public void setBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    public TextView getDownloadLevelText() {
        return downloadLevelText;
    }

    public void setDownloadLevelText(TextView downloadLevelText) {
        this.downloadLevelText = downloadLevelText;
    }

    public Boolean getDownloadInProgress() {
        return downloadInProgress;
    }

    public void setDownloadInProgress(Boolean downloadInProgress) {
        this.downloadInProgress = downloadInProgress;
    }

    public NetworkUtils getNetworkUtils() {
        return networkUtils;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    /**
     * Returns the manager created in onCreate unless setmBillingManager has replaced it.
     */
    public InAppPurchaseManager getmBillingManager() {
        return mBillingManager;
    }

    public void setmBillingManager(InAppPurchaseManager mBillingManager) {
        this.mBillingManager = mBillingManager;
    }

    public Boolean getImageZoomFlag() {
        return imageZoomFlag;
    }

    public void setImageZoomFlag(Boolean imageZoom) {
        this.imageZoomFlag = imageZoom;
    }

    public DownloadManagerMod getDownloadManagerMod() {
        return downloadManagerMod;
    }

    public void setDownloadManagerMod(DownloadManagerMod downloadManagerMod) {
        this.downloadManagerMod = downloadManagerMod;
    }

    public void setZoomSts(boolean sts){
        this.isZoom = sts;
    }
    /**
     * Logs every read at debug level before returning the flag.
     */
    public boolean getZoomSts(){
        Log.d("APP ABCD: ","getZoomSts: "+isZoom);
        return isZoom;
    }


    public AlertDialog.Builder getAlertBuilder() {
        return alertBuilder;
    }

    public void setAlertBuilder(AlertDialog.Builder alertBuilder) {
        this.alertBuilder = alertBuilder;
    }

    public Boolean getDownloadLevelsRestoreFlag() {
        return downloadLevelsRestoreFlag;
    }

    public void setDownloadLevelsRestoreFlag(Boolean downloadLevelsRestoreFlag) {
        this.downloadLevelsRestoreFlag = downloadLevelsRestoreFlag;
    }

    /**
     * Stored only for other components to read; nothing in this class uses it.
     */
    public String getSkuString() {
        return skuString;
    }

    public void setSkuString(String skuString) {
        this.skuString = skuString;
    }

    /**
     * Kept apart from downloadLevelsRestoreFlag. Both start false and change only through their
     * setters.
     */
    public Boolean getRestoreLevelsFlag() {
        return restoreLevelsFlag;
    }

    public void setRestoreLevelsFlag(Boolean restoreLevelsFlag) {
        this.restoreLevelsFlag = restoreLevelsFlag;
    }
}
