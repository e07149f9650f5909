/*
 * Calls AndroidUtil's date ranges, day sets, week-number lists, repeat expansion, time formatting,
 * alarm setting and elapsed-time check directly. Expected Dates come from getCurrentDate, so both
 * sides use the same conversion. Two tests build unsaved Events with event(); the alarm test
 * stores its events through TestSupport and checks them with alarmedEventIds.
 */
package com.solsarix.util;

import static com.solsarix.TestSupport.alarmedEventIds;
import static com.solsarix.TestSupport.dao;
import static com.solsarix.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.solsarix.database.Event;
import com.solsarix.receiver.AlarmSettingReceiver;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.LocalDate;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Date day(int year, int month, int dayOfMonth) {
        return AndroidUtil.getCurrentDate(LocalDate.of(year, month, dayOfMonth));
    }

    /**
     * A null end stays null, giving an event with no end date.
     */
    private static Event event(LocalDate start, LocalDate end) {
        Event event = new Event();
        event.setTitle("Trip");
        event.setStartDate(AndroidUtil.getCurrentDate(start));
        event.setEndDate(end == null ? null : AndroidUtil.getCurrentDate(end));
        return event;
    }

    @Test
    public void rangesCoverWholeDaysAndMonths() {
        // 13:00 on 5 March must give that day's start through one millisecond before the next
        // day's start, so the range's end is inclusive.
        Pair<Date, Date> dayRange = AndroidUtil.getDailyDateRange(new Date(day(2026, 3, 5).getTime() + 13 * 3600000L));
        assertEquals(day(2026, 3, 5), dayRange.first);
        assertEquals(day(2026, 3, 6).getTime() - 1, dayRange.second.getTime());

        // 2028 is a leap year, so the month range must run to one millisecond before 1 March and
        // thus include 29 February.
        Pair<Date, Date> leapFebruary = AndroidUtil.getMonthlyDateRange(day(2028, 2, 17));
        assertEquals(day(2028, 2, 1), leapFebruary.first);
        assertEquals(day(2028, 3, 1).getTime() - 1, leapFebruary.second.getTime());
    }

    @Test
    public void daysBetweenEventsSpanMonthEndsAndAnEndlessEventCoversItsStart() {
        // The first event crosses the end of January, giving 30 and 31 January plus 1 and 2
        // February; the second has no end date and adds only its start day, five days in all.
        HashSet<CalendarDay> days = AndroidUtil.getDaysBetweenEvents(Arrays.asList(
                event(LocalDate.of(2026, 1, 30), LocalDate.of(2026, 2, 2)),
                event(LocalDate.of(2026, 3, 9), null)));
        assertEquals(new HashSet<>(Arrays.asList(CalendarDay.from(2026, 1, 30), CalendarDay.from(2026, 1, 31),
                CalendarDay.from(2026, 2, 1), CalendarDay.from(2026, 2, 2), CalendarDay.from(2026, 3, 9))), days);
    }

    @Test
    public void weekNumbersGoOnTheFirstAndOnEachMonday() {
        // March 2026 starts on a Sunday, so the list is the 1st followed by the Mondays 2, 9, 16,
        // 23 and 30; any day of the month, here the 20th, selects it.
        assertEquals(Arrays.asList(LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 2), LocalDate.of(2026, 3, 9),
                        LocalDate.of(2026, 3, 16), LocalDate.of(2026, 3, 23), LocalDate.of(2026, 3, 30)),
                AndroidUtil.getWeekNumberList(day(2026, 3, 20)));
        // June 2026 starts on a Monday, which is listed once, so the Mondays 1, 8, 15, 22 and 29
        // give 5 entries rather than 6.
        assertEquals(5, AndroidUtil.getWeekNumberList(day(2026, 6, 1)).size());
    }

    @Test
    public void repeatSeriesFollowTheirStepForAYear() {
        Event single = event(LocalDate.of(2026, 1, 31), LocalDate.of(2026, 2, 2));
        List<Event> one = AndroidUtil.insertRepeatedEvents(context, single);
        assertEquals(1, one.size());
        assertEquals(day(2026, 2, 2), one.get(0).getEndDate());

        Event monthly = event(LocalDate.of(2026, 1, 31), LocalDate.of(2026, 1, 31));
        monthly.setAlarmRepeatPosition(3);
        // Position 3 steps by months: 31 January gives 28 February, then 31 March again, so each
        // date comes from the first start and not from the shortened February date; 13 entries
        // reach 31 January 2027.
        List<Event> months = AndroidUtil.insertRepeatedEvents(context, monthly);
        assertEquals(13, months.size());
        assertEquals(day(2026, 2, 28), months.get(1).getStartDate());
        assertEquals(day(2026, 3, 31), months.get(2).getStartDate());
        assertEquals(day(2027, 1, 31), months.get(12).getEndDate());

        Event daily = event(LocalDate.of(2026, 1, 1), LocalDate.of(2026, 1, 1));
        daily.setAlarmRepeatPosition(1);
        // Position 1 steps by days: 2026 has 365 days, so 1 January 2026 through 1 January 2027
        // gives 366 entries.
        assertEquals(366, AndroidUtil.insertRepeatedEvents(context, daily).size());
        // Every call also saved its entries: 366 daily, 13 monthly and the single event.
        assertEquals(366 + 13 + 1, dao().count());
    }

    @Test
    public void twentyFourHourTimesReadAsTwelveHourTimes() {
        // Hour 0 reads as 12 AM and hour 12 as 12 PM.
        assertEquals("12:05 AM", AndroidUtil.getAlarmTimeWithAmPm("0:05"));
        assertEquals("12:30 PM", AndroidUtil.getAlarmTimeWithAmPm("12:30"));
        assertEquals("1:05 PM", AndroidUtil.getAlarmTimeWithAmPm("13:05"));
        assertEquals("7:45", AndroidUtil.getGoogleAlarmTime(new Date(day(2026, 3, 5).getTime() + (7 * 60 + 45) * 60000L)));
    }

    @Test
    public void alarmsAreSetAheadOnlyAndMatchTheCancelOfTheAlarmScreen() {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        Event ahead = store("Flight", tomorrow, "6:30", true);
        Event passed = store("Breakfast", LocalDate.now().minusDays(1), "8:00", true);
        // With 0 as second argument, the flight tomorrow is armed and yesterday's breakfast,
        // already past, is skipped.
        AndroidUtil.setAlarm(ahead, 0);
        AndroidUtil.setAlarm(passed, 0);
        assertEquals(Arrays.asList(ahead.getId()), alarmedEventIds());

        // An alarm is only cancelled by a PendingIntent that matches it in action, component and
        // request code, here the event id narrowed to int, so the empty list afterwards shows
        // setAlarm used these same three.
        Intent cancel = new Intent(context.getPackageName() + ".reciever.alarmactivity");
        cancel.setClass(context, AlarmSettingReceiver.class);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context,
                (int) (long) ahead.getId(), cancel, PendingIntent.FLAG_UPDATE_CURRENT));
        assertTrue(alarmedEventIds().isEmpty());
    }

    @Test
    public void selectedTimeIsOverOnceTheDifferenceHasPassed() {
        long now = System.currentTimeMillis();
        // Epoch time 0 lies far beyond a one-day difference, one hour ago is within it, and one
        // day plus a millisecond ago is just past it.
        assertTrue(AndroidUtil.isSelectedTimeOver(0, 86400000));
        assertFalse(AndroidUtil.isSelectedTimeOver(now - 3600000, 86400000));
        assertTrue(AndroidUtil.isSelectedTimeOver(now - 86400001, 86400000));
    }
}
