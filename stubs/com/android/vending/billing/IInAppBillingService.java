/*
 * Stand-in for the store's in-app billing service interface (the AIDL interface an app binds to
 * with action "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending"),
 * API version 3, with only the calls the app makes: isBillingSupported, getBuyIntent, getPurchases.
 *
 * In-process only: Stub.asInterface returns the service object found by queryLocalInterface, so
 * the binder must be the service itself (as under Robolectric, where the host registers it for the
 * bind). There is no remote proxy and no parcel transport; a binder from another process gives
 * null, which the app treats as billing unavailable.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * 0 when in-app billing of this type is supported for the package.
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * RESPONSE_CODE, and when it is 0, BUY_INTENT: a PendingIntent for the store's buy screen,
     * whose result comes back to the app's onActivityResult.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /**
     * RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST
     * and INAPP_CONTINUATION_TOKEN (null on the last page).
     */
    Bundle getPurchases(int apiVersion, String packageName, String type,
                        String continuationToken) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one does not override onTransact, so a call sent through
     * transact reaches none of the three methods.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local service object behind this binder, or null when there is none.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
