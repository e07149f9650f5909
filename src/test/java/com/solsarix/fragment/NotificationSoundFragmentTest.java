/*
 * Robolectric tests of the settings screen that SettingsActivity hosts. They cover a theme colour
 * reaching the action bar, a font change relaunching the app, a CSV backup shared through the
 * app's file provider and restored from it, and a picked alarm sound being stored. They also cover
 * device calendar and contact birthday events being copied into the event store when the sync
 * switches turn on. openSettings must run before any helper that reads settings or controller, and
 * calling it again replaces both. Sync tests register the platform calendar provider, insert
 * device rows with deviceEvent, count scheduled jobs with pendingJobs and run the service's work
 * directly with runSync.
 */
package com.solsarix.fragment;

import static com.solsarix.TestSupport.alarmedEventIds;
import static com.solsarix.TestSupport.dao;
import static com.solsarix.TestSupport.startMain;
import static com.solsarix.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.CalendarContract;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.calendar.CalendarProvider2;
import com.jaredrummler.android.colorpicker.ColorPreference;
import com.solsarix.R;
import com.solsarix.activity.MainActivity;
import com.solsarix.activity.SettingsActivity;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.service.BirthdaySyncCalendarService;
import com.solsarix.service.SyncCalendarService;
import com.solsarix.util.AndroidUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.threeten.bp.LocalDate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationSoundFragmentTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final LocalDate today = LocalDate.now();

    /**
     * Set by openSettings. backup and pickBackup read settings to find the intents it started, and
     * the restore test ends the activity through controller.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void forgetEarlierTestsApps() {
        // FileProvider and JobIntentService keep process-wide caches that outlive each test's app.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    private NotificationSoundFragment openSettings() {
        // setup() takes the activity through create, start and resume, and idling then lets the
        // fragment transaction run, so the settings fragment sits in android.R.id.content.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return (NotificationSoundFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(NotificationSoundFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the preference's click listener directly rather than going through the preference
        // screen.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void mainMenuOpensSettingsWhereThemeColourReachesTheActionBarAndAFontRelaunches() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.settings);
        // Robolectric records the started intent without launching it, so the test then builds
        // SettingsActivity itself.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        NotificationSoundFragment fragment = openSettings();
        ((ColorPreference) fragment.findPreference("app_theme_color")).onColorSelected(0, Color.RED);
        // onColorSelected above acts as the picker's callback, and the container's private
        // background field is read by reflection to confirm it turned red.
        Object bar = settings.findViewById(androidx.appcompat.R.id.action_bar_container);
        assertEquals(Color.RED, ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());

        ((android.preference.ListPreference) fragment.findPreference("calendar_fonts")).setValue("serif");
        // Setting the font value restarts the app: the next started intent targets the package's
        // launch component.
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(), relaunch.getComponent());
    }

    /** Backs up through the settings and returns the shared CSV's Uri. */
    private Uri backup(NotificationSoundFragment fragment) {
        // Granting both storage permissions keeps the backup from stopping at a permission
        // request.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(fragment, "backup");
        // The backup starts a chooser that wraps the share intent in EXTRA_INTENT, and the CSV Uri
        // travels as that intent's EXTRA_STREAM.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private List<String> lines(Uri uri) throws Exception {
        List<String> lines = new ArrayList<>();
        // Reading through the content resolver goes through the file provider, the way a receiving
        // app would.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(uri)))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void backupWritesTheUserEventsToACsvSharedThroughTheProvider() throws Exception {
        store("Dentist", today, "9:30", true);
        Event holiday = store("Holiday", today, null, false);
        // Holiday is marked as an admin event, and the two-line result shows that only the header
        // and Dentist were written.
        holiday.setAdminEvent(true);
        dao().update(holiday);

        Uri uri = backup(openSettings());
        assertEquals("com.solsarix.provider", uri.getAuthority());
        // The file name ends in a dash, the date string from getCurrentDateInFormat, and .csv.
        assertTrue(uri.getPath().endsWith("-" + AndroidUtil.getCurrentDateInFormat() + ".csv"));
        List<String> lines = lines(uri);
        assertEquals(2, lines.size());
        // The header holds quoted column names beginning with id, title and startDate. The restore
        // test later rejects a file whose header stops at title.
        assertTrue(lines.get(0).startsWith("\"id\",\"title\",\"startDate\""));
        assertTrue(lines.get(1).contains("\"Dentist\""));
        assertTrue(lines.get(1).contains("\"9:30\""));
    }

    /** Opens the restore picker and picks the given file in it. */
    private void pickBackup(NotificationSoundFragment fragment, Uri uri) {
        click(fragment, "restore");
        // The restore picker is started for a result, and this answers it with RESULT_OK and the
        // file as data, as if the user had picked it.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void restore(NotificationSoundFragment fragment, Uri uri) throws Exception {
        pickBackup(fragment, uri);
        // Each round waits 10 ms and idles the main looper so the restore's posted completion can
        // run, and the loop gives up after 200 rounds, about two seconds, if the completion toast
        // never appears.
        for (int i = 0; i < 200 && !"Restore Completed".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void restoreAddsTheMissingEventsSetsTheirAlarmsAndRelaunches() throws Exception {
        Event flight = store("Flight", today.plusDays(3), "6:30", true);
        store("Gym", today.plusDays(5), null, true);
        NotificationSoundFragment fragment = openSettings();
        Uri uri = backup(fragment);
        // Only Flight goes missing while Gym stays, so the restore must add Flight back without
        // duplicating Gym.
        dao().delete(flight);

        restore(fragment, uri);
        assertEquals("Restore Completed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, dao().queryBuilder().where(EventDao.Properties.Title.eq("Gym")).count());
        Event restored = dao().queryBuilder().where(EventDao.Properties.Title.eq("Flight")).unique();
        assertEquals(flight.getStartDate(), restored.getStartDate());
        // The alarm is registered for the restored Flight row and no other.
        assertEquals(List.of(restored.getId()), alarmedEventIds());
        // After the restore, the app relaunches through its launch component.
        assertEquals(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(),
                shadowOf(context).getNextStartedActivity().getComponent());

        // A CSV whose header has only id and title is rejected with a toast, and the event count
        // stays at 2.
        File wrong = new File(Environment.getExternalStorageDirectory(), "notes.csv");
        try (FileWriter writer = new FileWriter(wrong)) {
            writer.write("\"id\",\"title\"\n");
        }
        pickBackup(fragment, Uri.fromFile(wrong));
        assertEquals("Please select Valid File", ShadowToast.getTextOfLatestToast());
        assertEquals(2, dao().count());

        dao().delete(restored);
        List<Runnable> running = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the restore can start, the activity can
        // be destroyed, and only then does the work execute.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        pickBackup(fragment, uri);
        controller.pause().stop().destroy();
        // The restore still completes, shows its toast and relaunches the app after the settings
        // screen is gone.
        running.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Restore Completed", ShadowToast.getTextOfLatestToast());
        assertEquals(2, dao().count());
        assertEquals(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(),
                shadowOf(context).getNextStartedActivity().getComponent());
    }

    @Test
    public void aPickedAlarmSoundIsStored() {
        NotificationSoundFragment fragment = openSettings();
        // This preference goes through performClick, which starts the ringtone picker for a
        // result.
        fragment.findPreference("alarm_sound").performClick(fragment.getPreferenceScreen());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // The picked ringtone Uri is saved as a string under the preference's key in the default
        // shared preferences.
        assertEquals(sound.toString(), PreferenceManager.getDefaultSharedPreferences(context).getString("alarm_sound", ""));
    }

    /** Puts a calendar with one event into the device's calendar stand-in. */
    private static void deviceEvent(long calendarId, String calendar, String title, long start, boolean alarm) {
        // Each call inserts its own calendar row with the given id and display name, then one
        // event in it that lasts an hour (3,600,000 ms).
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars._ID, calendarId);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendar);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
        values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, start + 3600000);
        values.put(CalendarContract.Events.HAS_ALARM, alarm);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    private static int pendingJobs() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().size();
    }

    /** Runs an enqueued sync as its job would. */
    private static void runSync(Class<? extends JobIntentService> service) {
        // onHandleWork is protected, so it is called by reflection on a created service, and the
        // idle afterwards runs whatever it posted to the main thread.
        Object instance = Robolectric.buildService(service).create().get();
        ReflectionHelpers.callInstanceMethod(instance, "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().setData(Uri.parse("READ_CALENDAR"))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void calendarSyncCopiesDeviceEventsOnceAndOffDeletesOnlyTheCopies() throws Exception {
        // Registers the platform calendar provider under the calendar authority, so the sync reads
        // the events inserted below.
        Robolectric.setupContentProvider(CalendarProvider2.class, CalendarContract.AUTHORITY);
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Local midnight of today plus 12 hours, so the copy's alarm time comes out as 12:00.
        long noon = AndroidUtil.getCurrentDate(today).getTime() + 12 * 3600000L;
        deviceEvent(1, "Work", "Team lunch", noon, true);
        deviceEvent(2, "Holidays in Spain", "Fiesta", noon, false);
        store("Own event", today, null, true);
        MainActivity main = startMain();

        NotificationSoundFragment fragment = openSettings();
        ((SwitchPreference) fragment.findPreference("app_sync_events")).setChecked(true);
        // The permission is already granted, so switching on schedules one job at once.
        assertEquals(1, pendingJobs());
        runSync(SyncCalendarService.class);
        // A second run must not copy again, because unique() below fails if two Team lunch rows
        // exist.
        runSync(SyncCalendarService.class);

        Event copy = dao().queryBuilder().where(EventDao.Properties.Title.eq("Team lunch")).unique();
        // The copy's start date is today's midnight, while the noon start shows up only in its
        // alarm time.
        assertEquals(AndroidUtil.getCurrentDate(today), copy.getStartDate());
        assertEquals("12:00", copy.getAlarmTime());
        // Fiesta, from the "Holidays in Spain" calendar, is not copied.
        assertEquals(0, dao().queryBuilder().where(EventDao.Properties.Title.eq("Fiesta")).count());
        // The main screen, started before the sync, lists both Own event and the copy, so it
        // refreshed.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.eventList)).getAdapter().getItemCount());

        ((SwitchPreference) fragment.findPreference("app_sync_events")).setChecked(false);
        // Turning sync off deletes the copy and keeps the user's own event.
        assertEquals(1, dao().count());
        assertEquals("Own event", dao().loadAll().get(0).getTitle());
    }

    @Test
    public void birthdaySyncCopiesEveryContactBirthdayOfTheComingYearAndOffDeletesThem() {
        Robolectric.setupContentProvider(CalendarProvider2.class, CalendarContract.AUTHORITY);
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Eleven months ahead lies inside the coming year, and Carl's birthday today sits at its
        // start.
        LocalDate birthday = today.plusMonths(11);
        deviceEvent(3, "Contacts", "Anna's birthday", AndroidUtil.getCurrentDate(birthday).getTime(), false);
        deviceEvent(4, "Contacts", "Ben's birthday", AndroidUtil.getCurrentDate(birthday).getTime(), false);
        deviceEvent(5, "Contacts", "Carl's birthday", AndroidUtil.getCurrentDate(today).getTime(), false);
        deviceEvent(1, "Work", "Team lunch", AndroidUtil.getCurrentDate(birthday).getTime(), false);
        store("Dentist", today, null, true);

        NotificationSoundFragment fragment = openSettings();
        ((SwitchPreference) fragment.findPreference("app_sync_events")).setChecked(true);
        ((SwitchPreference) fragment.findPreference("birthday_sync_events")).setChecked(true);
        // Each switch schedules one job, but only the birthday service is then run, twice.
        assertEquals(2, pendingJobs());
        runSync(BirthdaySyncCalendarService.class);
        runSync(BirthdaySyncCalendarService.class);

        Event copy = dao().queryBuilder().where(EventDao.Properties.Title.eq("Anna's birthday")).unique();
        assertEquals(AndroidUtil.getCurrentDate(birthday), copy.getStartDate());
        // The copied row carries a non-zero birthday event id.
        assertTrue(copy.getBirthdayEventId() != 0);
        // After two runs, Dentist and the copies make four rows.
        assertEquals(4, dao().count());

        ((SwitchPreference) fragment.findPreference("birthday_sync_events")).setChecked(false);
        // Switching birthday sync off leaves Dentist as the only row.
        assertEquals("Dentist", dao().loadAll().get(0).getTitle());
        assertEquals(1, dao().count());
    }

    @Test
    public void syncAsksForThePermissionStartsWhenGrantedAndSwitchesOffWhenDenied() {
        NotificationSoundFragment fragment = openSettings();
        SwitchPreference sync = (SwitchPreference) fragment.findPreference("app_sync_events");
        sync.setChecked(true);
        // Without the permission, switching on requests READ_CALENDAR from the activity and
        // schedules nothing yet.
        String[] permissions = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CALENDAR, permissions[0]);
        assertEquals(0, pendingJobs());

        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR);
        // A granted result under request code 1003 keeps the switch on and schedules its job.
        settings.onRequestPermissionsResult(1003, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(sync.isChecked());
        assertEquals(1, pendingJobs());

        shadowOf(context).denyPermissions(Manifest.permission.READ_CALENDAR);
        // Reopening settings creates a new activity and fragment, and the denied result under code
        // 1007 must turn the birthday switch back off without scheduling anything more.
        SwitchPreference birthdays = (SwitchPreference) openSettings().findPreference("birthday_sync_events");
        birthdays.setChecked(true);
        // The permissions array from the first request is reused only as the result's argument.
        settings.onRequestPermissionsResult(1007, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(birthdays.isChecked());
        assertEquals(1, pendingJobs());
    }
}
