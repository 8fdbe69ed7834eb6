/*
 * Opens the version 1 SQLite file Intruders.db and, on first open, creates the one Intruder table
 * that IntruderRepository queries.
 */
package com.apps.applockIND.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IntruderDbHelper extends SQLiteOpenHelper {

    public static String DATABASE_NAME = "Intruders.db";

    public IntruderDbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IntruderRecord(Cursor) reads these columns by position, so their order here must not
        // change.
        db.execSQL("CREATE TABLE Intruder (_id INTEGER primary key autoincrement, path TEXT, status INTEGER, time INTEGER, passtype INTEGER,package TEXT,activity TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
