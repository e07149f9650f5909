/*
 * Posts a notification for each event whose start or end falls within the range
 * AndroidUtil.getDailyDateRange gives for the current date. A timestamp in a named preferences
 * file records the last run, and the method returns before querying if that stamp is today. The
 * stamp is rewritten after the loop even when nothing matched, so an empty day still counts as
 * done. Notifications use their own default-importance channel and open the app's launch activity.
 */
package com.solsarix.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solsarix.ApplicationLoader;
import com.solsarix.R;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.util.AndroidUtil;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * Shows a notification for each event that starts or ends within the range returned by getDailyDateRange,
 * at most once a day.
 */

public class DailyAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "DailyAlarmReceiver";
    private SharedPreferences sharedPref;

    @Override
    public void onReceive(Context context, Intent intent) {

        notifyEventsUser(context);
    }

    /**
     * shows notification if not already shown today.
     */
    private void notifyEventsUser(final Context context) {
        // The once-a-day stamp is kept in this named file; the theme color comes from the default
        // preferences, as the settings store it.
        sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The default of 0 is the epoch, which isToday rejects, so the very first run goes ahead.
        long lastNotificationTime = sharedPref.getLong("last_notified_time", 0);
        boolean shown = DateUtils.isToday(lastNotificationTime);
        if (shown) {
            return;
        }

        // The raw Pair's first and second values are passed as the range bounds. Both bounds are
        // inclusive, as SQL BETWEEN is.
        Pair dateRange = AndroidUtil.getDailyDateRange(AndroidUtil.getCurrentDate());
        QueryBuilder<Event> builder = ApplicationLoader.getApplication(context).getDaoSession().getEventDao().queryBuilder();
        // An event matches if either its start or its end lies in the range. An event with both
        // inside is still listed once.
        builder.whereOr(EventDao.Properties.StartDate.between(dateRange.first, dateRange.second),
                EventDao.Properties.EndDate.between(dateRange.first, dateRange.second));
        Query<Event> query = builder.build();
        List<Event> eventsList = query.list();
        Log.i(TAG, "eventsList size= " + eventsList.size());

        int color = PreferenceManager.getDefaultSharedPreferences(context).getInt("app_theme_color", ContextCompat.getColor(context, R.color.steelBlue));
        // Before Lollipop, calendar_icon is used as the small icon instead of call_ntfy.
        int smallIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.call_ntfy : R.drawable.calendar_icon;

        // "events_channel" is separate from the other receivers' silent channel and has default
        // importance. Creating it again on later runs leaves the existing channel as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("events_channel", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        for (int i = 0; i < eventsList.size(); i++) {
            Event currentEvent = eventsList.get(i);
            String evtTitle = currentEvent.getTitle();
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, "events_channel")
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(evtTitle)
                            .setSmallIcon(smallIcon)
                            .setColor(color)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(evtTitle));

// Opens the app's launch activity
            Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(ApplicationLoader.getAppContext().getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
            // PendingIntent to the launch activity.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            Notification notification = mBuilder.build();
            // These ids share the app's notification id space with the event-id notifications
            // posted by the other receivers, so a list position equal to an event id replaces that
            // notification.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Ids run 0 to n-1 by list position, so a later run replaces notifications at the same
            // positions.
            mNotificationManager.notify(i, notification);
        }

        // Reached only after every event has been posted. apply() writes the stamp in the
        // background.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_notified_time", new Date().getTime());
        editor.apply();

    }
}
