/*
 * Opens the SQLite file that stores captured notification details, and creates its one table the
 * first time the database is opened.
 */
package com.apps.applockIND.notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ProtectedNotification.db";
    private static final int DATABASE_VERSION = 1;

    public NotificationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The CREATE runs in a transaction whose errors are swallowed. On failure, endTransaction
        // rolls back and the database opens without the table, so later queries against it fail.
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS NotificationInfoTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "logicId TEXT, "
                    + "notificationId INTEGER, "
                    + "packageName TEXT, "
                    + "postTime TEXT,"
                    + "title TEXT,"
                    + "content TEXT,"
                    + "iconName TEXT,"
                    + "ledARGB INTEGER,"
                    + "ledOnMS INTEGER,"
                    + "ledOffMS INTEGER,"
                    + "vibrateArray TEXT, "
                    + "jsonData TEXT,"
                    + "jsonContentIntent TEXT);");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            //do nothing
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs when DATABASE_VERSION is higher than the stored version. As written, it leaves the
     * existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
