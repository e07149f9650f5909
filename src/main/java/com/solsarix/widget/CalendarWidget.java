package com.solsarix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.solsarix.R;
import com.solsarix.activity.LauncherActivity;
import com.solsarix.service.WidgetService;

/**
 * Home-screen widget: a list of today's and this month's events, filled by WidgetService. The
 * month header row opens the app.
 */
public class CalendarWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // A new Uri on every update makes the service build a new factory, and so read the
            // events again.
            intent.setData(Uri.fromParts("widget", appWidgetId + "/" + System.currentTimeMillis(), null));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.calendar_widget);
            views.setRemoteAdapter(R.id.widget_list, intent);
            views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, 0,
                    new Intent(context, LauncherActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
