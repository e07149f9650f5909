/*
 * A preferences screen for a calendar app that loads its items from XML and reacts to their
 * changes, clicks, permission results and activity results. A change listener, registered only
 * while the screen is resumed, recolours the bar and widgets, relaunches the app for a new font,
 * and adds each theme, colour or font change to the stored INCREMENT_USED_FEATURE count. The two
 * sync switches either enqueue a sync service once READ_CALENDAR is held or delete the matching
 * synced events. Backup writes events to a CSV file and shares it. Restore picks a CSV, checks its
 * name, then RestoreTask imports it off the main thread and relaunches the app.
 */
package com.solsarix.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.solsarix.ApplicationLoader;
import com.solsarix.R;
import com.solsarix.activity.BaseCEActivity;
import com.solsarix.csv.CSVReader;
import com.solsarix.csv.CSVWriter;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.receiver.AlarmSettingReceiver;
import com.solsarix.service.BirthdaySyncCalendarService;
import com.solsarix.service.SyncCalendarService;
import com.solsarix.util.AdmobInterstitial;
import com.solsarix.util.AndroidUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class NotificationSoundFragment extends PreferenceFragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Request code for the image chooser. onActivityResult stores the picked path under
     * PATH_BG_IMG or unchecks the switch.
     */
    private static final int SELECT_PICTURE = 101;
    // Not 100: the alarm-sound RingtonePreference picks its sound under the first code that the
    // PreferenceManager hands out, which is 100.
    private static final int SELECT_BACKUP = 1008;
    /**
     * Kept in a field so that onPause unregisters the very instance that onResume registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private SharedPreferences prefs;
    private SwitchPreference bgImgPref;
    private SwitchPreference syncServicePref;
    private SwitchPreference birthdayPref;
    private ApplicationLoader application;
    /**
     * Names the storage action to run once permissions are held, "backup" or "restore". The click
     * listeners set it, and requestWritePermissionStorage and onRequestPermissionsResult read it.
     * While it is still empty, neither action runs.
     */
    private String title = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The findPreference calls below need these items loaded. A key missing from the XML gives
        // null, and the first call on it throws.
        addPreferencesFromResource(R.xml.pref_notification_sound);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setHasOptionsMenu(true);
        application = (ApplicationLoader) getActivity().getApplication();
        ((BaseCEActivity) getActivity()).setActionBarColor();

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The ad unit id comes from preferences, with an empty string when none is stored.
        ApplicationLoader.getApplication(ApplicationLoader.getAppContext()).loadInterstitialAd(prefs.getString("inertial_ads_id", ""));

        final ListPreference listPreferences = (ListPreference) findPreference("calendar_start_day");
        // Shows the raw stored value, or nothing when unset. The listener keeps it current on
        // later changes.
        listPreferences.setSummary(prefs.getString("calendar_start_day", ""));

        bgImgPref = (SwitchPreference) findPreference("app_bg_img");

        syncServicePref = (SwitchPreference) findPreference("app_sync_events");

        birthdayPref = (SwitchPreference) findPreference("birthday_sync_events");

        ListPreference fontsPrefs = (ListPreference) findPreference("calendar_fonts");

        Preference ratePref = findPreference("rate");
        Preference backupPref = findPreference("backup");
        Preference restorePref = findPreference("restore");

        // A one-element array, because the anonymous listener cannot reassign a captured local. It
        // is read from preferences once here, then each counted change adds one and writes it
        // back. For example, a stored 3 becomes 4 after a theme change.
        final int[] countAdsEligible = {prefs.getInt("INCREMENT_USED_FEATURE", 0)};
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                switch (key) {
                    case "app_theme_color":
                        ((BaseCEActivity) getActivity()).setActionBarColor();
                        ((BaseCEActivity) getActivity()).updateAllWidgets();
                        // The bar is recoloured at once and every widget is redrawn before the use
                        // count goes up.
                        ++countAdsEligible[0];
                        prefs.edit().putInt("INCREMENT_USED_FEATURE", countAdsEligible[0]).apply();
                        break;

                    case "app_font_color":
                        ++countAdsEligible[0];
                        prefs.edit().putInt("INCREMENT_USED_FEATURE", countAdsEligible[0]).apply();
                        break;

                    case "app_event_color":
                        ++countAdsEligible[0];
                        prefs.edit().putInt("INCREMENT_USED_FEATURE", countAdsEligible[0]).apply();
                        ((BaseCEActivity) getActivity()).updateAllWidgets();
                        break;

                    // Only the summary is refreshed, and this change is not counted.
                    case "calendar_start_day":
                        listPreferences.setSummary(prefs.getString(key, ""));
                        break;

                    case "calendar_fonts":
                        // Relaunch the app so the new font is applied everywhere
                        Intent mStartActivity = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                        // CLEAR_TASK together with NEW_TASK finishes the activities of the current
                        // task, this screen included, so the app starts anew. The count update
                        // below still runs because startActivity returns at once.
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mStartActivity);
                        ++countAdsEligible[0];
                        prefs.edit().putInt("INCREMENT_USED_FEATURE", countAdsEligible[0]).apply();
                        break;

                    // No action is needed for this key.
                    case "alarm_sound":
                        break;

                    case "app_sync_events":
                        // Switched on: the service starts now if READ_CALENDAR is held, otherwise
                        // a permission request is made.
                        if (prefs.getBoolean(key, false)) {
                            requestPermission();
                        } else {
                            // Switched off: events with a nonzero GoogleEventId whose
                            // IsOriginalEvent is false are deleted in one transaction. Unchecking
                            // the switch after a permission denial lands here too.
                            EventDao eventDao = ApplicationLoader.getApplication(getActivity()).getDaoSession().getEventDao();
                            List<Event> eventList = eventDao.queryBuilder()
                                    .where(EventDao.Properties.GoogleEventId.notEq(0)
                                            , EventDao.Properties.IsOriginalEvent.eq(false))
                                    .list();
                            // An empty query result skips the delete call altogether.
                            if (eventList.size() != 0) {
                                eventDao.deleteInTx(eventList);
                            }
                        }
                        break;

                    case "birthday_sync_events":
                        // Same flow as the sync switch, but for the birthday service and request
                        // code 1007.
                        if (prefs.getBoolean(key, false)) {
                            requestBirthdayPermission();
                        } else {
                            // Switched off: events with a nonzero BirthdayEventId whose
                            // IsOriginalEvent is false are deleted in one transaction.
                            EventDao eventDao = ApplicationLoader.getApplication(getActivity()).getDaoSession().getEventDao();
                            List<Event> eventList = eventDao.queryBuilder()
                                    .where(EventDao.Properties.BirthdayEventId.notEq(0)
                                            , EventDao.Properties.IsOriginalEvent.eq(false))
                                    .list();
                            if (eventList.size() != 0) {
                                eventDao.deleteInTx(eventList);
                            }
                        }
                        break;
                }
            }
        };

        bgImgPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SwitchPreference pref = (SwitchPreference) preference;
                // A SwitchPreference flips its own state before this listener runs, so checked
                // means it was just turned on. On, it asks for storage permission and then opens
                // the image picker. Off, it clears the stored path.
                if (pref.isChecked()) {
                    requestPermissionStorage();
                } else {
                    prefs.edit().putString("PATH_BG_IMG", "").apply();
                }
                // Returning false leaves the click unconsumed, so the default handling still goes
                // on.
                return false;
            }
        });

        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String appPackageName = getActivity().getPackageName();
                try {
                    // The market scheme opens a store app. If no app handles it,
                    // ActivityNotFoundException falls back to the same page in a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                return false;
            }
        });

        backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Set before the permission check, so whichever path runs after a grant knows to
                // back up.
                title = "backup";
                requestWritePermissionStorage();
                return false;
            }
        });

        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Set before the permission check, so whichever path runs after a grant knows to
                // restore.
                title = "restore";
                requestWritePermissionStorage();
                return false;
            }
        });
    }

    private void backup() {
        // A folder named after the app at the root of external storage, created with any missing
        // parents.
        File exportDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        // Restore accepts only names that contain the app name, end in ".csv" and have exactly 8
        // characters after the first "-". This date string must keep that shape, and an app name
        // containing "-" would move the split.
        File file = new File(exportDir, getString(R.string.app_name) + "-" + AndroidUtil.getCurrentDateInFormat() + ".csv");
        try {
            // If a file with this name already exists, FileWriter opens it without append and
            // overwrites it.
            file.createNewFile();
            CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
            // Only events whose AdminEvent is false are exported, ordered by start date ascending.
            List<Event> eventList = ApplicationLoader.getApplication(ApplicationLoader.getAppContext()).getDaoSession().getEventDao().queryBuilder()
                    .where(EventDao.Properties.AdminEvent.eq(false))
                    .orderAsc(EventDao.Properties.StartDate).list();

            // The column order is the contract with RestoreTask. It skips this header and reads
            // columns 1 to 13 by position.
            csvWrite.writeNext(new String[]{"id", "title", "startDate", "endDate", "adminEvent", "eventTime",
                    "alarmTime", "alarmRepeatPosition", "googleEventId", "googleReminderId", "birthdayEventId",
                    "birthdayReminderId", "isOriginalEvent", "repeatEventId"});
            for (int i = 0; i < eventList.size(); i++) {
                // String.valueOf writes dates in Date.toString form, which RestoreTask reads back
                // with new Date(String). A null object becomes the text "null". The id in column 0
                // is exported, but restore does not read it, and inserts get new ids.
                csvWrite.writeNext(new String[]{
                        String.valueOf(eventList.get(i).getId()),
                        String.valueOf(eventList.get(i).getTitle()),
                        String.valueOf(eventList.get(i).getStartDate()),
                        String.valueOf(eventList.get(i).getEndDate()),
                        String.valueOf(eventList.get(i).getAdminEvent()),
                        eventList.get(i).getEventTime(),
                        eventList.get(i).getAlarmTime(),
                        String.valueOf(eventList.get(i).getAlarmRepeatPosition()),
                        String.valueOf(eventList.get(i).getGoogleEventId()),
                        String.valueOf(eventList.get(i).getGoogleReminderId()),
                        String.valueOf(eventList.get(i).getBirthdayEventId()),
                        String.valueOf(eventList.get(i).getBirthdayReminderId()),
                        String.valueOf(eventList.get(i).getIsOriginalEvent()),
                        eventList.get(i).getRepeatEventId()
                });
            }
            // Closing flushes the writer, so the file is complete before it is shared.
            csvWrite.close();
            Toast.makeText(ApplicationLoader.getAppContext(), "Data Backup Completed", Toast.LENGTH_SHORT).show();
            // Sharing happens only after a full write. Any exception from the query, the file or
            // FileProvider goes to the catch, which only logs it, with no toast and no share.
            shareFile(file);
        } catch (Exception sqlEx) {
            Log.e("MainActivity", sqlEx.getMessage(), sqlEx);
        }
    }

    private void shareFile(File file) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The MIME type is guessed from the file name's extension.
        sendIntent.setType(URLConnection.guessContentTypeFromName(file.getName()));
        Log.e("text file", "" + Uri.parse("file://" + file.getAbsolutePath()));
        // Up to API 19 a raw file URI is sent. Later versions send a FileProvider content URI.
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths, and backup's catch then logs it.
        if (Build.VERSION.SDK_INT <= 19) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
        } else {
            Uri uriForFile = FileProvider.getUriForFile(ApplicationLoader.getAppContext(), "com.solsarix.provider", file);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);
        }
        startActivity(Intent.createChooser(sendIntent, "Share File"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow shows an interstitial when the stored flag is on, cancels it otherwise,
            // and then goes back in both cases.
            if (prefs.getBoolean("ad_mob_intertial_status", false)) {
                AdmobInterstitial.loadInterstitial(application, prefs.getString("inertial_ads_id", ""), getActivity());
            } else {
                AdmobInterstitial.cancelInterstitial();
            }
            getActivity().onBackPressed();
            // True marks the home item as handled, so the superclass does not see it.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * To cancel the alarm, this PendingIntent must match the one that set it: same action,
     * receiver and request code event.getId().intValue(). Extras are not part of the match. Events
     * with no alarm time have nothing to cancel.
     */
    private void dismissAlarm(Event event) {
        if (event.getAlarmTime() == null)
            return;

        Intent alarmIntent = new Intent(ApplicationLoader.getAppContext().getPackageName() + ".reciever.alarmactivity").setClass(ApplicationLoader.getAppContext(), AlarmSettingReceiver.class);
        alarmIntent.putExtra("ALARM_MESSAGE", event.getTitle());
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before making this one.
        // AlarmManager.cancel still removes alarms whose intent matches by action, class and
        // request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationLoader.getAppContext(), event.getId().intValue(),
                alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ApplicationLoader.getAppContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause. Changes made while this screen is paused are not handled and not
        // counted.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1006 with an OK result and data opens the backup chooser, whose result comes back
        // under SELECT_BACKUP. The return keeps it out of the switch below.
        if (requestCode == 1006) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    importFile();
                }
            }
            return;
        }
        switch (requestCode) {
            case SELECT_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // AndroidUtil.getPath resolves the chosen content URI to a path that is stored
                    // for the background image. A cancelled pick unchecks the switch so it does
                    // not show on without an image.
                    String selectedImagePath = AndroidUtil.getPath(data.getData());
                    prefs.edit().putString("PATH_BG_IMG", selectedImagePath).apply();
                } else {
                    bgImgPref.setChecked(false);
                }
                break;
            case SELECT_BACKUP:
                // A cancelled chooser gives null data and nothing happens. The result code is not
                // checked on this path.
                if (data != null) {
                    try {
                        String selectedFilePath = AndroidUtil.getPath(data.getData());
                        File file = new File(selectedFilePath);
                        Log.v("file", "" + file.getAbsolutePath());
                        // Built from the path only to read its last segment, the file name.
                        Uri fileUri = Uri.fromFile(new File(AndroidUtil.getPath(data.getData())));
                        // The extension is taken from the last ".". A name with no dot makes
                        // substring throw, and the catch below refuses the file.
                        String extension = fileUri.getLastPathSegment().substring(fileUri.getLastPathSegment().lastIndexOf("."));
                        // Only backups named "<app name>-<8-char date>.csv" are accepted
                        if (fileUri.getLastPathSegment().contains(getString(R.string.app_name)) && extension.equalsIgnoreCase(".csv")) {
                            // Example: "Name-12345678.csv" gives extension ".csv", then trim
                            // "Name-12345678", then split ["Name", "12345678"]. Its second part
                            // has 8 characters, so the restore starts.
                            String trim = fileUri.getLastPathSegment().replace(extension, "");
                            String[] split = trim.split("-");
                            // A name that passes the name and extension check but fails these two
                            // tests, such as "Name-backup.csv", starts no restore and shows no
                            // toast.
                            if (split.length > 1) {
                                if (split[1].length() == 8) {
                                    RestoreTask restoreTask = new RestoreTask(file);
                                    // The thread pool lets the import run beside other AsyncTasks
                                    // instead of waiting behind the serial default executor.
                                    restoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        } else {
                            Toast.makeText(application, "Please select Valid File", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(application, "Please select Valid File", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                // Other codes, such as the ringtone preference's, go to the superclass, which
                // hands them to the PreferenceManager.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void importFile() {
        Intent chooseFile;
        Intent intent;
        chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        // From API 19 on, EXTRA_MIME_TYPES widens the filter to both CSV MIME names. Older
        // versions match text/csv alone. The result returns under SELECT_BACKUP.
        chooseFile.setType("text/csv");
        String[] mimeTypes = {"text/comma-separated-values", "text/csv"};
        if (Build.VERSION.SDK_INT >= 19)
            chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent = Intent.createChooser(chooseFile, "Choose Backup File");
        startActivityForResult(intent, SELECT_BACKUP);
    }

    @AfterPermissionGranted(1003)
    private void requestPermission() {
        // With READ_CALENDAR held, SyncCalendarService work is enqueued. Otherwise a request is
        // made under 1003 with the rationale text, and the outcome is handled in
        // onRequestPermissionsResult or onPermissionsDenied.
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_CALENDAR)) {
            Intent intent = new Intent(getActivity(), SyncCalendarService.class);
            intent.setData(Uri.parse("READ_CALENDAR"));
            SyncCalendarService.enqueueWork(getActivity(), intent);
        } else {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.app_permission_text),
                    1003, Manifest.permission.READ_CALENDAR);
        }
    }

    @AfterPermissionGranted(1007)
    private void requestBirthdayPermission() {
        // Same flow as requestPermission, for BirthdaySyncCalendarService under code 1007.
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_CALENDAR)) {
            Intent intent = new Intent(getActivity(), BirthdaySyncCalendarService.class);
            intent.setData(Uri.parse("READ_CALENDAR"));
            BirthdaySyncCalendarService.enqueueWork(getActivity(), intent);
        } else {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.app_permission_text),
                    1007, Manifest.permission.READ_CALENDAR);
        }
    }

    @AfterPermissionGranted(1004)
    private void requestPermissionStorage() {
        // With read access the image chooser opens under SELECT_PICTURE. Otherwise a request is
        // made under 1004.
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, ""), SELECT_PICTURE);
        } else {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.app_permission_text),
                    1004, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @AfterPermissionGranted(1005)
    private void requestWritePermissionStorage() {
        // Both write and read access are needed. Which action then runs depends only on title, and
        // an empty title runs neither.
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (title.equalsIgnoreCase("backup")) {
                backup();
            } else if (title.equalsIgnoreCase("restore")) {
                importFile();
            }
        } else {
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.app_permission_text),
                    1005, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A grant is only printed here. The follow-up work happens in onRequestPermissionsResult.
        System.out.println("onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Each denial unchecks the switch it belongs to, so the stored value matches. For the sync
        // switches, the change listener then runs its delete path. A storage denial for backup or
        // restore shows a toast instead.
        if (requestCode == 1004) {
            bgImgPref.setChecked(false);
        } else if (requestCode == 1003) {
            syncServicePref.setChecked(false);
        } else if (requestCode == 1007) {
            birthdayPref.setChecked(false);
        } else if (requestCode == 1005) {
            Toast.makeText(ApplicationLoader.getAppContext(), "Please allow Permission", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The branches below check the current permission state themselves rather than reading
        // grantResults.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted: the same sync work as requestPermission is enqueued. Refused: the switch is
        // unchecked, which the listener treats as turning sync off.
        if (requestCode == 1003 && EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_CALENDAR)) {
            Intent intent = new Intent(getActivity(), SyncCalendarService.class);
            intent.setData(Uri.parse("READ_CALENDAR"));
            SyncCalendarService.enqueueWork(getActivity(), intent);
        } else if (requestCode == 1003) {
            syncServicePref.setChecked(false);
        }

        // A separate chain from the one above, so code 1003 matches none of its branches.
        if (requestCode == 1007 && EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_CALENDAR)) {
            Intent intent = new Intent(getActivity(), BirthdaySyncCalendarService.class);
            intent.setData(Uri.parse("READ_CALENDAR"));
            BirthdaySyncCalendarService.enqueueWork(getActivity(), intent);
        } else if (requestCode == 1007) {
            birthdayPref.setChecked(false);
        } else if (requestCode == 1004) {
            if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, ""), SELECT_PICTURE);
            } else {
                bgImgPref.setChecked(false);
            }
        } else if (requestCode == 1005 && EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (title.equalsIgnoreCase("backup")) {
                backup();
            } else if (title.equalsIgnoreCase("restore")) {
                importFile();
            }
        }
    }

    /**
     * An inner class so that it can reach getActivity() for the dialog and the relaunch.
     */
    class RestoreTask extends AsyncTask<Void, Integer, Void> {
        /**
         * The CSV file to import, resolved from the chooser result and set by the constructor.
         */
        private File file;
        /**
         * Created and shown in onPreExecute, dismissed in onPostExecute, both on the main thread.
         */
        private ProgressDialog progressDialog;
        /**
         * Set on the background thread and read in onPostExecute. AsyncTask makes values written
         * in doInBackground visible to onPostExecute.
         */
        private boolean failed;

        public RestoreTask(File path) {
            this.file = path;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Reached through the application context, so the import does not depend on this
                // screen still being attached.
                EventDao eventDao = ApplicationLoader.getApplication(ApplicationLoader.getAppContext()).getDaoSession().getEventDao();

                Calendar calendar = Calendar.getInstance();
                // The time the import began. Alarms are set only for events that start after it.
                long millis = calendar.getTimeInMillis();
                // Any row that fails to parse stops the import. This covers too few columns, a
                // non-numeric id or an unreadable date. Rows already inserted stay, and
                // onPostExecute still runs and tells of the failure.
                CSVReader reader = new CSVReader(new FileReader(file.getAbsolutePath()));
                String[] nextLine;
                // Skip the header row
                reader.readNext();
                while ((nextLine = reader.readNext()) != null) {
                    // A new builder for each row: where() adds to a builder's conditions.
                    QueryBuilder<Event> eventQueryBuilder = eventDao.queryBuilder();
                    Log.e("error", nextLine[0] + nextLine[1] + " " + nextLine[5] + "  " + nextLine[6]);

                    Event event = new Event();
                    event.setTitle(nextLine[1]);
                    // new Date(String) parses the Date.toString text that backup writes.
                    event.setStartDate(new Date(nextLine[2]));
                    event.setEndDate(new Date(nextLine[3]));
                    event.setAdminEvent(Boolean.parseBoolean(nextLine[4]));
                    event.setEventTime(nextLine[5]);
                    // An empty alarm column becomes null, so the alarm step below skips the event.
                    if (nextLine[6].equalsIgnoreCase("")) {
                        event.setAlarmTime(null);
                    } else {
                        event.setAlarmTime(nextLine[6]);
                    }
                    event.setAlarmRepeatPosition(Integer.parseInt(nextLine[7]));
                    event.setGoogleEventId(Integer.parseInt(nextLine[8]));
                    event.setGoogleReminderId(Integer.parseInt(nextLine[9]));
                    event.setBirthdayEventId(Integer.parseInt(nextLine[10]));
                    event.setBirthdayReminderId(Integer.parseInt(nextLine[11]));
                    event.setIsOriginalEvent(Boolean.parseBoolean(nextLine[12]));
                    event.setRepeatEventId(nextLine[13]);

                    // Only dateRange.first is used as the day bound in the queries below.
                    Pair dateRange = AndroidUtil.getDailyDateRange(event.getStartDate());
                    long count = eventDao.queryBuilder()
                            .where(EventDao.Properties.StartDate.le(dateRange.first),
                                    EventDao.Properties.Title.eq(event.getTitle())).buildCount().count();
                    Log.e("count", count + "  " + EventDao.Properties.StartDate.toString() + " "
                            + event.getStartDate() + " " + EventDao.Properties.Title + " " + event.getTitle());
                    long countEvent = eventQueryBuilder.where(
                            eventQueryBuilder.and(EventDao.Properties.StartDate.le(dateRange.first),
                                    EventDao.Properties.EndDate.ge(dateRange.first)),
                            EventDao.Properties.Title.eq(event.getTitle())).buildCount().count();
                    Log.e("count event", countEvent + " ");

                    // Insert only if no event with the same title already covers that day
                    if (eventQueryBuilder.where(eventQueryBuilder.and(EventDao.Properties.StartDate.le(dateRange.first),
                            EventDao.Properties.EndDate.ge(dateRange.first)), EventDao.Properties.Title.eq(event.getTitle())).buildCount().count() == 0) {
                        // insert returns the new row id. Setting it on the event lets the id check
                        // below pass and gives setAlarm an event with its id.
                        long eventId = eventDao.insert(event);
                        event.setId(eventId);
                    }
                    // An alarm is set only when the alarm time is non-empty, the start is after
                    // millis, and this row was inserted here. For example, an event starting an
                    // hour before the restore began gets none.
                    if (event.getAlarmTime() != null && !event.getAlarmTime().equalsIgnoreCase("")) {
                        calendar.setTime(event.getStartDate());
                        if (calendar.getTimeInMillis() > millis) {
                            if (event.getId() != null)
                                AndroidUtil.setAlarm(event, event.getAlarmRepeatPosition());
                        }
                    }
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is tied to the activity, which is attached here because the task is
            // started from onActivityResult.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground, even if the import stopped early. A
            // screen left meanwhile has already taken its dialog down with it.
            if (getActivity() != null) {
                progressDialog.dismiss();
            }
            // Shown through the application context, so it appears even if this screen is gone.
            Toast.makeText(ApplicationLoader.getAppContext(), failed ? "Restore Failed" : "Restore Completed", Toast.LENGTH_SHORT).show();
            // Restarts the app in a fresh task so every screen shows the restored events. The
            // application context does so even when this screen has been left meanwhile.
            Context context = ApplicationLoader.getAppContext();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);

        }
    }

}
