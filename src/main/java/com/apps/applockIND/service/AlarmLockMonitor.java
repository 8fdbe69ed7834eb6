/*
 * Detects the foreground app by polling the running-task list; PrivacyService uses it below
 * Lollipop. A repeating elapsed-realtime alarm sends a start intent to PrivacyService once per
 * interval. PrivacyService then calls start(), which reads the top task and passes its package and
 * activity class to onForegroundActivity in BaseLockMonitor. schedulePolling and cancelPolling
 * share one static lock and the pollIntervalMs field, so the base class's screen-off and screen-on
 * handlers can stop and re-arm the alarm.
 */
package com.apps.applockIND.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmLockMonitor extends BaseLockMonitor {
    /**
     * Static, so every instance shares it. It keeps a cancel and a reschedule from interleaving on
     * pollIntervalMs and the alarm.
     */
    protected static final Object lock = new Object();
    private final AlarmManager alarmManager;
    private final PendingIntent pendingIntent;
    /**
     * Interval of the alarm currently set, in ms. 0 means none is set, so the first
     * schedulePolling call with any nonzero interval goes through.
     */
    private long pollIntervalMs = 0;

    public AlarmLockMonitor(Context ctx) {
        super(ctx);
        Intent serviceIntent = new Intent(context, PrivacyService.class);
        serviceIntent.setPackage(ctx.getPackageName());
        // Request code 0 with the same intent matches the same system PendingIntent each time, so
        // cancel() also removes an alarm set through an earlier construction.
        pendingIntent = PendingIntent.getService(context, 0, serviceIntent, 0);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // alarmManager and pendingIntent are assigned just above, so this first 300 ms schedule is
        // not skipped by the null checks.
        schedulePolling(300);
    }

    /**
     * Returns {package, activity class} of the first task that has a running activity, or null
     * when none is found.
     */
    private String[] getTopActivityNames() {
        ActivityManager.RunningTaskInfo task = getTopTaskInfo();
        if (task != null) {
            return new String[]{task.topActivity.getPackageName(), task.topActivity.getClassName()};
        } else {
            return null;
        }
    }

    // Returns the first task with a running activity; the list lookup throws once the tasks run out.
    private ActivityManager.RunningTaskInfo getTopTaskInfo() {
        try {
            for (int taskIndex = 0; ; taskIndex++) {
                // getRunningTasks(n) returns at most n tasks, so asking for taskIndex + 1 and
                // reading index taskIndex moves one task deeper on each pass.
                ActivityManager.RunningTaskInfo task = activityManager.getRunningTasks(taskIndex + 1).get(taskIndex);
                if (task != null && task.numRunning > 0) {
                    return task;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void start() {
        String[] names = getTopActivityNames();
        if (names != null && names.length == 2) {
            onForegroundActivity(names[0], names[1]);
        } else {
            // With no readable top activity, the shown-lock package is forgotten so that the next
            // detection of that app is not skipped.
            clearShownLockPackage();
        }
    }

    @Override
    protected void cancelPolling() {
        synchronized (lock) {
            if (alarmManager != null && pendingIntent != null) {
                // Reset before cancelling, so a later schedulePolling with any nonzero interval
                // re-arms the alarm.
                pollIntervalMs = 0L;
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    @Override
    protected void schedulePolling(long intervalMs) {
        synchronized (lock) {
            // Asking for the interval already set does nothing. For example, screen-on asks for
            // 300 while 300 is armed, and the existing alarm stays.
            if (intervalMs != pollIntervalMs && alarmManager != null && pendingIntent != null) {
                // Re-enters the same monitor, which Java allows. It zeroes pollIntervalMs before
                // the new value is stored.
                cancelPolling();
                pollIntervalMs = intervalMs;
                // Fires one interval from now and then every interval after that, on the elapsed
                // clock, which does not wake the device.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMs, intervalMs, pendingIntent);
            }
        }
    }
}
