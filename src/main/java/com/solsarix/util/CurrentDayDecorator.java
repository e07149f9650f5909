/*
 * Marks today's date in a material calendar: shouldDecorate matches only the day captured when the
 * decorator was built, and decorate gives that cell a selection drawable plus bold text in the
 * user's chosen font color.
 */
package com.solsarix.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import com.solsarix.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import org.threeten.bp.LocalDate;

public class CurrentDayDecorator implements DayViewDecorator {
    private final SharedPreferences prefs;
    /**
     * Evaluated once at construction, so an instance kept past midnight still marks the earlier
     * date.
     */
    CalendarDay currentDay = CalendarDay.from(LocalDate.now());
    private Drawable drawable;
    private Context context;

    public CurrentDayDecorator(Activity context, boolean showCustomDayDrawable) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag picks one of two selectors; the drawable is loaded once here and reused for
        // every decorate call.
        drawable = ContextCompat.getDrawable(context, showCustomDayDrawable ? R.drawable.custom_current_day_selector :
                R.drawable.current_day_selector);

    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return day.equals(currentDay);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // Read on every decorate, so a changed preference shows on the next redraw; white is used
        // when none is stored.
        int fontColor = prefs.getInt("app_font_color",
                ContextCompat.getColor(context, R.color.white));
        view.setSelectionDrawable(drawable);
        view.addSpan(new StyleSpan(Typeface.BOLD));
        view.addSpan(new ForegroundColorSpan(fontColor));
    }

}
