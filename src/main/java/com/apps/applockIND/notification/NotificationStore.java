/*
 * Maps NotificationInfo objects to rows keyed by logicId, reading through its cursor constructor
 * and writing through toContentValues.
 */
package com.apps.applockIND.notification;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.apps.applockIND.model.NotificationInfo;

import java.util.ArrayList;

/**
 * Rows of NotificationInfoTable, read and written through AppThemeHelper's database. The shared
 * database stays open, so nothing here closes it.
 */
public class NotificationStore {

    private static final String TABLE = "NotificationInfoTable";

    /**
     * Returns null when no row has this logicId.
     */
    public static NotificationInfo query(String logicId) {
        SQLiteDatabase db = AppThemeHelper.getInstance().getReadableDatabase();
        // A null column list selects every column in table order, which the index-based
        // NotificationInfo constructor depends on.
        Cursor c = db.query(TABLE, null, "logicId=?", new String[]{logicId}, null, null, null);
        NotificationInfo info = null;
        // Only the first matching row is read, and any others with the same logicId are ignored.
        if (c.moveToFirst()) {
            info = new NotificationInfo(c);
        }
        // Only the cursor is closed. The database stays open.
        c.close();
        return info;
    }

    /**
     * Newest first.
     */
    public static ArrayList<NotificationInfo> queryAll() {
        ArrayList<NotificationInfo> infos = new ArrayList<NotificationInfo>();
        SQLiteDatabase db = AppThemeHelper.getInstance().getReadableDatabase();
        // The cast orders postTime numerically even if it is stored as text, so 10 sorts above 9.
        Cursor c = db.query(TABLE, null, null, null, null, null, "CAST(postTime AS INTEGER) DESC");
        while (c.moveToNext()) {
            infos.add(new NotificationInfo(c));
        }
        c.close();
        return infos;
    }

    public static void insert(NotificationInfo info) {
        // The logicId is not checked for uniqueness here, and a failed insert is not reported.
        AppThemeHelper.getInstance().getWritableDatabase().insert(TABLE, null, info.toContentValues());
    }

    public static void update(NotificationInfo info) {
        // Overwrites every column of each row with this logicId.
        AppThemeHelper.getInstance().getWritableDatabase().update(TABLE, info.toContentValues(), "logicId=?", new String[]{info.logicId});
    }

    public static void delete(String logicId) {
        AppThemeHelper.getInstance().getWritableDatabase().delete(TABLE, "logicId=?", new String[]{logicId});
    }

    public static void deleteAll() {
        // A null where clause removes every row.
        AppThemeHelper.getInstance().getWritableDatabase().delete(TABLE, null, null);
    }

}
