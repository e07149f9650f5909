/*
 * Collects the lookups the activity tests repeat: reaching the event DAO through the running
 * application, inserting one-day events, and reading scheduled alarms and posted notifications
 * from Robolectric shadows. It also finds list rows on the main screen. Helpers that read views
 * drain the main looper first, so queued work such as adapter updates lands before anything is
 * inspected. idleUntilWeeks waits by polling a private field of MainActivity, not by a callback.
 */
package com.solsarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsarix.activity.MainActivity;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.receiver.AlarmSettingReceiver;
import com.solsarix.util.AndroidUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.threeten.bp.LocalDate;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the tests.
 */
public final class TestSupport {

    /**
     * Looked up through ApplicationLoader on each call, so every helper works on the DAO session
     * of the current test's application.
     */
    public static EventDao dao() {
        return ApplicationLoader.getApplication(RuntimeEnvironment.getApplication()).getDaoSession().getEventDao();
    }

    /**
     * Stores a one-day event, original (a user's own) or not, with an optional "H:mm" alarm.
     */
    public static Event store(String title, LocalDate day, String alarmTime, boolean original) {
        // Start and end both come from the same LocalDate, so the event spans exactly that day.
        Event event = new Event();
        event.setTitle(title);
        event.setStartDate(AndroidUtil.getCurrentDate(day));
        event.setEndDate(AndroidUtil.getCurrentDate(day));
        event.setAlarmTime(alarmTime);
        event.setIsOriginalEvent(original);
        event.setRepeatEventId("");
        // The inserted object is returned so callers can change fields, such as admin or synced
        // ids, and write them back with dao().update.
        dao().insert(event);
        return event;
    }

    /**
     * The Intents of the alarms set to the given receiver.
     */
    public static List<Intent> alarmsTo(Class<?> receiver) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<Intent> intents = new ArrayList<>();
        // Each scheduled alarm's PendingIntent is unwrapped to the intent it was created with. The
        // alarm is kept only when that intent's component class name equals the receiver's name.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /**
     * Ids of the events whose alarms are set.
     */
    public static List<Long> alarmedEventIds() {
        List<Long> ids = new ArrayList<>();
        for (Intent intent : alarmsTo(AlarmSettingReceiver.class)) {
            // An alarm intent without the "id" extra is reported as 0.
            ids.add(intent.getLongExtra("id", 0));
        }
        return ids;
    }

    /**
     * The texts of the posted notifications.
     */
    public static List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            // String.valueOf turns a notification without text into the string "null" instead of
            // failing.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /**
     * The main screen's list row of the event with the given title.
     */
    public static View row(MainActivity main, String title) {
        // Drains pending main-thread work so rows bound after a data change are present. Only
        // laid-out children are searched, so an event outside the visible rows is not found and
        // the AssertionError names its title.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.eventList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name_view)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    public static MainActivity startMain() throws InterruptedException {
        // visible() attaches the window, so the views are measured and laid out before
        // idleUntilWeeks runs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idleUntilWeeks(main);
        return main;
    }

    /**
     * Runs the main looper until the week numbers that WeekTask computes in the background have
     * reached the main screen.
     */
    public static void idleUntilWeeks(MainActivity main) throws InterruptedException {
        // Polls at most 200 times with 10 ms sleeps, so it gives up after about two seconds
        // without failing. Callers then see whatever state the screen reached. The loop stops as
        // soon as weekDayDecorator is non-null.
        for (int i = 0; i < 200 && ReflectionHelpers.getField(main, "weekDayDecorator") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
