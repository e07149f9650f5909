package com.solsarix.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Pair;

import com.solsarix.ApplicationLoader;
import com.solsarix.constants.ContextConstants;
import com.solsarix.database.Event;
import com.solsarix.receiver.AlarmSettingReceiver;
import com.solsarix.receiver.DateRefreshReciever;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.ChronoUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Date helpers, the repeat series and the alarms. Events are stored with day starts as their
 * dates, so a day's events are found by an equal StartDate.
 */
public class AndroidUtil {

    /**
     * Steps of the repeat choices (the spinner's positions): none, day, week, month, year.
     */
    private static final ChronoUnit[] REPEAT_UNITS = {ChronoUnit.DAYS, ChronoUnit.DAYS, ChronoUnit.WEEKS, ChronoUnit.MONTHS, ChronoUnit.YEARS};

    public static Date getCurrentDate() {
        return getCurrentDate(LocalDate.now());
    }

    /**
     * The start of the given day in the device's time zone.
     */
    public static Date getCurrentDate(LocalDate date) {
        return DateTimeUtils.toDate(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDate getCurrentDate(Date date) {
        if (date == null) {
            return null;
        }
        return DateTimeUtils.toInstant(date).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The first and the last millisecond of the day of the given date.
     */
    public static Pair<Date, Date> getDailyDateRange(Date date) {
        LocalDate day = getCurrentDate(date);
        return new Pair<>(getCurrentDate(day), new Date(getCurrentDate(day.plusDays(1)).getTime() - 1));
    }

    /**
     * The first and the last millisecond of the month of the given date.
     */
    public static Pair<Date, Date> getMonthlyDateRange(Date date) {
        LocalDate first = getCurrentDate(date).withDayOfMonth(1);
        return new Pair<>(getCurrentDate(first), new Date(getCurrentDate(first.plusMonths(1)).getTime() - 1));
    }

    /**
     * Every day from the start to the end of each event; an event without an end covers its
     * start day.
     */
    public static HashSet<CalendarDay> getDaysBetweenEvents(List<Event> events) {
        HashSet<CalendarDay> days = new HashSet<>();
        for (Event event : events) {
            LocalDate day = getCurrentDate(event.getStartDate());
            LocalDate end = event.getEndDate() == null ? day : getCurrentDate(event.getEndDate());
            for (; day != null && !day.isAfter(end); day = day.plusDays(1)) {
                days.add(CalendarDay.from(day));
            }
        }
        return days;
    }

    /**
     * The days of the given date's month that carry an ISO week number: the first of the month
     * and every Monday after it, in ascending order.
     */
    public static ArrayList<LocalDate> getWeekNumberList(Date date) {
        LocalDate day = getCurrentDate(date).withDayOfMonth(1);
        int month = day.getMonthValue();
        ArrayList<LocalDate> days = new ArrayList<>();
        for (; day.getMonthValue() == month; day = day.plusDays(1)) {
            if (day.getDayOfMonth() == 1 || day.getDayOfWeek() == DayOfWeek.MONDAY) {
                days.add(day);
            }
        }
        return days;
    }

    /**
     * Stores the event's series under one new repeat id: the event alone when its repeat position
     * is 0, else one copy every day, week, month or year from its start until a year later. Each
     * copy keeps the event's length in days.
     *
     * @return the stored copies, first one first
     */
    public static List<Event> insertRepeatedEvents(Context context, Event event) {
        String repeatEventId = UUID.randomUUID().toString();
        ChronoUnit unit = REPEAT_UNITS[event.getAlarmRepeatPosition()];
        LocalDate start = getCurrentDate(event.getStartDate());
        LocalDate last = event.getAlarmRepeatPosition() == 0 ? start : start.plusYears(1);
        long days = event.getEndDate() == null ? 0 : ChronoUnit.DAYS.between(start, getCurrentDate(event.getEndDate()));
        List<Event> events = new ArrayList<>();
        for (LocalDate day = start; !day.isAfter(last); day = start.plus(events.size(), unit)) {
            Event copy = new Event();
            copy.setTitle(event.getTitle());
            copy.setStartDate(getCurrentDate(day));
            copy.setEndDate(getCurrentDate(day.plusDays(days)));
            copy.setAdminEvent(event.getAdminEvent());
            copy.setEventTime(event.getEventTime());
            copy.setAlarmTime(event.getAlarmTime());
            copy.setAlarmRepeatPosition(event.getAlarmRepeatPosition());
            copy.setGoogleEventId(event.getGoogleEventId());
            copy.setGoogleReminderId(event.getGoogleReminderId());
            copy.setBirthdayEventId(event.getBirthdayEventId());
            copy.setBirthdayReminderId(event.getBirthdayReminderId());
            copy.setIsOriginalEvent(event.getIsOriginalEvent());
            copy.setRepeatEventId(repeatEventId);
            events.add(copy);
        }
        ApplicationLoader.getApplication(context).getDaoSession().getEventDao().insertInTx(events);
        return events;
    }

    /**
     * Sets the event's alarm for its start day at its "H:mm" alarm time, to AlarmSettingReceiver
     * with request code (int) id. Only a time still ahead of now is set, so an alarm that has rung
     * is not set again. Each occurrence of a series is its own event, so the repeat position does
     * not change the alarm.
     */
    public static void setAlarm(Event event, int alarmRepeatPosition) {
        Context context = ApplicationLoader.getAppContext();
        String[] time = event.getAlarmTime().split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getProperHour(event.getStartDate()));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            return;
        }
        Intent intent = new Intent(context.getPackageName() + ".reciever.alarmactivity");
        intent.setClass(context, AlarmSettingReceiver.class);
        intent.putExtra("id", (long) event.getId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (long) event.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Sets DateRefreshReciever to run at the next midnight.
     */
    public static void startDataRefreshAlarm(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, DateRefreshReciever.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, getCurrentDate(LocalDate.now().plusDays(1)).getTime(), pendingIntent);
    }

    /**
     * The start of the date's day, the form in which event dates are stored.
     */
    public static Date getProperHour(Date date) {
        return getCurrentDate(getCurrentDate(date));
    }

    /**
     * The date's time of day as a 24-hour "H:mm" alarm time.
     */
    public static String getGoogleAlarmTime(Date date) {
        return new SimpleDateFormat("H:mm", ContextConstants.US).format(date);
    }

    /**
     * "13:05" gives "1:05 PM".
     */
    public static String getAlarmTimeWithAmPm(String alarmTime) {
        try {
            return new SimpleDateFormat("h:mm a", ContextConstants.US)
                    .format(new SimpleDateFormat("H:mm", ContextConstants.US).parse(alarmTime));
        } catch (ParseException e) {
            return alarmTime;
        }
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) ApplicationLoader.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether at least the given difference in millis has passed since the given time.
     */
    public static boolean isSelectedTimeOver(long time, long difference) {
        return System.currentTimeMillis() - time >= difference;
    }

    /**
     * The file path of a file Uri. A content Uri is copied, under its display name, into the
     * cache folder and that copy's path is returned.
     */
    public static String getPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Context context = ApplicationLoader.getAppContext();
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Today as "yyyyMMdd", eight characters.
     */
    public static String getCurrentDateInFormat() {
        return new SimpleDateFormat("yyyyMMdd", ContextConstants.US).format(new Date());
    }
}
