/*
 * Holds the lock decision shared by the foreground-app monitors. Subclasses detect the top package
 * and call onForegroundPackage or onForegroundActivity, which ask LockService to show or hide the
 * lock screen. Two static fields remember the package last let through and the package the lock
 * screen was shown for, so repeated detections of the same app do nothing. A receiver registered
 * in the constructor keeps the enabled flag, locked list and relock delay in step with settings.
 * After a successful unlock it records grace periods in lockTasks, which RelockTask entries expire
 * through a Handler. The foreground notification is started by casting the context to
 * PrivacyService.
 */
package com.apps.applockIND.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.helper.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public abstract class BaseLockMonitor implements AppMonitor {
    protected final Context context;
    protected final ActivityManager activityManager;
    protected final PackageManager packageManager;
    /**
     * Static, so the value is shared by all instances and outlives any one of them. Null means no
     * package has been let through.
     */
    public static String lastPackage = null;
    /**
     * Package the lock screen was last requested for. While it matches the detected package,
     * detections of that package are ignored.
     */
    public static String shownLockPackage = null;
    /**
     * Entries from the ';'-separated saved list. An empty saved string splits into one empty
     * entry, which matches no package name.
     */
    private final List<String> lockedPackages = new ArrayList<>();
    /**
     * Bound to the looper of the thread that constructs the monitor, so RelockTask runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Maps a package to its RelockTask. While a key is present, the package is in a grace period
     * and is not locked again.
     */
    private final Hashtable<String, Runnable> lockTasks = new Hashtable<>();
    private boolean enabled = true;
    private BroadcastReceiver stateReceiver = new LockStateReceiver();
    private Notification notification;
    /**
     * Relock timeout in seconds. Values 1 to 600 arm a timer on unlock, -1 records an entry with
     * no timer, and every other value records nothing.
     */
    private int lockDelay = 0;

    @SuppressLint("WrongConstant")
    BaseLockMonitor(Context ctx) {
        context = ctx;
        // Read before startForegroundNotification, which uses it to choose the notification's
        // colour and text.
        enabled = AppSettings.isAppLockEnabledStored(ctx);
        activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = ctx.getPackageManager();
        reloadLockedPackages();
        lockDelay = AppSettings.getRelockTimeout(ctx);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_APPLOCK_VERIFY_SUCCESS");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("ACTION_ENABLE_LOCK_STATE_CHANGED");
        filter.addAction("ACTION_RELOCK_VALUE_CHANGED");
        filter.addAction("ACTION_APPLIST_UPDATED");
        // API 33 and later accept an export flag. This app's own actions are sent
        // package-targeted, and screen on/off come from the system, so a non-exported receiver
        // still gets them. Earlier, the app's signature permission keeps other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(stateReceiver, filter, ctx.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // Runs last, after the receiver is registered and enabled is loaded.
        startForegroundNotification();
    }

    /**
     * Returns the app's visible label, or null when the package can't be looked up. The null is
     * passed on to LockService.sendShow.
     */
    private String getAppLabel(String packageName) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("WrongConstant")
    private void startForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buildNotification(enabled);
                if (notification != null) {
                    ((PrivacyService) context).startForeground(1002, notification);
                    // Starts OverlayService only when DeviceUtils.checkPermission is false.
                    OverlayService.startOverlayIfDisabled(context);
                }
            } else {
                // Below Lollipop a bare compat notification is built, with only a title and text.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentText(context.getString(R.string.notification_applock_message_on));
                builder.setContentTitle(context.getString(R.string.app_name));
                ((PrivacyService) context).startForeground(0, builder.build());

                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void stop() {
        // Only the receiver is released here. The polling schedule and pending relock timers are
        // not touched.
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    protected void reloadLockedPackages() {
        lockedPackages.clear();
        // For example, "a.b;c.d;" yields a.b and c.d, because split drops the trailing empty
        // string.
        String[] packages = AppSettings.getAppList(context).split(";");
        lockedPackages.addAll(Arrays.asList(packages));
    }

    class LockStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            if ("ACTION_ENABLE_LOCK_STATE_CHANGED".equalsIgnoreCase(action)) {
                // When the extra is missing, the lock counts as enabled.
                enabled = intent.getBooleanExtra("state", true);
                refreshNotification(enabled);
            } else if ("ACTION_APPLIST_UPDATED".equalsIgnoreCase(action)) {
                reloadLockedPackages();
            } else if ("ACTION_RELOCK_VALUE_CHANGED".equalsIgnoreCase(action)) {
                // Changing the relock time ends all grace periods. Timers still pending remove
                // only their own entries, so they leave later grace periods alone.
                lockDelay = AppSettings.getRelockTimeout(ctx);
                lockTasks.clear();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Delays of 0 and -1 end every grace period at screen off; -1 entries have no
                // timer, so this and a relock-setting change are the only ways they end. Timed
                // entries keep running through screen off.
                if (lockDelay <= 0) {
                    lockTasks.clear();
                }
                // Polling stops while the screen is off, and screen-on re-arms it at 300 ms.
                cancelPolling();
                // Both fields are cleared so that the app on top at the next screen-on is checked
                // afresh.
                lastPackage = null;
                shownLockPackage = null;
                ctx.sendBroadcast(new Intent("com.apps.applockIND.kill_all"));
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                lastPackage = null;
                shownLockPackage = null;
                // Same 300 ms interval the AlarmLockMonitor constructor uses.
                schedulePolling(300);
            } else if ("ACTION_APPLOCK_VERIFY_SUCCESS".equals(action) && intent.hasExtra("package")) {
                // The unlocked package from the extra becomes the one let through, and the lock
                // screen no longer counts as shown.
                shownLockPackage = null;
                lastPackage = intent.getStringExtra("package");
                // -1 means lock for screen off only and 0 means always lock
                if (lockDelay > 0 && lockDelay <= 600) {
                    // Any earlier timer for the same package is removed first, so only the newest
                    // unlock's timer ends the grace period.
                    if (lockTasks.containsKey(lastPackage)) {
                        handler.removeCallbacks(lockTasks.get(lastPackage));
                    }
                    RelockTask task = new RelockTask(lastPackage);
                    lockTasks.put(lastPackage, task);
                    // Converts seconds to ms: 30 becomes 30000, and at most 600000, which fits in
                    // an int.
                    handler.postDelayed(task, lockDelay * 1000);
                }
                if (lockDelay == -1) {
                    // No timer is posted, so the entry stays until screen off or a relock-setting
                    // change clears lockTasks.
                    lockTasks.put(lastPackage, new RelockTask(lastPackage));
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public void buildNotification(boolean enable) {
        try {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            if (enable) {
                builder.setColor(0xff11192b);
            } else {
                builder.setColor(0xffff0000);
            }
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(context.getString(R.string.app_name));
            if (enable) {
                builder.setContentText(context.getString(R.string.notification_applock_message_on));
            } else {
                builder.setContentText(context.getString(R.string.notification_applock_message_off));
            }
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setShowWhen(false);
            notification = builder.build();
        } catch (Exception e) {
            notification = null;
        }
    }

    /**
     * Skips the package when it was already let through, is already shown locked, is in a grace
     * period, or is this app. Otherwise it shows the lock for a locked package while enabled, or
     * hides the lock and records the package as let through. Example: with lockDelay 30, com.x
     * unlocked 10 s ago is still a key in lockTasks, so it is only stored as lastPackage.
     */
    protected void onForegroundPackage(String packageName) {
        if (context == null || packageName == null) return;
        if (lastPackage != null && lastPackage.equals(packageName)) {
            return;
        }
        if (shownLockPackage != null && shownLockPackage.equals(packageName)) {
            return;
        }
        // A delay of 0 never records grace entries, so this check only matters for nonzero delays.
        if (lockDelay != 0 && lockTasks.containsKey(packageName)) {
            lastPackage = packageName;
            return;
        }

        // This app's own package never shows or hides the lock.
        if (packageName.equals("com.apps.applockIND")) {
            return;
        }

        if (enabled && lockedPackages.contains(packageName)) {
            LockService.sendShow(context, packageName, getAppLabel(packageName));
            shownLockPackage = packageName;
            // lastPackage stays null while the lock is shown; repeat detections are stopped by
            // shownLockPackage instead.
            lastPackage = null;
            return;
        } else {
            shownLockPackage = null;
            LockService.sendHide(context);
        }

        lastPackage = packageName;
    }

    /**
     * Like onForegroundPackage, with some differences. It tests grace periods before the shown
     * lock, clears both fields before deciding, passes the activity class instead of a label to
     * sendShow, and a null package clears shownLockPackage.
     */
    protected void onForegroundActivity(String packageName, String className) {
        if (context == null || packageName == null) {
            clearShownLockPackage();
            return;
        }

        if (lastPackage != null && lastPackage.equals(packageName)) {
            return;
        }
        if (lockDelay != 0 && lockTasks.containsKey(packageName)) {
            lastPackage = packageName;
            return;
        }
        if (shownLockPackage != null && shownLockPackage.equals(packageName)) {
            return;
        }
        if (packageName.equals("com.apps.applockIND")) {
            return;
        }
        // Both fields are cleared before deciding, so moving to an unlocked app also forgets an
        // earlier shown lock.
        shownLockPackage = null;
        lastPackage = null;

        if (enabled && lockedPackages.contains(packageName)) {
            LockService.sendShow(context, packageName, className);
            shownLockPackage = packageName;
            return;
        } else {
            LockService.sendHide(context);
        }

        lastPackage = packageName;
    }

    protected abstract void cancelPolling();

    protected void clearShownLockPackage() {
        shownLockPackage = null;
    }

    protected abstract void schedulePolling(long interval);

    @SuppressLint("WrongConstant")
    protected void refreshNotification(boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Read before buildNotification replaces the field, so it tells whether a
                // notification existed before this rebuild.
                boolean updateInPlace = DeviceUtils.checkPermission(context) && notification != null;
                buildNotification(enabled);
                if (notification != null) {
                    if (updateInPlace) {
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.notify(1002, notification);
                    } else {
                        ((PrivacyService) context).startForeground(1002, notification);
                    }
                    OverlayService.startOverlayIfDisabled(context.getApplicationContext());
                }
            }
        } catch (Exception e) {
        }
    }

    private class RelockTask implements Runnable {

        private String packageName;

        public RelockTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            // The two-argument remove drops the entry only while it still maps to this task, so a
            // newer unlock's task for the same package is kept.
            lockTasks.remove(packageName, this);
        }

    }

}
