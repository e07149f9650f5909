/*
 * Draws the ISO week number above a calendar day cell when the cell's day of month matches a date
 * in the list, using yellow 30-pixel text.
 */
package com.solsarix.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.LineBackgroundSpan;

import androidx.core.content.ContextCompat;

import com.solsarix.ApplicationLoader;
import com.solsarix.R;

import java.util.List;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.IsoFields;
import org.threeten.bp.temporal.TemporalField;
import org.threeten.bp.temporal.WeekFields;

class WeekDaySpan implements LineBackgroundSpan {

    private final List<LocalDate> weekNumberList;
    private WeekFields week;
    private TemporalField woyField;
    private TemporalField womField;

    WeekDaySpan(List<LocalDate> weekNumberList) {
        this.weekNumberList = weekNumberList;
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseLine, int bottom, CharSequence text, int start, int end, int lnum) {
        for (LocalDate day : weekNumberList) {
            System.out.println("hi");
            // Cell text must parse as an integer; only day of month is compared, and the first
            // matching date is drawn.
            if (Integer.parseInt(text.toString()) == day.getDayOfMonth()) {
                Rect bounds = new Rect();
                Paint paint = new Paint();
                // ISO weeks start on Monday, and week 1 holds the year's first Thursday.
                CharSequence woy = String.valueOf(day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
                paint.setColor(ContextCompat.getColor(ApplicationLoader.getAppContext(), R.color.yellow_text));
                // Bounds are measured at the size the number is drawn at.
                paint.setTextSize(30);
                paint.getTextBounds(woy.toString(), 0, woy.length(), bounds);
                // Baseline at height minus bottom equals minus bounds.top, so the glyphs' top sits
                // at canvas y 0; a top of -22 gives baseline 22.
                c.drawText(woy.toString(), (left + right) / 2 - 10, bounds.height() - bounds.bottom, paint);
                break;
            }
        }
    }
}
