/*
 * Wraps the store's billing binder in calls that need a fixed order: startSetup comes first, and
 * queryInventory or launchPurchaseFlow run only after its listener reports success, because until
 * then both refuse with IABHELPER_BILLING_NOT_SET_UP. The service connection sets mService and
 * mSetupDone, and a disconnect or dispose clears them. A purchase spans two calls:
 * launchPurchaseFlow records mRequestCode and mPurchaseListener, and the host must pass its
 * activity results to handleActivityResult, which answers that listener and then forgets it.
 * Checked failures are caught, and each becomes an IabResult carrying either the store's code or a
 * negative helper code.
 */
package com.seldelia.batex.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Client of the store's in-app billing service (API version 3). Set-up binds to the service and
 * checks that in-app billing is supported; the inventory query reads the owned purchases through
 * getPurchases; the purchase flow asks getBuyIntent for the store's buy screen, starts it with
 * startIntentSenderForResult, and handleActivityResult reads the store's answer (RESPONSE_CODE,
 * INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE). All calls run on the main thread and answer through
 * their listeners.
 *
 * The app holds no store public key, so the signature is required to be present but is not checked
 * cryptographically; the developer payload check is done by InAppPurchaseManager.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    /**
     * The action and package a host binds the store's billing service with.
     */
    static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

    private static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    // The store's response codes used here (the store also answers e.g. 1 user canceled, 7 item
    // already owned; every code other than 0 is a failure)
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also used when binding fails or no interface is returned, so callers see the same code as
     * when the store says billing is off.
     */
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // This helper's own error codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper codes are negative, so they cannot clash with the store's codes, and IabResult
     * never takes them for OK.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_BILLING_NOT_SET_UP = -1009;

    // Keys of the store's bundles and result intents
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present and non-empty when getPurchases has more pages; queryInventory sends it back to
     * fetch the next page.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Answered once with the inventory, or with a failed result and a null inventory.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Called from the service connection, or at once when binding fails; nothing arrives if
     * dispose runs before the service connects.
     */
    interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The application context, so no activity is held, and bind and unbind use the same context.
     */
    private final Context mContext;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only from a passed support check until a disconnect or dispose; the query and purchase
     * calls check it first.
     */
    private boolean mSetupDone = false;
    /**
     * Set only by dispose and never cleared.
     */
    private boolean mDisposed = false;

    // The purchase flow waiting for its onActivityResult; null when none is pending.
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    IabHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Binds to the billing service. The listener hears once: success when the service is bound and
     * supports in-app billing, failure when the bind is refused, the service gives no binder, or
     * billing is unsupported.
     */
    void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Returning here stops a disposed helper from taking a service reference or
                // answering the listener.
                if (mDisposed) return;
                mService = service == null ? null : IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service gave no interface."));
                    return;
                }
                try {
                    // Checks in-app support at API 3 for this package; any non-zero answer, for
                    // example 3 for billing unavailable, ends setup with mSetupDone still false.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "In-app billing not supported."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set only after the support check passes, so queries and purchases run only
                // against a checked service.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Called when the store's process goes away, after which calls report
                // BILLING_NOT_SET_UP. The connection stays registered, so the system may reconnect
                // and run onServiceConnected again, which checks support again and calls the setup
                // listener again.
                mService = null;
                mSetupDone = false;
            }
        };

        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        // Newer Android releases reject implicit service intents, and naming the package also
        // limits the bind to the store app.
        serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
        boolean bound;
        try {
            // bindService returns false when no service matches, for example when the store is not
            // installed; a SecurityException is treated the same way.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds; the helper is not used afterwards.
     */
    void dispose() {
        mDisposed = true;
        mSetupDone = false;
        if (mServiceConn != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not
                // registered; here that is only logged.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "dispose: " + e);
            }
        }
        mServiceConn = null;
        mService = null;
        // With no pending listener, a later handleActivityResult returns false instead of
        // answering a disposed owner.
        mPurchaseListener = null;
    }

    /**
     * Reads every owned in-app purchase, page by page. Answers with a failed result and a null
     * inventory when the service is gone, answers an error or sends data that does not parse.
     */
    void queryInventory(QueryInventoryFinishedListener listener) {
        if (!mSetupDone || mService == null) {
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_BILLING_NOT_SET_UP,
                    "Billing not set up."), null);
            return;
        }
        // One inventory gathers every page and is handed out only after the last one, so a failure
        // on any page gives null and never a partial inventory.
        Inventory inv = new Inventory();
        String continueToken = null;
        try {
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCodeFromBundle(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onQueryInventoryFinished(new IabResult(response, "Error refreshing inventory (querying owned items)."), null);
                    return;
                }
                ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // The item list only has to exist, because SKUs come from each purchase's JSON;
                // the data and signature lists must pair up by index.
                if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || purchaseDataList == null || signatureList == null
                        || signatureList.size() != purchaseDataList.size()) {
                    listener.onQueryInventoryFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                            "Bundle returned from getPurchases() doesn't contain required fields."), null);
                    return;
                }
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    if (purchaseDataList.get(i) == null || signatureList.get(i) == null) {
                        listener.onQueryInventoryFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                                "Owned item without purchase data or signature."), null);
                        return;
                    }
                    // Purchase throws JSONException on data that does not parse or lacks
                    // productId, which fails the whole query below; a SKU seen twice keeps the
                    // later purchase.
                    inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                }
                // A null or empty token ends the loop; for example, a first page with a token and
                // a second page without one make two getPurchases calls.
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (continueToken != null && !continueToken.isEmpty());
        } catch (RemoteException e) {
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while refreshing inventory."), null);
            return;
        } catch (JSONException e) {
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "Error parsing JSON response while refreshing inventory."), null);
            return;
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    /**
     * Asks the store for its buy screen for this SKU and starts it for a result under requestCode.
     * A store refusal (e.g. user canceled, already owned) is reported to the listener at once;
     * otherwise the listener hears from handleActivityResult.
     */
    void launchPurchaseFlow(Activity act, String sku, int requestCode,
                            OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone || mService == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BILLING_NOT_SET_UP, "Billing not set up."), null);
            return;
        }
        try {
            // extraData is sent as the developer payload and comes back inside the purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item (response " + response + ")."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Store sent no buy intent."), null);
                return;
            }
            // Recorded before the store screen starts so that its result can be matched; only one
            // flow is tracked, and launching again before the result arrives replaces both values.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a stray result with this request code is not answered as this failed
            // flow.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Reads the store's answer to the pending purchase flow. Returns false when the result is not
     * for it (other request code, or no purchase pending); the pending flow is answered once.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes return false so the caller can handle them.
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before answering, so the listener is heard once and can start another purchase
        // without its new listener being wiped.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // getExtras may return null; the code is then BAD_RESPONSE, so a RESULT_OK answer without
        // extras falls into the failure branch with -1002.
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Success needs both the screen's RESULT_OK and a store code of 0.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel is judged by the activity result alone, whatever RESPONSE_CODE says.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * The store sends RESPONSE_CODE as an int (some versions as a long); a missing or other value
     * counts as a bad response.
     */
    private static int getResponseCodeFromBundle(Bundle b) {
        // b.get returns the raw object so both boxed types can be tested; a null bundle counts the
        // same as a missing key.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }
}
