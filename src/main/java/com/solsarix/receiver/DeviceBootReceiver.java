/*
 * On boot completion, loads the events whose start date is today and handles each by the shape of
 * its alarm data. Original events with an "H:MM" alarm time still ahead get an alarm through
 * AndroidUtil.setAlarm. Other events with a non-empty alarm time, and events with no alarm time
 * but an event time, get a notification posted at once. A wake lock is held from the start of
 * onReceive until the end. AndroidUtil.startDataRefreshAlarm runs for every broadcast, whatever
 * its action.
 */
package com.solsarix.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solsarix.ApplicationLoader;
import com.solsarix.R;
import com.solsarix.activity.MainActivity;
import com.solsarix.constants.ActionNames;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.util.AndroidUtil;
import com.solsarix.util.WakeLocker;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class DeviceBootReceiver extends BroadcastReceiver {

    /**
     * Filled by the boot query and read only inside onReceive. It is kept as a field, so each
     * receiver instance holds the last query's list.
     */
    List<Event> eventsDbList = new ArrayList<>();
    /**
     * Holds the alarm time split on ':', where index 0 is the hour and index 1 is the minute.
     */
    String[] times;
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The lock is taken before any work and released as the last step, so the query, alarms
        // and notifications all run while it is held.
        WakeLocker.acquire(context);
        if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            // prefs is set only on this boot path, and only this path reads it.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The filter uses the date that AndroidUtil.getCurrentDate derives from today's
            // CalendarDay, so only events starting on the current day are processed.
            eventsDbList = ApplicationLoader.getApplication(ApplicationLoader.getAppContext()).getDaoSession().getEventDao().queryBuilder()
                    .where(EventDao.Properties.StartDate.eq(AndroidUtil.getCurrentDate(CalendarDay.today().getDate())))
                    .list();
            Log.e(getClass().getSimpleName() + "eventsDbList size", eventsDbList.size() + "");
            if (eventsDbList.size() > 0)
                for (Event event : eventsDbList) {
                    Log.e(getClass().getSimpleName() + "eventsDb time", event.getAlarmTime() + "  " + event.getEventTime());
                    // A non-null alarm time selects the alarm-time branch even when it is empty.
                    // In that case the event is skipped entirely and never reaches the event-time
                    // branch below.
                    if (event != null && event.getAlarmTime() != null) {
                        if (!event.getAlarmTime().equalsIgnoreCase("")) {
                            // Original events are scheduled as alarms. Every other event with an
                            // alarm time is notified immediately, without looking at the time of
                            // day.
                            if (event.getIsOriginalEvent()) {
                                Calendar cal = Calendar.getInstance();
                                // The alarm time must be digits as "H:MM". A missing colon leaves
                                // times[1] out of range, and a suffix after the minutes makes
                                // parseInt throw.
                                times = event.getAlarmTime().split(":");
                                int alarmHour = Integer.parseInt(times[0]);
                                int alarmMinute = Integer.parseInt(times[1]);
                                // At 09:30 with an alarm time of "09:30", the hours are equal and
                                // 30 <= 30, so the alarm is scheduled. With "09:15", 30 > 15, so
                                // it is not. With "08:45", 9 > 8 fails both tests.
                                int hour = cal.get(Calendar.HOUR_OF_DAY);
                                // only schedule alarms that are still ahead today
                                if (hour < alarmHour || (hour == alarmHour && cal.get(Calendar.MINUTE) <= alarmMinute)) {
                                    AndroidUtil.setAlarm(event, 0);
                                }
                            } else {
                                // This builds the same notification as the event-time branch
                                // below, using channel, colour, icons and title text from the
                                // event.
                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                                        Context.NOTIFICATION_SERVICE);

                                Intent mainIntent = new Intent(context, MainActivity.class);
                                //this open the app when alarm is fired
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                String channelId = "NOTIFICATION_CONSTANTS_CHANNEL_ID";

                                // Channels exist only from API 26. Creating an existing channel id
                                // again leaves its importance unchanged, so running this per event
                                // has no further effect.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    NotificationChannel channel = new NotificationChannel(channelId,
                                            "channelName", NotificationManager.IMPORTANCE_HIGH);
                                    channel.setSound(null, null);
                                    notificationManager.createNotificationChannel(channel);
                                }


                                Intent dismissIntent = new Intent();
                                dismissIntent.setAction(ActionNames.ACTION_DISMISS);
                                PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                // The accent colour comes from the "app_theme_color" preference,
                                // falling back to the steelBlue resource when the key is absent.
                                int noti_color_theme = prefs.getInt("app_theme_color",
                                        ContextCompat.getColor(context, R.color.steelBlue));

                                // The big-text style shows the full event title when the
                                // notification is expanded. The timestamp is set five seconds
                                // before now, and auto-cancel removes the notification when it is
                                // tapped.
                                NotificationCompat.Builder notificationBuilder =
                                        new NotificationCompat.Builder(context, channelId)
                                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                                        R.drawable.calendar_icon))
                                                .setContentTitle(context.getString(R.string.app_name))
                                                .setContentText(event.getTitle())
                                                .setSmallIcon(R.drawable.call_ntfy)
                                                .setColor(noti_color_theme)
                                                .setWhen(System.currentTimeMillis() - 5000)
                                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                                .setOnlyAlertOnce(true)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(event.getTitle()))
                                                .setAutoCancel(true);

                                // Tapping opens MainActivity with CLEAR_TOP and SINGLE_TOP. Every
                                // notification uses request code 0 with FLAG_UPDATE_CURRENT, so
                                // all of them share one PendingIntent.
                                notificationBuilder.setContentIntent(PendingIntent.getActivity(context,
                                        0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                                if (notificationManager != null) {
                                    // Each event keeps its own notification, under its id.
                                    notificationManager.notify((int) (long) event.getId(), notificationBuilder.build());
                                }
                            }
                        }


                    } else if (event != null && event.getEventTime() != null) {
                        // This is reached only when the alarm time is null and the event time is
                        // set. An event with neither is ignored.
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                                Context.NOTIFICATION_SERVICE);

                        Intent mainIntent = new Intent(context, MainActivity.class);
                        //this open the app when alarm is fired
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        String channelId = "NOTIFICATION_CONSTANTS_CHANNEL_ID";

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = new NotificationChannel(channelId,
                                    "channelName", NotificationManager.IMPORTANCE_HIGH);
                            channel.setSound(null, null);
                            notificationManager.createNotificationChannel(channel);
                        }


                        Intent dismissIntent = new Intent();
                        dismissIntent.setAction(ActionNames.ACTION_DISMISS);
                        PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        int noti_color_theme = prefs.getInt("app_theme_color",
                                ContextCompat.getColor(context, R.color.steelBlue));

                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(context, channelId)
                                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                                R.drawable.calendar_icon))
                                        .setContentTitle(context.getString(R.string.app_name))
                                        .setContentText(event.getTitle())
                                        .setSmallIcon(R.drawable.call_ntfy)
                                        .setColor(noti_color_theme)
                                        .setWhen(System.currentTimeMillis() - 5000)
                                        .setPriority(NotificationCompat.PRIORITY_MAX)
                                        .setOnlyAlertOnce(true)
                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(event.getTitle()))
                                        .setAutoCancel(true);

                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context,
                                0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                        if (notificationManager != null) {
                            // The id is unboxed from Long, so a null id throws. Ids beyond int
                            // range wrap, and two events whose ids wrap to the same int replace
                            // each other's notification.
                            notificationManager.notify((int) (long) event.getId(), notificationBuilder.build());
                        }

                    }
                }
        }
        // This sits outside the boot check, so any broadcast delivered here refreshes this alarm,
        // not only boot completion.
        AndroidUtil.startDataRefreshAlarm(context);
        WakeLocker.release();
    }
}
