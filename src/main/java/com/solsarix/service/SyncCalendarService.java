/*
 * Imports events from the device calendar provider into the app's local Event table, as background
 * work queued through JobIntentService. onHandleWork checks the read-calendar permission and, for
 * the READ_CALENDAR data string, runs readCalendarEvent. That method lists calendars through
 * getCalenderIds and queries each calendar's instances over a window around the current time. It
 * turns each row into an Event with loadEvent and inserts it unless an Event with the same
 * GoogleEventId already exists. After each calendar that returned rows, it sends an ACTION_SYNC
 * local broadcast so listeners in the same process can refresh.
 */
package com.solsarix.service;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solsarix.ApplicationLoader;
import com.solsarix.constants.ActionNames;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.util.AndroidUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import pub.devrel.easypermissions.EasyPermissions;

public class SyncCalendarService extends JobIntentService {
    /**
     * JobIntentService expects one fixed job id per service class, and all work queued through
     * enqueueWork uses this value.
     */
    static final int JOB_ID = 10000082;
    private static final String TAG = SyncCalendarService.class.getSimpleName();

    /**
     * Callers pass the action as the intent's data string, which onHandleWork switches on.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SyncCalendarService.class, JOB_ID, work);
    }

    /**
     * Reads column 0 as the id and column 1 as the display name, so the cursor must use
     * calendar_projection's order. Calendars whose name contains "Holidays" or "Contact"
     * (case-sensitive) are skipped; one with no display name is kept. Any exception ends the scan
     * and returns the ids collected so far. The cursor is closed once it has been read.
     */
    private static HashSet<String> getCalenderIds(Cursor cursor) {
        HashSet<String> calendarIds = new HashSet<>();
        try {
            if(cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String _id = cursor.getString(0);
                    String displayName = cursor.getString(1);
                    System.out.println("Id: " + _id + " Display Name: " + displayName);

                    if(displayName == null || (!displayName.contains("Holidays") && !displayName.contains("Contact"))){
                        calendarIds.add(_id);
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return calendarIds;
    }


    /**
     * Runs on JobIntentService's background thread, so the provider and database calls below do
     * not block the UI. Without READ_CALENDAR it returns before reading the data string, and of
     * the four action strings only READ_CALENDAR starts any work.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_CALENDAR)) return;
        switch (intent.getDataString()) {
            case "READ_CALENDAR": {
                readCalendarEvent(this);
                break;
            }
            case "DELETE_CALENDAR":{
            }
            break;
            case "UPDATE_CALENDAR":{
            }
            break;
            case "INSERT_CALENDAR":{
            }
            break;
        }
    }

    /**
     * Makes one query for the calendar list, then one instances query for each kept calendar,
     * writing rows through the shared DaoSession as it goes.
     */
    private void readCalendarEvent(Context context) {
        // Index 0 must be the id and index 1 the display name, because getCalenderIds reads them
        // by position.
        String[] calendar_projection = new String[]
                {
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
                };

        // loadEvent reads indexes 0 to 5 by position in this order: id, title, description, start,
        // end, has-alarm.
        String[] event_projection = new String[]
                {
                        CalendarContract.Events._ID,
                        CalendarContract.Events.TITLE,
                        CalendarContract.Events.DESCRIPTION,
                        CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND,
                        CalendarContract.Events.HAS_ALARM,
                        CalendarContract.Events._ID
                };

        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        ContentResolver cr = context.getContentResolver();
        // The provider query needs this runtime permission; without it no calendars are read and
        // nothing is imported.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return;


        Cursor cursor = cr.query(uri, calendar_projection, null, null, null);

        HashSet<String> calenderIds = getCalenderIds(cursor);

        Calendar beginTime = Calendar.getInstance();
        long startMillis = beginTime.getTimeInMillis();


        for (String calenderId : calenderIds) {

            // A fresh builder is made for each calendar, because appendId adds path segments and
            // the begin and end pair must appear only once.
            Uri.Builder eventUri = Uri
                    .parse(CalendarContract.Instances.CONTENT_URI.toString())
                    .buildUpon();

            long now = new Date().getTime();
            // The window runs from 367 days before now (366 plus one day) to 733 days after now
            // (732 plus one day), passed as begin and end millis in the instances URI. A recurring
            // event gives one row for each occurrence in that span.
            ContentUris.appendId(eventUri, now - DateUtils.DAY_IN_MILLIS * 366 - (DateUtils.DAY_IN_MILLIS));
            //Previous 1 year validity
            ContentUris.appendId(eventUri, now + DateUtils.DAY_IN_MILLIS * 732 + (DateUtils.DAY_IN_MILLIS));
            //Next 2 years validity

            String sortOrder = CalendarContract.Instances.START_DAY + " ASC, "
                    + CalendarContract.Instances.START_MINUTE + " ASC";

            // The calendar id comes from the provider's _ID column and limits the query to that
            // calendar's instances, which the sort returns by start day, then start minute.
            String select = CalendarContract.Instances.CALENDAR_ID + "=" + calenderId;

            Cursor eventCursor = cr.query(eventUri.build(), event_projection, select, null, sortOrder);

            System.out.println("eventCursor count=" + eventCursor.getCount());
            if (eventCursor.getCount() > 0) {
                while (eventCursor.moveToNext()) {
                    Event event = loadEvent(eventCursor);

                    QueryBuilder<Event> builder = ApplicationLoader.getApplication(this).getDaoSession().getEventDao().queryBuilder()
                            .where(EventDao.Properties.GoogleEventId.eq(event.getGoogleEventId()));

                    // The id from column 0 is the deduplication key. A row that already exists is
                    // left unchanged, so later edits in the calendar are not copied onto events
                    // imported earlier.
                    if (builder.buildCount().count() == 0) {
                        ApplicationLoader.getApplication(this).getDaoSession().getEventDao().insert(event);
                    }
                    beginTime.setTime(event.getStartDate());

                    System.out.println(event.toString());
                }
                // Sent once for each calendar that returned at least one row, whether or not
                // anything new was inserted.
                Intent intent = new Intent(ActionNames.ACTION_SYNC);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            eventCursor.close();

        }

    }

    /**
     * Builds an unsaved Event from the cursor's current row; the caller decides whether to insert
     * it.
     */
    private Event loadEvent(Cursor c) {
        Log.e("event", c.toString());
        int idIndex = 0;
        int titleIndex = 1;
        int descriptionIndex = 2;
        int startDateIndex = 3;
        int endDateIndex = 4;
        int hasAlarmIndex = 5;


        // This column-0 value is stored below as both GoogleEventId and GoogleReminderId.
        int googleEventId = c.getInt(idIndex);

        String title = c.getString(titleIndex);
        String description = c.getString(descriptionIndex);
        Date startDate = new Date(c.getLong(startDateIndex));
        Date endDate = new Date(c.getLong(endDateIndex));
        Date properHour = AndroidUtil.getProperHour(startDate);
        String alarmTime;
        int hasAlarm = c.getInt(hasAlarmIndex);

        Event event = new Event();

        event.setTitle(title);
        // Start and end are both set to the value AndroidUtil.getProperHour derives from the
        // start, so the stored event keeps no separate end time.
        event.setStartDate(properHour);
        event.setEndDate(properHour);

        event.setEventTime(AndroidUtil.getAlarmTimeWithAmPm(AndroidUtil.getGoogleAlarmTime(startDate)));
        event.setAdminEvent(false);
        // With an alarm, the alarm time is derived from the start time; without one, the fixed
        // string 00:01 is stored instead.
        if (hasAlarm == 1) {
            alarmTime = AndroidUtil.getGoogleAlarmTime(startDate);
            event.setAlarmTime(alarmTime);
        } else {
            event.setAlarmTime("00:01");
        }
        event.setAlarmRepeatPosition(0);
        event.setGoogleEventId(googleEventId);
        event.setGoogleReminderId(googleEventId);
        event.setIsOriginalEvent(false);
        event.setRepeatEventId("");

        return event;
    }

}
