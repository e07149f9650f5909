/*
 * Places the calendar widget through Robolectric's AppWidgetManager shadow and reads the rows its
 * WidgetService factory produces. The list must hold today's events, then a header with the
 * month's name, then each event of the month with its date. row() renders one RemoteViews row into
 * a real view so its text can be read.
 */
package com.solsarix.widget;

import static com.solsarix.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.solsarix.R;
import com.solsarix.service.WidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.LocalDate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String row(RemoteViewsService.RemoteViewsFactory factory, int position, int id) {
        View view = factory.getViewAt(position).apply(context, new FrameLayout(context));
        TextView text = view.findViewById(id);
        // Gives null for a text view that is not VISIBLE, so a hidden field reads differently from
        // an empty one.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void widgetListsTodayThenAMonthHeaderThenTheMonth() {
        LocalDate today = LocalDate.now();
        store("Standup", today, "9:15", true);
        // Review goes on the 1st, or on the 2nd when today is the 1st, so it falls in this month
        // but never today and only appears in the month part.
        store("Review", today.withDayOfMonth(1).equals(today) ? today.plusDays(1) : today.withDayOfMonth(1), null, true);

        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(CalendarWidget.class, R.layout.calendar_widget);
        assertTrue(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId) instanceof ListView);

        WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        // Four rows: Standup for today, the month header, then Standup and Review again in the
        // month part.
        assertEquals(4, factory.getCount());
        assertEquals("9:15 AM: Standup", row(factory, 0, R.id.text1));
        assertEquals(new SimpleDateFormat("MMMM", Locale.US).format(new Date()), row(factory, 1, R.id.month_title));
        String month = new SimpleDateFormat("MMM", Locale.US).format(new Date());
        // Month rows prefix the day of the month and the short month name, for example "5 Mar,
        // 9:15 AM: Standup".
        String standup = today.getDayOfMonth() + " " + month + ", 9:15 AM: Standup";
        String third = row(factory, 2, R.id.text1);
        String fourth = row(factory, 3, R.id.text1);
        // Which of the two month rows holds Standup depends on whether Review's day comes before
        // or after today, so either row may; the message shows both texts on failure.
        assertTrue(third + " / " + fourth, standup.equals(third) || standup.equals(fourth));
        assertTrue(third.endsWith("Review") || fourth.endsWith("Review"));
    }

    @Test
    public void widgetOnADayWithNoEventsShowsNoEvents() {
        shadowOf(AppWidgetManager.getInstance(context)).createWidget(CalendarWidget.class, R.layout.calendar_widget);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(new Intent());
        // With nothing stored, the first row shows the no_events string.
        assertEquals(context.getString(R.string.no_events), row(factory, 0, R.id.text1));
    }
}
