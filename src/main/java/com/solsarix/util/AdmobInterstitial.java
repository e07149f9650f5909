/*
 * Shows an AdMob interstitial on a repeating schedule. loadInterstitial starts a single-thread
 * executor that runs at once and then every 12 hours. Each run posts a call to the activity's UI
 * thread, which shows the ad if it has loaded and neither ad-removal flag is set in shared
 * preferences. The static prefs, scheduler and loaderHandler are shared by all calls, and
 * loadInterstitial must run before displayInterstitial so that prefs is set.
 */
package com.solsarix.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solsarix.ApplicationLoader;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AdmobInterstitial {

    public static final String TAG = AdmobInterstitial.class.getSimpleName();
    public static final String ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    private static SharedPreferences prefs;
    private static ScheduledExecutorService scheduler;
    private static ScheduledFuture loaderHandler;

    /**
     * Each call stops the earlier schedule and its executor, then starts a new one.
     */
    public static synchronized void loadInterstitial(final ApplicationLoader app, final String id, final Activity activity) {
        // Kept in a static field for displayInterstitial, which runs later on the UI thread.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        cancelInterstitial();

        Runnable loader = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Loading Admob interstitial...");
                // The scheduler thread is not the main thread, so fetching and showing the ad are
                // posted to the activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayInterstitial(app.getInterstitialAd(id));
                    }
                });
            }
        };

        scheduler = Executors.newScheduledThreadPool(1);
        loaderHandler = scheduler
                .scheduleWithFixedDelay(loader, 0L,
                        12,
                        TimeUnit.HOURS);

    }

    public static void cancelInterstitial() {
        // Does nothing until a load has run. cancel(true) interrupts a task that is running, and
        // shutdown stops the executor's thread.
        if (loaderHandler != null) {
            loaderHandler.cancel(true);
            scheduler.shutdown();
        }
    }


    private static synchronized void displayInterstitial(InterstitialAd interstitial) {
        if (interstitial.isLoaded()) {
            Log.e("addds", "interstial loaded");
            boolean isSKUWeeklyRemoveAds = prefs.getBoolean("monthly_subs_us", false);
            boolean isTempRemoveAdsEnabled = prefs.getBoolean("TEMPORARY_REMOVE_ADS", false);

            // Either flag skips showing the ad. When the ad is shown, the current time in epoch
            // millis is saved under ads_insertial_last_displayed_time.
            if (isTempRemoveAdsEnabled || isSKUWeeklyRemoveAds) {
                System.out.println("no need init admob, isSKUWeeklyRemoveAds: " + isSKUWeeklyRemoveAds + " isTempRemoveAdsEnabled: " + isTempRemoveAdsEnabled);
                return;
            }
            interstitial.show();
            prefs.edit().putLong("ads_insertial_last_displayed_time", new Date().getTime()).apply();
        }
    }
}
