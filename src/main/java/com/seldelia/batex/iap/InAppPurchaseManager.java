/*
 * Keeps one IabHelper and a set-up state that gates every call. Inventory queries that arrive
 * before set-up ends are parked in mWaitingQueries and released when it ends, while purchases are
 * refused unless the state is DONE. The fields are not synchronized, and only getInstance is
 * locked. getInventory posts its answers to the main looper.
 */
package com.seldelia.batex.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's entry to in-app purchases: one per application process. startSetUp binds to the
 * store's billing service (MainActivity calls it); getInventory queries owned purchases, and a
 * query asked for before set-up has finished waits for it (BatexApplication asks in onCreate);
 * purchaseItem runs the store's purchase flow, whose result comes back through onActivityResult
 * and is reported to the InAppPurchaseListener.
 *
 * Each purchase carries a developer payload made once per install and kept in this manager's own
 * preferences file; verifyDeveloperPayload accepts a purchase only if it carries that payload.
 */
public class InAppPurchaseManager {

    private static final String TAG = "InAppPurchaseManager";

    /**
     * Any value works as long as the host activity passes results with this code to
     * onActivityResult, which the helper matches against it.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    /**
     * The payload has its own preferences file; if the app's data is cleared, a new payload is
     * made, and purchases made earlier no longer pass verifyDeveloperPayload.
     */
    private static final String PREF_FILE = "batex_iap";
    private static final String KEY_DEVELOPER_PAYLOAD = "developer_payload";

    /**
     * The store's products; toString() is the SKU.
     */
    public enum IAP_ITEM_CODES {
        SKU_BATEX_1("batex_level_junior"),
        SKU_BATEX_2("batex_level_club"),
        SKU_BATEX_3("batex_level_pro"),
        SKU_BATEX_4("batex_level_international"),
        SKU_BATEX_5("batex_all_levels");

        private final String mSku;

        IAP_ITEM_CODES(String sku) {
            mSku = sku;
        }

        @Override
        public String toString() {
            // toString is what reaches the store as the SKU, so renaming a constant changes
            // nothing, but changing its string changes the product.
            return mSku;
        }
    }

    /**
     * FAILED differs from NOT_STARTED in that queries are answered at once with nulls; startSetUp
     * may retry from either.
     */
    private enum SetUpState {NOT_STARTED, IN_PROGRESS, DONE, FAILED}

    /**
     * Replaced when a different application context asks, so the class keeps one manager at a
     * time.
     */
    private static InAppPurchaseManager sInstance;

    private final Context mContext;
    /**
     * A main-looper handler, so getInventory answers after it returns even when set-up is already
     * done, just as in the waiting case.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Queries received while the state is NOT_STARTED or IN_PROGRESS; the set-up callback drains
     * them all at once.
     */
    private final List<IabHelper.QueryInventoryFinishedListener> mWaitingQueries = new ArrayList<>();
    private IabHelper mHelper;
    private SetUpState mSetUpState = SetUpState.NOT_STARTED;
    private InAppPurchaseListener mListener;

    private InAppPurchaseManager(Context appContext) {
        mContext = appContext;
    }

