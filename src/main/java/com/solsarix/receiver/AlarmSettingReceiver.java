/*
 * Handles a fired event alarm. The event id comes from the intent's "id" extra and that one event
 * is loaded from the DAO. For an original event, AlarmActivity opens with the event's alarm time,
 * formatted start date and title, and then a silent, high-priority notification that opens
 * MainActivity is posted. Any other event only gets the notification. The wake lock taken on entry
 * is released here only when the intent is present and no alarm screen was started.
 */
package com.solsarix.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.solsarix.ApplicationLoader;
import com.solsarix.R;
import com.solsarix.activity.AlarmActivity;
import com.solsarix.activity.MainActivity;
import com.solsarix.constants.ActionNames;
import com.solsarix.constants.ContextConstants;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.util.WakeLocker;

import java.text.SimpleDateFormat;

/**
 * Shows the alarm screen and a notification for the event whose alarm has fired.
 */
public class AlarmSettingReceiver extends BroadcastReceiver {
    /**
     * Date pattern for the "date" extra: full month name, two-digit day and four-digit year.
     */
    private static String pattern = "MMMM dd, yyyy";
    /**
     * Built once at class load in the ContextConstants.currentCountry locale, and shared by every
     * instance.
     */
    private static SimpleDateFormat
            formatter = new SimpleDateFormat(pattern, ContextConstants.currentCountry);
    private SharedPreferences prefs;


    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs when an alarm is triggered

        WakeLocker.acquire(context);
        if (intent != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing "id" extra reads as 0, which is then looked up like any other id.
            long id = intent.getLongExtra("id", 0);
            Log.e("event id", "" + id);
            // unique() returns null when no event has this id, and the null check below handles
            // that case.
            final Event eventsDb = ApplicationLoader.getApplication(ApplicationLoader.getAppContext()).getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.Id.eq(id)).unique();

            if (eventsDb != null) {
                String eventName = eventsDb.getTitle();
                String eventTime = eventsDb.getAlarmTime();
                String eventStartDateTime = formatter.format(eventsDb.getStartDate());

                // Only original events open the full-screen alarm. Others get just a notification.
                if (eventsDb.getIsOriginalEvent()) {

                    Intent alarmIntent = new Intent(context, AlarmActivity.class);
                    // "time" and "times" both carry the same alarm time string.
                    alarmIntent.putExtra("time", eventTime);
                    alarmIntent.putExtra("times", eventsDb.getAlarmTime());
                    alarmIntent.putExtra("id", id);
                    // The start date is passed as text already formatted with the pattern above.
                    alarmIntent.putExtra("date", eventStartDateTime);
                    alarmIntent.putExtra("name", eventName);
                    // NEW_TASK is required because the activity is started from a receiver's
                    // context, which has no activity task of its own.
                    alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(alarmIntent);
                    WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), AlarmSettingReceiver.class.getName())));
                    NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    final Intent mainActivityIntent = new Intent(context, MainActivity.class);
                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The silent high-importance channel shared with the other receivers is used.
                    // Re-creating it does not change an existing channel's sound or importance.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel("NOTIFICATION_CONSTANTS_CHANNEL_ID", "channelName", NotificationManager.IMPORTANCE_HIGH);
                        mChannel.setSound(null, null);
                        mNM.createNotificationChannel(mChannel);
                    }
                    Intent dismissIntent = new Intent();
                    dismissIntent.setAction(ActionNames.ACTION_DISMISS);
                    PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The theme color stored under "app_theme_color" is used, with steelBlue as
                    // the fallback.
                    int color = prefs.getInt("app_theme_color", ContextCompat.getColor(context, R.color.steelBlue));
                    // Same look as the package-refresh notifications: a timestamp five seconds
                    // back, max priority, alert only once, and removal on tap.
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_CONSTANTS_CHANNEL_ID").setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.calendar_icon)).setContentTitle(context.getResources().getString(R.string.app_name)).setContentText(eventName).setSmallIcon(R.drawable.call_ntfy).setColor(color).setWhen(System.currentTimeMillis() - 5000).setPriority(NotificationCompat.PRIORITY_MAX).setOnlyAlertOnce(true).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(eventName));
                    builder.setContentIntent(PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    if (mNM != null) {
                        // Under the event's id, as the package and refresh receivers post it.
                        mNM.notify((int) id, builder.build());
                    }
                } else {
                    NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    final Intent mainActivityIntent = new Intent(context, MainActivity.class);
                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // In this branch the PendingIntent is built before the builder. The
                    // notification sets no explicit time, so its post time is shown.
                    PendingIntent mainIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        NotificationChannel mChannel = new NotificationChannel("NOTIFICATION_CONSTANTS_CHANNEL_ID", "channelName", NotificationManager.IMPORTANCE_HIGH);
                        mChannel.setSound(null, null);
                        mNM.createNotificationChannel(mChannel);
                    }
                    int color = prefs.getInt("app_theme_color", ContextCompat.getColor(context, R.color.steelBlue));
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_CONSTANTS_CHANNEL_ID").setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.calendar_icon)).setContentTitle(context.getResources().getString(R.string.app_name)).setContentText(eventName).setSmallIcon(R.drawable.call_ntfy).setColor(color).setPriority(NotificationCompat.PRIORITY_MAX).setOnlyAlertOnce(true).setStyle(new NotificationCompat.BigTextStyle().bigText(eventName)).setAutoCancel(true).setContentIntent(mainIntent);

                    if (mNM != null) {
                        // The long id is narrowed to int, which keeps only its low 32 bits, so ids
                        // beyond int range could share a notification slot.
                        mNM.notify((int) id, builder.build());
                    }
                }
            }
            if (eventsDb == null || !eventsDb.getIsOriginalEvent()) {
                // No alarm screen opens to release the wake lock.
                WakeLocker.release();
            }
        }
    }

}
