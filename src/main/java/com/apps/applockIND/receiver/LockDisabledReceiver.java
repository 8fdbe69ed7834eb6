/*
 * Reacts to broadcasts that affect the app lock. When a package-access status change arrives, it
 * either syncs the overlay service and removes the warning, or shows a warning notification. After
 * boot it restores the stored lock state. When an app is newly added and locking new apps is on,
 * it forwards the package name to the overlay service.
 */
package com.apps.applockIND.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.service.OverlayService;

public class LockDisabledReceiver extends BroadcastReceiver {

    public static void cancelNotification(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1003 is the same ID that showNotification posts under, so this removes that warning.
        notificationManager.cancel(1003);
    }

    @SuppressLint("NewApi")
    public static void showNotification(Context context) {
        // Only Lollipop and later show the warning. Notification.Builder.setColor needs API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setAutoCancel(false);
                builder.setColor(Color.RED);
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setContentTitle(context.getString(R.string.notification_warning_title));
                builder.setContentText(context.getString(R.string.notification_warning_message));
                Intent toStartApp = OverlayService.buildStartIntent(context);
                // FLAG_UPDATE_CURRENT updates the extras of an existing PendingIntent with request
                // code 23 instead of creating a second one.
                PendingIntent startAppIntent = PendingIntent.getService(context,23,toStartApp,PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(startAppIntent);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Any exception while building or posting is swallowed, and in that case no
                // warning appears.
                notificationManager.notify(1003, builder.build());
            }catch(Exception e){
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // An intent without an action is ignored.
        if (action != null)
            if (action.equals("com.apps.applockIND.inc.applockIND.package_access_status_changed")) {
                // Access granted, or the lock stored as disabled, means there is nothing to warn
                // about: the service is set to the stored state and the warning is cleared.
                // Otherwise the lock is on but access is missing, so the warning is shown.
                if (intent.getBooleanExtra("status", false) || !AppSettings.isAppLockEnabledStored(context)) {
                    OverlayService.setLockEnabled(context, AppSettings.isAppLockEnabledStored(context));
                    cancelNotification(context);
                } else {
                    showNotification(context);
                }
            } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                // After a reboot, the service is set to whatever lock state was stored.
                OverlayService.setLockEnabled(context, AppSettings.isAppLockEnabledStored(context));
            } else if (action.equals("android.intent.action.PACKAGE_ADDED") && AppSettings.isLockNewAppsEnabled()
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // An update also sends PACKAGE_ADDED, with EXTRA_REPLACING set: only a new app is offered.
                OverlayService.notifyPackageAdded(context, intent.getData().getSchemeSpecificPart());
            }
    }

}
