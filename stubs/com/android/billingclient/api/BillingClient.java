// Stand-in for the store's billing client, which no reachable registry serves: no store is
// reached, and every purchase is answered unpaid (BILLING_UNAVAILABLE) unless a test has set the
// next answer with answerNextPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    private static BillingResult nextResult;
    private static List<Purchase> nextPurchases;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the answer that the next launchBillingFlow gives, once. */
    public static void answerNextPurchase(BillingResult result, List<Purchase> purchases) {
        nextResult = result;
        nextPurchases = purchases;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public BillingResult launchBillingFlow(Activity activity, String sku) {
        BillingResult result = nextResult != null ? nextResult : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        List<Purchase> purchases = nextPurchases;
        answerNextPurchase(null, null);
        // Answers the listener inside this call; the real client answers later, after the store's
        // purchase screen.
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
