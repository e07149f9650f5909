/*
 * Drives the event-editing screen: its list of original events in date order with a native ad row
 * inserted, the month and year jump dialog, and the remove-ads offers that write preference flags.
 * Ad and billing results are delivered by reading private listener fields with ReflectionHelpers
 * and calling them directly, instead of waiting for a load or a purchase. The tall screen
 * qualifier gives the list room to lay out every row, which matters because title() reads children
 * by position. Each test reads the preferences afterwards to see which flags the screen wrote.
 */
package com.solsarix.activity;

import static com.solsarix.TestSupport.startMain;
import static com.solsarix.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.solsarix.R;
import com.solsarix.billing.BillingManager;
import com.solsarix.util.AdmobInterstitial;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.threeten.bp.LocalDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class EditEventActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * The first day of the current month; events are placed relative to it, so the tests behave
     * the same in any month.
     */
    private final LocalDate first = LocalDate.now().withDayOfMonth(1);

    private static EditEventActivity open() {
        // visible() attaches the window so the RecyclerView lays out the children that title()
        // reads.
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Drains the looper first so changes made by callbacks are laid out. Positions count laid-out
     * children, ad rows included.
     */
    private static String title(EditEventActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.editEventList);
        return ((TextView) list.getChildAt(position).findViewById(R.id.name_view)).getText().toString();
    }

    private static int rows(EditEventActivity activity) {
        // The adapter count includes any inserted ad row, not only events.
        return ((RecyclerView) activity.findViewById(R.id.editEventList)).getAdapter().getItemCount();
    }

    private static void nativeAdLoads(EditEventActivity activity, String headline) {
        // Fetches the loader and its registered listener by field name, then calls the listener
        // with an anonymous UnifiedNativeAd that answers only getHeadline, as if an ad had loaded.
        AdLoader loader = ReflectionHelpers.getField(activity, "adLoader");
        UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener = ReflectionHelpers.getField(loader, "unifiedNativeAdLoadedListener");
        listener.onUnifiedNativeAdLoaded(new UnifiedNativeAd() {
            @Override
            public String getHeadline() {
                return headline;
            }
        });
    }

    /** Opens the remove-ads dialog and ticks one of its rows. */
    private static Dialog removeAds(EditEventActivity activity, int row) {
        // The latest dialog is taken to be the remove-ads dialog; the given row id selects which
        // offer is ticked before OK is pressed.
        shadowOf(activity).clickMenuItem(R.id.remove_ads);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(row).performClick();
        return dialog;
    }

    @Test
    public void mainMenuOpensOriginalEventsByDateWithNativeAdsBetween() throws Exception {
        // Inserted from day 12 down to day 1, so the expected "Event 1" first and "Event 12" last
        // cannot come from insertion order and must come from sorting by date.
        for (int day = 12; day >= 1; day--) {
            store("Event " + day, first.plusMonths(1).withDayOfMonth(day), null, true);
        }
        // Not original and dated this month, so it is absent from the 12 rows here; it counts
        // again in the main list at the end.
        store("Synced", first, null, false);
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.edit_events);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), intent.getComponent().getClassName());

        EditEventActivity activity = open();
        // Twelve events give 12 rows. One loaded ad makes 13, with the ad at position 10 and
        // "Event 11" pushed to position 11. A second load after showRefreshedUi replaces the ad
        // instead of adding one, so the count stays 13.
        assertEquals(12, rows(activity));
        assertEquals("Event 1", title(activity, 0));
        assertEquals("Event 12", title(activity, 11));
        nativeAdLoads(activity, "Buy shoes");
        assertEquals(13, rows(activity));
        assertEquals("Buy shoes", title(activity, 10));
        assertEquals("Event 11", title(activity, 11));
        activity.showRefreshedUi();
        nativeAdLoads(activity, "Buy hats");
        assertEquals(13, rows(activity));
        assertEquals("Buy hats", title(activity, 10));

        // When the edit screen's RESULT_OK reaches MainActivity, its list must reload: this month
        // now holds "Synced" and "Added", so 2 items.
        store("Added", first, null, true);
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.eventList)).getAdapter().getItemCount());
    }

    /**
     * A depth-first walk that collects NumberPickers in layout order; the jump test takes the
     * first as the month and the second as the year.
     */
    private static void pickers(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker) {
            found.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pickers(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void jumpingToAMonthListsAllThatMonthsEvents() {
        store("Now", first, null, true);
        // Fourteen months ahead always falls in a later year, so both pickers must change.
        LocalDate later = first.plusMonths(14);
        store("Later", later, null, true);
        store("Later synced", later.plusDays(3), null, false);
        EditEventActivity activity = open();
        // Before the jump only "Now" and "Later" are listed, because "Later synced" is not
        // original.
        assertEquals(2, rows(activity));

        shadowOf(activity).clickMenuItem(R.id.jump_month);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("date picker");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        List<NumberPicker> found = new ArrayList<>();
        pickers(dialog.getWindow().getDecorView(), found);
        // getMonthValue gives 1 to 12, the values the month picker is set to.
        found.get(0).setValue(later.getMonthValue());
        found.get(1).setValue(later.getYear());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the jump every event of that month is listed, the non-original one included, in
        // date order: "Later" and then "Later synced" three days later.
        assertEquals(2, rows(activity));
        assertEquals("Later", title(activity, 0));
        assertEquals("Later synced", title(activity, 1));
    }

    @Test
    public void subscriptionWithoutAStoreLeavesTheAdsOn() {
        EditEventActivity activity = open();
        Dialog dialog = removeAds(activity, R.id.monthly_subsc_content);
        dialog.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(prefs.getBoolean("monthly_subs_us", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deliveredSubscriptionTurnsTheAdsOff() throws Exception {
        // Twelve events, so the list holds 13 rows once an ad has loaded, before the purchase
        // arrives.
        for (int day = 1; day <= 12; day++) {
            store("Event " + day, first.plusMonths(1).withDayOfMonth(day), null, true);
        }
        EditEventActivity activity = open();
        nativeAdLoads(activity, "Buy shoes");
        assertEquals(13, rows(activity));

        BillingManager billing = ReflectionHelpers.getField(activity, "mBillingManager");
        BillingManager.BillingUpdatesListener listener = ReflectionHelpers.getField(billing, "billingUpdatesListener");
        // A Purchase built from JSON for monthly_subs_us, with purchase state 0 and acknowledged,
        // is passed straight to the listener. The flag must then be stored and the ad row dropped,
        // leaving 12 rows.
        listener.onPurchasesUpdated(Collections.singletonList(new Purchase(
                "{\"productId\":\"monthly_subs_us\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}", "")));
        assertTrue(prefs.getBoolean("monthly_subs_us", false));
        assertEquals(12, rows(activity));
    }

    @Test
    public void rewardRemovesTheAdsForADay() throws Exception {
        EditEventActivity activity = open();
        Dialog dialog = removeAds(activity, R.id.rewarded_video_content);
        dialog.findViewById(R.id.ok_btn).performClick();
        RewardedVideoAd video = ReflectionHelpers.getField(activity, "mRewardedVideoAd");
        RewardedVideoAdListener listener = ReflectionHelpers.getField(video, "rewardedVideoAdListener");
        assertFalse(prefs.getBoolean("TEMPORARY_REMOVE_ADS", false));

        // A null reward must still set TEMPORARY_REMOVE_ADS and stamp TEMP_REMOVE_ADS_TIME within
        // the last minute. Reopening the dialog then shows the reward checkbox disabled.
        listener.onRewarded(null);
        assertTrue(prefs.getBoolean("TEMPORARY_REMOVE_ADS", false));
        assertTrue(System.currentTimeMillis() - prefs.getLong("TEMP_REMOVE_ADS_TIME", 0) < 60000);
        shadowOf(activity).clickMenuItem(R.id.remove_ads);
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.reward_checkbox).isEnabled());

        // Starting MainActivity keeps the flag while the stamp is fresh. Moving the stamp back
        // 86400000 ms, one day, makes the next start clear it.
        startMain();
        assertTrue(prefs.getBoolean("TEMPORARY_REMOVE_ADS", false));
        prefs.edit().putLong("TEMP_REMOVE_ADS_TIME", System.currentTimeMillis() - 86400000).commit();
        startMain();
        assertFalse(prefs.getBoolean("TEMPORARY_REMOVE_ADS", false));
    }

    @Test
    public void upLoadsTheInterstitialOnlyWhenItsFlagIsOn() {
        // With ad_mob_intertial_status on, Up must finish with RESULT_OK and leave a live
        // scheduled interstitial load in the static loaderHandler.
        prefs.edit().putBoolean("ad_mob_intertial_status", true).commit();
        EditEventActivity activity = open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ScheduledFuture<?> interstitial = ReflectionHelpers.getStaticField(AdmobInterstitial.class, "loaderHandler");
        assertFalse(interstitial.isCancelled());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        ExecutorService scheduler = ReflectionHelpers.getStaticField(AdmobInterstitial.class, "scheduler");
        // A second Up must cancel the earlier future and shut its scheduler down before scheduling
        // a new load, so the earlier load does not stay pending.
        shadowOf(open()).clickMenuItem(android.R.id.home);
        assertTrue(interstitial.isCancelled());
        assertTrue(scheduler.isShutdown());
        interstitial = ReflectionHelpers.getStaticField(AdmobInterstitial.class, "loaderHandler");
        assertFalse(interstitial.isCancelled());

        // With the flag off, Up still cancels the load left pending from before.
        prefs.edit().putBoolean("ad_mob_intertial_status", false).commit();
        shadowOf(open()).clickMenuItem(android.R.id.home);
        assertTrue(interstitial.isCancelled());
    }
}
