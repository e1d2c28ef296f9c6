/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the Play in-app billing v3 AIDL
 * interface (the app would generate it from IInAppBillingService.aidl), which no registry here
 * serves. Only what the app calls. It answers unpaid: no purchases, and no buy intent.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * The billing service of the Play Store, as bound with the action
 * com.android.vending.billing.InAppBillingService.BIND. Answers are Bundles whose
 * "RESPONSE_CODE" is 0 on success.
 */
public interface IInAppBillingService extends IInterface {
    /**
     * Owned items of the type ("inapp"): "INAPP_PURCHASE_ITEM_LIST" holds their SKUs and
     * "INAPP_PURCHASE_DATA_LIST" the purchase JSON of each, in the same order.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * "BUY_INTENT" holds the PendingIntent of the purchase screen for the SKU, when a buy can
     * start.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /**
     * Base of a service living in this process: a test's own subclass is the one way to have a
     * purchase reported.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind the binder when it is a Stub of this process; any other binder
         * (the Play Store's, or none) is answered by the unpaid stand-in, since the stand-in
         * cannot speak the Play Store's protocol.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            final IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Owns nothing and sells nothing.
         */
        private static class Unpaid extends Stub {
            private static final int BILLING_RESPONSE_RESULT_OK = 0;
            private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) {
                final Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                    String type, String developerPayload) {
                final Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return bundle;
            }
        }
    }
}
