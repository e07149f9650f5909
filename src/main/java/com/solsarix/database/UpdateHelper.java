package com.solsarix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the event store. Schema version 1 is the only one, so there is nothing to migrate yet.
 */
public class UpdateHelper extends DaoMaster.OpenHelper {

    public UpdateHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
