package com.solsarix.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsarix.ApplicationLoader;
import com.solsarix.R;
import com.solsarix.constants.ContextConstants;
import com.solsarix.database.Event;
import com.solsarix.util.AndroidUtil;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the edit-events screen: events with their date and time, and native ads between them.
 */
public class EditEventAdapter extends RecyclerView.Adapter<EditEventAdapter.ViewHolder> {

    private final Activity activity;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", ContextConstants.currentCountry);
    private List<Object> items = new ArrayList<>();

    public EditEventAdapter(Activity activity, ApplicationLoader application) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list itself, of Events and UnifiedNativeAds.
     */
    public void swapData(List<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.edit_event_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof UnifiedNativeAd) {
            holder.dateView.setText(R.string.ad);
            holder.timeView.setText("");
            holder.nameView.setText(((UnifiedNativeAd) item).getHeadline());
        } else {
            Event event = (Event) item;
            holder.dateView.setText(dateFormat.format(event.getStartDate()));
            holder.timeView.setText(event.getAlarmTime() != null && !event.getAlarmTime().isEmpty()
                    ? AndroidUtil.getAlarmTimeWithAmPm(event.getAlarmTime()) : event.getEventTime());
            holder.nameView.setText(event.getTitle());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView dateView;
        final TextView timeView;
        final TextView nameView;

        ViewHolder(View view) {
            super(view);
            dateView = view.findViewById(R.id.date_view);
            timeView = view.findViewById(R.id.time_view);
            nameView = view.findViewById(R.id.name_view);
        }
    }
}
