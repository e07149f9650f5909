/*
 * Builds the item list for a collection widget from the local Event table and hands it to
 * WidgetViewsFactory. The list holds today's events first, then a header entry titled with the
 * literal marker month_title, then this month's events ordered by start date. A section with no
 * events gets a placeholder entry titled with the no_events string.
 */
package com.solsarix.service;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.widget.RemoteViewsService;

import com.solsarix.ApplicationLoader;
import com.solsarix.R;
import com.solsarix.database.Event;
import com.solsarix.database.EventDao;
import com.solsarix.util.AndroidUtil;
import com.solsarix.widget.WidgetViewsFactory;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class WidgetService extends RemoteViewsService {

    /**
     * Set each time a factory is created to the index just past the header, where the monthly
     * entries begin. With two daily events the list is e1, e2, header, so the value is 3.
     */
    public static int customHeaderPosition = 0;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        List<Event> events = getEventsByDate(this);
        Event emptyEvent = new Event();
        emptyEvent.setTitle(getResources().getString(R.string.no_events));

        // The same placeholder object is reused below, so one instance can fill both sections.
        if (events.isEmpty()){
            events.add(emptyEvent);
        }

        Event header = new Event();
        header.setTitle("month_title");
        events.add(header);

        customHeaderPosition = events.size();

        events.addAll(getMonthlyEventsByDate(this));


        //no monthly events after the header: add the empty placeholder
        if (events.size() == customHeaderPosition){
            events.add(emptyEvent);
        }
        return new WidgetViewsFactory(this.getApplicationContext(), events);
    }

    private List<Event> getEventsByDate(Context context) {
        Pair range = AndroidUtil.getDailyDateRange(AndroidUtil.getCurrentDate());
        // Matches events whose start or end falls inside today's range, so an event that started
        // earlier but ends today still appears. No ordering is applied here.
        QueryBuilder<Event> queryBuilder = ApplicationLoader.getApplication(context).getDaoSession().getEventDao().queryBuilder()
                .whereOr(EventDao.Properties.StartDate.between(range.first, range.second),
                        EventDao.Properties.EndDate.between(range.first, range.second)
                );

        return queryBuilder.build().list();
    }

    private List<Event> getMonthlyEventsByDate(Context context) {
        Pair range = AndroidUtil.getMonthlyDateRange(AndroidUtil.getCurrentDate());
        QueryBuilder<Event> queryBuilder = ApplicationLoader.getApplication(context).getDaoSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.StartDate.between(range.first, range.second))
                .orderAsc(EventDao.Properties.StartDate);

        return queryBuilder.build().list();
    }

}
