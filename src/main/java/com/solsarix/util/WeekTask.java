/*
 * Computes a list of dates for the given date off the main thread and hands it to the activity;
 * work starts as soon as the object is built.
 */
package com.solsarix.util;

import android.os.AsyncTask;

import com.solsarix.activity.MainActivity;

import java.util.ArrayList;
import java.util.Date;

import org.threeten.bp.LocalDate;

public class WeekTask {
    private final MainActivity activity;
    private AsyncTask<Date, Void, ArrayList<LocalDate>> getMonthList;

    public WeekTask(MainActivity activity, Date date) {
        this.activity = activity;
        getMonthList = new GetMonthList()
                .execute(date);
    }

    public void stopAsyncTask() {
        if (getMonthList != null && !getMonthList.isCancelled()) {
            System.out.println("Task cancelled!!!!");
            // With true, a running background step is interrupted, and AsyncTask skips
            // onPostExecute for a cancelled task, so setWeeks isn't called.
            getMonthList.cancel(true);
        }
    }

    private class GetMonthList extends AsyncTask<Date, Void, ArrayList<LocalDate>> {

        @Override
        protected ArrayList<LocalDate> doInBackground(Date... dates) {
            return AndroidUtil.getWeekNumberList(dates[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<LocalDate> localDates) {
            super.onPostExecute(localDates);
            // onPostExecute runs on the main thread, so the activity can update views here.
            activity.setWeeks(localDates);
        }
    }
}
