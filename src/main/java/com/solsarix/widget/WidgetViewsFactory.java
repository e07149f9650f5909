/*
 * Builds the rows of a home-screen widget list from a list of Event objects, one RemoteViews per
 * position. The host asks getCount for the row total and then getViewAt for each position.
 * getViewAt turns a row whose title is the marker "month_title" into a header showing the current
 * month, and every other row into a styled event line. Rows before
 * WidgetService.customHeaderPosition show the title with at most a time prefix, while later rows
 * also lead with their start date. Colours come from the default SharedPreferences, read again on
 * each getViewAt call, and alarm times are turned into 12-hour text by getTime.
 */
package com.solsarix.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.solsarix.R;
import com.solsarix.activity.LauncherActivity;
import com.solsarix.constants.ContextConstants;
import com.solsarix.database.Event;
import com.solsarix.service.WidgetService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Factory that provides the rows of the widget list
 */
public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    //region Parameters
    private final List<Event> items;
    /**
     * Supplies the package name, the colour resources and the preferences used while building
     * every row.
     */
    private Context context = null;
    /**
     * Start-date prefix for rows at or after the header position; in an English locale a start
     * date of 5 March prints as "5 Mar".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", ContextConstants.currentCountry);
    /**
     * Full month name shown in the header row, always taken from the current date rather than from
     * any event.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", ContextConstants.currentCountry);
    /**
     * Refetched at the start of every getViewAt call, so colour values are read fresh for each
     * row.
     */
    private SharedPreferences prefs;
    /**
     * Reassigned inside getViewAt right before each use, so no row reads a colour left over from
     * an earlier row.
     */
    private int fontColor;

    //endregion

    //region Constructor
    public WidgetViewsFactory(Context context, List<Event> items) {
        // Keeps the caller's list itself, so getCount and getViewAt see any change the caller
        // makes to it.
        this.items = items;
        this.context = context;
    }

    //endregion

    //region Public Methods
    @Override
    public void onCreate() {
    }

    /**
     * Does no reloading, so rows reflect only what the list given to the constructor holds when
     * the host asks again.
     */
    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * The row total equals the list size with header rows included, so an empty list gives an
     * empty widget.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * This method will show each item in listview
     */
    @Override
    public RemoteViews getViewAt(int position) {
        Event event = items.get(position);
        RemoteViews remoteView = new RemoteViews(
                context.getPackageName(), R.layout.widget_list_item);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Matching the exact title "month_title" marks a header row; every event needs a non-null
        // title, since equals is called on it.
        if (event.getTitle().equals("month_title")) {//do not display event since it's month_title object
            remoteView.setViewPadding(R.id.content_view, 0, 0, 0, 0);
            remoteView.setTextViewText(R.id.month_title, monthFormat.format(new Date()));
            // Resource id 0 clears the dot image so the header shows no bullet.
            remoteView.setImageViewResource(R.id.item_dot, 0);
            // The header background uses the saved theme colour, or steelBlue when none is saved.
            remoteView.setInt(R.id.month_title, "setBackgroundColor", prefs.getInt("app_theme_color", ContextCompat.getColor(context, R.color.steelBlue)));
            // The header hides the event text and shows the month label; the event branch does the
            // reverse at its end, so each row sets both views.
            remoteView.setViewVisibility(R.id.text1, View.GONE);
            remoteView.setViewVisibility(R.id.month_title, View.VISIBLE);
            // Tapping the header sends a fill-in intent aimed at LauncherActivity that carries the
            // row position.
            Intent fillIntent = new Intent(context, LauncherActivity.class);
            fillIntent.putExtra("", position);
            remoteView.setOnClickFillInIntent(R.id.month_title, fillIntent);
        } else {//display events info
            // Event rows get 5-pixel padding where the header uses none.
            remoteView.setViewPadding(R.id.content_view, 5, 5, 5, 5);
            remoteView.setViewPadding(R.id.text1, 5, 5, 5, 5);
            // Rows before the header index show no date; from that index on, each line is prefixed
            // with its start date. Example: with customHeaderPosition 3, positions 0 to 2 take
            // this branch and position 3 onward takes the else branch.
            if (position < WidgetService.customHeaderPosition) {
                Log.i("TAG2", "position = " + position);
                Log.i("TAG2", "customHeaderPosition = " + WidgetService.customHeaderPosition);
                remoteView.setTextViewText(R.id.text1, event.getTitle());
                // Branch order sets priority: an admin event is drawn bold in colorPrimaryDark
                // even if it is also an original event or a birthday.
                if (event.getAdminEvent()) {
                    String eventTitle = event.getTitle();
                    int length = eventTitle.length();
                    final SpannableString stringText = new SpannableString(event.getTitle());
                    stringText.setSpan(new StyleSpan(Typeface.BOLD), 0, length, 0);
                    remoteView.setTextViewText(R.id.text1, stringText);
                    remoteView.setTextColor(R.id.text1, ContextCompat.getColor(context, R.color.colorPrimaryDark));
                } else if (event.getIsOriginalEvent()) {
                    if (event.getAlarmTime() != null && !event.getAlarmTime().equalsIgnoreCase("")) {
                        fontColor = prefs.getInt("app_event_color", ContextCompat.getColor(context, R.color.yellow_text));
                        // The alarm time must hold a colon: "14:05" splits into hour "14" and
                        // minute "05" and becomes "2:05 PM: Title"; without a colon split[1] is
                        // out of range.
                        String[] split = event.getAlarmTime().split(":");
                        String time = getTime(split[0], split[1]);
                        remoteView.setTextViewText(R.id.text1, time + ": " + event.getTitle());
                        String datas = time + ": " + event.getTitle();
                        int length = datas.length();
                        final Spannable stringText = new SpannableString(datas);
                        stringText.setSpan(new StyleSpan(Typeface.NORMAL), 0, length, 0);
                        remoteView.setTextViewText(R.id.text1, stringText);
                        remoteView.setTextColor(R.id.text1, fontColor);
                    } else if (event.getEventTime() != null) {
                        String datas = event.getEventTime() + ": " + event.getTitle();
                        int length = datas.length();
                        final Spannable stringText = new SpannableString(datas);
                        stringText.setSpan(new StyleSpan(Typeface.NORMAL), 0, length, 0);
                        remoteView.setTextViewText(R.id.text1, stringText);
                        fontColor = prefs.getInt("app_event_color", ContextCompat.getColor(context, android.R.color.holo_green_dark));
                        remoteView.setTextColor(R.id.text1, fontColor);
                    } else {
                        fontColor = prefs.getInt("app_event_color", ContextCompat.getColor(context, android.R.color.holo_green_dark));
                        remoteView.setTextColor(R.id.text1, fontColor);
                        String s = event.getTitle();
                        int length = s.length();
                        final Spannable stringText = new SpannableString(
                                event.getTitle());
                        stringText.setSpan(new StyleSpan(Typeface.NORMAL), 0, length, 0);
                        remoteView.setTextViewText(R.id.text1, stringText);
                    }
                } else {
                    // A non-zero birthday id makes the line black; all other events use
                    // colorPrimary.
                    if (event.getBirthdayEventId() != 0) {
                        remoteView.setTextColor(R.id.text1, ContextCompat.getColor(context, R.color.black));
                        String s = event.getTitle();
                        int length = s.length();
                        final Spannable stringText = new SpannableString(event.getTitle());
                        stringText.setSpan(new StyleSpan(Typeface.NORMAL), 0, length, 0);
                        remoteView.setTextViewText(R.id.text1, stringText);
                    } else {
                        String s = event.getTitle();
                        int length = s.length();
                        final Spannable stringText = new SpannableString(s);
                        stringText.setSpan(new StyleSpan(Typeface.NORMAL), 0, length, 0);
                        remoteView.setTextViewText(R.id.text1, stringText);
                        remoteView.setTextColor(R.id.text1, ContextCompat.getColor(context, R.color.colorPrimary));
                    }
                }
            } else {
                // Same priorities as above, now with the start date in front; these admin and
                // original branches format getStartDate without a null check, so such events need
                // a start date.
                if (event.getAdminEvent()) {
                    String datas = dateFormat.format(event.getStartDate()) + ": " + event.getTitle();
                    int length = datas.length();
                    final Spannable stringText = new SpannableString(datas);
                    stringText.setSpan(new StyleSpan(Typeface.BOLD), 0, length, 0);
                    remoteView.setTextViewText(R.id.text1, stringText);
                    remoteView.setTextColor(R.id.text1, ContextCompat.getColor(context, R.color.colorPrimaryDark));
                } else if (event.getIsOriginalEvent()) {
                    if (event.getAlarmTime() != null && !event.getAlarmTime().equalsIgnoreCase("")) {
                        fontColor = prefs.getInt("app_event_color", ContextCompat.getColor(context, R.color.yellow_text));
                        String[] split = event.getAlarmTime().split(":");
                        String time = getTime(split[0], split[1]);
                        // Example: start date 5 March with alarm "9:30" gives "5 Mar, 9:30 AM:
                        // Title" in an English locale.
                        String datas = dateFormat.format(event.getStartDate()) + ", " + time + ": " + event.getTitle();
                        int length = datas.length();
                        final Spannable stringText = new SpannableString(datas);
                        stringText.setSpan(new StyleSpan(Typeface.NORMAL), 0, length, 0);
                        remoteView.setTextViewText(R.id.text1, stringText);
                        remoteView.setTextColor(R.id.text1, fontColor);
                    } else if (event.getEventTime() != null) {
                        // Example: event time "18:00" is printed as stored, giving "5 Mar, 18:00:
                        // Title".
                        String datas = dateFormat.format(event.getStartDate()) + ", " + event.getEventTime() + ": " + event.getTitle();
                        int length = datas.length();
                        final Spannable stringText = new SpannableString(datas);
                        stringText.setSpan(new StyleSpan(Typeface.NORMAL), 0, length, 0);
                        remoteView.setTextViewText(R.id.text1, stringText);
                        fontColor = prefs.getInt("app_event_color", ContextCompat.getColor(context, android.R.color.holo_green_dark));
                        remoteView.setTextColor(R.id.text1, fontColor);
                    } else {
                        fontColor = prefs.getInt("app_event_color", ContextCompat.getColor(context, android.R.color.holo_green_dark));
                        remoteView.setTextColor(R.id.text1, fontColor);
                        String datas = dateFormat.format(event.getStartDate()) + ": " + event.getTitle();
                        int length = datas.length();
                        final Spannable stringText = new SpannableString(datas);
                        stringText.setSpan(new StyleSpan(Typeface.NORMAL), 0, length, 0);
                        remoteView.setTextViewText(R.id.text1, stringText);
                    }
                } else {
                    if (event.getBirthdayEventId() != 0) {
                        remoteView.setTextColor(R.id.text1, ContextCompat.getColor(context, R.color.black));
                        String datas = event.getTitle();
                        // Birthday and plain events fall back to the bare title when the start
                        // date is null.
                        if (event.getStartDate() != null) {
                            datas = dateFormat.format(event.getStartDate()) + ": " + event.getTitle();
                        }
                        int length = datas.length();
                        final Spannable stringText = new SpannableString(datas);
                        stringText.setSpan(new StyleSpan(Typeface.NORMAL), 0, length, 0);
                        remoteView.setTextViewText(R.id.text1, stringText);
                    } else {
                        Log.e("date", event.getStartDate() + "");
                        String datas = event.getTitle();
                        if (event.getStartDate() != null) {
                            datas = dateFormat.format(event.getStartDate()) + ": " + event.getTitle();
                        }
                        int length = datas.length();
                        final Spannable stringText = new SpannableString(datas);
                        stringText.setSpan(new StyleSpan(Typeface.NORMAL), 0, length, 0);
                        remoteView.setTextViewText(R.id.text1, stringText);
                        remoteView.setTextColor(R.id.text1, ContextCompat.getColor(context, R.color.colorPrimary));
                    }
                }
            }
            // Shared styling for every event row: 16dp text, a transparent background (colour 0),
            // the bullet drawable, and the header label hidden.
            remoteView.setTextViewTextSize(R.id.text1, TypedValue.COMPLEX_UNIT_DIP, 16);
            remoteView.setInt(R.id.text1, "setBackgroundColor", 0);
            remoteView.setImageViewResource(R.id.item_dot, R.drawable.bg);
            remoteView.setViewVisibility(R.id.text1, View.VISIBLE);
            remoteView.setViewVisibility(R.id.month_title, View.GONE);
        }

        // Both row kinds return the same layout; only content and visibility differ.
        return remoteView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // One view type, since header and event rows share widget_list_item and differ only by
        // visibility.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which matches hasStableIds reporting false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
    //endregion

    //region Private Method
    private String getTime(String currentHour, String currentMinute) {

        // Converts a 24-hour hour and minute into 12-hour text; both strings must be integers or
        // parseInt throws NumberFormatException.
        String amPm = "AM";
        int calculatedHour = Integer.parseInt(currentHour);
        int calculatedMinutes = Integer.parseInt(currentMinute);
        // Hours 13 to 23 drop by 12 as PM, 0 becomes 12 AM, 12 stays 12 PM, and 1 to 11 stay AM.
        // Example: "0","30" gives "12:30 AM" and "12","15" gives "12:15 PM".
        if (calculatedHour > 12) {
            calculatedHour = calculatedHour - 12;
            amPm = "PM";
        } else if (calculatedHour == 0) {
            calculatedHour = calculatedHour + 12;
            amPm = "AM";
        } else if (calculatedHour == 12) {
            amPm = "PM";
        }
        String minutes = currentMinute;
        if (calculatedMinutes < 10) {
            minutes = "" + currentMinute;
        }
        // The hour prints unpadded, so hour "09" and minute "07" give "9:07 AM".
        return calculatedHour + ":" + minutes + " " + amPm;


    }

    //endregion
}
