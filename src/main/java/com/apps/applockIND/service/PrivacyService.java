/*
 * Long-running service that owns the foreground-app monitor: UsageAccessMonitor from Lollipop on,
 * AlarmLockMonitor before that. Each start command calls monitor.start(), which is also the alarm
 * monitor's polling tick. On destroy it stops the monitor and opens LockActivity when locking was
 * enabled.
 */
package com.apps.applockIND.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.apps.applockIND.ui.activity.LockActivity;

public class PrivacyService extends Service {

	/**
	 * Static, and cleared in onDestroy. onStartCommand rebuilds it when it is null.
	 */
	private static AppMonitor monitor;

	@Override
	public IBinder onBind(Intent intent) {return null;}

	@Override
	public void onCreate() {
		super.onCreate();
		monitor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new UsageAccessMonitor(this) : new AlarmLockMonitor(this);
	}

	@SuppressLint("WrongConstant")
	@Override
	public void onDestroy() {
		if (monitor != null) {
			monitor.stop();
		}
		stopForeground(true);
		super.onDestroy();
		// Checked after stop(), so it reflects the last lock state the receiver recorded.
		if (monitor != null && monitor.isEnabled()) {
			startActivity(new Intent(getApplicationContext(), LockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		monitor = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (monitor == null) {
			monitor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new UsageAccessMonitor(this) : new AlarmLockMonitor(this);
		}
		monitor.start();

		// Sticky, so the system may restart the service after killing it. The intent is not read
		// here.
		return Service.START_STICKY;
	}

}
