/*
 * Shows a full-screen alarm dialog that wakes the device and appears over the lock screen, showing
 * an event name, a 12-hour time and a weekday with the date string passed in the fragment
 * arguments. onCreateView reads those arguments and fills the text views. It then sets up a swipe
 * list, and a right swipe ends by calling the registered listener's cancel callback. The caller
 * must supply the arguments and call setListener before the user swipes.
 */
package com.solsarix.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.solsarix.ApplicationLoader;
import com.solsarix.R;
import com.solsarix.adapter.SwipeItemAdapter;
import com.solsarix.constants.ContextConstants;
import com.solsarix.util.AndroidUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.SimpleDateFormat;

public class AlarmScreenDialog extends BaseAppDialogFragment {
    TextView tvDate, tvTime, tvEventName;
    SwipeMenuListView listView;
    /**
     * Set only through setListener; null until then, and read when a swipe ends.
     */
    private OnClickListener    onClickListener;
    /**
     * Screen width in pixels, captured in setswipeItem and read later by the menu creator when
     * rows are built.
     */
    private int width;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Repeats the base class setup instead of calling super, differing by the wake and
        // lock-screen flags and a full-height layout.
        Dialog dialog = new Dialog(getActivity(), R.style.MyCustomTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // These flags keep the display on, turn it on, show the dialog above the lock screen and
        // dismiss a non-secure keyguard, so the alarm is visible on a locked device.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.setAttributes(wlp);
        // Fills both dimensions, whereas the base class wraps content vertically.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_alarm_screen, container, false);
        Bundle args = getArguments();
        // time must be present in hour:minute form; a missing value or one without a colon makes
        // the split or the integer parse below throw.
        String TIME = args.getString("time");
        String times = args.getString("times");
        tvDate = view.findViewById(R.id.tv_date);
        tvTime = view.findViewById(R.id.tv_time);
        tvEventName = view.findViewById(R.id.tv_event_name);
        listView = view.findViewById(R.id.listview);
        Log.e("time", "time === " + TIME + "   times === " + times);
        String DATE = args.getString("date");
        String EVENT_NAME = args.getString("event_name");
        String hour = TIME.split(":")[0];
        String minute = TIME.split(":")[1];
        // Example: time "13:05" gives "1:05 PM", which splits into big "1:05" and small "PM" for
        // the HTML markup.
        String main_time = getTime(hour, minute);
        String small_time = main_time.split(" ")[1];
        String big_time = main_time.split(" ")[0];
        String timeHtml = "<big>" + big_time + "</big> <small>" + small_time + "</small>";
        // The weekday is today's, in the configured locale, not derived from the date argument;
        // dateText pairs it with the passed date string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE", ContextConstants.currentCountry);
        String weekDay = simpleDateFormat.format(AndroidUtil.getCurrentDate(CalendarDay.today().getDate()));
        String day = "<b><big>" + String.valueOf(CalendarDay.today().getDay()) + "</big></b>";
        SimpleDateFormat date = new SimpleDateFormat("MMMM", ContextConstants.currentCountry);
        String format = date.format(AndroidUtil.getCurrentDate(CalendarDay.today().getDate()));
        String month = "<small>" + format + "</small>";
        String year = "<small>" + String.valueOf(CalendarDay.today().getYear()) + "</small>";
        String dateText = weekDay + ", " + DATE;
        tvEventName.setText(EVENT_NAME);
        tvTime.setText(Html.fromHtml(timeHtml));
        tvDate.setText(dateText);
        // Only rightward swipes open the menu, and finishing a swipe at any position dismisses
        // through the listener rather than through a menu click.
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_RIGHT);
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {

            }

            @Override
            public void onSwipeEnd(int position) {
                // Throws NullPointerException if setListener was never called.
                onClickListener.onClickCancel();
            }
        });
        setswipeItem();
        SwipeItemAdapter swipeItemAdapter = new SwipeItemAdapter(getActivity());
        listView.setAdapter(swipeItemAdapter);
        return view;
    }

    public void setListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onClickCancel();
    }

    /**
     * Gives each row one swipe menu item almost as wide as the screen (width minus 5 pixels), so a
     * right swipe slides across nearly the full row. Requires listView to be assigned and the
     * fragment to be attached to an activity.
     */
    public void setswipeItem() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        ApplicationLoader.getAppContext());
                deleteItem.setWidth(width - 5);
                deleteItem.setBackground(new ColorDrawable(Color.alpha(80)));
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
    }

    /**
     * Converts 24-hour hour and minute strings to 12-hour text: hour 0 becomes 12 AM, 12 stays 12
     * PM, 13 to 23 lose 12 and get PM, and 1 to 11 keep AM. The minute string is used as given.
     */
    private String getTime(String h, String m) {
        int hrs = Integer.parseInt(h);
        int min = Integer.parseInt(m);
        String amPm = "";

        if (hrs > 12) {
            amPm = "PM";
            hrs -= 12;
        } else if (hrs == 0) {
            amPm = "AM";
            hrs += 12;
        } else if (hrs == 12)
            amPm = "PM";
        else
            amPm = "AM";

        return hrs + ":" + (min < 10 ? ("" + m) : String.valueOf(m)) + " " + amPm;
    }
}
