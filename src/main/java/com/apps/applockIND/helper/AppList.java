/*
 * Builds the lists of apps offered for locking and supplies small lookups that go with them.
 * getLaunchableApps and getRecommendedApps ask the package manager for every launcher activity and
 * wrap each one as a LockedAppItem marked as system or not. Both then sort with the shared
 * AppComparator, which puts the notification pseudo entry first, then system apps, then the rest,
 * each group ordered by label. Locked state comes from the semicolon-separated package string in
 * AppSettings. A static map, filled once at class load, ties package names to lock-screen subtitle
 * string resources, and two static checks report whether notification-listener and usage-stats
 * access are granted.
 */
package com.apps.applockIND.helper;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.apps.applockIND.R;
import com.apps.applockIND.model.LockedAppItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One eager instance is handed out by getInstance, and the private constructor keeps others from
 * being made. The instance has no fields of its own, so every method works only from the Context
 * it is given and the static members.
 */
public class AppList {
    private static AppList instance = new AppList();
    /**
     * Maps a package name to a string resource id for the lock screen subtitle. It is filled by
     * the static block below and only read afterwards in this class.
     */
    private static Map<String, Integer> subtitleIds = new HashMap<>();

    /**
     * Returns the mapped resource id, or -1 for a package with no entry, so a caller must check
     * for -1 before resolving a string. The pseudo package "privacy_notification" has an entry as
     * well.
     */
    public static int getSubtitleId(String pkgName) {
        if (subtitleIds.containsKey(pkgName)) {
            return subtitleIds.get(pkgName).intValue();
        }
        return -1;
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        String pkgName = context.getPackageName();
        // The secure setting holds the enabled listener components as flattened names joined by
        // colons, for example "a.b/.Svc:c.d/.Other". A null or empty value means none are enabled,
        // and the method returns false.
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            for (String name : flat.split(":")) {
                // An entry that does not parse gives null and is skipped. A match needs only the
                // package, so any listener class belonging to this app counts.
                ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null && TextUtils.equals(pkgName, cn.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasUsageStatsPermission(Activity activity) {
        // Below API 21 the app-op check is skipped and access is reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        try {
            AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService("appops");
            PackageManager packageManager = activity.getPackageManager();
            // The op is checked against this app's own uid and package name, read from its
            // ApplicationInfo. If the lookup of its own package fails, the method returns false.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
            // Only MODE_ALLOWED counts as granted. MODE_DEFAULT and MODE_IGNORED both return
            // false.
            if (appOpsManager.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static {
        // Runs once at class load. A key put twice keeps its last value, so repeated entries below
        // leave one mapping each. Each key maps to one subtitle category such as chat, message,
        // gallery or video, and "privacy_notification" is the pseudo package used by the
        // notification lock entry.
        subtitleIds.clear();
        subtitleIds.put("com.jb.gosms", Integer.valueOf(R.string.lock_subtitle_message));
        subtitleIds.put("com.viber.voip", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("kik.android", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.tencent.mm", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.whatsapp", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.tencent.mtt", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.tencent.mobileqq", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("jp.naver.line.android", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.instagram.android", Integer.valueOf(R.string.lock_subtitle_facebook));
        subtitleIds.put("com.facebook.orca", Integer.valueOf(R.string.lock_subtitle_message));
        subtitleIds.put("com.facebook.katana", Integer.valueOf(R.string.lock_subtitle_facebook));
        subtitleIds.put("com.facebook.lite", Integer.valueOf(R.string.lock_subtitle_facebook));
        subtitleIds.put("com.android.mms", Integer.valueOf(R.string.lock_subtitle_message));
        subtitleIds.put("com.android.settings", Integer.valueOf(R.string.lock_subtitle_setting));
        subtitleIds.put("com.android.vending", Integer.valueOf(R.string.lock_subtitle_market));
        subtitleIds.put("com.sec.android.gallery3d", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.android.gallery3d", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.android.contacts", Integer.valueOf(R.string.lock_subtitle_contact));
        subtitleIds.put("com.cooliris.media", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.android.phone", Integer.valueOf(R.string.lock_subtitle_phone));
        subtitleIds.put("com.android.packageinstaller", Integer.valueOf(R.string.lock_subtitle_market));
        subtitleIds.put("com.google.android.packageinstaller", Integer.valueOf(R.string.lock_subtitle_market));
        subtitleIds.put("com.sgiggle.production", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.snapchat.android", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.mico", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.unearby.sayhi", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.unii.fling", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.nimbuzz", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.futurebits.instamessage.free", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.askfm", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.tumblr", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.jnj.mocospace.android", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("co.vine.android", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.quoord.tapatalkpro.activity", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.jaumo", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("getInstance.veems", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.gogii.textplus", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.waplog.social", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.android.systemui", Integer.valueOf(R.string.lock_subtitle_recent));
        subtitleIds.put("com.flayvr.flayvr", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.ikm.my.persnl.gallery", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.vyom.gallery", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.alensw.PicFolder", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.badpigsoftware.advanced.gallery", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.alensw.PicFolder", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.htc.album", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.omichsoft.gallery", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.motorola.MotGallery2", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.asus.gallery", Integer.valueOf(R.string.lock_subtitle_gallery));
        subtitleIds.put("com.twitter.android", Integer.valueOf(R.string.lock_subtitle_feed));
        subtitleIds.put("com.mxtech.videoplayer.ad", Integer.valueOf(R.string.lock_subtitle_video));
        subtitleIds.put("com.mxtech.videoplayer.beta", Integer.valueOf(R.string.lock_subtitle_video));
        subtitleIds.put("com.mxtech.videoplayer.pro", Integer.valueOf(R.string.lock_subtitle_video));
        subtitleIds.put("org.videolan.vlc", Integer.valueOf(R.string.lock_subtitle_video));
        subtitleIds.put("com.imo.android.imoim", Integer.valueOf(R.string.lock_subtitle_message));
        subtitleIds.put("com.imo.android.imoimbeta", Integer.valueOf(R.string.lock_subtitle_message));
        subtitleIds.put("com.google.android.talk", Integer.valueOf(R.string.lock_subtitle_message));
        subtitleIds.put("com.unearby.sayhi", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.icq.mobile.client", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("org.telegram.messenger", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.bsb.hike", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.google.android.apps.fireball", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.google.android.apps.tachyon", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.futurebits.instamessage.free", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.jnj.mocospace.android", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("com.hitwe.android", Integer.valueOf(R.string.lock_subtitle_chat));
        subtitleIds.put("privacy_notification", Integer.valueOf(R.string.lock_subtitle_notification));
    }

    private AppList() {
    }

    /**
     * Returns true for exactly three fixed package names. The result is passed as the fifth
     * LockedAppItem argument for each launcher entry.
     */
    private boolean isExcludedPackage(String packageName) {
        return "com.android.vending".equals(packageName) || "com.android.settings".equals(packageName) || "com.whatsapp".equals(packageName);
    }

    public static AppList getInstance() {
        return instance;
    }

    /**
     * Returns the package's display label, or "AppLock" when the lookup or label loading throws
     * for any reason, for example when the package is not installed.
     */
    public String getAppLabel(Context context, String packageName) {
        String label;
        try {
            // Only the label is read from the result.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            label = appInfo.loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            label = "AppLock";
        }
        return label;
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered, then copies it into a new
     * list with a header inserted before the first system app and another before the first
     * non-system app. For example, sorted [Clock(system), Phone(system), Notes(user)] becomes [rec
     * header, Clock, Phone, other header, Notes]. A group with no members gets no header, and an
     * empty input gives an empty list.
     */
    public List<LockedAppItem> addSectionHeaders(List<LockedAppItem> appList) {
        Collections.sort(appList, comparator);
        List<LockedAppItem> newList = new ArrayList<>();
        boolean firstSystemApp = true;
        boolean firstOtherApp = true;
        for (LockedAppItem app : appList) {
            if (app.isSystemApp()) {
                if (firstSystemApp) {
                    newList.add(new LockedAppItem(R.string.app_content_header_rec));
                    firstSystemApp = false;
                }
            } else if (firstOtherApp) {
                newList.add(new LockedAppItem(R.string.app_content_header_other));
                firstOtherApp = false;
            }
            newList.add(app);
        }
        return newList;
    }

    /**
     * Returns one item per launcher activity, so a package with two launcher activities appears
     * twice. It adds a recent-apps entry for the system UI package and, on API 18 and up, the
     * notification pseudo entry, then sorts everything and splits it with headers.
     */
    public List<LockedAppItem> getLaunchableApps(Context context) {
        List<LockedAppItem> appList = new ArrayList<>();
        Intent mainIntent = new Intent("android.intent.action.MAIN", null);
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        // The saved string is split on ";" into exact package names, so "a.b;c.d" gives
        // ["a.b","c.d"]. An empty saved string gives a single empty name, which matches no
        // package.
        String[] lockedPkgs = AppSettings.getAppList(context).split(";");
        int len = activities.size();
        List<String> lockedPkgList = Arrays.asList(lockedPkgs);
        for (int i = 0; i < len; i++) {
            ResolveInfo theInfo = activities.get(i);
            // Membership is found by a linear scan of the array-backed list, once for each
            // activity.
            boolean isLocked = lockedPkgList.contains(theInfo.activityInfo.packageName);
            boolean isSystemApp = false;
            try {
                // A failed lookup only prints the stack trace, so the item is still added.
                ApplicationInfo application = context.getPackageManager().getApplicationInfo(theInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
                // If the package lookup fails, the app is listed as non-system.
                isSystemApp = (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (application.packageName.equals(context.getPackageName())) {
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The label comes from the activity rather than the application, so two activities of
            // one package can carry different labels.
            appList.add(new LockedAppItem(theInfo.activityInfo.loadLabel(context.getPackageManager()).toString(), theInfo.activityInfo.name, theInfo.activityInfo.packageName, isLocked, isExcludedPackage(theInfo.activityInfo.packageName), isSystemApp));
        }
        try {
            // Recent apps appear as an entry for the system UI package, with its own label string
            // and the exclusion flag set to true. A device without that package gets no such
            // entry.
            boolean isLocked = lockedPkgList.contains("com.android.systemui");
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.android.systemui", 0);
            appList.add(new LockedAppItem(context.getString(R.string.app_recent), applicationInfo.name, applicationInfo.packageName, isLocked, true, (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The notification entry is offered only from API 18. It shows as locked only while the
        // blocker setting is on and this app is an enabled notification listener, so it shows as
        // unlocked whenever listener access is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Pseudo entry for locking notifications
            appList.add(new LockedAppItem(context.getString(R.string.notification_lock_title), "notification", "privacy_notification", AppSettings.isNotificationBlocker() && isNotificationListenerEnabled(context), true, false));
        }
        Collections.sort(appList, comparator);
        List<LockedAppItem> newList = new ArrayList<>();
        boolean first = true;
        // Unlike addSectionHeaders, this header is always added, even when no system app is
        // present. The second header goes before the first non-system item in sorted order.
        newList.add(new LockedAppItem(R.string.app_content_header_rec));
        for (LockedAppItem app : appList) {
            if (!app.isSystemApp() && first) {
                newList.add(new LockedAppItem(R.string.app_content_header_other));
                first = false;
            }
            newList.add(app);
        }
        return newList;
    }

    /**
     * Builds the same launcher-activity items as getLaunchableApps but marks every one as locked
     * and keeps only system apps. The result is sorted by label and has no headers and no
     * recent-apps or notification entries.
     */
    public List<LockedAppItem> getRecommendedApps(Context context) {
        List<LockedAppItem> appList = new ArrayList<>();
        Intent mainIntent = new Intent("android.intent.action.MAIN", null);
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        int len = activities.size();
        for (int i = 0; i < len; i++) {
            ResolveInfo theInfo = activities.get(i);
            boolean isSystemApp = false;
            try {
                ApplicationInfo application = context.getPackageManager().getApplicationInfo(theInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
                isSystemApp = (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (application.packageName.equals(context.getPackageName())) {
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Locked is passed as true for every item here, whatever the saved settings say.
            appList.add(new LockedAppItem(theInfo.activityInfo.loadLabel(context.getPackageManager()).toString(), theInfo.activityInfo.name, theInfo.activityInfo.packageName, true, isExcludedPackage(theInfo.activityInfo.packageName), isSystemApp));
        }
        Collections.sort(appList, comparator);
        List<LockedAppItem> newList = new ArrayList<>();
        for (LockedAppItem app : appList) {
            if (app.isSystemApp()) {
                newList.add(app);
            }
        }
        return newList;
    }

    /**
     * Shared and stateless, so one instance serves every sort in this class.
     */
    private static Comparator<LockedAppItem> comparator = new AppComparator();

    static class AppComparator implements Comparator<LockedAppItem> {
        AppComparator() {
        }

        /**
         * Orders the "privacy_notification" item first, then system apps before the others, then
         * by labels compared in lower case under the default locale. For example, with app1 a user
         * app "Bank" and app2 a system app "Clock", the first system test fails and both sides of
         * the next test are false, so it returns 1 and Clock sorts first. Two user apps "bank" and
         * "Atlas" compare as "bank" against "atlas", so Atlas comes first.
         */
        public int compare(LockedAppItem app1, LockedAppItem app2) {
            if (app1.getPackageName().equals("privacy_notification")) {
                return -1;
            }
            if (app2.getPackageName().equals("privacy_notification")) {
                return 1;
            }
            if (app1.isSystemApp() && !app2.isSystemApp()) {
                return -1;
            }
            if (app1.isSystemApp() || !app2.isSystemApp()) {
                return app1.label.toLowerCase(Locale.getDefault()).compareTo(app2.label.toLowerCase(Locale.getDefault()));
            }
            return 1;
        }
    }
}
