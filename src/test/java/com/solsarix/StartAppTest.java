/*
 * Seeds the event table from a system property, then repeats the start the launcher performs.
 * LauncherActivity is built with the package's launch intent, and the activity it starts next is
 * handed to a MainActivity controller. The main looper then runs until the week decorations exist.
 * Only after that are the calendar month, the list rows and a full-window drawing read, so the
 * printout and the PNG reflect the settled screen.
 */
package com.solsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsarix.activity.LauncherActivity;
import com.solsarix.activity.MainActivity;
import com.solsarix.database.Event;
import com.solsarix.util.AndroidUtil;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.threeten.bp.format.DateTimeFormatter;

/**
 * The start command: stores today's events given by -Devents="Title[@H:mm][;...]", starts the
 * app as the launcher does, prints what the main screen shows and writes it to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void start() throws Exception {
        ApplicationLoader app = (ApplicationLoader) RuntimeEnvironment.getApplication();
        // Each ";"-separated spec is trimmed and split on "@". With the default "Team
        // meeting@9:30;Gym" this stores two events: "Team meeting" with alarm "9:30", and "Gym"
        // with none.
        for (String spec : System.getProperty("events", "Team meeting@9:30;Gym").split(";")) {
            String[] parts = spec.trim().split("@");
            Event event = new Event();
            event.setTitle(parts[0]);
            event.setStartDate(AndroidUtil.getCurrentDate());
            event.setEndDate(AndroidUtil.getCurrentDate());
            event.setIsOriginalEvent(true);
            event.setRepeatEventId("");
            // A spec without "@", or ending in "@", splits into a single part, so no alarm time is
            // set.
            if (parts.length > 1) {
                event.setAlarmTime(parts[1]);
            }
            app.getDaoSession().getEventDao().insert(event);
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume. The shadow then hands back the intent the
        // launcher started during them, which is null if it started none.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // Week numbers are computed in the background, so without this wait the rows and the
        // picture could be taken before they appear.
        TestSupport.idleUntilWeeks(main);

        MaterialCalendarView calendar = main.findViewById(R.id.calendarView);
        System.out.println("Main screen: " + DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US).format(calendar.getCurrentDate().getDate()));
        RecyclerView list = main.findViewById(R.id.eventList);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Every stored event is expected to become one adapter item, so the table's row count must
        // equal the item count. Only the rows currently laid out as children are printed below.
        assertEquals(app.getDaoSession().getEventDao().count(), list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.date_view) + " " + text(row, R.id.time_view) + " " + text(row, R.id.name_view));
        }

        View root = main.getWindow().getDecorView();
        // The decor view must already be measured and laid out, which visible() ensures; a zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // The relative path resolves against the working directory, and the target folder must
            // already exist or the stream fails to open. The quality argument does not matter for
            // lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }

    /**
     * A hidden or gone view yields an empty string, so a row without a time still prints its date
     * and title.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
