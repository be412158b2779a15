/*
 * InAppPurchaseManager holds one implementation at a time, set through setInAppPurchaseListener,
 * and calls the purchase methods only while one is set.
 */
package com.seldelia.batex.iap;

/**
 * Receives the outcome of purchases started through InAppPurchaseManager.purchaseItem. The consume
 * callbacks are part of the contract the screens implement; the manager offers no consume call, so
 * they are not called.
 */
public interface InAppPurchaseListener {

    void onPurchaseSuccessful(String productId);

    void onPurchaseFailure(String error);

    void onItemConsumeSuccessful(String productId);

    void onItemConsumeFailure(String productId, String error);
}
