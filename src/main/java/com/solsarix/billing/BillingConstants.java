package com.solsarix.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Collections;
import java.util.List;

/**
 * The store's product ids: one monthly subscription that removes the ads.
 */
public final class BillingConstants {

    public static final String SKU_MONTHLY_SUBS = "monthly_subs_us";

    public static List<String> getSkuList(String billingType) {
        return BillingClient.SkuType.SUBS.equals(billingType)
                ? Collections.singletonList(SKU_MONTHLY_SUBS) : Collections.<String>emptyList();
    }
}
