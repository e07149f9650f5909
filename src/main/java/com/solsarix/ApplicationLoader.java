/*
 * Sets up process-wide state when the application starts. It stores the application context in a
 * static field and initializes the ThreeTen date-time library. Only in the main process, it opens
 * the event database and a DAO session. It then applies the locale held in ContextConstants.US.
 * Other code reaches this state through the static accessors and getDaoSession, and the class also
 * keeps one shared interstitial ad that is created and loaded on demand under the instance lock.
 */
package com.solsarix;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solsarix.constants.ContextConstants;
import com.solsarix.database.DaoMaster;
import com.solsarix.database.DaoSession;
import com.solsarix.database.UpdateHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.util.Locale;

public class ApplicationLoader extends Application {

    private DaoSession daoSession;
    /**
     * Set in onCreate, so getAppContext returns null if called before the application has been
     * created.
     */
    private static Context appContext;
    private InterstitialAd mInterstitialAd;

    /**
     * Accepts any Context: the application object itself is returned directly, and anything else
     * is resolved through its application context, which is cast to this class.
     */
    public static ApplicationLoader getApplication(Context context) {
        if (context instanceof ApplicationLoader) {
            return (ApplicationLoader) context;
        }
        return (ApplicationLoader) context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Initialize the library with this
        AndroidThreeTen.init(this);

        // The main process is the one whose name equals the package name. In any other process, or
        // when the name lookup returns the empty string, daoSession stays null.
        if (getCurProcessName(getApplicationContext()).equals(getPackageName())) {
            UpdateHelper helper = new UpdateHelper(this, "event_store.s3db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            // Write-ahead logging lets reads run alongside a write on this database.
            db.enableWriteAheadLogging();
            daoSession = new DaoMaster(db).newSession();
        }
        setLocale();
    }

    public void setLocale() {
        Locale.setDefault(ContextConstants.US);
        Configuration config = new Configuration();
        // Both the JVM default locale and the resource configuration are set, so formatting and
        // resource lookup agree.
        config.locale = ContextConstants.US;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    private String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        // Compares this process's pid with each running app process; if none matches, the empty
        // string is returned.
        for (ActivityManager.RunningAppProcessInfo appProcess : ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Shares the instance lock with loadInterstitialAd, so both see the same field; the returned
     * ad may still be loading.
     */
    public synchronized InterstitialAd getInterstitialAd(String adUnitId) {
        if (mInterstitialAd == null) {
            loadInterstitialAd(adUnitId);
        }
        return mInterstitialAd;
    }

    public synchronized void loadInterstitialAd(String adUnitId) {
        // The current ad is replaced by a new one whenever it has not finished loading, including
        // one whose load is still in flight; only an already loaded ad is kept and reused.
        if (mInterstitialAd == null || !mInterstitialAd.isLoaded()) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(adUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d("InterstitialAd", "onAdFailedToLoad with error: " + errorCode);

                }
            });
            mInterstitialAd.loadAd(adRequest);
        } else {
            Log.d("InterstitialAd", "InterstitialAd has been loaded");
        }
    }
}
