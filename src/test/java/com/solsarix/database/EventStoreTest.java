/*
 * A Robolectric test checks that the application opens its greenDAO event database at startup. It
 * also checks that the generated property queries select rows by exact start date, by a month
 * range, by the original flag and by synced id.
 */
package com.solsarix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsarix.ApplicationLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    /**
     * Clearing the calendar zeroes every time field, so the result is local midnight. The month is
     * passed minus one because Calendar counts months from 0, so month 3 becomes its March.
     */
    private static Date day(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, dayOfMonth);
        return calendar.getTime();
    }

    /**
     * Start and end are the same instant.
     */
    private static Event event(String title, Date start, boolean original, int repeat, int googleId) {
        Event event = new Event();
        event.setTitle(title);
        event.setStartDate(start);
        event.setEndDate(start);
        event.setIsOriginalEvent(original);
        event.setAlarmRepeatPosition(repeat);
        event.setGoogleEventId(googleId);
        return event;
    }

    @Test
    public void applicationOpensTheStoreAndItsQueriesFindEvents() {
        ApplicationLoader app = (ApplicationLoader) RuntimeEnvironment.getApplication();
        assertTrue(app.getDatabasePath("event_store.s3db").exists());
        EventDao dao = app.getDaoSession().getEventDao();

        dao.insert(event("Dentist", day(2026, 3, 5), true, 2, 0));
        dao.insert(event("Synced", day(2026, 3, 20), false, 0, 42));
        dao.insert(event("Next month", day(2026, 4, 1), true, 0, 0));

        Event found = dao.queryBuilder().where(EventDao.Properties.StartDate.eq(day(2026, 3, 5))).unique();
        assertNotNull(found);
        assertEquals("Dentist", found.getTitle());
        assertEquals(2, found.getAlarmRepeatPosition());

        // between includes both ends, so the upper bound is one millisecond before the first of
        // the next month, which keeps the "Next month" row out.
        List<Event> march = dao.queryBuilder()
                .where(EventDao.Properties.StartDate.between(day(2026, 3, 1), new Date(day(2026, 4, 1).getTime() - 1)))
                .orderAsc(EventDao.Properties.StartDate).list();
        assertEquals(2, march.size());
        // Ascending start order puts the 20th after the 5th.
        assertEquals("Synced", march.get(1).getTitle());

        assertEquals(2, dao.queryBuilder().where(EventDao.Properties.IsOriginalEvent.eq(true)).count());
        // Only the row that has a non-zero sync id and is not an original event matches, so the
        // query returns the one with 42.
        List<Event> synced = dao.queryBuilder().where(EventDao.Properties.GoogleEventId.notEq(0),
                EventDao.Properties.IsOriginalEvent.eq(false)).list();
        assertEquals(1, synced.size());
        assertEquals(42, synced.get(0).getGoogleEventId());
    }
}
