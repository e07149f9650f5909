/*
 * Delivers the intents Android would send to the app's receivers, and starts its TimerService,
 * through Robolectric. It then uses the TestSupport helpers to check which stored events got an
 * alarm, which became notifications, and how many alarms to DateRefreshReciever are pending. Each
 * test stores events, sends a broadcast or fires an alarm, and idles the main looper before
 * asserting, because delivery and the receivers' follow-up work only run when that looper is
 * drained.
 */
package com.solsarix.receiver;

import static com.solsarix.TestSupport.alarmedEventIds;
import static com.solsarix.TestSupport.alarmsTo;
import static com.solsarix.TestSupport.dao;
import static com.solsarix.TestSupport.notificationTexts;
import static com.solsarix.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.solsarix.database.Event;
import com.solsarix.util.AndroidUtil;
import com.solsarix.util.WakeLocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.threeten.bp.LocalDate;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The background receivers and the timer, started as Android starts them. Alarms at "23:59" are
 * still ahead today, alarms at "0:00" have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance, so every date a test stores and compares refers to the same
     * day.
     */
    private final LocalDate today = LocalDate.now();

    /**
     * Under Robolectric a sent broadcast is only queued on the main looper; idling it runs the
     * receiver and whatever it posts, so the following assertions see the result.
     */
    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores the event without a time, then writes a 12-hour time such as "12:30 PM"; the tests
     * expect such events to be notified rather than armed.
     */
    private Event timed(String title, String eventTime) {
        Event event = store(title, today, null, true);
        event.setEventTime(eventTime);
        dao().update(event);
        return event;
    }

    @Test
    public void bootArmsTodaysAlarmsStillAheadAndNotifiesOtherEvents() {
        Event pills = store("Pills", today, "23:59", true);
        store("Breakfast", today, "0:00", true);
        store("Synced call", today, "10:00", false);
        // Pills is the only event expected to be armed: Breakfast has passed, Tomorrow is not
        // today, the event stored with false is notified instead, and the one with an empty time
        // gets neither.
        store("Empty alarm", today, "", true);
        store("Tomorrow", today.plusDays(1), "23:59", true);

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Collections.singletonList(pills.getId()), alarmedEventIds());
        assertEquals("[Synced call]", notificationTexts().toString());
        assertEquals(1, alarmsTo(DateRefreshReciever.class).size());

        timed("Lunch", "12:30 PM");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The TreeSet sorts the texts and folds duplicates, so the check holds whatever order they
        // were posted in, and whether the second boot replaced or repeated Synced call's
        // notification.
        assertEquals("[Lunch, Synced call]", new TreeSet<>(notificationTexts()).toString());
        // Both boots must leave WakeLocker's static wakeLock field null once handling is over.
        assertNull(ReflectionHelpers.getStaticField(WakeLocker.class, "wakeLock"));
    }

    @Test
    public void appReplacedArmsAlarmsAndNotifiesAdminAndAlarmlessEvents() {
        Event pills = store("Pills", today, "23:59", true);
        store("Breakfast", today, "0:00", true);
        Event holiday = store("Holiday", today, null, false);
        holiday.setAdminEvent(true);
        dao().update(holiday);

        broadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED));
        assertTrue(alarmsTo(DateRefreshReciever.class).isEmpty());

        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(Collections.singletonList(pills.getId()), alarmedEventIds());
        // Holiday, stored with false and no time but flagged as an admin event, is expected among
        // the notifications.
        assertEquals("[Holiday]", notificationTexts().toString());
        assertEquals(1, alarmsTo(DateRefreshReciever.class).size());

        // Unlike at boot, where an event with an empty time was neither armed nor notified, after
        // an app update such an event is expected to be notified.
        store("Memo", today, "", true);
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("[Holiday, Memo]", new TreeSet<>(notificationTexts()).toString());
    }

    @Test
    public void dateRefreshArmsTheNewDayAndSetsTheNextRefresh() {
        Event pills = store("Pills", today, "23:59", true);
        timed("Dinner", "8:00 PM");
        AndroidUtil.startDataRefreshAlarm(context);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm refresh = alarms.peekNextScheduledAlarm();
        assertEquals(AndroidUtil.getCurrentDate(today.plusDays(1)).getTime(), refresh.getTriggerAtMs());

        // fireAlarm sends the alarm's PendingIntent, which only queues the broadcast, so the
        // looper is idled before checking the new day's alarms and notifications.
        alarms.fireAlarm(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(pills.getId()), alarmedEventIds());
        assertEquals("[Dinner]", notificationTexts().toString());
        assertEquals(1, alarmsTo(DateRefreshReciever.class).size());
    }

    @Test
    public void dailyNotificationListsTodaysEventsOncePerDay() {
        store("Standup", today, null, true);
        Event trip = store("Trip", today.minusDays(2), null, true);
        trip.setEndDate(AndroidUtil.getCurrentDate(today));
        dao().update(trip);
        // Expected list: Standup, stored for today, and Trip, which began two days ago and ends
        // today; Yesterday has no end date and so does not reach today.
        store("Yesterday", today.minusDays(1), null, true);
        // The framework's clock (DateUtils.isToday) starts at 1970 under Robolectric: set it to now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("app_theme_color", Color.MAGENTA).apply();

        broadcast(new Intent(context, DailyAlarmReceiver.class));
        assertEquals(Arrays.asList("Standup", "Trip"), notificationTexts());
        assertEquals(Color.MAGENTA, shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0).color);
        // Clearing the posted notifications first lets the empty check below show that a second
        // delivery on the same day posted nothing new.
        context.getSystemService(NotificationManager.class).cancelAll();
        broadcast(new Intent(context, DailyAlarmReceiver.class));
        assertTrue(notificationTexts().isEmpty());
    }

    @Test
    public void timerReArmsTodaysAlarms() throws Exception {
        Event pills = store("Pills", today, "23:59", true);
        store("Synced call", today, "23:59", false);
        // Rang is set to the current minute, so it is not ahead of now; with Synced call stored
        // with false, Pills is the only event expected to be armed.
        store("Rang", today, new SimpleDateFormat("H:mm", Locale.US).format(new Date()), true);
        // A service destroyed right after its start command must arm nothing: after 5.5 s of
        // wall-clock time and an idle loop, no alarm may exist.
        Robolectric.buildService(TimerService.class).create().startCommand(0, 1).destroy();
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarmedEventIds().isEmpty());

        Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
        // Arming does not happen inside the start command; the loop below polls for up to about 10
        // s, idling the main looper every 100 ms, until an alarm appears.
        assertTrue(alarmedEventIds().isEmpty());
        for (int i = 0; i < 100 && alarmedEventIds().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList(pills.getId()), alarmedEventIds());
    }
}
