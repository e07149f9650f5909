/*
 * Highlights each calendar day covered by the given events with an event selector drawable; the
 * events are turned into a set of days up front, so each shouldDecorate check is a hash lookup.
 */
package com.solsarix.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.solsarix.R;
import com.solsarix.database.Event;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.HashSet;
import java.util.List;

public class HolidayEventDecorator implements DayViewDecorator {
    private HashSet<CalendarDay> dates;
    private final Drawable drawable;

    public HolidayEventDecorator(Activity activity, List<Event> dates) {
        drawable = ContextCompat.getDrawable(activity, R.drawable.event_day_selector);
        this.dates = AndroidUtil.getDaysBetweenEvents(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(drawable);
    }

    /**
     * Replaces the day set wholesale; old days stop matching from the next shouldDecorate call on.
     */
    public void swapData(List<Event> events) {
        dates = AndroidUtil.getDaysBetweenEvents(events);
    }

}
