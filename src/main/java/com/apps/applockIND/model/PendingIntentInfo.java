/*
 * Keeps an intent's action, type, data string, scheme, class name, package and categories as plain
 * values and round-trips them through a JSON string whose keys fromJson and toJson share.
 */
package com.apps.applockIND.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent fields stored as JSON
 */
public class PendingIntentInfo {

    /**
     * Null until fromJson parses a non-empty string; toJson writes null as an empty array.
     */
    public ArrayList<String> categories;
    public String action = "";
    public String className = "";
    public String dataString = "";
    public String packageName = "";
    public String scheme = "";
    public String type = "";

    /**
     * Null or empty input returns the defaults: empty strings and null categories. A string that
     * doesn't parse also gives the defaults, while a JSONException raised later keeps the fields
     * set so far. Absent keys read as empty strings.
     */
    public static PendingIntentInfo fromJson(String jsonString) {
        PendingIntentInfo info = new PendingIntentInfo();
        JSONArray categoryList;
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject json = new JSONObject(jsonString);
                info.action = json.optString("action");
                info.type = json.optString("type");
                info.dataString = json.optString("dataString");
                info.scheme = json.optString("scheme");
                info.className = json.optString("className");
                info.packageName = json.optString("packageName");
                info.categories = new ArrayList<>();
                // Without a categoryList key the list stays empty rather than null.
                categoryList = json.optJSONArray("categoryList");
                if (categoryList != null) {
                    for (int i = 0; i < categoryList.length(); i++) {
                        info.categories.add(categoryList.getString(i));
                    }
                }
            } catch (JSONException e) {
            }
        }
        return info;
    }

    /**
     * Debug text in which categories print as null when never set.
     */
    @Override
    public String toString() {
        return "PendingIntentInfo{" +
                "action='" + action + '\'' +
                ", type='" + type + '\'' +
                ", dataString='" + dataString + '\'' +
                ", scheme='" + scheme + '\'' +
                ", className='" + className + '\'' +
                ", packageName='" + packageName + '\'' +
                ", categoryList=" + categories +
                '}';
    }

    /**
     * categoryList is always written, so a string from here fed to fromJson yields a non-null
     * list, possibly empty.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
            json.put("type", type);
            json.put("dataString", dataString);
            json.put("scheme", scheme);
            json.put("className", className);
            json.put("packageName", packageName);
            JSONArray categoryList = new JSONArray();
            if (categories != null) {
                for (String c : categories) {
                    categoryList.put(c);
                }
            }
            json.put("categoryList", categoryList);
        } catch (JSONException e) {
        }
        return json.toString();
    }

}
