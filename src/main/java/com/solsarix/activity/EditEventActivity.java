/*
 * Shows the stored events in a list, splices native ads into it, and offers two ways to hide ads:
 * a subscription purchase or watching a rewarded video. onCreate sets up billing and builds the
 * native ad loader, then fills the list through loadEvents. loadEvents queries the events and,
 * when ads are not hidden and there are more than 10 events, asks the loader for one ad per 10
 * events. Loaded ads collect in mNativeAds until the loader stops loading, then
 * insertAdsInMenuItems splices them into eventList, which the adapter shows. The
 * TEMPORARY_REMOVE_ADS and monthly_subs_us preference flags decide at each load whether ads are
 * requested; a reward sets the first and reloads the list.
 */
package com.solsarix.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsarix.ApplicationLoader;
import com.solsarix.R;
import com.solsarix.adapter.EditEventAdapter;
import com.solsarix.billing.BillingConstants;
import com.solsarix.billing.BillingManager;
import com.solsarix.billing.MainViewController;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.util.AdmobInterstitial;
import com.solsarix.util.AndroidUtil;
import com.solsarix.util.MyPurchaseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.threeten.bp.LocalDate;

/**
 * Receives billing callbacks through MyPurchaseListener; onCreate hands this activity to the
 * billing manager as its listener.
 */
public class EditEventActivity extends BaseCEActivity implements MyPurchaseListener {

    /**
     * Shows eventList; every change to the list is pushed to it through swapData followed by
     * notifyDataSetChanged.
     */
    private EditEventAdapter eventListAdapter;

    /**
     * Position for the next native ad. It starts over at each call to insertAdsInMenuItems and is
     * advanced by 10 before each insert.
     */
    int index = 0;

    /**
     * Ads delivered by the loader and not yet placed in the list; insertAdsInMenuItems empties it
     * after each insert.
     */
    private List<UnifiedNativeAd> mNativeAds = new ArrayList<>();
    /**
     * Rows shown by the adapter: Event objects with UnifiedNativeAd objects spliced in between,
     * hence the element type Object.
     */
    private List<Object> eventList = new ArrayList<>();

    /**
     * Stays null when ads are hidden or there is no network in onCreate, and then no list load in
     * this activity requests ads.
     */
    private AdLoader adLoader;

    /**
     * Ad count of the last request, shared by all instances since it is static; each load with
     * more than 10 events overwrites it with size / 10, so 25 events give 2.
     */
    public static int NUMBER_OF_ADS = 5;

    private BillingManager mBillingManager;

