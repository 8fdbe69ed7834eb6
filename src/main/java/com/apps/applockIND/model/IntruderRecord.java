/*
 * Holds one intruder entry, built either from an Intruder row or through setters, and converted
 * back to column values for insertion.
 */
package com.apps.applockIND.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class IntruderRecord implements Serializable {

    private String activity;
    private Long id;
    private String packageName;
    private int passType;
    private String path;
    private long time;

    public IntruderRecord() {
    }

    /**
     * Reads by position following the table layout: 0 _id, 1 path, 3 time, 4 passtype, 5 package,
     * 6 activity; column 2, status, is not read.
     */
    public IntruderRecord(Cursor c) {
        this.id = c.getLong(0);
        this.path = c.getString(1);
        this.time = c.getLong(3);
        this.passType = c.getInt(4);
        this.packageName = c.getString(5);
        this.activity = c.getString(6);

    }

    public String getActivity() {
        return activity;
    }

    public Long getId() {
        return id;
    }

    /**
     * Leaves out _id so SQLite assigns it on insert; id is set only by the cursor constructor, so
     * a record built through setters keeps a null id.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("path", this.path);
        cv.put("time", this.time);
        cv.put("passtype", this.passType);
        cv.put("activity", this.activity);
        cv.put("package", this.packageName);
        return cv;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPassType() {
        return passType;
    }

    public String getPath() {
        return path;
    }

    public long getTime() {
        return time;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPassType(int passType) {
        this.passType = passType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
