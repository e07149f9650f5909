/*
 * Checks the main screen's calendar decorations: week start day, background image, today's mark,
 * holiday backgrounds, event dots, and week-number spans and how they draw. It also checks that
 * the event list follows the shown month, how each kind of event row is styled, and the
 * battery-optimisation dialog. Events are seeded through TestSupport before startMain, so the
 * screen finds them when it starts. Cells are found by their day text within
 * MaterialCalendarView's child views, so cell() depends on that view's child layout.
 */
package com.solsarix.activity;

import static com.solsarix.TestSupport.startMain;
import static com.solsarix.TestSupport.row;
import static com.solsarix.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.LineBackgroundSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solsarix.R;
import com.solsarix.TestSupport;
import com.solsarix.database.Event;
import com.solsarix.util.AndroidUtil;
import com.solsarix.util.UserEventDotSpan;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.threeten.bp.LocalDate;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalDate today = LocalDate.now();

    /** The calendar cell that shows the given day of the shown month. */
    static TextView cell(View calendar, int day) {
        // Children from index 2 on are scanned as rows of day cells; index 1 is the weekday header
        // that the first test reads. Rows are scanned from the top, and the first cell whose text
        // equals the day is returned.
        ViewGroup grid = (ViewGroup) calendar;
        for (int r = 2; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView cell = (TextView) row.getChildAt(c);
                if (cell.getText().toString().equals(String.valueOf(day))) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no cell " + day);
    }

    private static boolean hasSpan(TextView cell, String spanClass) {
        // The text must be Spanned or the cast throws. Matching on simple class names lets the
        // test find WeekDaySpan by name without referring to its class.
        for (Object span : ((Spanned) cell.getText()).getSpans(0, cell.length(), Object.class)) {
            if (span.getClass().getSimpleName().equals(spanClass)) {
                return true;
            }
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void calendarShowsHolidaysEventDotsWeeksAndSettingsAndFollowsTheMonth() throws Exception {
        // A 4×4 PNG in the cache folder gives PATH_BG_IMG a readable file, and the main layout is
        // expected to have a background afterwards.
        File image = new File(context.getCacheDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // commit() writes synchronously, so the start day and image path are stored before the
        // activity reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("calendar_start_day", "Monday").putString("PATH_BG_IMG", image.getPath()).commit();
        LocalDate first = today.withDayOfMonth(1);
        // The admin event runs from day 10 to day 12 (first plus 9 and 11 days), and each of those
        // cells must get a background.
        Event holiday = store("Festival", first.plusDays(9), null, false);
        holiday.setAdminEvent(true);
        holiday.setEndDate(AndroidUtil.getCurrentDate(first.plusDays(11)));
        TestSupport.dao().update(holiday);
        // Falls on day 21, which must carry a user-event dot while day 22 has none.
        store("Dentist", first.plusDays(20), "9:30", true);
        // Dated next month, so it is listed only after goToNext, when the list drops to 1 item.
        store("Next month", first.plusMonths(1), null, true);

        MainActivity main = startMain();
        View calendar = main.findViewById(R.id.calendarView);

        assertNotNull(main.findViewById(R.id.main_layout).getBackground());
        ViewGroup header = (ViewGroup) ((ViewGroup) calendar).getChildAt(1);
        assertEquals("Mon", ((TextView) header.getChildAt(0)).getText().toString());
        assertNotNull(cell(calendar, today.getDayOfMonth()).getBackground());
        for (int day = 10; day <= 12; day++) {
            assertNotNull(cell(calendar, day).getBackground());
        }
        // Day 25 has no event; if today is the 25th, day 26 is checked instead, because today's
        // cell has its own background.
        assertNull(cell(calendar, today.getDayOfMonth() == 25 ? 26 : 25).getBackground());
        assertTrue(hasSpan(cell(calendar, 21), UserEventDotSpan.class.getSimpleName()));
        assertFalse(hasSpan(cell(calendar, 22), UserEventDotSpan.class.getSimpleName()));
        assertTrue(hasSpan(cell(calendar, 1), "WeekDaySpan"));
        float[] glyphTop = {-1};
        // Each LineBackgroundSpan on day 1 is drawn onto a Canvas that records the top of the
        // text's glyph bounds instead of painting. The line box spans left 0 to right 60, top 0 to
        // bottom 60, with the baseline at 40.
        for (LineBackgroundSpan span : ((Spanned) cell(calendar, 1).getText()).getSpans(0, 1, LineBackgroundSpan.class)) {
            span.drawBackground(new Canvas() {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    Rect bounds = new Rect();
                    paint.getTextBounds(text, 0, text.length(), bounds);
                    glyphTop[0] = y + bounds.top;
                }
            }, new Paint(), 0, 60, 0, 40, 60, "1", 0, 1, 0);
        }
        // The glyph top must lie at y 0 within half a pixel, meaning the week number is drawn
        // flush with the top of the line box.
        assertEquals(0, glyphTop[0], 0.5);
        RecyclerView list = main.findViewById(R.id.eventList);
        // This month lists "Festival" and "Dentist"; "Next month" is left out.
        assertEquals(2, list.getAdapter().getItemCount());

        ((MaterialCalendarView) calendar).goToNext();
        // After moving forward a month only "Next month" remains, and day 10 has lost its holiday
        // background.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(cell(calendar, 10).getBackground());
    }

    @Test
    public void eventListShowsEachKindInItsStyle() throws Exception {
        LocalDate first = today.withDayOfMonth(1);
        // Holiday from day 3 to day 7; its row is expected to read "3 - 7 <short US month>:", hide
        // the edit icon and use the colorPrimaryDark name colour.
        Event holiday = store("Festival", first.plusDays(2), null, false);
        holiday.setAdminEvent(true);
        holiday.setEndDate(AndroidUtil.getCurrentDate(first.plusDays(6)));
        TestSupport.dao().update(holiday);
        // The alarm time "13:05" must display as "1:05 PM", with both the alarm and edit icons
        // visible.
        store("Dentist", first, "13:05", true);
        Event dinner = store("Dinner", first, null, true);
        // An event time without an alarm is shown as the time, but the alarm icon stays invisible.
        dinner.setEventTime("8:00 PM");
        TestSupport.dao().update(dinner);
        Event synced = store("Synced", first, null, false);
        // Synced id 5 is expected to draw the name in colorPrimary, while the birthday id below
        // gives black text and a hidden delete icon.
        synced.setGoogleEventId(5);
        TestSupport.dao().update(synced);
        Event birthday = store("Birthday", first, null, false);
        birthday.setBirthdayEventId(3);
        TestSupport.dao().update(birthday);

        MainActivity main = startMain();
        String month = new SimpleDateFormat("MMM", Locale.US).format(AndroidUtil.getCurrentDate(first));

        View admin = row(main, "Festival");
        assertEquals("3 - 7 " + month + ":", ((TextView) admin.findViewById(R.id.date_view)).getText().toString());
        assertEquals(View.INVISIBLE, admin.findViewById(R.id.iv_edit).getVisibility());
        assertEquals(ContextCompat.getColor(context, R.color.colorPrimaryDark), ((TextView) admin.findViewById(R.id.name_view)).getCurrentTextColor());

        View alarm = row(main, "Dentist");
        assertEquals("1:05 PM", ((TextView) alarm.findViewById(R.id.time_view)).getText().toString());
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.iv_alarm).getVisibility());
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.iv_edit).getVisibility());

        View timed = row(main, "Dinner");
        assertEquals("8:00 PM", ((TextView) timed.findViewById(R.id.time_view)).getText().toString());
        assertEquals(View.INVISIBLE, timed.findViewById(R.id.iv_alarm).getVisibility());

        assertEquals(ContextCompat.getColor(context, R.color.colorPrimary), ((TextView) row(main, "Synced").findViewById(R.id.name_view)).getCurrentTextColor());
        View birthdayRow = row(main, "Birthday");
        assertEquals(ContextCompat.getColor(context, R.color.black), ((TextView) birthdayRow.findViewById(R.id.name_view)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, birthdayRow.findViewById(R.id.iv_delete).getVisibility());
    }

    @Test
    public void batteryDialogIsOfferedUntilAccepted() throws Exception {
        // Registers a resolver entry for the battery optimisation settings action, so that intent
        // resolves on this device.
        Intent settings = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "BatterySettings";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(settings, info);

        MainActivity main = startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.dialog_battery_title), shadowOf(dialog).getTitle().toString());
        // Accepting must start the settings action. A fresh MainActivity afterwards shows no alert
        // dialog, so the acceptance persists across starts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Clears the recorded latest dialog, so the null check only sees dialogs from the second
        // start.
        ShadowAlertDialog.reset();
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
