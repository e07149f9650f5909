/*
 * Shows a full-screen alarm over the lock screen, turning the screen on and displaying today's
 * date, the current time and the event name taken from the ALARM_MESSAGE extra. It then plays the
 * chosen alarm sound. Dismissal goes through the ACTION_DISMISS broadcast, which this activity
 * both sends from its button and listens for, so any sender of that broadcast closes it. onDestroy
 * stops the sound and unregisters the receiver.
 */
package com.solsarix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsarix.R;
import com.solsarix.constants.ActionNames;
import com.solsarix.constants.ContextConstants;
import com.solsarix.util.AndroidUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LockScreenActivity extends BaseCEActivity {

    private SimpleDateFormat dateFormat;

    private Ringtone currentRingtone;

    public LockScreenActivity() {
        // The locale from ContextConstants sets the language of the full weekday and month names.
        dateFormat = new SimpleDateFormat("EEEE, MMMM d yyyy", ContextConstants.currentCountry);
    }

    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver dismissAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ActionNames.ACTION_DISMISS)) {
                LockScreenActivity.this.finish();
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags show the window over the keyguard, wake the screen and keep it on; they are
        // deprecated on newer platforms, hence the suppression.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.lock_sceen);

        setActionBarColor();

        // Stays empty when the activity is started without extras.
        String eventName="";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            eventName= bundle.getString("ALARM_MESSAGE");
        }

        TextView date = findViewById(R.id.lock_date);
        date.setText(dateFormat.format(AndroidUtil.getCurrentDate()));

        TextView eventTitle = findViewById(R.id.event_title);
        eventTitle.setText(eventName);

        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        String hourValue = hour + "";
        String minValue = minute + "";

        // Zero-pads single digits, so 7 hours and 5 minutes show as 07 : 05.
        if (hour < 10) {
            hourValue = "0" + hour;
        }
        if (minute < 10) {
            minValue = "0" + minute;
        }

        TextView time = findViewById(R.id.alarm_time);
        String dateTime = hourValue + " : " + minValue;

        time.setText(dateTime);

        ImageView dismissButton = findViewById(R.id.lock_dismiss_alarm);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The broadcast reaches every registered receiver, this activity's own included.
                // CLEAR_TOP then brings MainActivity forward and removes any activities above an
                // existing instance of it.
                sendBroadcast(new Intent(ActionNames.ACTION_DISMISS));
                Intent i = new Intent(LockScreenActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The default sound is the first alarm_sound_values entry, resolved to a raw resource id.
        // A stored value equal to that id becomes an android.resource URI. Any other value is
        // parsed as a URI itself, and plays the default sound when it can't be opened.
        int resId = getResources().getIdentifier(getResources().getStringArray(R.array.alarm_sound_values)[0], "raw", getPackageName());
        String selectedAlarmSound = prefs.getString("alarm_sound", "" + resId);
        if(selectedAlarmSound.equals("" + resId)) {
            currentRingtone = RingtoneManager.getRingtone(this, Uri.parse("android.resource://" + getPackageName() + "/" + selectedAlarmSound));
        } else {
            currentRingtone = RingtoneManager.getRingtone(this, Uri.parse(selectedAlarmSound));
        }
        // Falls back to the default sound when no ringtone could be obtained from the stored URI.
        if (currentRingtone == null) {
            currentRingtone = RingtoneManager.getRingtone(this, Uri.parse("android.resource://" + getPackageName() + "/" + resId));
        }
        currentRingtone.play();

        IntentFilter filter = new IntentFilter(ActionNames.ACTION_DISMISS);
        registerReceiver(dismissAlarmReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the sound only if it is still playing.
        if(currentRingtone != null && currentRingtone.isPlaying()) {
            currentRingtone.stop();
        }

        unregisterReceiver(dismissAlarmReceiver);
    }
}
