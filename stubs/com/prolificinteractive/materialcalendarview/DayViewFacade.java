/* Stand-in for material-calendarview 2.x (not served by any registry): collects spans and a selection drawable for one day cell. */
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class DayViewFacade {

    private final List<Object> spans = new ArrayList<>();
    private Drawable selectionDrawable;

    DayViewFacade() {
    }

    public void addSpan(Object span) {
        if (span != null) {
            spans.add(span);
        }
    }

    public void setSelectionDrawable(Drawable drawable) {
        selectionDrawable = drawable;
    }

    List<Object> getSpans() {
        return spans;
    }

    Drawable getSelectionDrawable() {
        return selectionDrawable;
    }
}
