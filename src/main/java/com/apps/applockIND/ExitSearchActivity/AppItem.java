/*
 * Plain data holder for one listed app: its display name, package name and icon URL, filled by the
 * activity from each JSON entry and read by the adapter when it binds rows.
 */
package com.apps.applockIND.ExitSearchActivity;

public class AppItem {
    public String name;
    public String packageName;
    public String iconUrl;

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
