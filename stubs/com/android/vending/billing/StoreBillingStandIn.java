/*
 * Stand-in for the store's in-app billing service: the service the app's IabHelper binds to
 * (action "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending").
 * Plain and in-process; it answers unpaid unless a test's own call says otherwise:
 * - isBillingSupported: 0 (supported) for "inapp" at API version 3 or later.
 * - getPurchases: the purchases owned, none at first; one page.
 * - getBuyIntent: 7 (already owned) for an owned SKU; 1 (user canceled, i.e. not paid) for a SKU
 *   no payFor(sku) call has made paid; for a paid SKU 0 and BUY_INTENT, a PendingIntent for the
 *   store's buy screen (action "com.android.vending.billing.PURCHASE", package
 *   "com.android.vending", the SKU and payload as extras). The stand-in keeps that purchase
 *   pending as the last buy intent.
 * - completeLastPurchase(): the buyer confirms on the store's buy screen: the pending purchase is
 *   recorded as owned (later getPurchases return it) and the result data the store sends to the
 *   app's onActivityResult (with Activity.RESULT_OK) is returned: RESPONSE_CODE 0,
 *   INAPP_PURCHASE_DATA (JSON built from what the app sent: productId, purchaseState 0,
 *   developerPayload, purchaseToken, orderId, packageName, purchaseTime) and INAPP_DATA_SIGNATURE,
 *   which is empty: the stand-in holds no key and signs nothing.
 *
 * The host's part under Robolectric (startIntentSenderForResult is only recorded there, so the
 * host delivers the store's result):
 *   StoreBillingStandIn store = new StoreBillingStandIn(application);
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *           StoreBillingStandIn.bindIntent(), StoreBillingStandIn.COMPONENT, store);
 *   store.payFor("batex_level_club");                      // a test's own call: that SKU is paid
 *   ... the app calls InAppPurchaseManager.purchaseItem ...
 *   ShadowActivity.IntentSenderRequest req = shadowOf(activity).getLastIntentSenderRequest();
 *   shadowOf(activity).callOnActivityResult(req.requestCode, Activity.RESULT_OK, store.completeLastPurchase());
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StoreBillingStandIn extends IInAppBillingService.Stub {

    /**
     * The component a host names when it registers this binder for the app's bind.
     */
    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context mContext;
    private final Set<String> mPaidSkus = new HashSet<>();
    // SKU -> purchase data JSON of the purchases owned
    private final Map<String, String> mOwned = new LinkedHashMap<>();
    private String mPendingSku;
    private String mPendingPurchaseData;
    private int mOrderCount = 0;

    /**
     * The context makes the buy screen's PendingIntent.
     */
    public StoreBillingStandIn(Context context) {
        mContext = context;
    }

    /**
     * The intent the app binds the billing service with, for the host's registration.
     */
    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /**
     * A test's own call: purchases of this SKU are paid from now on.
     */
    public void payFor(String sku) {
        mPaidSkus.add(sku);
    }

    /**
     * The buyer confirms the last paid buy intent: records the purchase as owned and returns the
     * result data for the app's onActivityResult (result code Activity.RESULT_OK).
     */
    public Intent completeLastPurchase() {
        if (mPendingPurchaseData == null) {
            throw new IllegalStateException("no paid buy intent is pending");
        }
        String purchaseData = mPendingPurchaseData;
        mOwned.put(mPendingSku, purchaseData);
        mPendingSku = null;
        mPendingPurchaseData = null;
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (mOwned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return answer;
        }
        // An unpaid SKU gets 1 at once and no buy intent. The store instead returns a buy intent
        // and reports the cancel later through onActivityResult.
        if (!mPaidSkus.contains(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return answer;
        }
        mOrderCount++;
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "standin-order-" + mOrderCount);
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload == null ? "" : developerPayload);
            purchase.put("purchaseToken", "standin-token-" + mOrderCount);
            mPendingPurchaseData = purchase.toString();
            mPendingSku = sku;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        buyScreen.putExtra("sku", sku);
        buyScreen.putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, mOrderCount, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            for (Map.Entry<String, String> owned : mOwned.entrySet()) {
                skus.add(owned.getKey());
                data.add(owned.getValue());
                signatures.add("");
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        answer.putString("INAPP_CONTINUATION_TOKEN", null);
        return answer;
    }
}
