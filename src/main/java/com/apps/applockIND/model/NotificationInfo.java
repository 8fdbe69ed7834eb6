/*
 * Holds one hidden notification and moves it between a database row and ContentValues. The Cursor
 * constructor reads a row by column position, toContentValues writes the same columns by name, and
 * the pending intent travels as JSON through PendingIntentInfo. The icon helpers build a path, Uri
 * and bitmap from iconName under the app's notification_icons folder.
 */
package com.apps.applockIND.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.apps.applockIND.ui.activity.IntrudersActivity;

import java.io.File;

/**
 * One hidden notification, as stored in NotificationInfoTable.
 */
public class NotificationInfo {

    public String logicId;
    public int notificationId;
    public String packageName;
    public long postTime;
    public String title;
    public String content;
    public String iconName;
    public int ledARGB;
    public int ledOnMS;
    public int ledOffMS;
    public String vibrateArray;
    public String jsonData;
    public PendingIntentInfo pendingIntentInfo;

    public NotificationInfo() {
    }

    /**
     * Indices follow the NotificationInfoTable column order: 0 _id, 1 logicId, 2 notificationId,
     * 3 packageName, 4 postTime, 5 title, 6 content, 7 iconName, 8 ledARGB, 9 ledOnMS,
     * 10 ledOffMS, 11 vibrateArray, 12 jsonData, 13 jsonContentIntent. Column 0 is not read.
     */
    public NotificationInfo(Cursor c) {
        // Reads by fixed position, so the cursor must carry every column in table order, as a
        // query of all columns does; fewer or reordered columns shift every field.
        this.logicId = c.getString(1);
        this.notificationId = c.getInt(2);
        this.packageName = c.getString(3);
        this.postTime = c.getLong(4);
        this.title = c.getString(5);
        this.content = c.getString(6);
        this.iconName = c.getString(7);
        this.ledARGB = c.getInt(8);
        this.ledOnMS = c.getInt(9);
        this.ledOffMS = c.getInt(10);
        this.vibrateArray = c.getString(11);
        this.jsonData = c.getString(12);
        // Column 13 holds the jsonContentIntent text that toContentValues writes, so the pending
        // intent survives a save and reload as JSON.
        this.pendingIntentInfo = PendingIntentInfo.fromJson(c.getString(13));
    }

    /**
     * Writes every column but _id, so the ContentValues never set the row id.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("logicId", this.logicId);
        cv.put("notificationId", this.notificationId);
        cv.put("packageName", this.packageName);
        cv.put("postTime", this.postTime);
        cv.put("title", this.title);
        cv.put("content", this.content);
        cv.put("iconName", this.iconName);
        cv.put("ledARGB", this.ledARGB);
        cv.put("ledOnMS", this.ledOnMS);
        cv.put("ledOffMS", this.ledOffMS);
        cv.put("vibrateArray", this.vibrateArray);
        cv.put("jsonData", this.jsonData);
        // A null pendingIntentInfo is stored as a null column.
        cv.put("jsonContentIntent", this.pendingIntentInfo == null ? null : this.pendingIntentInfo.toJson());
        return cv;
    }

    /**
     * Icons are kept in the app's private files folder under their iconName.
     */
    public String getIconPath(Context context) {
        // A null iconName makes the File constructor throw NullPointerException, which also
        // reaches getIconUri and getLargeIcon.
        return new File(new File(context.getFilesDir(), "notification_icons"), this.iconName).getPath();
    }

    public Uri getIconUri(Context context) {
        return Uri.fromFile(new File(getIconPath(context)));
    }

    /**
     * Null when the icon file is missing or cannot be decoded.
     */
    public Bitmap getLargeIcon(Context context) {
        return BitmapFactory.decodeFile(getIconPath(context));
    }

    public String getTime() {
        return IntrudersActivity.formatDate(this.postTime);
    }

}
