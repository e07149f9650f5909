/* Stand-in for material-calendarview 2.x (not served by any registry): an immutable day wrapping a ThreeTen LocalDate. */
package com.prolificinteractive.materialcalendarview;

import org.threeten.bp.LocalDate;

/**
 * An immutable day wrapping a ThreeTen LocalDate; unlike the library's CalendarDay, which
 * implements Parcelable, this one does not, so it cannot be written into a Bundle or Parcel.
 */
public final class CalendarDay {

    private final LocalDate date;

    private CalendarDay(LocalDate date) {
        this.date = date;
    }

    public static CalendarDay today() {
        return new CalendarDay(LocalDate.now());
    }

    public static CalendarDay from(LocalDate date) {
        return date == null ? null : new CalendarDay(date);
    }

    public static CalendarDay from(int year, int month, int day) {
        return new CalendarDay(LocalDate.of(year, month, day));
    }

    public LocalDate getDate() {
        return date;
    }

    public int getYear() {
        return date.getYear();
    }

    public int getMonth() {
        return date.getMonthValue();
    }

    public int getDay() {
        return date.getDayOfMonth();
    }

    public boolean isInRange(CalendarDay minDate, CalendarDay maxDate) {
        if (minDate != null && date.isBefore(minDate.date)) {
            return false;
        }
        if (maxDate != null && date.isAfter(maxDate.date)) {
            return false;
        }
        return true;
    }

    public boolean isBefore(CalendarDay other) {
        return date.isBefore(other.date);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof CalendarDay && date.equals(((CalendarDay) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return "CalendarDay{" + getYear() + "-" + getMonth() + "-" + getDay() + "}";
    }
}