    /**
     * The manager of this context's application; made on first call (a new application, as each
     * Robolectric test has, gets a new one).
     */
    public static synchronized InAppPurchaseManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity: a different application object gets a new manager.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new InAppPurchaseManager(appContext);
        }
        return sInstance;
    }

    /**
     * Binds to the billing service. Does nothing while set-up runs or once it has succeeded; after
     * a failed set-up it tries again. Queries waiting for set-up are answered when it ends.
     */
    public void startSetUp() {
        // A running set-up is not restarted and a successful one is kept; only NOT_STARTED and
        // FAILED go on.
        if (mSetUpState == SetUpState.IN_PROGRESS || mSetUpState == SetUpState.DONE) return;
        // A failed helper may still hold a binding, so it is disposed before a new one is made.
        if (mHelper != null) mHelper.dispose();
        mSetUpState = SetUpState.IN_PROGRESS;
        final IabHelper helper = new IabHelper(mContext);
        mHelper = helper;
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Callbacks from a replaced helper are ignored, so an old set-up cannot overwrite
                // the state of a retry.
                if (helper != mHelper) return;
                Log.d(TAG, "onIabSetupFinished: " + result);
                mSetUpState = result.isSuccess() ? SetUpState.DONE : SetUpState.FAILED;
                // Copied and cleared before the loop, so the list is already empty when any
                // listener runs.
                List<IabHelper.QueryInventoryFinishedListener> waiting = new ArrayList<>(mWaitingQueries);
                mWaitingQueries.clear();
                for (IabHelper.QueryInventoryFinishedListener listener : waiting) {
                    // Runs inside the set-up callback; when the state is DONE, each waiting
                    // listener gets its own getPurchases query.
                    answerInventory(listener);
                }
            }
        });
    }

    /**
     * Answers on the main thread with (result, inventory) on success, (result, null) when the query
     * failed and (null, null) when set-up failed. Before set-up has ended the query waits for it.
     */
    public void getInventory(final IabHelper.QueryInventoryFinishedListener listener) {
        // Once set-up has ended either way, the answer is posted and never given inside this call.
        if (mSetUpState == SetUpState.DONE || mSetUpState == SetUpState.FAILED) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    answerInventory(listener);
                }
            });
        } else {
            // No set-up is started here; a query made before startSetUp waits until something
            // calls it.
            mWaitingQueries.add(listener);
        }
    }

    private void answerInventory(IabHelper.QueryInventoryFinishedListener listener) {
        if (mSetUpState != SetUpState.DONE) {
            // A null result means set-up failed, which differs from a failed query that carries an
            // IabResult, so listeners must check for null before using the result.
            listener.onQueryInventoryFinished(null, null);
        } else {
            mHelper.queryInventory(listener);
        }
    }

    /**
     * Starts the store's purchase flow for the item with this install's developer payload. The
     * outcome reaches the InAppPurchaseListener: a refusal at once, a completed purchase through
     * onActivityResult.
     */
    public void purchaseItem(Activity activity, IAP_ITEM_CODES item) {
        // This also covers IN_PROGRESS: unlike a query, a purchase is refused rather than queued.
        if (mSetUpState != SetUpState.DONE) {
            reportFailure("In-app billing is not set up.");
            return;
        }
        // The payload is read or created as an argument before the flow starts, so it is saved
        // before the store can return a purchase carrying it.
        mHelper.launchPurchaseFlow(activity, item.toString(), PURCHASE_REQUEST_CODE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        Log.d(TAG, "onIabPurchaseFinished: " + result + ", " + purchase);
                        if (result.isFailure()) {
                            reportFailure(result.getMessage());
                        } else if (!verifyDeveloperPayload(purchase)) {
                            reportFailure("Error purchasing. Authenticity verification failed.");
                        } else if (mListener != null) {
                            mListener.onPurchaseSuccessful(purchase.getSku());
                        }
                    }
                }, getDeveloperPayload());
    }

    private void reportFailure(String message) {
        Log.d(TAG, "purchase failed: " + message);
        if (mListener != null) mListener.onPurchaseFailure(message);
    }

    /**
     * Hands an activity result to the pending purchase flow; results for other requests are
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before startSetUp there is no helper, and the result is dropped.
        if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the purchase carries the payload this install sends with its purchases.
     */
    public boolean verifyDeveloperPayload(Purchase purchase) {
        String sent = prefs().getString(KEY_DEVELOPER_PAYLOAD, null);
        // Any missing piece gives false: no saved payload, a null purchase or a different payload.
        return sent != null && purchase != null && sent.equals(purchase.getDeveloperPayload());
    }

    public void setInAppPurchaseListener(InAppPurchaseListener listener) {
        mListener = listener;
    }

    /**
     * This install's payload, made and saved on first use.
     */
    private String getDeveloperPayload() {
        String payload = prefs().getString(KEY_DEVELOPER_PAYLOAD, null);
        if (payload == null) {
            payload = UUID.randomUUID().toString();
            // commit writes synchronously, so the payload is stored before it is sent to the
            // store.
            prefs().edit().putString(KEY_DEVELOPER_PAYLOAD, payload).commit();
        }
        return payload;
    }

    private SharedPreferences prefs() {
        // Fetched each time; the platform caches the SharedPreferences instance for each file
        // name.
        return mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }
}
