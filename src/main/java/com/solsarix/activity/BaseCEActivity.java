package com.solsarix.activity;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solsarix.R;
import com.solsarix.widget.CalendarWidget;

/**
 * Base of the app's screens: the default preferences, the themed action bar and the widget
 * refresh.
 */
public class BaseCEActivity extends AppCompatActivity {

    protected SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Paints the action bar in the "app_theme_color" preference, steel blue by default.
     */
    public void setActionBarColor() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                    prefs.getInt("app_theme_color", ContextCompat.getColor(this, R.color.steelBlue))));
        }
    }

    /**
     * Rebuilds every placed CalendarWidget, so each shows the stored events and colours of now.
     */
    public void updateAllWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        new CalendarWidget().onUpdate(this, manager, manager.getAppWidgetIds(new ComponentName(this, CalendarWidget.class)));
    }
}
