/*
 * Puts a green dot under each calendar day covered by the user's events, using a day set built
 * from the event list and a span created on first use.
 */
package com.solsarix.util;

import androidx.core.content.ContextCompat;

import com.solsarix.activity.MainActivity;
import com.solsarix.database.Event;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.HashSet;
import java.util.List;

public class UserEventDecorator implements DayViewDecorator {
    private int color;
    private HashSet<CalendarDay> eventDates;
    private UserEventDotSpan userEventSpan;

    public UserEventDecorator(MainActivity activity, List<Event> eventList) {
        color = ContextCompat.getColor(activity, android.R.color.holo_green_dark);
        this.eventDates = AndroidUtil.getDaysBetweenEvents(eventList);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return eventDates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // One span instance is created lazily and added to every matching day, since its radius
        // and color never change.
        if (userEventSpan == null) {
            userEventSpan = new UserEventDotSpan(10, color);
        }

        view.addSpan(userEventSpan);
    }

    /**
     * Swap the decorated dates for those of the given events
     *
     * @param eventList eventList to set to the existing one
     */
    public void swapData(List<Event> eventList) {
        // Rebuilds the set from scratch, so days of removed events stop matching.
        eventDates = AndroidUtil.getDaysBetweenEvents(eventList);
    }
}
