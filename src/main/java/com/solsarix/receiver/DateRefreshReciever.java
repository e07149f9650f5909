/*
 * On any broadcast it receives, with no action check and no wake lock, it redraws every
 * CalendarWidget and then handles today's events. Events come from the DAO through an exact
 * StartDate match on AndroidUtil.getCurrentDate for today. An original, non-admin event with an
 * alarm time that has not passed is re-armed through AndroidUtil.setAlarm. Every other event gets
 * an immediate silent, high-priority notification keyed by event id that opens MainActivity. A
 * data-refresh alarm is started at the end in every case.
 */
package com.solsarix.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import com.solsarix.constants.ContextConstants;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.util.AndroidUtil;
import com.solsarix.widget.CalendarWidget;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Calendar;
import java.util.List;

public class DateRefreshReciever extends BroadcastReceiver {
    /**
     * Set and read within a single onReceive call. eventsDbList holds today's events, and times
     * holds the split alarm time of the event being handled.
     */
    private List<Event> eventsDbList;
    Context context;
    private SharedPreferences prefs;
    private String[] times;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ComponentName thisWidget = new ComponentName(context, CalendarWidget.class);
        AppWidgetManager appManager = AppWidgetManager.getInstance(context);
        CalendarWidget calendarWidget=new CalendarWidget();
        // Calling onUpdate on a fresh provider object, with all placed CalendarWidget ids, redraws
        // each widget now.
        calendarWidget.onUpdate(context,appManager,appManager.getAppWidgetIds(thisWidget));
        //update the widget

        eventsDbList = ApplicationLoader.getApplication(ApplicationLoader.getAppContext()).getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.StartDate.eq(AndroidUtil.getCurrentDate(CalendarDay.today().getDate()))).list();
        Log.e(getClass().getSimpleName(),""+eventsDbList.size());
        if (eventsDbList.size() > 0) {
            for (Event event : eventsDbList) {
                Log.e(getClass().getSimpleName()+" eventsDb time",""+event.getAlarmTime()+"  "+event.getEventTime()+"  "+event.getStartDate());
                if (event != null) {
                    // Original, non-admin events take the alarm path. Anything else is notified at
                    // once in the outer else.
                    if (event.getIsOriginalEvent() && !event.getAdminEvent()) {
                        // A null or empty alarm time leads to the inner else, which notifies
                        // instead of scheduling.
                        if(event.getAlarmTime()!=null&&!event.getAlarmTime().equals("")){
                            Log.e(getClass().getSimpleName()+" eventsDb time set",""+event.getAlarmTime()+"  "+event.getIsOriginalEvent());
                            Calendar c = Calendar.getInstance(ContextConstants.currentCountry);
                            // Day of month and zero-based month must both match the current time.
                            // The year is not checked.
                            if ((c.get(Calendar.DATE) == event.getStartDate().getDate()) && (c.get(Calendar.MONTH) == event.getStartDate().getMonth())) {
                                // Expects "hour:minute", since both parts go through
                                // Integer.parseInt.
                                times = event.getAlarmTime().split(":");
                                // This is the same test as in the package receiver, split in two.
                                // For "09:15", the alarm is set at 08:50 (earlier hour) and at
                                // 09:15 (same hour, minute not past), but not at 09:16 or 10:00.
                                if (c.get(Calendar.HOUR_OF_DAY) < Integer.parseInt(times[0])) {
                                    AndroidUtil.setAlarm(event, 0);
                                } else if (c.get(Calendar.HOUR_OF_DAY) == Integer.parseInt(times[0])) {
                                    if (c.get(Calendar.MINUTE) <= Integer.parseInt(times[1])) {
                                        AndroidUtil.setAlarm(event, 0);
                                    }
                                }
                                if (event.getAdminEvent() || event.getBirthdayEventId() != 0) {
                                    AndroidUtil.setAlarm(event, 0);
                                }
                            }
                        }
                    else {
                        // An original event with no alarm time gets a notification straight away
                        // instead of an alarm.
                        Log.e(getClass().getSimpleName()+" eventsDb title",""+event.getTitle()+"  "+event.getIsOriginalEvent());
                        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        final Intent mainActivityIntent = new Intent(context, MainActivity.class);
                        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The channel is silent and high-importance on API 26 and above. A channel
                        // with this id keeps its first settings, so edits here only apply once it
                        // no longer exists.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel mChannel =
                                    new NotificationChannel("NOTIFICATION_CONSTANTS_CHANNEL_ID", "channelName", NotificationManager.IMPORTANCE_HIGH);
                            mChannel.setSound(null, null);
                            mNM.createNotificationChannel(mChannel);
                        }
                        // The theme color stored under "app_theme_color" is used, falling back to
                        // steelBlue.
                        int color = prefs.getInt("app_theme_color", ContextCompat.getColor(context, R.color.steelBlue));
                        // The timestamp is set five seconds back. setOnlyAlertOnce stops a repost
                        // under the same id from alerting again, and auto-cancel clears the
                        // notification on tap.
                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_CONSTANTS_CHANNEL_ID")
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.calendar_icon))
                                .setContentTitle(context.getResources().getString(R.string.app_name))
                                .setContentText(event.getTitle())
                                .setSmallIcon(R.drawable.call_ntfy)
                                .setColor(color)
                                .setWhen(System.currentTimeMillis() - 5000)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setOnlyAlertOnce(true)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(event.getTitle()))
                                .setAutoCancel(true);

                        // Shared request code 0 with FLAG_UPDATE_CURRENT gives every notification
                        // here the same PendingIntent to MainActivity.
                        builder.setContentIntent(PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        // Each event keeps its own notification, under its id.
                        if (mNM != null) { mNM.notify((int) (long) event.getId(), builder.build());}
                    }
                }
                    else {
                        // Events that are not original, or are admin events, are notified
                        // immediately with the same channel and look, whatever their alarm time.
                        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        final Intent mainActivityIntent = new Intent(context, MainActivity.class);
                        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel mChannel =
                                    new NotificationChannel("NOTIFICATION_CONSTANTS_CHANNEL_ID", "channelName", NotificationManager.IMPORTANCE_HIGH);
                            mChannel.setSound(null, null);
                            mNM.createNotificationChannel(mChannel);
                        }
                        int color = prefs.getInt("app_theme_color", ContextCompat.getColor(context, R.color.steelBlue));
                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_CONSTANTS_CHANNEL_ID")
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.calendar_icon))
                                .setContentTitle(context.getResources().getString(R.string.app_name))
                                .setContentText(event.getTitle())
                                .setSmallIcon(R.drawable.call_ntfy)
                                .setColor(color)
                                .setWhen(System.currentTimeMillis() - 5000)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setOnlyAlertOnce(true)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(event.getTitle()))
                                .setAutoCancel(true);

                        builder.setContentIntent(PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        // The event id, narrowed to int, is the notification id, as in the other
                        // receivers, so a later post for the same event replaces this one.
                        if (mNM != null) { mNM.notify((int) (long) event.getId(), builder.build());}
                    }

                }
            }
        }
         // AndroidUtil.startDataRefreshAlarm is called whether or not any events were found.
         AndroidUtil.startDataRefreshAlarm(context);

    }
}
