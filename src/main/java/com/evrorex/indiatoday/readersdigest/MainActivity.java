package com.evrorex.indiatoday.readersdigest;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.newstand.utils.SharedPreferenceUtility;

import java.util.List;

/**
 * The launcher: buys the subscription through the store and shows the purchase dialog for the
 * store's answer, or the offer that the cancel survey asked for.
 */
public class MainActivity extends FragmentActivity implements CustomAlertDialog.ISyncPurchase, PurchasesUpdatedListener {

    /**
     * Both also go to the failure dialog, which sends them on with the cancel reason.
     */
    private static final String SKU = "yearly_subscription", PURCHASE_TYPE = "subs";

    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        // A re-created activity keeps the dialog that the system restores, and buys nothing anew.
        if (savedInstanceState != null) return;
        // Only the first cancel reason sets the flag, so the offer is shown for reason 0.
        if (SharedPreferenceUtility.getInstance(this).getBoolean("show_offer_popup", false)) {
            showOfferPopup(0);
        } else {
            retryPayment();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only the first purchase is looked at; an OK answer with no purchases shows the failure
        // dialog.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            if (purchases.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                show(new CustomAlertDialog(billingResult, purchases, false, this));
            } else {
                // Any state but pending takes the success path.
                show(new CustomAlertDialog(false, this, true, purchases.get(0)));
            }
        } else {
            show(new CustomAlertDialog(billingResult, SKU, PURCHASE_TYPE, false, this));
        }
    }

    private void show(CustomAlertDialog dialog) {
        dialog.show(getSupportFragmentManager(), "purchase");
    }

    @Override
    public void retryPayment() {
        // This is also the first purchase, since onCreate calls it; each call starts a new store
        // flow whose answer comes to onPurchasesUpdated.
        billingClient.launchBillingFlow(this, SKU);
    }

    @Override
    public void onInternetConnected(Purchase purchase) {
        // The purchase is not used; the empty issue name gives the subscription wording.
        show(new CustomAlertDialog(getString(R.string.app_name), "", true, this));
    }

    @Override
    public void onInternetNotConnected(Purchase purchase) {
        show(new CustomAlertDialog(purchase, false, true, this));
    }

    @Override
    public void showOfferPopup(int selPosition) {
        show(new CustomAlertDialog(getString(R.string.app_name), true, selPosition, this));
    }

    @Override
    public void onSubSyncCompleted(boolean isSubscriptionSuccess) {
        // Whatever the result, the activity finishes.
        finish();
    }

    @Override
    public void onIssueSyncCompleted(boolean isSubscriptionSuccess) {
        finish();
    }
}
