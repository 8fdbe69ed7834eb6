/*
 * Holds one row of the lock list: an app's label, title, package and lock flag, or a row that
 * carries only a subtitle resource and empty strings.
 */
package com.apps.applockIND.model;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppList;

/**
 * Model for an app row in the lock list
 */
public class LockedAppItem {

    public final String label;
    private final String packageName;
    private final String title;
    private final int subtitleRes;
    private boolean locked;
    private boolean systemApp;

    public LockedAppItem(String label, String title, String packageName, boolean locked, boolean isSystem, boolean showSystem) {
        this.label = label;
        this.title = title;
        this.packageName = packageName;
        this.locked = locked;

        // Any result other than -1 supplies the subtitle and marks the app as system, overriding
        // isSystem and showSystem; otherwise isSystem is kept and showSystem picks
        // lock_subtitle_system over lock_subtitle_installed.
        int res = AppList.getSubtitleId(packageName);
        if (res != -1) {
            subtitleRes = res;
            systemApp = true;
        } else {
            systemApp = isSystem;
            subtitleRes = showSystem ? R.string.lock_subtitle_system : R.string.lock_subtitle_installed;
        }

    }

    /**
     * locked and systemApp stay false, and toString returns the empty label.
     */
    public LockedAppItem(int subtitleRes) {
        label = "";
        packageName = "";
        this.title = "";
        this.subtitleRes = subtitleRes;
    }

    public String getTitle() {
        return title;
    }

    public int getSubtitleRes() {
        return subtitleRes;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public String toString() {
        return this.label;
    }

}