    private RewardedVideoAd mRewardedVideoAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_event);

        MainViewController mainViewController = new MainViewController(this, EditEventActivity.this);
        mBillingManager = new BillingManager(this, mainViewController.getUpdateListener(), this);

        // Ads are skipped entirely when either the temporary removal flag or the subscription flag
        // is set; both default to false.
        boolean isTempRemoveAdsEnabled = prefs.getBoolean("TEMPORARY_REMOVE_ADS", false);
        boolean isSKUWeeklyRemoveAds = prefs.getBoolean("monthly_subs_us", false);
        if (isSKUWeeklyRemoveAds || isTempRemoveAdsEnabled) {
            System.out.println("no need init admob" + ", isSKUWeeklyRemoveAds: " + isSKUWeeklyRemoveAds
                    + " isTempRemoveAdsEnabled: " + isTempRemoveAdsEnabled);
        } else {
            if (AndroidUtil.isNetworkConnected()) {
                loadNativeAds();
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        RecyclerView eventListView = findViewById(R.id.editEventList);
        eventListView.setLayoutManager(mLayoutManager);
        eventListView.setHasFixedSize(true);
        eventListAdapter =
                new EditEventAdapter(EditEventActivity.this,
                        (ApplicationLoader) getApplication());
        eventListView.setAdapter(eventListAdapter);
        // Runs after setAdapter because loadEvents pushes the query result through the adapter.
        loadEvents();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Preloads the interstitial with the ad unit id stored under inertial_ads_id, or an empty
        // string when none is stored.
        ApplicationLoader
                .getApplication(ApplicationLoader.getAppContext())
                .loadInterstitialAd(prefs.getString("inertial_ads_id", ""));

        /*
         *  Reward Video Ads
         */

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // Loading starts here so the video can be shown at once when the user picks it in the
        // remove-ads dialog; rewardedVideoAd shows it only once loading has finished.
        mRewardedVideoAd.loadAd(getString(R.string.reward_video_ads_id),
                new AdRequest.Builder().addTestDevice("99CD9BD05DAC9C57DADBF8235A98F433").build());
    }

    /**
     * Loads only original events, ordered by start date ascending, and rebuilds eventList from
     * scratch, so ads from an earlier insert are dropped.
     */
    public void loadEvents() {
        eventList.clear();
        List<Event> eventArrayList = ApplicationLoader
                .getApplication(this)
                .getDaoSession()
                .getEventDao()
                .queryBuilder()
                .where(EventDao.Properties.IsOriginalEvent.eq(true))
                .orderAsc(EventDao.Properties.StartDate)
                .list();

        eventList.addAll(eventArrayList);

        boolean isTempRemoveAdsEnabled = prefs.getBoolean("TEMPORARY_REMOVE_ADS", false);
        boolean isSKUWeeklyRemoveAds = prefs.getBoolean("monthly_subs_us", false);
        if (isSKUWeeklyRemoveAds || isTempRemoveAdsEnabled) {
            System.out.println("no need init admob" + ", isSKUWeeklyRemoveAds: " + isSKUWeeklyRemoveAds
                    + " isTempRemoveAdsEnabled: " + isTempRemoveAdsEnabled);
            eventListAdapter.swapData(eventList);
        } else {
            // With 10 events or fewer no ads are requested and the list is shown without ads.
            if (eventArrayList.size() > 10) {
                // one native ad is requested for every 10 events
                NUMBER_OF_ADS = eventArrayList.size() / 10;
                // The ads arrive asynchronously, so the list is shown at once below and
                // insertAdsInMenuItems splices them in later.
                if (adLoader != null && AndroidUtil.isNetworkConnected()) {
                    adLoader.loadAds(new AdRequest.Builder().build(), NUMBER_OF_ADS);
                }
            }
            eventListAdapter.swapData(eventList);
        }
        eventListAdapter.notifyDataSetChanged();
    }

    /**
     * Inserts the ads of the batch just loaded at every 10th position, then forgets them, since the
     * next reload of the list requests a batch of its own. Each insert shifts later items by one.
     * With 35 events and 3 ads, the ads land at 10, 20 and 30: 10 events before the first ad, then
     * 9 between ads. An ad is skipped when the list is not longer than its position.
     */
    private void insertAdsInMenuItems() {
        if (mNativeAds.size() <= 0) {
            return;
        }

        index = 0;
        for (UnifiedNativeAd ad : mNativeAds) {
            index += 10;
            if (eventList.size() > index) {
                eventList.add(index, ad);
            }
        }
        mNativeAds.clear();
        eventListAdapter.swapData(eventList);
        eventListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the loader but loads nothing; loading starts in loadEvents. Both callbacks wait until
     * isLoading reports false, so the batch is spliced in once, with whatever ads did load even
     * when some of them fail.
     */
    private void loadNativeAds() {
        adLoader = new AdLoader.Builder(this, getString(R.string.ad_unit_id))
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        mNativeAds.add(unifiedNativeAd);
                        if (!adLoader.isLoading()) {
                            insertAdsInMenuItems();
                        }
                    }
                }).withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                Log.e("MainActivity", "The previous native ad failed to load. Attempting to" + " load another." + errorCode);
                                if (!adLoader.isLoading()) {
                                    insertAdsInMenuItems();
                                }
                            }
                        }).build();
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK to the starting activity on every back press.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.jump_month:
                showMonthPicker();
                break;
            case R.id.remove_ads:
                showRemoveAdsOptionsDialog();
                break;
            case android.R.id.home:
                // Toolbar up navigation: loads an interstitial when the ad_mob_intertial_status
                // preference is on, otherwise cancels one, then leaves with RESULT_OK.
                boolean isAdmobInterstitialEnable = prefs
                        .getBoolean("ad_mob_intertial_status", false);

                if (isAdmobInterstitialEnable) {
                    AdmobInterstitial.loadInterstitial(ApplicationLoader
                                    .getApplication(ApplicationLoader.getAppContext()),
                            prefs.getString("inertial_ads_id", ""), this);
                } else {
                    AdmobInterstitial.cancelInterstitial();
                }

                setResult(RESULT_OK);
                // Calls the superclass back handling directly, so the onBackPressed override is
                // bypassed and RESULT_OK is set just above instead.
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike loadEvents, the month query does not filter on IsOriginalEvent, so it returns every
     * event whose start date falls in the chosen month.
     */
    private void showMonthPicker() {
        MonthYearPickerDialog monthYearPickerDialog = new MonthYearPickerDialog();
        monthYearPickerDialog.show(getSupportFragmentManager(), "date picker");
        monthYearPickerDialog.setListener(new MonthYearPickerDialog.OnClickListener() {
            @Override
            public void onClickSubmit(int year, int month) {
                // Empties the visible list first, so the old rows disappear before the month query
                // runs.
                eventList.clear();
                eventListAdapter.swapData(eventList);
                eventListAdapter.notifyDataSetChanged();

                // month goes straight to LocalDate.of, which counts months from 1 to 12, so the
                // picker has to supply months in that range.
                LocalDate currentDate = LocalDate.of(year, month, 1);
                // The range's first and second values are the bounds of the between filter on
                // StartDate below.
                Pair monthlyDateRange = AndroidUtil.getMonthlyDateRange(AndroidUtil.getCurrentDate(currentDate));
                List<Event> eventArrayList = ApplicationLoader
                        .getApplication(EditEventActivity.this)
                        .getDaoSession()
                        .getEventDao()
                        .queryBuilder()
                        .where(EventDao.Properties.StartDate.between(monthlyDateRange.first, monthlyDateRange.second))
                        .orderAsc(EventDao.Properties.StartDate)
                        .list();
                eventList.addAll(eventArrayList);

                boolean isTempRemoveAdsEnabled = prefs.getBoolean("TEMPORARY_REMOVE_ADS", false);
                boolean isSKUWeeklyRemoveAds = prefs.getBoolean("monthly_subs_us", false);
                if (isSKUWeeklyRemoveAds || isTempRemoveAdsEnabled) {
                    System.out.println("no need init admob" + ", isSKUWeeklyRemoveAds: " + isSKUWeeklyRemoveAds
                            + " isTempRemoveAdsEnabled: " + isTempRemoveAdsEnabled);
                    eventListAdapter.swapData(eventList);
                } else {
                    // Same ad rule as loadEvents: more than 10 events request size / 10 ads.
                    if (eventArrayList.size() > 10) {
                        NUMBER_OF_ADS = eventArrayList.size() / 10;
                        if (adLoader != null && AndroidUtil.isNetworkConnected()) {
                            adLoader.loadAds(new AdRequest.Builder().build(), NUMBER_OF_ADS);
                        }
                        eventListAdapter.swapData(eventList);
                    }
                }
                eventListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Offers a subscription and a rewarded video as checkboxes that exclude each other: tapping a
     * row toggles its box and unchecks the other. OK starts whichever option is checked and closes
     * the dialog, and with neither checked it only closes.
     */
    private void showRemoveAdsOptionsDialog() {

        View view = getLayoutInflater().inflate(R.layout.remove_ads_view, null, false);
        LinearLayout monthlyLayout = view.findViewById(R.id.monthly_subsc_content);
        LinearLayout rewardVideoLayout = view.findViewById(R.id.rewarded_video_content);
        CheckBox mSubCheckBox = view.findViewById(R.id.monthly_subc_checkbox);
        CheckBox mRewardCheckBox = view.findViewById(R.id.reward_checkbox);
        Button okButton = view.findViewById(R.id.ok_btn);
        Button cancelButton = view.findViewById(R.id.cancel_btn);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();

        monthlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the box as a real tap would, firing any listener attached
                // to it.
                mSubCheckBox.performClick();
                if (mRewardCheckBox.isChecked()) {
                    mRewardCheckBox.performClick();
                }
            }
        });

        rewardVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRewardCheckBox.performClick();
                if (mSubCheckBox.isChecked()) {
                    mSubCheckBox.performClick();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSubCheckBox.isChecked()) {
                    Log.e("subscriptions..", "== " + BillingConstants.getSkuList("subs"));
                    // Starts the purchase of the monthly_subs_us product as a subscription; the
                    // outcome comes back through the billing callbacks, not here.
                    mBillingManager.initiatePurchaseFlow("monthly_subs_us", "subs");
                } else if (mRewardCheckBox.isChecked()) {
                    rewardedVideoAd();
                }
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // the rewarded video option is offered again once a day has passed since the last reward
        long time = prefs.getLong("TEMP_REMOVE_ADS_TIME", 0);
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
        long difference = 86400000;
        boolean isSelectedTimeOver = AndroidUtil.isSelectedTimeOver(time, difference);
        // Disabling both the row and its checkbox keeps the rewarded option unselectable until the
        // interval has passed.
        rewardVideoLayout.setEnabled(isSelectedTimeOver);
        mRewardCheckBox.setEnabled(isSelectedTimeOver);

        dialog.show();
    }

    /**
     * Shows the video only if it has already loaded, otherwise nothing is shown, and the listener
     * below is attached in both cases.
     */
    private void rewardedVideoAd() {
        if (mRewardedVideoAd == null) {
            return;
        }

        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        }

        // The listener is attached after show is called. Closing, rewarding and load failure each
        // request a fresh video and register this same listener again.
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {
                System.out.println("onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                System.out.println("onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                System.out.println("onRewardedVideoAdClosed");
                mRewardedVideoAd.loadAd(getString(R.string.reward_video_ads_id),
                        new AdRequest.Builder().addTestDevice("99CD9BD05DAC9C57DADBF8235A98F433").build());
                mRewardedVideoAd.setRewardedVideoAdListener(this);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                System.out.println("onRewarded");
                // The reward is what hides ads: it sets the temporary flag and reloads the list
                // without ads.
                removeAdsTemporary();
                mRewardedVideoAd.loadAd(getString(R.string.reward_video_ads_id),
                        new AdRequest.Builder().addTestDevice("99CD9BD05DAC9C57DADBF8235A98F433").build());
                mRewardedVideoAd.setRewardedVideoAdListener(this);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                Log.e("error", "" + i);
                mRewardedVideoAd.loadAd(getString(R.string.reward_video_ads_id),
                        new AdRequest.Builder().addTestDevice("99CD9BD05DAC9C57DADBF8235A98F433").build());
                mRewardedVideoAd.setRewardedVideoAdListener(this);
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
    }

    // hides ads for a while, remembers when, and reloads the list
    private void removeAdsTemporary() {
        // The stored time feeds the one-day check in showRemoveAdsOptionsDialog.
        prefs.edit().putBoolean("TEMPORARY_REMOVE_ADS", true).apply();
        prefs.edit().putLong("TEMP_REMOVE_ADS_TIME", (new Date()).getTime()).apply();
        // loadEvents sees the new flag at once because apply updates the in-memory preferences
        // before writing to disk. It then requests no ads, and rebuilding eventList drops the ads
        // already inserted.
        loadEvents();
    }

    @Override
    public void showRefreshedUi() {
        System.out.println("Billing showRefreshedUi");
        loadEvents();
    }

    @Override
    public void onBillingManagerSetupFinished() {
        // Product details are queried only once billing setup has finished.
        mBillingManager.querySkuDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rewarded video ad is resumed, paused and destroyed along with the activity's
        // lifecycle.
        mRewardedVideoAd.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRewardedVideoAd.pause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRewardedVideoAd.destroy(this);
    }
}
