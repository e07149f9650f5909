/* Stand-in for Google Mobile Ads: there is no ad server here, so no ad ever loads and no callback fires by itself. */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
