/*
 * Helpers for saved notifications. They copy the target of a notification's PendingIntent into a
 * PendingIntentInfo, turn that info back into a sendable PendingIntent and open a stored
 * notification. They also handle the icon files and ids that go with each one. extractIntentInfo
 * and buildIntent are the two halves of that round trip. createPendingIntent picks activity,
 * service or broadcast and falls back to the app's launcher activity. launchPendingIntent prefers
 * the original intent still cached in AppThemeHelper. Most failures become empty or null results
 * instead of exceptions.
 */
package com.apps.applockIND.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.apps.applockIND.model.NotificationInfo;
import com.apps.applockIND.model.PendingIntentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class NotificationUtils {

    public static void deleteFile(String path) {
        // Null or empty paths are ignored. The boolean from delete() is not checked, so a missing
        // file passes silently.
        if (TextUtils.isEmpty(path)) return;
        try {
            File file = new File(path);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PendingIntentInfo extractIntentInfo(PendingIntent pendingContentIntent) {
        PendingIntentInfo pendingIntentInfo = new PendingIntentInfo();
        try {
            // The wrapped Intent is read through a getIntent method found by reflection on the
            // PendingIntent's own class. Any failure, including a null argument or a missing
            // method, is caught and returns the info with none of these fields filled.
            Method getIntent = pendingContentIntent.getClass().getDeclaredMethod("getIntent");
            getIntent.setAccessible(true);
            Intent intent = (Intent) getIntent.invoke(pendingContentIntent);
            pendingIntentInfo.action = intent.getAction();
            pendingIntentInfo.type = intent.getType();
            pendingIntentInfo.dataString = intent.getDataString();
            pendingIntentInfo.scheme = intent.getScheme();
            // Categories are copied into a new list only when the intent has some; otherwise the
            // field is left as it was.
            Set<String> categorySet = intent.getCategories();
            if (categorySet != null) {
                pendingIntentInfo.categories = new ArrayList<>();
                for (String category : categorySet) {
                    pendingIntentInfo.categories.add(category);
                }
            }
            ComponentName componentName = intent.getComponent();
            if (componentName != null) {
                pendingIntentInfo.className = componentName.getClassName();
                pendingIntentInfo.packageName = componentName.getPackageName();
            }
        } catch (Exception e) {
            //do nothing
        }
        return pendingIntentInfo;
    }

    @SuppressLint("WrongConstant")
    public static Intent findLauncherIntent(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
            for (int index = 0; index < resolveInfoList.size(); index++) {
                ResolveInfo resolveInfo = resolveInfoList.get(index);
                String pkgName = resolveInfo.activityInfo.packageName;
                if (pkgName.equals(packageName)) {
                    Intent result = new Intent();
                    result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    result.setClassName(pkgName, resolveInfo.activityInfo.name);
                    return result;
                }
            }
        } catch (Exception e) {
            //do nothing
        }
        return null;
    }

    @SuppressLint("WrongConstant")
    public static Intent buildIntent(PendingIntentInfo pendingIntentInfo) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(pendingIntentInfo.action)) {
            intent.setAction(pendingIntentInfo.action);
        }
        // Both are set in one call because setData clears the type and setType clears the data.
        // For example, type image/png with a content URI keeps both only through setDataAndType.
        if (!TextUtils.isEmpty(pendingIntentInfo.type) && !TextUtils.isEmpty(pendingIntentInfo.dataString)) {
            intent.setDataAndType(Uri.parse(pendingIntentInfo.dataString), pendingIntentInfo.type);
        } else if (!TextUtils.isEmpty(pendingIntentInfo.type)) {
            intent.setType(pendingIntentInfo.type);
        } else if (!TextUtils.isEmpty(pendingIntentInfo.dataString)) {
            intent.setData(Uri.parse(pendingIntentInfo.dataString));
        }
        // The target is made explicit from the saved package and class, so the intent goes to that
        // component instead of through intent matching.
        intent.setClassName(pendingIntentInfo.packageName, pendingIntentInfo.className);
        if (pendingIntentInfo.categories != null) {
            for (String category : pendingIntentInfo.categories) {
                intent.addCategory(category);
            }
        }
        return intent;
    }

    /**
     * Returns null when no intent can be built: the saved activity or service is not exported, or
     * no target was saved, and the app has no launcher activity (or is not installed).
     */
    @SuppressLint("WrongConstant")
    public static PendingIntent createPendingIntent(Context context, NotificationInfo notificationInfo) {
        PendingIntentInfo pendingIntentInfo = notificationInfo.pendingIntentInfo;
        if (pendingIntentInfo != null && !TextUtils.isEmpty(pendingIntentInfo.packageName)) {
            Intent intent = buildIntent(pendingIntentInfo);
            PackageManager packageManager = context.getPackageManager();
            ComponentName componentName = new ComponentName(pendingIntentInfo.packageName, pendingIntentInfo.className);
            try {
                // Tries the saved class as an activity first. getActivityInfo throws
                // NameNotFoundException when no such activity exists, which moves the lookup on to
                // services below.
                ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
                if (activityInfo.exported) {
                    // Each result uses request code 0 with FLAG_UPDATE_CURRENT. Two requests of
                    // the same kind whose intents compare equal (same action, data, type, class
                    // and categories) therefore get the same PendingIntent token.
                    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    intent = findLauncherIntent(context, pendingIntentInfo.packageName);
                    return intent == null ? null : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, 0);
                    if (serviceInfo.exported) {
                        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        intent = findLauncherIntent(context, pendingIntentInfo.packageName);
                        return intent == null ? null : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                } catch (PackageManager.NameNotFoundException exception) {
                    // When the class is found as neither an activity nor a service, the intent is
                    // wrapped as a broadcast.
                    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }
        } else {
            // Without saved intent details, the notification simply opens its app's launcher
            // activity, if it has one.
            Intent intent = findLauncherIntent(context, notificationInfo.packageName);
            return intent == null ? null : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    public static void launchPendingIntent(Context context, NotificationInfo notificationInfo) throws PendingIntent.CanceledException {
        Notification notification = AppThemeHelper.getInstance().getNotification(notificationInfo.logicId);
        // Sent once: a failure is thrown to the caller and the notification is kept
        if (notification == null || notification.contentIntent == null) {
            PendingIntent pendingIntent = NotificationUtils.createPendingIntent(context, notificationInfo);
            if (pendingIntent == null) throw new PendingIntent.CanceledException("Nothing to open for " + notificationInfo.packageName);
            pendingIntent.send();
        } else {
            notification.contentIntent.send();
        }
        AppThemeHelper.getInstance().removeNotification(notificationInfo);
    }

    public static String generateId() {
        // A random UUID's 36-character text minus its four hyphens gives a 32-character hex id.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Creates missing parent directories and returns null when the file cannot be opened or closed.
     * PNG is lossless, so the quality value 100 is ignored. The bitmap must not be null.
     */
    public static File saveBitmap(String path, Bitmap bitmap) {
        try {
            File file = new File(path);
            // getParentFile() is null for a bare file name, which would throw here and is not
            // caught, so path must include a directory. If mkdirs fails, the stream fails to open
            // with an IOException and the method returns null.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
