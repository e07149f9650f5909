/*
 * Full-screen alarm screen that can show over the lock screen. It refreshes the calendar widget
 * and reads the alarm's time, name and id from the launching intent. It then shows a
 * non-cancelable AlarmScreenDialog with those values while the alarm sound plays. When the
 * dialog's listener fires, the sound stops, the wake lock is released, the AlarmSettingReceiver
 * broadcast for this id is cancelled and the activity finishes.
 */
package com.solsarix.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.solsarix.ApplicationLoader;
import com.solsarix.R;
import com.solsarix.database.Event;
import com.solsarix.fragment.AlarmScreenDialog;
import com.solsarix.receiver.AlarmSettingReceiver;
import com.solsarix.util.WakeLocker;
import com.solsarix.widget.CalendarWidget;

import java.util.Calendar;

public class AlarmActivity extends FragmentActivity {

    private String date;

    private long id;
    private String name;
    private String eventDescription;
    /**
     * Replaced by the "time" extra split on colons, for example "07:30" gives {"07", "30"}; when
     * that extra is absent it keeps its two null slots.
     */
    private String[] times = new String[2];
    private MediaPlayer mMediaPlayer;
    Ringtone currentRingtone;
    private Event eventDb;

    private AlarmManager manager;
    private PendingIntent pendingIntent;

    public AlarmActivity() {
        name = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the alarm appear and turn the screen on while the device is locked, and
        // keep the screen on while the dialog is up.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ComponentName thisWidget = new ComponentName(this, CalendarWidget.class);

        // Calls onUpdate directly with every placed widget id, so the widget redraws now instead
        // of waiting for a system update.
        CalendarWidget widget = new CalendarWidget();
        widget.onUpdate(this, AppWidgetManager.getInstance(this), AppWidgetManager.getInstance(this).getAppWidgetIds(thisWidget));

        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getStringExtra("time") != null)
                times = intent.getStringExtra("time").split(":");
            name = intent.getStringExtra("name");
            // Defaults to 0 when the extra is missing; it is also used below, cast to int, as the
            // PendingIntent request code.
            id = intent.getLongExtra("id", 0L);
        }
        final Calendar calToday = Calendar.getInstance();
        calToday.setTimeInMillis(System.currentTimeMillis());
        manager = (AlarmManager) ApplicationLoader.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // The action, receiver class and request code together identify the PendingIntent, so they
        // must equal those used when the alarm was set for the cancel in the listener to take
        // effect.
        Intent myIntent = new Intent(this.getPackageName() + ".reciever.alarmactivity");
        Log.e("pkg", this.getPackageName() + ".reciever.alarmactivity");
        myIntent.setClass(ApplicationLoader.getAppContext(), AlarmSettingReceiver.class);

        // FLAG_UPDATE_CURRENT returns the existing matching PendingIntent with its extras
        // replaced, rather than a separate one.
        pendingIntent = PendingIntent.getBroadcast(ApplicationLoader.getAppContext(), (int) id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmScreenDialog dialog = new AlarmScreenDialog();
        Bundle bundle = new Bundle();
        // The dialog receives the raw "times", "time" and "date" extras, not the split times
        // array.
        bundle.putString("times", getIntent().getStringExtra("times"));
        bundle.putString("time", getIntent().getStringExtra("time"));
        bundle.putString("date", getIntent().getStringExtra("date"));
        bundle.putString("event_name", name);

        dialog.setArguments(bundle);

        // Because the dialog is not cancelable, the alarm can only be dismissed through the
        // listener callback.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), getString(R.string.choose_alarm));

        // mMediaPlayer is created at the start of playSound, which is called just below, and it is
        // released here whether or not it played.
        dialog.setListener(() -> {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            if (currentRingtone != null) {
                //Stop Sound
                if (currentRingtone.isPlaying())
                    currentRingtone.stop();
            }
            dialog.dismiss();
            WakeLocker.release();

            // Removes any alarm still registered with this PendingIntent, so AlarmSettingReceiver
            // is not fired for it again.
            manager.cancel(pendingIntent);

            finish();
        });

        playSound();
    }


    /**
     * A stored URI containing "internal" but not the package name plays as a system ringtone.
     * When that can't be opened, or for any other value, a stored URI of one of the app's own
     * sounds (it holds the package name) plays, and else, as for the empty default, the first
     * alarm_sound_values entry as a raw resource. Any exception is printed and no sound plays.
     */
    private void playSound() {
        // Created so the dialog listener has a player to stop and release; the sound itself plays
        // through currentRingtone.
        mMediaPlayer = new MediaPlayer();
        try {
            String soundValue = PreferenceManager.getDefaultSharedPreferences(this).getString("alarm_sound", "");
            Log.e("soundValue", "======= " + soundValue);
            if (!soundValue.contains(this.getPackageName()) && soundValue.contains("internal")) {
                Log.e("play ringtone", "======= " + soundValue);
                currentRingtone = RingtoneManager.getRingtone(this, Uri.parse(soundValue));
            }
            if (currentRingtone == null) {
                // The first alarm_sound_values entry is used as a raw resource name; getIdentifier
                // returns 0 when no such resource exists, giving a URI that ends in /0.
                String uri = getResources().getStringArray(R.array.alarm_sound_values)[0];
                int checkExistence = getResources().getIdentifier(uri, "raw", this.getPackageName());
                Log.e("checkExistence", "======= " + checkExistence);
                String mediaUri = "android.resource://" + getPackageName() + "/" + checkExistence;
                Log.e("play raw sound", "======= " + mediaUri);
                // A stored value that contains the package name is used as it is; otherwise,
                // including the empty default, the raw-resource URI built above is used.
                currentRingtone = RingtoneManager.getRingtone(this, Uri.parse(soundValue.contains(getPackageName()) ? soundValue : mediaUri));
            }

            currentRingtone.play();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
