/*
 * Polls Android usage events to find the package currently in the foreground and hands it to
 * onForegroundPackage, while tracking whether this app holds usage-stats access. Construction
 * checks that access, obtains the UsageStatsManager only when granted, refreshes the notification,
 * broadcasts the status and registers an op listener that repeats those steps whenever the op
 * changes for this package. start reads the foreground package and posts message 4 to the handler,
 * whose handling calls start again, so polling continues until that message is removed.
 */
package com.apps.applockIND.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

public class UsageAccessMonitor extends BaseLockMonitor {

    private AppOpsManager appOpsManager;
    private UsageStatsManager usageStatsManager;
    /**
     * Cached grant state, written only during setup and by OpChangeListener, never by the polling
     * loop.
     */
    private boolean hasUsageAccess = false;
    private final Handler pollHandler;
    private final OpChangeListener opChangeListener = new OpChangeListener();

    public UsageAccessMonitor(Context context) {
        super(context);
        setupUsageMonitoring();
        // Created with no Looper argument, so it binds to the constructing thread's Looper and
        // every poll-triggered start runs on that thread.
        pollHandler = new PollHandler();
    }

    class PollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 4 is the only poll signal; cancelPolling and schedulePolling remove it by
            // the same code.
            if (msg.what == 4) {
                start();
            }
        }
    }

    @SuppressLint("NewApi")
    private String getForegroundPackage() {
        UsageEvents eventsResult;
        String result = null;
        try {
            long now = System.currentTimeMillis();
            try {
                // The window runs from 10 s before now to 2.5 s after, e.g. now=100000 queries
                // 90000 to 102500.
                eventsResult = usageStatsManager.queryEvents(now - 1000 * 10, now + 2500);
            } catch (Exception e) {
                e.printStackTrace();
                // Retry without looking ahead of the current time
                eventsResult = usageStatsManager.queryEvents(now - 1000 * 10, now);
            }
            if (eventsResult != null) {
                // One Event object is reused, and getNextEvent overwrites it on each pass, so its
                // fields are valid only within the same iteration.
                UsageEvents.Event event = new UsageEvents.Event();
                while (eventsResult.hasNextEvent()) {
                    eventsResult.getNextEvent(event);
                    // result is overwritten on each MOVE_TO_FOREGROUND, so the last such event
                    // returned wins; all other event types are ignored.
                    switch (event.getEventType()) {
                        case UsageEvents.Event.MOVE_TO_FOREGROUND:
                            result = event.getPackageName();
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null when no foreground event fell in the window, or when access was never granted:
        // usageStatsManager is then null, both queries throw, and the outer catch swallows it.
        return result;
    }

    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupUsageMonitoring() {
        appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        hasUsageAccess = hasUsageStatsPermission();

        // Without this service getForegroundPackage yields null until OpChangeListener fetches it
        // after a grant.
        if (hasUsageAccess) {
            usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }
        refreshNotification(hasUsageAccess);
        context.sendBroadcast(new Intent("com.apps.applockIND.inc.applockIND.package_access_status_changed").putExtra("status", hasUsageAccess));
        // Registers for later changes to this op so OpChangeListener can update the cached state
        // and rebroadcast.
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                context.getPackageName(),
                opChangeListener);
    }

    @Override
    public void stop() {
        super.stop();
        // Unregisters the listener added in setup; start never calls setup, so it is not
        // registered again.
        appOpsManager.stopWatchingMode(opChangeListener);
    }

    @Override
    public void start(){
        onForegroundPackage(getForegroundPackage());
        // Schedules the next pass, which re-enters start and forms the loop.
        schedulePolling(200L);
    }

    @Override
    protected void cancelPolling() {
        // Dropping the pending message 4 breaks the loop, because only its handling calls start
        // again.
        pollHandler.removeMessages(4);
    }

    class OpChangeListener implements AppOpsManager.OnOpChangedListener {
        @SuppressLint("WrongConstant")
        @Override
        public void onOpChanged(String op, String packageName) {
            // Only changes to the usage-stats op for this app's own package are acted on; null
            // arguments are ignored.
            if (packageName != null && op != null && op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS) && packageName.equals(context.getPackageName())) {
                hasUsageAccess = hasUsageStatsPermission();
                if(hasUsageAccess){
                    // Fetched again on each grant so polling can work once access arrives later;
                    // on revocation the old reference stays.
                    usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                }
                refreshNotification(hasUsageAccess);
                context.sendBroadcast(new Intent("com.apps.applockIND.inc.applockIND.package_access_status_changed").putExtra("status", hasUsageAccess));
            }
        }
    }

    @Override
    protected void schedulePolling(long waitTime) {
        // Removing first keeps at most one poll message pending, even when this is called
        // repeatedly.
        pollHandler.removeMessages(4);
        pollHandler.sendEmptyMessageDelayed(4, 200L);
    }

    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean hasUsageStatsPermission() {
        boolean isGranted = false;
        try {
            // The lazy fetch lets this public check run even before setup has assigned the
            // manager.
            if(appOpsManager == null){
                appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            }
            // The op is checked against this app's own uid and package name.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            // Only AppOpsManager.MODE_ALLOWED counts as granted; a missing package also yields
            // false.
            isGranted = mode == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return isGranted;
    }
}
