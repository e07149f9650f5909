/*
 * A started, unbound service that reschedules today's alarms every five minutes. From API 26 it
 * enters the foreground at creation with a silent channel. Each onStartCommand replaces the Timer,
 * and the Timer's task hands work to the main looper, where the day's events are queried. Original
 * events with a non-empty alarm time are passed to AndroidUtil.setAlarm without the time-of-day
 * test used at boot.
 */
package com.solsarix.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.solsarix.ApplicationLoader;
import com.solsarix.R;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.util.AndroidUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {
    /**
     * The Timer is shared between onStartCommand, which replaces it, and onDestroy, which cancels
     * it.
     */
    private Timer timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means clients cannot bind, so the service runs only through start
        // commands.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From API 26, a started background service must call startForeground soon after starting,
        // so this is done in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // IMPORTANCE_NONE keeps the required foreground notification from appearing in the
            // shade.
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";

            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle("")
                    .setAutoCancel(true)
                    .setContentText("")
                    .build();
            // Foreground notification id 1 uses an empty builder on the silent channel.
            startForeground(1, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The handler is bound to the main looper, so every run of the task executes on the UI
        // thread, including the database query.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each onStartCommand replaces the earlier Timer, so repeated starts still run the task
        // once per period; onDestroy cancels the last one.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread, and posting moves the work
                // onto the main thread.
                handler.post(new Runnable() {
                    public void run() {
                        List<Event> eventsDbList = ApplicationLoader.getApplication(ApplicationLoader.getAppContext()).getDaoSession().getEventDao().queryBuilder()
                                .where(EventDao.Properties.StartDate.eq(AndroidUtil.getCurrentDate(CalendarDay.today().getDate())))
                                .list();
                        Log.e(getClass().getSimpleName() + "eventsDbList size", +eventsDbList.size() + "");

                        if (eventsDbList.size() > 0)
                            for (Event event : eventsDbList) {
                                Log.e(getClass().getSimpleName() + "eventsDb time", event.getAlarmTime() + "  " + event.getEventTime());
                                if (event != null) {
                                    // Only original events with a non-empty alarm time are passed
                                    // on. Other events are logged and skipped.
                                    if (event.getIsOriginalEvent()) {
                                        if (event.getAlarmTime() != null && !event.getAlarmTime().equals(""))
                                            AndroidUtil.setAlarm(event, 0);
                                    }
                                }
                            }
                    }
                });
            }
        };
        // The first run comes 5000 ms after the start command, then every 300000 ms. A fixed rate
        // means a late run is followed by catch-up runs.
        timer.scheduleAtFixedRate(doAsynchronousTask, 5000, 5 * DateUtils.MINUTE_IN_MILLIS); // execute every 5 minutes
        // START_STICKY has the system recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

}
