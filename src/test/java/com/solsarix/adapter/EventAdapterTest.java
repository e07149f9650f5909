/*
 * Robolectric tests drive the edit and delete icons on rows of the main screen's event list, then
 * check the stored events, the registered alarms and the refreshed list. Each test stores events
 * in the month after the current one, opens the main screen and pages the calendar forward so
 * those rows appear. It then goes through confirm, which answers the question dialog an icon
 * opens. An edit continues in the next alert dialog, whose positive button saves, and alarms are
 * checked through the ids alarmedEventIds reports.
 */
package com.solsarix.adapter;

import static com.solsarix.TestSupport.alarmedEventIds;
import static com.solsarix.TestSupport.dao;
import static com.solsarix.TestSupport.startMain;
import static com.solsarix.TestSupport.row;
import static com.solsarix.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsarix.R;
import com.solsarix.activity.MainActivity;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.util.AndroidUtil;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class EventAdapterTest {

    /**
     * The 15th always exists, so moving a month never clamps the day, and it lets the weekly count
     * in the series test follow from the month length alone.
     */
    private final LocalDate nextMonth = LocalDate.now().withDayOfMonth(15).plusMonths(1);

    /** Clicks an icon of the event's row and answers its question, ticking "All events" if asked. */
    private static void confirm(MainActivity main, String title, int icon, boolean allEvents) {
        row(main, title).findViewById(icon).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        if (allEvents) {
            shadowOf(question).clickOnItem(0);
        }
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Button handlers may post work to the main looper, and idling runs it, so callers see the
        // database, alarms and list after the action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity showNextMonth() throws Exception {
        // The stored events lie in next month and the list follows the calendar's month, so the
        // calendar is paged forward once after start.
        MainActivity main = startMain();
        ((MaterialCalendarView) main.findViewById(R.id.calendarView)).goToNext();
        return main;
    }

    @Test
    public void editingOneEventChangesItsTitleAndAlarm() throws Exception {
        Event event = store("Dentist", nextMonth, null, true);
        MainActivity main = showNextMonth();

        confirm(main, "Dentist", R.id.iv_edit, false);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.event_name)).setText("Dentist visit");
        TextView time = edit.findViewById(R.id.tv_time);
        // The time label opens a TimePickerDialog, and its 14:05 is saved both as the 24-hour
        // alarm time and as the 12-hour event time checked below.
        time.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(14, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((CheckBox) edit.findViewById(R.id.set_alarm)).setChecked(true);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Event stored = dao().load(event.getId());
        assertEquals("Dentist visit", stored.getTitle());
        assertEquals("14:05", stored.getAlarmTime());
        assertEquals("2:05 PM", stored.getEventTime());
        assertEquals("2:05 PM", ((TextView) row(main, "Dentist visit").findViewById(R.id.time_view)).getText().toString());

        // Registers the alarm directly so this event is the only one alarmed before the edit
        // unticks the box, which must clear the stored alarm time and cancel the alarm.
        AndroidUtil.setAlarm(stored, 0);
        assertEquals(List.of(event.getId()), alarmedEventIds());
        confirm(main, "Dentist visit", R.id.iv_edit, false);
        edit = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) edit.findViewById(R.id.set_alarm)).setChecked(false);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(dao().load(event.getId()).getAlarmTime());
        assertTrue(alarmedEventIds().isEmpty());
    }

    @Test
    public void editingAllEventsRegeneratesTheSeries() throws Exception {
        Event yoga = new Event();
        yoga.setTitle("Yoga");
        yoga.setStartDate(AndroidUtil.getCurrentDate(nextMonth));
        yoga.setEndDate(yoga.getStartDate());
        yoga.setIsOriginalEvent(true);
        // Repeat position 2 gives a weekly series: the assertions below find 53 rows, the first on
        // nextMonth and the last 52 weeks later.
        yoga.setAlarmRepeatPosition(2);
        String oldSeries = AndroidUtil.insertRepeatedEvents(RuntimeEnvironment.getApplication(), yoga).get(0).getRepeatEventId();
        MainActivity main = showNextMonth();
        confirm(main, "Yoga", R.id.iv_edit, false);
        // Saving an unchanged single-event edit must leave all 53 rows under the old repeat id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(53, dao().queryBuilder().where(EventDao.Properties.RepeatEventId.eq(oldSeries)).count());

        // With All events ticked, the rename reaches every occurrence, and the series is rebuilt
        // under a new shared repeat id.
        confirm(main, "Yoga", R.id.iv_edit, true);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.event_name)).setText("Pilates");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(0, dao().queryBuilder().where(EventDao.Properties.Title.eq("Yoga")).count());
        List<Event> series = dao().queryBuilder().where(EventDao.Properties.Title.eq("Pilates")).orderAsc(EventDao.Properties.StartDate).list();
        assertEquals(53, series.size());
        assertNotEquals(oldSeries, series.get(0).getRepeatEventId());
        assertEquals(series.get(0).getRepeatEventId(), series.get(52).getRepeatEventId());
        assertEquals(nextMonth.plusWeeks(52), AndroidUtil.getCurrentDate(series.get(52).getStartDate()));
        // Weekly occurrences from the 15th within the shown month: a 31-day month gives (31 - 15)
        // / 7 + 1 = 3, the 15th, 22nd and 29th, and a 28-day month gives 13 / 7 + 1 = 2.
        int inMonth = (nextMonth.lengthOfMonth() - 15) / 7 + 1;
        assertEquals(inMonth, ((RecyclerView) main.findViewById(R.id.eventList)).getAdapter().getItemCount());
    }

    @Test
    public void tickingTheAlarmTakesTheShownTimeOrNone() throws Exception {
        Event concert = store("Concert", nextMonth, null, true);
        // The event time is in 12-hour form, and ticking the alarm turns it into the 24-hour
        // "20:05".
        concert.setEventTime("8:05 PM");
        dao().update(concert);
        store("Call", LocalDate.now(), null, true);
        MainActivity main = showNextMonth();

        confirm(main, "Concert", R.id.iv_edit, false);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) edit.findViewById(R.id.set_alarm)).setChecked(true);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("20:05", dao().load(concert.getId()).getAlarmTime());

        ((MaterialCalendarView) main.findViewById(R.id.calendarView)).goToPrevious();
        // Paging back shows the current month, where Call was stored with a null third argument.
        confirm(main, "Call", R.id.iv_edit, false);
        edit = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) edit.findViewById(R.id.set_alarm)).setChecked(true);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving with the box ticked still closes the dialog, yet no alarm is registered for Call,
        // which is the "or none" case.
        assertFalse(edit.isShowing());
        assertTrue(alarmedEventIds().isEmpty());
    }

    @Test
    public void deletingRemovesOneEventOrAllWithItsTitleAndRepeat() throws Exception {
        store("Gym", nextMonth, null, true);
        // Two of the four events carry registered alarms: the middle Gym and the Swim.
        AndroidUtil.setAlarm(store("Gym", nextMonth.plusDays(1), "7:00", true), 0);
        store("Gym", nextMonth.plusDays(2), null, true);
        AndroidUtil.setAlarm(store("Swim", nextMonth, "8:00", true), 0);
        MainActivity main = showNextMonth();

        confirm(main, "Swim", R.id.iv_delete, false);
        assertEquals(0, dao().queryBuilder().where(EventDao.Properties.Title.eq("Swim")).count());
        // Deleting the one Swim leaves the three Gym rows in the list and only the Gym alarm.
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.eventList)).getAdapter().getItemCount());
        assertEquals(1, alarmedEventIds().size());

        // With All events ticked, the delete reaches all three Gym rows on different days, and
        // their remaining alarm goes with them.
        confirm(main, "Gym", R.id.iv_delete, true);
        assertEquals(0, dao().count());
        assertTrue(alarmedEventIds().isEmpty());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.eventList)).getAdapter().getItemCount());
    }
}
