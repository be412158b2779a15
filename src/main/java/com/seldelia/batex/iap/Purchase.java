/*
 * Parses the JSON once in the constructor into fixed fields, keeping the raw JSON and the
 * signature only for toString.
 */
package com.seldelia.batex.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: parsed from the store's purchase data JSON
 * (INAPP_PURCHASE_DATA), with the store's signature of that JSON kept beside it.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final int mPurchaseState;
    private final String mDeveloperPayload;

    /**
     * Throws JSONException when the data is not JSON or has no productId; the other fields default
     * as the store leaves them out (purchaseState 0, empty payload).
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // getString throws when productId is missing, so every Purchase has a SKU, which Inventory
        // uses as its key.
        mSku = o.getString("productId");
        // optInt gives 0, the purchased state, when the field is missing.
        mPurchaseState = o.optInt("purchaseState", 0);
        // A missing payload becomes an empty string, which never equals the UUID that
        // InAppPurchaseManager saves, so such a purchase fails verification.
        mDeveloperPayload = o.optString("developerPayload", "");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * 0 purchased, 1 canceled, 2 refunded.
     */
    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson + " signature: " + mSignature;
    }
}
