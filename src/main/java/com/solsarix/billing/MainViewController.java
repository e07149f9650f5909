package com.solsarix.billing;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.solsarix.util.MyPurchaseListener;

/**
 * Keeps what the store reports: a bought monthly subscription turns the ads off.
 */
public class MainViewController {

    private final BillingManager.BillingUpdatesListener updateListener;

    public MainViewController(Activity activity, MyPurchaseListener purchaseListener) {
        updateListener = purchases -> {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains(BillingConstants.SKU_MONTHLY_SUBS)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            .putBoolean(BillingConstants.SKU_MONTHLY_SUBS, true).apply();
                    purchaseListener.showRefreshedUi();
                }
            }
        };
    }

    public BillingManager.BillingUpdatesListener getUpdateListener() {
        return updateListener;
    }
}
