/*
 * Stand-in for the device's calendar provider (authority "com.android.calendar").
 * A plain ContentProvider that answers CalendarContract Calendars and Instances
 * queries from rows put into it with insert(). Runs and tests register it with
 * Robolectric:
 *   Robolectric.setupContentProvider(CalendarProvider2.class, CalendarContract.AUTHORITY)
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;

import java.util.List;
import java.util.TimeZone;

public class CalendarProvider2 extends ContentProvider {
    private static final String TABLE_CALENDARS = "calendars";
    private static final String TABLE_INSTANCES = "instances";

    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int INSTANCES = 3;

    /** Julian day number of 1970-01-01. */
    private static final long EPOCH_JULIAN_DAY = 2440588;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final long MINUTE_MILLIS = 60L * 1000;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(Calendars.CONTENT_URI.getAuthority(), "calendars", CALENDARS);
        sUriMatcher.addURI(Events.CONTENT_URI.getAuthority(), "events", EVENTS);
        sUriMatcher.addURI(Instances.CONTENT_URI.getAuthority(), "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE_CALENDARS + " ("
                + Calendars._ID + " INTEGER PRIMARY KEY, "
                + Calendars.CALENDAR_DISPLAY_NAME + " TEXT)");
        mDb.execSQL("CREATE TABLE " + TABLE_INSTANCES + " ("
                + Instances._ID + " INTEGER PRIMARY KEY, "
                + Instances.CALENDAR_ID + " INTEGER, "
                + Instances.TITLE + " TEXT, "
                + Instances.DESCRIPTION + " TEXT, "
                + Instances.DTSTART + " INTEGER, "
                + Instances.DTEND + " INTEGER, "
                + Instances.HAS_ALARM + " INTEGER, "
                + Instances.START_DAY + " INTEGER, "
                + Instances.START_MINUTE + " INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Only Calendars and Instances URIs are answered; an Events URI throws
        // IllegalArgumentException, unlike the platform provider, which answers events queries.
        switch (sUriMatcher.match(uri)) {
            case CALENDARS:
                return mDb.query(TABLE_CALENDARS, projection, selection, selectionArgs,
                        null, null, sortOrder);
            case INSTANCES: {
                List<String> segments = uri.getPathSegments();
                String begin = segments.get(2);
                String end = segments.get(3);
                String where = Instances.DTSTART + " <= ? AND " + Instances.DTEND + " >= ?";
                if (!TextUtils.isEmpty(selection)) {
                    where = "(" + where + ") AND (" + selection + ")";
                }
                int extra = selectionArgs == null ? 0 : selectionArgs.length;
                String[] args = new String[2 + extra];
                args[0] = end;
                args[1] = begin;
                if (extra > 0) {
                    System.arraycopy(selectionArgs, 0, args, 2, extra);
                }
                return mDb.query(TABLE_INSTANCES, projection, where, args, null, null, sortOrder);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId;
        switch (sUriMatcher.match(uri)) {
            case CALENDARS: {
                ContentValues row = new ContentValues();
                copy(values, row, Calendars._ID);
                copy(values, row, Calendars.CALENDAR_DISPLAY_NAME);
                rowId = mDb.insertOrThrow(TABLE_CALENDARS, null, row);
                break;
            }
            case EVENTS: {
                // An event without recurrence is exactly one instance.
                Long dtstart = values.getAsLong(Events.DTSTART);
                if (dtstart == null) {
                    throw new IllegalArgumentException("Event needs " + Events.DTSTART);
                }
                Long dtend = values.getAsLong(Events.DTEND);
                ContentValues row = new ContentValues();
                copy(values, row, Events._ID);
                copy(values, row, Events.CALENDAR_ID);
                copy(values, row, Events.TITLE);
                copy(values, row, Events.DESCRIPTION);
                copy(values, row, Events.HAS_ALARM);
                // Columns not copied, such as a repeat rule or a duration, are dropped, so a
                // recurring event yields one instance here, while the platform provider expands it
                // into one instance per occurrence.
                row.put(Instances.DTSTART, dtstart);
                row.put(Instances.DTEND, dtend != null ? dtend : dtstart);
                long local = dtstart + TimeZone.getDefault().getOffset(dtstart);
                row.put(Instances.START_DAY, Math.floorDiv(local, DAY_MILLIS) + EPOCH_JULIAN_DAY);
                row.put(Instances.START_MINUTE, Math.floorMod(local, DAY_MILLIS) / MINUTE_MILLIS);
                rowId = mDb.insertOrThrow(TABLE_INSTANCES, null, row);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (sUriMatcher.match(uri)) {
            case CALENDARS:
                return mDb.delete(TABLE_CALENDARS, selection, selectionArgs);
            case EVENTS:
                return mDb.delete(TABLE_INSTANCES, selection, selectionArgs);
            default:
                return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates change nothing and report 0 rows, whereas the platform provider updates matching
        // calendars and events.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type, unlike the platform provider, which returns one for its URIs.
        return null;
    }

    private static void copy(ContentValues from, ContentValues to, String key) {
        if (!from.containsKey(key)) {
            return;
        }
        Object value = from.get(key);
        if (value == null) {
            to.putNull(key);
        } else if (value instanceof Boolean) {
            to.put(key, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Number) {
            to.put(key, ((Number) value).longValue());
        } else {
            to.put(key, value.toString());
        }
    }
}
