/*
 * Shows the calendar's events as list rows and lets the user edit or delete the user-created ones.
 * A row is styled by its kind: admin events, the user's own events (with or without an alarm), and
 * other events such as birthdays. Edit and delete start from the row icons, go through a yes/no
 * dialog and then act on the stored events. The adapter keeps its event list in step with the
 * stored rows, sets or cancels alarms, and then tells the activity to refresh its widgets and
 * rendered events. That list is shared by the binding code and the dialogs: edits and deletes
 * change it in place before the rows are refreshed.
 */
package com.solsarix.adapter;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solsarix.ApplicationLoader;
import com.solsarix.R;
import com.solsarix.activity.MainActivity;
import com.solsarix.constants.ContextConstants;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.receiver.AlarmSettingReceiver;
import com.solsarix.util.AdmobInterstitial;
import com.solsarix.util.AndroidUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.threeten.bp.LocalDate;

/**
 * One view type only: every row is inflated from event_item and bound by onBindViewHolder, which
 * casts the holder to the inner ViewHolder.
 */
public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Placeholder until swapData hands over the caller's list, which is then kept as the same
     * object and changed in place by editUserEvent and deleteUserEvent.
     */
    private List<Event> itemList = new ArrayList<>(100);
    /**
     * Day and short month in the country locale, for example "3 Jan". It has no year, so row
     * labels and the same-day test in onBindViewHolder ignore the year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", ContextConstants.currentCountry);
    /**
     * Short month name alone; used in date-range labels and in the "day-month-year" text of the
     * edit dialog's date fields.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", ContextConstants.currentCountry);
    /**
     * Default preferences, read for the row font ("calendar_fonts"), the user event text color
     * ("app_event_color") and the ad settings.
     */
    private SharedPreferences prefs;
    private MainActivity mActivity;
    private ApplicationLoader application;

    /**
     * The activity builds the dialogs and is refreshed after changes. The context resolves colors
     * and strings. The application object is passed to the interstitial loader after an edit is
     * saved.
     */
    public EventAdapter(MainActivity ma, Context context, ApplicationLoader application) {
        this.context = context;
        this.mActivity = ma;
        this.application = application;
        prefs = PreferenceManager.getDefaultSharedPreferences(ma);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Event event = itemList.get(position);
        // The saved font family falls back to the app's Roboto string resource when
        // "calendar_fonts" was never stored.
        String originalFont = context.getResources().getString(R.string.roboto_value);
        String savedFont = prefs.getString("calendar_fonts", originalFont);

        Typeface typeface;

        // Admin events use the bold style of the chosen family and all other events the normal
        // style. The style is set on every bind because recycled holders keep the previous row's
        // typeface.
        if (!event.getAdminEvent()) {
            typeface = Typeface.create(savedFont, Typeface.NORMAL);
            viewHolder.eventView.setTypeface(typeface);
        } else {
            typeface = Typeface.create(savedFont, Typeface.BOLD);
            viewHolder.eventView.setTypeface(typeface);
        }

        // Admin rows show a date or range in colorPrimaryDark. They hide the time and make all
        // three icons invisible, so admin events cannot be edited or deleted from here.
        if (event.getAdminEvent()) {
            viewHolder.eventView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            viewHolder.eventView.setText(event.getTitle());
            // The start and end are compared by their "d MMM" text, so any two times on the same
            // day and month count as one day and give a single label such as "3 Jan:".
            if (dateFormat.format(event.getStartDate()).equals(dateFormat.format(event.getEndDate()))) {
                viewHolder.dateView.setText(dateFormat.format(event.getStartDate()) + ":");
            } else {
                // Multi-day range: the days come from Calendar and the months from monthFormat, so
                // the label can drop the repeated month name when both ends share it.
                Calendar calStart = Calendar.getInstance();
                calStart.setTime(event.getStartDate());
                Calendar calEnd = Calendar.getInstance();
                calEnd.setTime(event.getEndDate());
                String monthStart = monthFormat.format(calStart.getTime());
                String monthEnd = monthFormat.format(calEnd.getTime());
                // Same month name: days 3 to 5 give "3 - 5 Jan:". A range crossing a month, such
                // as day 30 to day 2, gives "30 Jan - 2 Feb:". Only the month text is compared, so
                // the year plays no part.
                if (monthStart.equals(monthEnd)) {
                    viewHolder.dateView.setText(calStart.get(Calendar.DAY_OF_MONTH) + " - " +
                            calEnd.get(Calendar.DAY_OF_MONTH) + " " + monthEnd + ":");
                } else {
                    viewHolder.dateView.setText(calStart.get(Calendar.DAY_OF_MONTH) + " " + monthStart + " - " +
                            calEnd.get(Calendar.DAY_OF_MONTH) + " " + monthEnd + ":");
                }

            }
            // Binding sets the visibility of each view in this branch because a recycled holder
            // may come from a user-event row with its icons showing.
            viewHolder.dateView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            viewHolder.timeView.setVisibility(View.GONE);
            viewHolder.ivAlarm.setVisibility(View.INVISIBLE);
            viewHolder.ivEdit.setVisibility(View.INVISIBLE);
            viewHolder.ivDelete.setVisibility(View.INVISIBLE);
        } else {
            // The user's own events are the only rows that get edit and delete icons. Their colors
            // depend on whether an alarm time is stored.
            if (itemList.get(position).getIsOriginalEvent()) {
                if (event.getAlarmTime() == null) {
                    int color = ContextCompat.getColor(context, android.R.color.holo_green_dark);
                    // A stored "app_event_color" overrides only the title color. The date and time
                    // keep the built-in green here (and yellow in the alarm branch).
                    color = prefs.getInt("app_event_color", color);
                    viewHolder.dateView.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
                    viewHolder.timeView.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
                    if (event.getEventTime() != null) {
                        viewHolder.timeView.setText(event.getEventTime());
                    } else {
                        viewHolder.timeView.setText("");
                    }
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.eventView.setTextColor(color);
                    viewHolder.ivAlarm.setVisibility(View.INVISIBLE);
                } else {
                    int color = ContextCompat.getColor(context, R.color.yellow_text);
                    color = prefs.getInt("app_event_color", color);
                    viewHolder.dateView.setTextColor(ContextCompat.getColor(context, R.color.yellow_text));
                    viewHolder.timeView.setTextColor(ContextCompat.getColor(context, R.color.yellow_text));
                    viewHolder.ivAlarm.setVisibility(View.VISIBLE);
                    viewHolder.eventView.setTextColor(color);
                    // Alarm times are stored as "H:mm" text, so a split on ":" giving exactly two
                    // parts is shown through getTime, for example "13:05" as "1:05 PM".
                    String[] timeParts = event.getAlarmTime().split(":");
                    if (timeParts.length == 2) {
                        viewHolder.timeView.setText(getTime(timeParts[0], timeParts[1]));
                        viewHolder.timeView.setVisibility(View.VISIBLE);
                    }
                }
                // Both icons are shown for every user event, with or without an alarm. Their
                // clicks go to ViewHolder.onClick.
                viewHolder.ivEdit.setVisibility(View.VISIBLE);
                viewHolder.ivDelete.setVisibility(View.VISIBLE);
                viewHolder.dateView.setText(dateFormat.format(event.getStartDate()) + ":");
                viewHolder.eventView.setText(event.getTitle());

            } else {
                // A birthday id of 0 marks a non-birthday event, drawn in colorPrimary. Birthday
                // events are drawn in black. Neither kind shows a time or icons.
                if (event.getBirthdayEventId() == 0) {
                    viewHolder.eventView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    viewHolder.dateView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                } else {
                    viewHolder.eventView.setTextColor(ContextCompat.getColor(context, R.color.black));
                    viewHolder.dateView.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
                viewHolder.dateView.setText(dateFormat.format(event.getStartDate()) + ":");
                viewHolder.eventView.setText(event.getTitle());
                viewHolder.timeView.setVisibility(View.GONE);
                viewHolder.ivAlarm.setVisibility(View.INVISIBLE);
                viewHolder.ivEdit.setVisibility(View.INVISIBLE);
                viewHolder.ivDelete.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Keeps the given list object rather than a copy and redraws every row. editUserEvent calls it
     * with the adapter's own list after changing it.
     */
    public void swapData(List<Event> events) {
        this.itemList = events;
        notifyDataSetChanged();
    }

    /**
     * Turns 24-hour hour and minute text into a 12-hour label. Integer.parseInt throws
     * NumberFormatException on text that is not a number.
     */
    private String getTime(String hourText, String minuteText) {
        int hh = Integer.parseInt(hourText);
        int mm = Integer.parseInt(minuteText);
        String aMpM = "AM";
        // Worked cases: 13 becomes "1 PM", 0 becomes "12 AM", 12 stays "12 PM", and 1 to 11 stay
        // AM.
        if (hh > 12) {
            hh -= 12;
            aMpM = "PM";
        } else if (hh == 0) {
            hh += 12;
            aMpM = "AM";
        } else if (hh == 12)
            aMpM = "PM";

        // Both branches use the minute text exactly as stored, so "05" prints as "05". The parsed
        // mm value only chooses between the branches.
        String minute = null;
        if (mm < 10) {
            minute = "" + minuteText;
        } else
            minute = String.valueOf(minuteText);

        // For example "13" and "05" give "1:05 PM".
        return hh + ":" + minute + " " + aMpM;
    }

    /**
     * Inner class, so it reads the adapter's itemList, prefs and activity directly. Its click
     * handler drives the edit and delete dialogs for its row.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView dateView;
        private TextView eventView;
        private TextView timeView;
        private ImageView ivDelete, ivEdit, ivAlarm;
        /**
         * Dates picked in the edit dialog. The date, end-date checkbox and save listeners created
         * in editUserEvent read and replace them, so they hold the dialog's current state until it
         * is saved.
         */
        private CalendarDay startDate, endDate;
        /**
         * The chosen time in 24-hour "H:mm" form. The alarm checkbox copies it when checked.
         */
        String time;

        /**
         * The views are looked up once per holder. Binding only changes their content, colors and
         * visibility.
         */
        ViewHolder(final View view) {
            super(view);
            dateView = view.findViewById(R.id.date_view);
            timeView = view.findViewById(R.id.time_view);
            eventView = view.findViewById(R.id.name_view);
            // The name style set here is replaced on every bind by the typeface chosen in
            // onBindViewHolder.
            eventView.setTypeface(eventView.getTypeface(), Typeface.NORMAL);
            ivEdit = view.findViewById(R.id.iv_edit);
            ivDelete = view.findViewById(R.id.iv_delete);
            ivAlarm = view.findViewById(R.id.iv_alarm);
            // Only delete and edit get this listener. The alarm icon is display only.
            ivDelete.setOnClickListener(this);
            ivEdit.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The row position is read again inside each Yes handler, so the dialog acts on the
            // row's position at the moment of confirmation.
            switch (view.getId()) {
                case R.id.iv_edit:
                    // Starts loading an interstitial ad with the id stored under "inertial_ads_id"
                    // (empty when unset) as soon as edit is tapped, before the user confirms.
                    ApplicationLoader.getApplication(ApplicationLoader.getAppContext()).loadInterstitialAd(prefs.getString("inertial_ads_id", ""));
                    // One-element array so the anonymous checkbox listener can change a value the
                    // Yes handler later reads. Java lambdas and inner classes can only capture
                    // effectively final locals.
                    boolean[] editAllEvent = {false};
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                            .setTitle(mActivity.getResources().getString(R.string.edit_header))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes opens the edit form. The "all events" flag is whatever
                                    // the checkbox held when Yes was pressed, false if it was
                                    // never shown.
                                    editUserEvent(getAdapterPosition(), editAllEvent[0]);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // Events of a series are found by equal title and equal repeat position, not
                    // by repeat id. More than one match adds the "all events" checkbox.
                    Event event = itemList.get(getAdapterPosition());
                    List<Event> listEvent = ApplicationLoader.getApplication(mActivity).getDaoSession().getEventDao()
                            .queryBuilder()
                            .where(EventDao.Properties.Title.eq(event.getTitle()),
                                    EventDao.Properties.AlarmRepeatPosition.eq(event.getAlarmRepeatPosition()))
                            .build()
                            .list();
                    // With a single match the dialog has no checkbox, and the edit or delete acts
                    // on this event alone.
                    if (listEvent.size() > 1) {
                        String[] optionsAllEvents = new String[]{mActivity.getString(R.string.all_events)};
                        builder.setMultiChoiceItems(optionsAllEvents, new boolean[optionsAllEvents.length], new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                editAllEvent[0] = isChecked;
                            }
                        });
                    }
                    builder.show();
                    break;
                // Mirrors the edit branch: the same title and repeat-position query decides
                // whether the "all events" option appears.
                case R.id.iv_delete:
                    boolean[] deleteAllEvent = {false};
                    AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(mActivity)
                            .setTitle(mActivity.getResources().getString(R.string.delete_header))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteUserEvent(getAdapterPosition(), deleteAllEvent[0]);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // Read when the dialog is built. The Yes handler reads the position again and
                    // passes it to deleteUserEvent.
                    Event eventToDelete = itemList.get(getAdapterPosition());
                    List<Event> list = ApplicationLoader.getApplication(mActivity).getDaoSession().getEventDao()
                            .queryBuilder()
                            .where(EventDao.Properties.Title.eq(eventToDelete.getTitle()),
                                    EventDao.Properties.AlarmRepeatPosition.eq(eventToDelete.getAlarmRepeatPosition()))
                            .build()
                            .list();
                    // The checkbox starts unchecked (a fresh boolean array is all false), so by
                    // default only this row is deleted.
                    if (list.size() > 1) {
                        String[] optionsAllEvents = new String[]{mActivity.getString(R.string.all_events)};
                        deleteBuilder.setMultiChoiceItems(optionsAllEvents, new boolean[optionsAllEvents.length], new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                deleteAllEvent[0] = isChecked;
                            }
                        });
                    }
                    deleteBuilder.show();
                    break;
            }
        }

        /**
         * Builds the edit form from the event, then wires listeners that share startDate, endDate,
         * time and alarmTiming. Save compares the form with the original values and writes only on
         * a change. An "all events" save, or any save with a non-zero repeat position, deletes the
         * stored rows with the event's repeat id and creates them again.
         */
        private void editUserEvent(int position, boolean isAllEvent) {
            final Event event = itemList.get(position);
            // Holds the alarm time the save will store. It starts as the stored alarm, may be
            // null, and changes through the time picker (when the alarm is checked) and the alarm
            // checkbox.
            final String[] alarmTiming = {event.getAlarmTime()};
            // Seeds the shared time with the stored alarm so that checking the alarm box keeps it.
            // It is overwritten a few lines down from the time text shown in the form.
            if (event.getAlarmTime() != null && !event.getAlarmTime().equals(""))
                time = event.getAlarmTime();
            View eventDialogView = mActivity.getLayoutInflater().inflate(R.layout.add_event_dialog, null, false);
            final EditText editText = eventDialogView.findViewById(R.id.event_name);
            final CheckBox alarm = eventDialogView.findViewById(R.id.set_alarm);
            final Spinner spinner = eventDialogView.findViewById(R.id.spinner);

            final TextView tv_start_date = eventDialogView.findViewById(R.id.tv_start_date);
            // The original start and end LocalDate values are kept so the save can tell whether
            // either date was changed.
            LocalDate startLocalDate = AndroidUtil.getCurrentDate(event.getStartDate());
            startDate = CalendarDay.from(startLocalDate);
            if (event.getStartDate() != null) {
                tv_start_date.setText(startLocalDate.getDayOfMonth() + "-" + monthFormat.format(event.getStartDate()) + "-" + startLocalDate.getYear());
            }
            final TextView tv_end_date = eventDialogView.findViewById(R.id.tv_end_date);
            final CheckBox cb_end_date = eventDialogView.findViewById(R.id.cb_end_date);
            // The end-date box always starts checked with its field visible, so the check that
            // hides the field a few lines down never hides it when the dialog opens.
            cb_end_date.setChecked(true);
            tv_end_date.setVisibility(View.VISIBLE);
            LocalDate endLocalDate = AndroidUtil.getCurrentDate(event.getEndDate());
            endDate = CalendarDay.from(endLocalDate);
            if (event.getEndDate() != null) {
                tv_end_date.setText(endLocalDate.getDayOfMonth() + "-" + monthFormat.format(event.getEndDate()) + "-" + endLocalDate.getYear());
            }

            final TextView tv_time = eventDialogView.findViewById(R.id.tv_time);

            // The time field shows the alarm converted to 12-hour form when an alarm is set,
            // otherwise the free event-time text. With neither it stays empty.
            if (event.getAlarmTime() != null) {
                String[] timeParts = event.getAlarmTime().split(":");
                tv_time.setText(getTime(timeParts[0], timeParts[1]));
            } else if (event.getEventTime() != null) {
                tv_time.setText(event.getEventTime());
            }
            // Kept to detect on save whether the user picked another time.
            final String shownTime = tv_time.getText().toString();
            // The shown time in the 24-hour "H:mm" form of alarm times, so "1:05 PM" gives "13:05".
            try {
                time = AndroidUtil.getGoogleAlarmTime(new SimpleDateFormat("h:mm a", ContextConstants.US).parse(tv_time.getText().toString()));
            } catch (ParseException e) {
                // Text not in "h:mm a" form keeps everything before its first space. Empty text
                // gives an empty string.
                time = tv_time.getText().toString().split(" ")[0];
            }
            // The repeat position is used directly as the spinner index, so stored positions must
            // stay in step with the spinner's entries.
            spinner.setSelection(event.getAlarmRepeatPosition());
            // The alarm box is checked exactly when an alarm time is stored, which matches the
            // initial value of alarmTiming.
            alarm.setChecked(event.getAlarmTime() != null);
            editText.setText(event.getTitle());

            if (!cb_end_date.isChecked()) {
                tv_end_date.setVisibility(View.GONE);
            }

            // OK gets a null listener here and a real one after show(). Android's own button
            // handler would dismiss the dialog on every click, and setCancelable(false) stops back
            // or outside taps from closing it.
            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).setCancelable(false)
                    .setTitle(mActivity.getResources().getString(R.string.edit_event))
                    .setView(eventDialogView)
                    .setPositiveButton(mActivity.getString(R.string.ok), null)
                    .setNegativeButton(mActivity.getString(R.string.action_cancel), null)
                    .create();
            // Asks for the soft keyboard to show with the dialog so the title can be typed at
            // once.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // The dialog must be shown before getButton is called below, because the buttons do
            // not exist until then.
            alertDialog.show();

            // The picker opens at today's date, not at the event's start date.
            tv_start_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Calendar calendar = Calendar.getInstance();
                    // DatePicker months are zero-based, so one is added for CalendarDay, which
                    // takes 1-based months.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            startDate = CalendarDay.from(year, month + 1, dayOfMonth);
                            // Choosing a start date resets the end date to the same day, so both
                            // labels get the same text.
                            endDate = startDate;
                            tv_start_date.setText(dayOfMonth + "-" +
                                    monthFormat.format(AndroidUtil.getCurrentDate(startDate.getDate())) + "-" + year);
                            tv_end_date.setText(dayOfMonth + "-" +
                                    monthFormat.format(AndroidUtil.getCurrentDate(startDate.getDate())) + "-" + year);
                            if (!tv_end_date.getText().equals(tv_start_date.getText().toString())) {
                                spinner.setEnabled(false);
                                spinner.setSelection(0);
                            }

                            Log.v("TAG", "" + year + month + dayOfMonth);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                    datePickerDialog.show();
                }
            });

            // Checking or unchecking both reset the end date to the start date. Only the
            // visibility of the end field differs.
            cb_end_date.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean isEnabled = false;
                    if (cb_end_date.isChecked()) {
                        tv_end_date.setText(tv_start_date.getText());
                        tv_end_date.setVisibility(View.VISIBLE);
                    } else {
                        tv_end_date.setText(tv_start_date.getText());
                        tv_end_date.setVisibility(View.GONE);
                    }
                    // Because endDate now equals startDate, the rebuilt end label matches the
                    // start label, so the spinner is enabled with its selection reset to 0.
                    endDate = startDate;

                    Date currentEndDate = AndroidUtil.getCurrentDate(endDate.getDate());
                    tv_end_date.setText(endDate.getDate().getDayOfMonth() + "-" +
                            monthFormat.format(currentEndDate) + "-" + endDate.getDate().getYear());
                    // Labels use the "day-month-year" text form, so equal text means equal dates.
                    if (tv_end_date.getText().equals(tv_start_date.getText().toString())) {
                        isEnabled = true;
                    } else {
                        spinner.setEnabled(false);
                        spinner.setSelection(0);
                    }
                    if (isEnabled) {
                        spinner.setEnabled(true);
                        spinner.setSelection(0);
                    }

                }
            });

            // The end date is kept on or after the start date; an earlier pick is replaced by the
            // start date.
            tv_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Calendar calendar = Calendar.getInstance();
                    DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            endDate = CalendarDay.from(year, month + 1, dayOfMonth);

                            // For example, with a start on day 10, choosing day 12 keeps day 12.
                            // Choosing day 8 falls back to day 10.
                            if (startDate.isBefore(endDate) || startDate.equals(endDate)) {
                                endDate = CalendarDay.from(year, month + 1, dayOfMonth);
                                tv_end_date.setText(dayOfMonth + "-" +
                                        monthFormat.format(AndroidUtil.getCurrentDate(endDate.getDate())) + "-" + year);

                            } else {
                                // End date before start date: fall back to the start date
                                endDate = startDate;
                                tv_end_date.setText(startDate.getDate().getDayOfMonth() + "-" +
                                        monthFormat.format(AndroidUtil.getCurrentDate(endDate.getDate())) + "-" + startDate.getDate().getYear());
                            }

                            // A range longer than one day disables the repeat spinner and sets it
                            // back to its first entry, so multi-day events cannot pick a repeat
                            // here.
                            if (!tv_end_date.getText().equals(tv_start_date.getText().toString())) {
                                spinner.setEnabled(false);
                                spinner.setSelection(0);
                            }

                            Log.v("TAG", "" + year + month + dayOfMonth);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                    datePickerDialog.show();
                }
            });

            // The picker opens at the current time in 12-hour mode. The chosen time is shown in
            // 12-hour form and stored in 24-hour form.
            tv_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Calendar calendar = Calendar.getInstance();
                    int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int currentMinute = calendar.get(Calendar.MINUTE);
                    TimePickerDialog timePickerDialog;
                    timePickerDialog = new TimePickerDialog(mActivity,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hour, int minute) {
                                    // Worked cases: 13 and 5 give "1:05 PM", 0 and 30 give "12:30
                                    // AM", 12 and 0 give "12:00 PM".
                                    int displayHour = hour;
                                    String amPm = "AM";
                                    if (hour > 12) {
                                        displayHour = hour - 12;
                                        amPm = "PM";
                                    } else if (hour == 0) {
                                        displayHour = hour + 12;
                                        amPm = "AM";
                                    } else if (hour == 12)
                                        amPm = "PM";

                                    String paddedMinute = null;
                                    if (minute < 10) {
                                        paddedMinute = "0" + minute;
                                    } else
                                        paddedMinute = String.valueOf(minute);

                                    // A local that hides the time field, which is why the 24-hour
                                    // value below is written through ViewHolder.this.
                                    String time = displayHour + ":" + paddedMinute + " " + amPm;

                                    tv_time.setText(time);

                                    // Stored times use the 24-hour clock
                                    ViewHolder.this.time = (hour + ":" + paddedMinute);
                                    // With the alarm off the pick is kept only in ViewHolder.time.
                                    // Checking the box later copies it into alarmTiming.
                                    if (alarm.isChecked()) {
                                        alarmTiming[0] = hour + ":" + paddedMinute;
                                    }
                                }
                            }, currentHour, currentMinute, false);
                    timePickerDialog.show();
                }
            });


            // Checking the box arms the latest picked or stored time, and unchecking clears it, so
            // the save stores no alarm and cancels the pending one.
            alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (alarm.isChecked()) {
                        alarmTiming[0] = ViewHolder.this.time;
                    } else {
                        alarmTiming[0] = null;
                    }
                }
            });

            // Replaces the default OK handler, so the dialog stays open until one of the branches
            // below calls dismiss.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title is trimmed before both the no-change test and storage, so added
                    // spaces alone do not count as an edit.
                    String eventTitle = editText.getText().toString().trim();
                    String alarmTime = alarmTiming[0];
                    // Nothing is written when title, repeat position, alarm time (null on both
                    // sides counts as equal), dates and shown time are unchanged.
                    if (eventTitle.equals(event.getTitle())
                            && spinner.getSelectedItemPosition() == event.getAlarmRepeatPosition()
                            && ((alarmTime == null && event.getAlarmTime() == null) || (alarmTime != null && alarmTime.equals(event.getAlarmTime())))
                            && startDate.equals(CalendarDay.from(startLocalDate)) && endDate.equals(CalendarDay.from(endLocalDate))
                            && tv_time.getText().toString().equals(shownTime)) {
                        alertDialog.dismiss();
                    } else {
                        // These setters change the list's own Event object, so the row data
                        // changes before the database is written.
                        event.setTitle(eventTitle);
                        event.setAlarmRepeatPosition(spinner.getSelectedItemPosition());
                        // startDate is never null at this point, so both dates are always copied.
                        // endDate is set together with it at every step.
                        if (startDate != null) {
                            event.setStartDate(AndroidUtil.getCurrentDate(startDate.getDate()));
                            event.setEndDate(AndroidUtil.getCurrentDate(endDate.getDate()));
                        }

                        // The shown 12-hour text, trimmed, becomes the event time whether or not
                        // an alarm is set.
                        event.setEventTime(tv_time.getText().toString().trim());
                        if (alarmTime != null) {
                            event.setAlarmTime(alarmTime);
                        } else {
                            // This cancels any pending alarm for the event.
                            cancelAlarm(event);
                            event.setAlarmTime(null);
                        }
                        // With "all events" chosen, an event with a non-empty repeat id has its
                        // whole series rebuilt. Otherwise only this row is updated.
                        if (isAllEvent) {
                            // isEmpty is called directly, so this path needs a non-null repeat id.
                            if (!event.getRepeatEventId().isEmpty()) {
                                EventDao eventDao = ApplicationLoader.getApplication(mActivity).getDaoSession().getEventDao();
                                String repeatId = event.getRepeatEventId();
                                // Every stored row with this repeat id is deleted in one
                                // transaction and dropped from the list before the series is
                                // created again from the edited event.
                                List<Event> list = eventDao.queryBuilder()
                                        .where(EventDao.Properties.RepeatEventId.eq(repeatId)).list();
                                if (list.size() != 0) {
                                    eventDao.deleteInTx(list);
                                }
                                // removeAll matches by Event.equals, so rows in the list that are
                                // equal to the deleted ones are dropped.
                                itemList.removeAll(list);
                                /*Re-creating the repeated events inside the database and loading in main UI*/
                                List<Event> repeatedEventList = AndroidUtil.insertRepeatedEvents(mActivity, event);
                                itemList.addAll(repeatedEventList);
                                // Only the first created event can get an alarm here, and only
                                // when its start date compares equal to
                                // AndroidUtil.getCurrentDate() and it has a non-empty alarm time.
                                if (repeatedEventList.iterator().hasNext()) {
                                    Event firstEvent = repeatedEventList.iterator().next();
                                    // compareTo gives 0 only for equal Date values, so the alarm
                                    // depends on the form getCurrentDate() returns.
                                    if (firstEvent.getStartDate().compareTo(AndroidUtil.getCurrentDate()) == 0
                                            && firstEvent.getAlarmTime() != null && !firstEvent.getAlarmTime().equalsIgnoreCase("")) {
                                        AndroidUtil.setAlarm(firstEvent, firstEvent.getAlarmRepeatPosition());
                                    }
                                }
                            } else {
                                // Removing and adding again moves the edited event to the end of
                                // the list. Row order then follows list order until the next
                                // swapData.
                                itemList.remove(event);
                                /*Updating ordinary event inside the database and loading in main UI*/
                                ApplicationLoader.getApplication(mActivity).getDaoSession().getEventDao().update(event);
                                itemList.add(event);
                                if (event.getStartDate().compareTo(AndroidUtil.getCurrentDate()) == 0
                                        && event.getAlarmTime() != null && !event.getAlarmTime().equalsIgnoreCase("")) {
                                    AndroidUtil.setAlarm(event, event.getAlarmRepeatPosition());
                                }
                            }
                        } else {
                            // Without "all events", a non-zero repeat position from the spinner
                            // still rebuilds the series by repeat id. A zero position updates the
                            // single row.
                            if (event.getAlarmRepeatPosition() != 0) {
                                EventDao eventDao = ApplicationLoader.getApplication(mActivity).getDaoSession().getEventDao();
                                String repeatId = event.getRepeatEventId();
                                List<Event> list = eventDao.queryBuilder()
                                        .where(EventDao.Properties.RepeatEventId.eq(repeatId)).list();
                                if (list.size() != 0) {
                                    eventDao.deleteInTx(list);
                                }
                                itemList.removeAll(list);
                                /*Re-creating the repeated events inside the database and loading in main UI*/
                                List<Event> repeatedEventList = AndroidUtil.insertRepeatedEvents(mActivity, event);
                                itemList.addAll(repeatedEventList);
                                if (repeatedEventList.iterator().hasNext()) {
                                    Event firstEvent = repeatedEventList.iterator().next();
                                    if (firstEvent.getStartDate().compareTo(AndroidUtil.getCurrentDate()) == 0
                                            && firstEvent.getAlarmTime() != null && !firstEvent.getAlarmTime().equalsIgnoreCase("")) {
                                        AndroidUtil.setAlarm(firstEvent, firstEvent.getAlarmRepeatPosition());
                                    }
                                }
                            } else {
                                itemList.remove(event);
                                /*Updating ordinary event inside the database and loading in main UI*/
                                ApplicationLoader.getApplication(mActivity).getDaoSession().getEventDao().update(event);
                                itemList.add(event);
                                if (event.getStartDate().compareTo(AndroidUtil.getCurrentDate()) == 0
                                        && event.getAlarmTime() != null && !event.getAlarmTime().equalsIgnoreCase("")) {
                                    AndroidUtil.setAlarm(event, event.getAlarmRepeatPosition());
                                }
                            }
                        }

                        // The list is already changed in place, so swapData and
                        // notifyDataSetChanged only redraw it. The activity then refreshes its
                        // widgets and event rendering.
                        alertDialog.dismiss();
                        swapData(itemList);
                        notifyDataSetChanged();
                        mActivity.updateAllWidgets();
                        mActivity.renderUserEvents();
                        // An interstitial is loaded after a saved edit only while
                        // "ad_mob_intertial_status" is true. Otherwise any pending one is
                        // cancelled.
                        if (prefs.getBoolean("ad_mob_intertial_status", false))
                            AdmobInterstitial.loadInterstitial(application, prefs.getString("inertial_ads_id", ""), mActivity);
                        else
                            AdmobInterstitial.cancelInterstitial();
                    }
                }
            });

            // Cancel only closes the dialog. Nothing changed in the form is kept.
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }

        /**
         * Deletes from the database, cancels alarms and updates the list. The "all events" path
         * matches title and repeat position, while the edit path matches repeat id.
         */
        private void deleteUserEvent(int position, boolean isAllEvents) {
            Event event = itemList.get(position);
            // The series query is the same title and repeat-position match that decided whether
            // the checkbox was offered.
            if (isAllEvents) {
                List<Event> list = ApplicationLoader.getApplication(mActivity).getDaoSession().getEventDao()
                        .queryBuilder()
                        .where(EventDao.Properties.Title.eq(event.getTitle()),
                                EventDao.Properties.AlarmRepeatPosition.eq(event.getAlarmRepeatPosition()))
                        .build()
                        .list();
                // Each match is deleted and has its alarm cancelled one by one, not in a single
                // transaction.
                for (Event seriesEvent : list) {
                    ApplicationLoader.getApplication(mActivity).getDaoSession().getEventDao().delete(seriesEvent);
                    cancelAlarm(seriesEvent);
                }
                // Matching events may sit at any positions in the list, so the whole list is
                // redrawn rather than single rows.
                itemList.removeAll(list);
                notifyDataSetChanged();
            } else {
                // A single delete cancels the alarm after the row is gone. The cancel needs only
                // the id of the in-memory event.
                ApplicationLoader.getApplication(mActivity).getDaoSession().getEventDao().delete(event);
                cancelAlarm(event);
                // Removing by index and calling notifyItemRemoved lets RecyclerView animate just
                // that row. The index is the position passed in from the dialog.
                itemList.remove(position);
                notifyItemRemoved(position);
            }
            // Both paths end by refreshing the activity's widgets and rendered events, so every
            // view outside this list shows the deletion.
            mActivity.updateAllWidgets();
            mActivity.renderUserEvents();
        }

        /**
         * Cancels the event's pending alarm. The PendingIntent is matched as setAlarm set it: by
         * action, request code (the event id narrowed to int) and receiver class; extras take no
         * part in the match. A null id throws NullPointerException on unboxing, and ids beyond the
         * int range wrap.
         */
        private void cancelAlarm(Event event) {
            Intent alarmIntent = new Intent(mActivity.getPackageName() + ".reciever.alarmactivity").setClass(mActivity, AlarmSettingReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, (int) (long) event.getId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        }
    }
}
