/*
 * Follows an alarm from scheduling to dismissal under Robolectric. An event is stored, its alarm
 * is set through AndroidUtil.setAlarm and fired from the shadow AlarmManager, and then the
 * notification, the started AlarmActivity, its dialog and its ringtone are checked. The shadow
 * media player has to accept data sources, and the ring stream needs volume, before anything
 * plays; the @Before method arranges both for every test. Further tests cover the chosen alarm
 * sound, an event that is not original, and the lock-screen activity's dismiss button.
 */
package com.solsarix.activity;

import static com.solsarix.TestSupport.alarmedEventIds;
import static com.solsarix.TestSupport.notificationTexts;
import static com.solsarix.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solsarix.R;
import com.solsarix.constants.ActionNames;
import com.solsarix.constants.ContextConstants;
import com.solsarix.database.Event;
import com.solsarix.util.AndroidUtil;
import com.solsarix.util.WakeLocker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.threeten.bp.LocalDate;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    /**
     * Robolectric gives each test a fresh application, and these fields are built per test
     * instance, so the shadow alarm manager starts with no alarms.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));

    @Before
    public void soundsPlay() {
        // Every data source gets media info of 1000 ms duration with no preparation delay, so any
        // ringtone can prepare and play. The sound test below replaces this provider and returns
        // null for sources that should fail to open.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Sets the ring stream to level 5 before any tone plays; flag 0 asks for no volume UI.
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    /** Sets the event's alarm and lets it fire. */
    private void fire(Event event) {
        // peekNextScheduledAlarm returns the earliest pending alarm. Each test sets only this
        // event's alarm before firing, so that alarm is the one delivered.
        AndroidUtil.setAlarm(event, 0);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The fired PendingIntent reaches the receiver, but anything posted to the main thread
        // runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void swipe(ListView list, float fromX, float toX) {
        // The three events share one down time and step 10 ms apart, at y 10 and then 12. Two
        // swipes therefore differ only in their x start and end. The last argument of obtain is
        // the meta state.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, 12, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 12, 0));
    }

    @Test
    public void firedAlarmOpensTheAlarmScreenAndASwipeEndsIt() {
        // Dated tomorrow so the 6:30 alarm time lies ahead of the clock on any run.
        Event event = store("Board meeting", LocalDate.now().plusDays(1), "6:30", true);
        fire(event);

        assertEquals("[Board meeting]", notificationTexts().toString());
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is looked up by a tag equal to the text of the choose_alarm string
        // resource.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.choose_alarm));
        assertEquals("Board meeting", ((TextView) dialog.getDialog().findViewById(R.id.tv_event_name)).getText().toString());
        // The stored "6:30" is expected in 12-hour form with an AM marker.
        assertEquals("6:30 AM", ((TextView) dialog.getDialog().findViewById(R.id.tv_time)).getText().toString());
        String date = new SimpleDateFormat("MMMM dd, yyyy", ContextConstants.currentCountry).format(event.getStartDate());
        // Only the part after ", " is compared; the text before it is not checked. The date is
        // formatted in the same locale, ContextConstants.currentCountry, as the screen uses.
        assertTrue(((TextView) dialog.getDialog().findViewById(R.id.tv_date)).getText().toString().endsWith(", " + date));

        Ringtone sound = ReflectionHelpers.getField(activity, "currentRingtone");
        assertTrue(sound.isPlaying());
        // A second alarm is set before swiping, so the empty alarm list checked afterwards shows
        // that dismissing removes it.
        AndroidUtil.setAlarm(event, 0);
        ListView list = dialog.getDialog().findViewById(R.id.listview);
        // A leftward move from x 100 to 20 must leave the activity open. Only the rightward move
        // from 20 to 200 dismisses it, which also stops the tone and clears the static wake lock.
        swipe(list, 100, 20);
        assertFalse(activity.isFinishing());
        swipe(list, 20, 200);
        assertTrue(activity.isFinishing());
        assertTrue(alarmedEventIds().isEmpty());
        assertFalse(sound.isPlaying());
        assertNull(ReflectionHelpers.getStaticField(WakeLocker.class, "wakeLock"));
    }

    @Test
    public void theChosenSoundPlaysAndOneThatCannotBeOpenedGivesWayToTheBundledOne() {
        // Only sources starting with "android.resource" get media info; any other source yields
        // null and so behaves as a sound that cannot be opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> ReflectionHelpers.<String>getField(source, "dataSource")
                .startsWith("android.resource") ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        String bundled = "android.resource://com.solsarix/raw/alarm_tone";
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("alarm_sound", bundled).commit();
        fire(store("Run", LocalDate.now().plusDays(1), "6:30", true));
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
        Ringtone sound = ReflectionHelpers.getField(alarm, "currentRingtone");
        assertEquals(bundled, sound.getUri().toString());

        // With the preference pointing at a content URI this provider rejects, rebuilding the
        // activity from the same intent must still leave a tone playing. A LockScreenActivity
        // built afterwards is expected to play a tone too.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("alarm_sound", "content://media/internal/audio/media/9").commit();
        alarm = Robolectric.buildActivity(AlarmActivity.class, alarm.getIntent()).setup().get();
        assertTrue(ReflectionHelpers.<Ringtone>getField(alarm, "currentRingtone").isPlaying());
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertTrue(ReflectionHelpers.<Ringtone>getField(lock, "currentRingtone").isPlaying());
    }

    @Test
    public void firedAlarmOfAnEventThatIsNotOriginalOnlyNotifies() {
        // The last argument, false, stores the event as not original. Its fired alarm must post
        // the notification but start no activity.
        Event event = store("Synced call", LocalDate.now().plusDays(1), "7:00", false);
        fire(event);
        assertEquals("[Synced call]", notificationTexts().toString());
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void lockScreenShowsTheAlarmAndItsButtonDismissesIt() {
        Intent intent = new Intent(context, LockScreenActivity.class).putExtra("ALARM_MESSAGE", "Take pills");
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
        assertEquals("Take pills", ((TextView) activity.findViewById(R.id.event_title)).getText().toString());
        assertEquals(new SimpleDateFormat("EEEE, MMMM d yyyy", ContextConstants.currentCountry).format(new Date()),
                ((TextView) activity.findViewById(R.id.lock_date)).getText().toString());
        // The clock text is checked only for its shape, two digits, " : ", two digits, because its
        // value depends on the current time.
        assertTrue(((TextView) activity.findViewById(R.id.alarm_time)).getText().toString().matches("\\d\\d : \\d\\d"));

        activity.findViewById(R.id.lock_dismiss_alarm).performClick();
        // The dismiss click must start MainActivity, finish this activity and send ACTION_DISMISS
        // as the first recorded broadcast.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(ActionNames.ACTION_DISMISS, shadowOf(context).getBroadcastIntents().get(0).getAction());
    }
}
