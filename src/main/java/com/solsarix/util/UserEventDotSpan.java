/*
 * Draws a filled dot below a text line, then restores the paint color so later drawing keeps it.
 */
package com.solsarix.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

public class UserEventDotSpan implements LineBackgroundSpan {

    private float radius;
    private int color;

    public UserEventDotSpan(int radius, int color) {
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
        // The dot's top touches the line bottom; x is a third of left plus right, plus 22, so 0
        // and 120 give 62; a color of 0 keeps the paint's color.
        c.drawCircle((left + right) / 3 + 22, bottom + radius, radius, p);
        p.setColor(oldColor);
    }
}
