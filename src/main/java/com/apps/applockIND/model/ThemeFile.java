/*
 * Tracks one theme file by key with its name, path, status code and version, and writes itself to
 * a JSON object.
 */
package com.apps.applockIND.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeFile {

    public static int STATUS_DOWNLOADING, STATUS_INSTALLED, STATUS_NEW, STATUS_READY;

    static {
        STATUS_READY = 1;
        STATUS_DOWNLOADING = 2;
        STATUS_INSTALLED = 3;
        STATUS_NEW = 0;
    }

    public final String key;
    private final String name;
    public String path = "";
    public int status = STATUS_NEW;
    public int version = 1;

    public ThemeFile(String key, String name, int version) {
        this.key = key;
        this.name = name;
        this.version = version;
    }

    /**
     * Missing fields give empty name and path, status 0 (STATUS_NEW) and version 1; any key inside
     * the object is ignored in favour of the argument.
     */
    public ThemeFile(JSONObject jsonObject, String key) {
        this.key = key;
        this.name = jsonObject.optString("name");
        this.path = jsonObject.optString("path");
        this.status = jsonObject.optInt("status", 0);
        this.version = jsonObject.optInt("version", 1);
    }

    /**
     * Includes key, although the JSON constructor takes its key from the argument rather than from
     * here.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", this.name);
            json.put("key", this.key);
            json.put("status", this.status);
            json.put("path", this.path);
            json.put("version", this.version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return this.key;
    }

}
