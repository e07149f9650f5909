/* Stand-in for material-calendarview 2.x (not served by any registry): a small working month view
 * (title bar with previous/next, weekday header, 6x7 day grid) that applies DayViewDecorators to in-month days. */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.YearMonth;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Draws one month as rows of TextViews inside a LinearLayout, where the library's widget extends
 * ViewGroup and pages between months with swipes. The day cells here are not clickable, so no day
 * can be selected and no selection callback exists. Months change only through the arrow buttons,
 * goToPrevious or goToNext, and each change rebuilds the grid and reapplies decorators.
 */
public class MaterialCalendarView extends LinearLayout {

    public interface OnMonthChangedListener {
        void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
    }

    public class State {
        private final DayOfWeek firstDayOfWeek;

        private State(DayOfWeek firstDayOfWeek) {
            this.firstDayOfWeek = firstDayOfWeek;
        }

        public StateBuilder edit() {
            return new StateBuilder(firstDayOfWeek);
        }
    }

    public class StateBuilder {
        private DayOfWeek firstDayOfWeek;

        private StateBuilder(DayOfWeek firstDayOfWeek) {
            this.firstDayOfWeek = firstDayOfWeek;
        }

        public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
            if (day != null) {
                firstDayOfWeek = day;
            }
            return this;
        }

        public void commit() {
            state = new State(firstDayOfWeek);
            rebuild();
        }
    }

    private static final int ROWS = 6;
    private static final int COLUMNS = 7;
    private static final int TEXT_COLOR = 0xFF212121;
    private static final int CELL_HEIGHT_DP = 44;

    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final TextView[] headerViews = new TextView[COLUMNS];
    private final TextView[] cellViews = new TextView[ROWS * COLUMNS];
    private final CalendarDay[] cellDays = new CalendarDay[ROWS * COLUMNS];
    private TextView titleView;
    /**
     * Weeks start on Sunday in every locale here, whereas the library takes the first day of the
     * week from its XML attribute or from the default locale's week rules.
     */
    private State state = new State(DayOfWeek.SUNDAY);
    private YearMonth currentMonth = YearMonth.from(LocalDate.now());
    private OnMonthChangedListener monthChangedListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        // Attributes are handed to LinearLayout, but none of the library's styled attributes, such
        // as a first day of week or a selection colour, are read here.
        super(context, attrs);
        setOrientation(VERTICAL);
        buildViews(context);
        rebuild();
    }

    private void buildViews(Context context) {
        int pad = dp(8);

        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = newText(context, "<");
        previous.setPadding(pad * 2, pad, pad * 2, pad);
        previous.setClickable(true);
        previous.setOnClickListener(v -> goToPrevious());
        titleView = newText(context, "");
        TextView next = newText(context, ">");
        next.setPadding(pad * 2, pad, pad * 2, pad);
        next.setClickable(true);
        next.setOnClickListener(v -> goToNext());
        topBar.addView(previous, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        topBar.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        topBar.addView(next, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(topBar, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        for (int c = 0; c < COLUMNS; c++) {
            headerViews[c] = newText(context, "");
            headerViews[c].setPadding(0, pad / 2, 0, pad / 2);
            header.addView(headerViews[c], new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(header, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int cellHeight = dp(CELL_HEIGHT_DP);
        for (int r = 0; r < ROWS; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (int c = 0; c < COLUMNS; c++) {
                TextView cell = newText(context, "");
                cellViews[r * COLUMNS + c] = cell;
                row.addView(cell, new LayoutParams(0, cellHeight, 1f));
            }
            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
        }
    }

    private TextView newText(Context context, CharSequence text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(TEXT_COLOR);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void rebuild() {
        Locale locale = Locale.getDefault();
        titleView.setText(currentMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", locale)));

        DayOfWeek first = state.firstDayOfWeek;
        for (int c = 0; c < COLUMNS; c++) {
            headerViews[c].setText(first.plus(c).getDisplayName(TextStyle.SHORT, locale));
        }

        LocalDate firstOfMonth = currentMonth.atDay(1);
        int offset = (firstOfMonth.getDayOfWeek().getValue() - first.getValue() + COLUMNS) % COLUMNS;
        LocalDate start = firstOfMonth.minusDays(offset);
        for (int i = 0; i < cellDays.length; i++) {
            LocalDate date = start.plusDays(i);
            cellDays[i] = YearMonth.from(date).equals(currentMonth) ? CalendarDay.from(date) : null;
        }
        invalidateDecorators();
    }

    public void addDecorator(DayViewDecorator decorator) {
        if (decorator != null) {
            decorators.add(decorator);
            invalidateDecorators();
        }
    }

    public void removeDecorator(DayViewDecorator decorator) {
        if (decorators.remove(decorator)) {
            invalidateDecorators();
        }
    }

    public void invalidateDecorators() {
        for (int i = 0; i < cellViews.length; i++) {
            TextView cell = cellViews[i];
            CalendarDay day = cellDays[i];
            if (day == null) {
                cell.setText("");
                cell.setBackground(null);
                continue;
            }
            SpannableString text = new SpannableString(String.valueOf(day.getDay()));
            DayViewFacade facade = new DayViewFacade();
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(day)) {
                    decorator.decorate(facade);
                }
            }
            for (Object span : facade.getSpans()) {
                text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            Drawable background = facade.getSelectionDrawable();
            cell.setText(text);
            cell.setBackground(background);
        }
    }

    public CalendarDay getCurrentDate() {
        return CalendarDay.from(currentMonth.atDay(1));
    }

    public void goToPrevious() {
        changeMonth(-1);
    }

    public void goToNext() {
        changeMonth(1);
    }

    /**
     * Unlike the library, which can stop at a minimum or maximum date, this stub has no such
     * bounds, so navigation goes on without limit in both directions.
     */
    private void changeMonth(int delta) {
        currentMonth = currentMonth.plusMonths(delta);
        rebuild();
        if (monthChangedListener != null) {
            monthChangedListener.onMonthChanged(this, getCurrentDate());
        }
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthChangedListener = listener;
    }

    public State state() {
        return state;
    }
}
