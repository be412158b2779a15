/*
 * A map from SKU to purchase: a SKU added twice keeps only the last purchase, and an unknown SKU
 * gives null.
 */
package com.seldelia.batex.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, by SKU. Filled by IabHelper's inventory query.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /**
     * Package-private, so only the billing code creates one.
     */
    Inventory() {
    }

    /**
     * The owned purchase for this SKU, or null when the store reports none.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
