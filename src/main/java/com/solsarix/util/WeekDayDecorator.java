package com.solsarix.util;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;
import java.util.List;

import org.threeten.bp.LocalDate;

/**
 * Decorator that shows the week number on the days contained in weekNumberList.
 */
public class WeekDayDecorator implements DayViewDecorator {

    private Calendar calendar = Calendar.getInstance();
    private List<LocalDate> weekNumberList;
    private WeekDaySpan weekDaySpan;

    public WeekDayDecorator(List<LocalDate> weekNumberList) {
        this.weekNumberList = weekNumberList;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        int size = weekNumberList.size();
        // The first and last elements bound the range, so the list must be non-empty and sorted
        // ascending. get(0) throws on an empty list.
        LocalDate startDate = weekNumberList.get(0);
        LocalDate lastDate = weekNumberList.get(size - 1);

        // Checks if the calendar day is within the first and last day of the list, then returns true
        // if there is an element in the weekNumberList list equal to it, else false.
        if (day.isInRange(CalendarDay.from(startDate), CalendarDay.from(lastDate))) {
            // Linear scan, reached only for days inside the range.
            for (int i = 0; i < size; i++) {
                if (day.getDate().compareTo(weekNumberList.get(i)) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void decorate(DayViewFacade view) {
        // Built once from the list given at construction and shared by every decorated day.
        if (weekDaySpan == null) weekDaySpan = new WeekDaySpan(weekNumberList);
        view.addSpan(weekDaySpan);
    }
}
