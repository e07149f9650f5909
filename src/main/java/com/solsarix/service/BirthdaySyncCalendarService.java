/*
 * Copies instances from device calendars whose display name contains "Contact" into the local
 * Event table. A start command enqueues work, and onHandleWork runs it on the JobIntentService
 * worker thread when READ_CALENDAR is granted. readCalendarEvent picks calendar ids through
 * getCalenderIds and then queries each calendar's instances over a year from the first of the
 * current month. Each instance is turned into an Event by loadEvent and inserted unless already
 * stored. A local ACTION_SYNC broadcast follows each calendar that returned instances.
 */
package com.solsarix.service;

import android.Manifest;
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
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import pub.devrel.easypermissions.EasyPermissions;

public class BirthdaySyncCalendarService extends JobIntentService {

    private static final String TAG = "BirthdaySyncCalendarService";
    /**
     * JobIntentService requires the same job id for every enqueue of this class.
     */
    static final int JOB_ID = 10000083;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, BirthdaySyncCalendarService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Without calendar read permission, the work item is dropped silently and nothing is
        // queried.
        if (!EasyPermissions.hasPermissions(BirthdaySyncCalendarService.this, Manifest.permission.READ_CALENDAR))
            return;

        // The work intent's data string selects the action. Only "READ_CALENDAR" does anything,
        // and a missing data string throws.
        String action = intent.getDataString();

        switch (action) {
            case "READ_CALENDAR":
                readCalendarEvent(BirthdaySyncCalendarService.this);
                break;
        }

    }

    private void readCalendarEvent(Context context) {
        // Run query
        Cursor cur;
        // The column order matters, because getCalenderIds reads index 0 as the id and index 1 as
        // the display name.
        String[] l_projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        // loadEvent reads by position: 0 is the instance id, 1 the title, 3 the start, and 5
        // HAS_ALARM. The description, end and repeated id are fetched but not read.
        String[] i_projection = new String[]{
                CalendarContract.Instances._ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.DTSTART,
                CalendarContract.Instances.DTEND,
                CalendarContract.Instances.HAS_ALARM,
                CalendarContract.Instances._ID
        };
        Uri l_calendars = CalendarContract.Calendars.CONTENT_URI;

        if (ActivityCompat.checkSelfPermission(BirthdaySyncCalendarService.this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A null selection returns every calendar on the device, and filtering happens in
        // getCalenderIds.
        cur = context.getContentResolver().query(l_calendars, l_projection, null, null, null);

        HashSet<String> calendarIds = getCalenderIds(cur);
        Calendar calNow = Calendar.getInstance();

        Cursor eventCursor = null;
        for (String id : calendarIds) {
            Uri.Builder builder = Uri.parse(CalendarContract.Instances.CONTENT_URI.toString())
                    .buildUpon();

            // The range starts at the first day of the current month, so events earlier in the
            // month are synced again on each run.
            long startMillis = AndroidUtil.getCurrentDate(CalendarDay.from(CalendarDay.today().getYear(), CalendarDay.today().getMonth(), 1).getDate()).getTime();
            // The Instances URI takes begin and end millis as two path segments, appended in that
            // order.
            ContentUris.appendId(builder, startMillis);
            // one year of instances, ending the day before the range would wrap
            long endMillis = 366 * DateUtils.DAY_IN_MILLIS + startMillis - 24 * DateUtils.HOUR_IN_MILLIS;
            ContentUris.appendId(builder, endMillis);
            // The calendar id is concatenated straight into the selection. The ids come from the
            // calendars query above.
            String selectionPh = "calendar_id=" + id;

            // The sort by startDay and then startMinute makes inserts run in chronological order
            // within a calendar.
            eventCursor = context.getContentResolver().query(
                    builder.build(),
                    i_projection,
                    selectionPh,
                    null,
                    "startDay ASC, startMinute ASC");

            Log.e("calendar_events", builder.build().toString() + "  " + new Date(startMillis) + "  " + new Date(endMillis));

            System.out.println("eventCursor count=" + eventCursor.getCount());
            if (eventCursor.getCount() > 0) {

                while (eventCursor.moveToNext()) {
                    Event event = loadEvent(eventCursor);

                    // An instance is inserted only when no stored event has both its birthday id
                    // and its start date, so re-running the sync adds no duplicates.
                    if (ApplicationLoader.getApplication(BirthdaySyncCalendarService.this).getDaoSession().getEventDao().queryBuilder().where(
                            EventDao.Properties.BirthdayEventId.eq(event.getBirthdayEventId()),
                            EventDao.Properties.StartDate.eq(event.getStartDate())).count() == 0) {
                        ApplicationLoader.getApplication(BirthdaySyncCalendarService.this).getDaoSession().getEventDao().insert(event);
                    }
                    calNow.setTime(event.getStartDate());

                    System.out.println(event.toString());

                }
                // The broadcast is sent once per calendar that had instances, after all of that
                // calendar's rows are handled. It is never sent when no calendar returns rows.
                Intent intent = new Intent(ActionNames.ACTION_SYNC);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // The cursor is closed at the end of each calendar's iteration, before the next
            // calendar's query reuses the variable.
            eventCursor.close();
        }


    }

    /**
     * Matching on "Contact" is case-sensitive, and a calendar with no display name is skipped. The
     * cursor is closed once it has been read.
     */
    private static HashSet<String> getCalenderIds(Cursor cursor) {
        HashSet<String> calendarIds = new HashSet<>();
        try {
            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    String _id = cursor.getString(0);
                    String displayName = cursor.getString(1);
                    System.out.println("Id: " + _id + " Display Name: " + displayName);

                    if (displayName != null && displayName.contains("Contact")) {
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


    private Event loadEvent(Cursor inRs) {

        // The instance _ID serves as both the birthday event id and the reminder id, and together
        // with the start date it forms the duplicate key.
        int birthdayId = inRs.getInt(0); //instanceId;
        String title = inRs.getString(1);
        // Only DTSTART is used, and the end date is set to the same adjusted value, so each event
        // spans a single instant.
        Date startDate = new Date(inRs.getLong(3));
        Date date = AndroidUtil.getProperHour(startDate);
        int hasAlarm = inRs.getInt(5);
        Event event = new Event();
        event.setTitle(title);
        event.setStartDate(date);
        event.setEndDate(date);
        event.setAdminEvent(false);
        // Synced events get a fixed event time and an alarm time of "00:01".
        event.setEventTime("00:00 am");
        if (hasAlarm == 1) {
            event.setAlarmTime("00:01");
        } else {
            event.setAlarmTime("00:01");
        }
        event.setAlarmRepeatPosition(0);
        event.setGoogleEventId(0);
        event.setBirthdayEventId(birthdayId);
        event.setBirthdayReminderId(birthdayId);
        // Marking the event as not original means the boot receiver posts it as an immediate
        // notification, and the timer service never schedules it.
        event.setIsOriginalEvent(false);
        event.setRepeatEventId("");


        return event;
    }

}
