/*
 * Callbacks for billing setup finishing and for refreshing the UI.
 */
package com.solsarix.util;

public interface MyPurchaseListener {
    void onBillingManagerSetupFinished();

    void showRefreshedUi();
}
