/*
 * Models one theme from a JSON catalogue plus its local install state. The JSON constructor keeps
 * the whole source object in rawJson, which only it sets; toJsonString re-parses that and overlays
 * installed, downloading, localPath, version and localVersion. Because the JSON constructor reads
 * those same keys, passing that output back restores the local state. The two short constructors
 * build entries without JSON and without preview, show-in or category lists.
 */
package com.apps.applockIND.model;

import com.apps.applockIND.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeBean {

    /**
     * Filled only by the JSON constructor; the getters hand out these lists themselves, not
     * copies.
     */
    private final List<String> categories = new ArrayList<>();
    private final List<String> previews = new ArrayList<>();
    private final List<String> showIn = new ArrayList<>();
    private final long id;
    private final String name;
    private final String productKey;
    private final String rawJson;
    private final String tag;
    private final String thumbUrl;
    private final String url;
    private final int version;
    private final boolean pro;
    /**
     * Local install state
     */
    private String localPath;
    private boolean downloading = false;
    private boolean installed = false;
    /**
     * Starts equal to the default version of 1, so a theme shows no update until one of the two
     * changes.
     */
    private int localVersion = 1;

    public ThemeBean(long id, String name) {
        this.id = id;
        this.name = name;
        this.pro = false;
        this.url = null;
        this.productKey = null;
        this.thumbUrl = null;
        this.tag = "";
        this.version = 1;
        System.currentTimeMillis();
        this.rawJson = null;
    }

    /**
     * The url serves as both download and thumbnail address and the theme starts installed;
     * version and localVersion are both 1, so isUpdateAvailable is false.
     */
    public ThemeBean(long id, String name, String url) {
        this.id = id;
        this.name = name;
        this.pro = false;
        this.version = 1;
        this.url = url;
        this.productKey = null;
        this.thumbUrl = url;
        this.tag = "";
        this.installed = true;
        System.currentTimeMillis();
        this.rawJson = null;
    }

    /**
     * _id, name, previews, show_in and categories are required and throw JSONException when
     * missing; url, productKey and thumbUrl fall back to empty strings.
     */
    public ThemeBean(JSONObject json) throws JSONException {
        AppLogger.logDebug("msg", "ThemeBean - ThemeBean() job :- " + json);
        this.id = json.getLong("_id");
        json.optLong("time");
        this.name = json.getString("name");
        this.url = json.optString("url");
        this.productKey = json.optString("productKey");
        json.optString("downloadsCount", "");
        this.pro = json.optBoolean("pro");
        this.thumbUrl = json.optString("thumbUrl");
        JSONArray previewArray = json.getJSONArray("previews");
        for (int i = 0; i < previewArray.length(); i++) {
            this.previews.add(previewArray.getString(i));
        }
        JSONArray showInArray = json.getJSONArray("show_in");
        for (int i = 0; i < showInArray.length(); i++) {
            this.showIn.add(showInArray.getString(i));
        }
        this.tag = json.optString("tag", "");
        JSONArray categoryArray = json.getJSONArray("categories");
        for (int i = 0; i < categoryArray.length(); i++) {
            this.categories.add(categoryArray.getString(i));
        }
        // Captured before the local-state keys are read, though it still contains any of them
        // present in the input.
        this.rawJson = json.toString();

        this.installed = json.optBoolean("installed", false);
        this.downloading = json.optBoolean("downloading", false);
        // toJsonString's put of a null localPath removes the key, so that case comes back here as
        // the null fallback.
        this.localPath = json.optString("localPath", null);

        this.version = json.optInt("version", 1);
        this.localVersion = json.optInt("localVersion", 1);
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Returns the catalogue object with local-state keys replaced by current values; on a
     * JSONException it returns rawJson without those updates.
     */
    public String toJsonString() {
        try {
            JSONObject json = new JSONObject(this.rawJson);
            AppLogger.logDebug("msg", "ThemeBean - getJsonString() job :- " + json);
            json.put("installed", this.installed);
            json.put("downloading", this.downloading);
            json.put("localPath", this.localPath);
            json.put("version", this.version);
            json.put("localVersion", this.localVersion);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return this.rawJson;
        }
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getPreviews() {
        return this.previews;
    }

    public String getProductKey() {
        return this.productKey;
    }

    public List<String> getShowIn() {
        return this.showIn;
    }

    public String getTag() {
        return this.tag;
    }

    public String getUrl() {
        return this.url;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean isDownloading() {
        return this.downloading;
    }

    public boolean isInstalled() {
        return this.installed;
    }

    /**
     * Example: installed with version 3 and localVersion 2 gives true; a theme not installed never
     * reports an update.
     */
    public boolean isUpdateAvailable() {
        return this.installed && this.localVersion < this.version;
    }

    public boolean isPro() {
        return this.pro;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setLocalVersion(int localVersion) {
        this.localVersion = localVersion;
    }

}
