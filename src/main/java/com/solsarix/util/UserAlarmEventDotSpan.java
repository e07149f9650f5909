/*
 * Draws a dot below a text line in its own color, or the paint's color when that is 0, then
 * restores the paint color.
 */
package com.solsarix.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

public class UserAlarmEventDotSpan implements LineBackgroundSpan {

    private float radius;
    private int color;

    public UserAlarmEventDotSpan(int radius, int color) {
        this.radius = radius;
        this.color = color;
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int start, int end, int lnum) {
        final int oldColor = p.getColor();
        if (color != 0) {
            p.setColor(color);
        }
        // For left 0 and right 120 the center x is 40 + 45 = 85, which is 23 right of
        // UserEventDotSpan's dot.
        c.drawCircle((left + right) / 3 + 45, bottom + radius, radius, p);
        p.setColor(oldColor);
    }
}
