/*
 * Short-lived service that shows one window over other apps, chosen by the start intent's action.
 * The choices are a permit guide (which also opens usage-access settings for the start action), a
 * notification-access guide, or a prompt to add a reported package to the locked list. Each start
 * command goes foreground only when DeviceUtils.checkPermission is false, removes any window
 * already shown, and then shows the new one or stops. Touching a guide or pressing dismiss stops
 * the service, and onDestroy removes the window. Static helpers send the intents that drive it,
 * and setLockEnabled also starts PrivacyService and sends it the new lock state.
 */
package com.apps.applockIND.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.apps.applockIND.R;
import com.apps.applockIND.utils.AppLogger;
import com.apps.applockIND.helper.AppList;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.helper.DeviceUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class OverlayService extends Service {
    public static String actionEnableNotificationAccess = "ENABLE_NOTIFICATION_ACCESS";
    public static String actionEnableFloating = "ENABLE_SERVICE_FLOATING";
    /**
     * onStartCommand matches the enable actions with startsWith, so this action also reaches the
     * permit guide, which then opens settings.
     */
    public static String actionStartFloating = "ENABLE_SERVICE_FLOATING_START";
    public static String actionShowFloatingPackage = "SHOW_FLOATING_PACKAGE_ADDED";
    private WindowManager windowManager;


    /**
     * The single window currently attached, or null. It is removed at the start of every command
     * and in onDestroy.
     */
    private View guideView;

    /**
     * @param context The context.
     * @param serviceClass The service class.
     * @return true if the service was already running; otherwise it is started and false is returned.
     */
    @SuppressLint("WrongConstant")
    static boolean startServiceIfNotRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name over every running service the call reports.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        try {
            Intent intent = new Intent(context, serviceClass);
            intent.setPackage(context.getPackageName());
            // A failed start is only logged, and false is still returned.
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds but does not send an intent that, once started, opens usage-access settings and shows
     * the permit guide.
     */
    public static Intent buildStartIntent(Context context) {
        Intent intent = new Intent(context, OverlayService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(actionStartFloating);
        return intent;
    }

    /**
     * Starts the service with the action that shows the notification-access guide.
     */
    public static void requestNotificationAccess(Context context) {
        Intent intent = new Intent(context, OverlayService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(actionEnableNotificationAccess);
        context.startService(intent);
    }

    @SuppressLint("WrongConstant")
    private void openUsageAccessSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("WrongConstant")
    private void showPermitGuide(Intent intent) {
        try {
            // Only the start action opens the settings screen; the plain enable action shows just
            // the guide. The action is non-null here because onStartCommand checks it.
            if (intent.getAction().equals(actionStartFloating)) {
                openUsageAccessSettings();
            }
            guideView = LayoutInflater.from(this).inflate(R.layout.permit_guide_window, null);
            guideView.setOnTouchListener(new PermitGuideTouchListener());
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Window parameters come from LockService for the current orientation. If adding
            // fails, the service stops itself.
            windowManager.addView(guideView, LockService.createOverlayParams(this, getResources().getConfiguration().orientation, false));
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @SuppressLint("WrongConstant")
    private void showAddPackageWindow(final Intent intent) {
        try {
            if (intent.hasExtra("package")) {
                final String packageName = intent.getStringExtra("package");
                // If the package lookup fails, the label falls back to "AppLock".
                final String appName = this.getAppLabel(this, packageName);
                String[] lockedPackagesArray = AppSettings.getAppList(this).split(";");
                final Set<String> lockedPackages = new TreeSet<>();
                // An empty saved string splits into one empty entry; the save loop below skips
                // empty entries.
                if (lockedPackagesArray.length > 0) {
                    lockedPackages.addAll(Arrays.asList(lockedPackagesArray));
                }
                if (lockedPackages.contains(packageName)) {
                    stopSelf();
                    return;
                }
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                guideView = LayoutInflater.from(this).inflate(R.layout.addpackage_window, null);
                TextView uiAppName = guideView.findViewById(R.id.appname);
                uiAppName.setText(Html.fromHtml("<font color='#ffffff'>Do you want to Lock </font><font color='#48dbfb'>'" + appName + "'</font><font color='#ffffff'>?</font>"));
                if (guideView.findViewById(R.id.btn_dismiss) != null) {
                    guideView.findViewById(R.id.btn_dismiss).setOnClickListener(new DismissClickListener());
                }
                if (guideView.findViewById(R.id.btn_lock) != null) {
                    guideView.findViewById(R.id.btn_lock).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The TreeSet keeps entries sorted and unique. For example, adding c.d
                            // to {a.b} saves "a.b;c.d;" with a trailing ';'.
                            lockedPackages.add(packageName);
                            String result = "";
                            for (String lockedPackage : lockedPackages) {
                                if (!lockedPackage.isEmpty()) {
                                    result += lockedPackage + ";";
                                }
                            }
                            AppSettings.saveAppList(getApplicationContext(), result);

                            class RefreshAndStopTask implements Runnable {
                                @Override
                                public void run() {
                                    sendBroadcast(new Intent("ACTION_APPLIST_UPDATED").setPackage(getPackageName()));
                                    stopSelf();
                                }
                            }
                            // After 300 ms it broadcasts ACTION_APPLIST_UPDATED, limited to this
                            // package, so the monitors reload the list, and then stops.
                            new Handler().postDelayed(new RefreshAndStopTask(), 300);
                        }
                    });
                }
                // Unlike the guide windows, touching this prompt does not stop the service; only
                // its buttons do.
                guideView.setOnTouchListener(new NoOpTouchListener());
                windowManager.addView(guideView, LockService.createOverlayParams(this, getResources().getConfiguration().orientation, false));
            } else {
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @SuppressLint("WrongConstant")
    private void showNotificationGuide(Intent intent) {
        try {
            guideView = LayoutInflater.from(this).inflate(R.layout.notification_guide_window, null);
            guideView.setOnTouchListener(new NotificationGuideTouchListener());
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(guideView, LockService.createOverlayParams(this, getResources().getConfiguration().orientation, false));
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * Stopping first removes any window from a running instance before the new start brings the
     * package and the add-package action.
     */
    public static void notifyPackageAdded(Context context, String packageName) {
        ///stop
        Intent intentStop = new Intent(context, OverlayService.class);
        intentStop.setPackage(context.getPackageName());
        context.stopService(intentStop);
        ///start
        Intent intent = new Intent(context, OverlayService.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("package", packageName);
        intent.setAction(actionShowFloatingPackage);
        context.startService(intent);
    }

    /**
     * Starts the service with the enable action, which shows the permit guide without opening
     * settings.
     */
    public static void startFloating(Context context) {
        Intent intent = new Intent(context, OverlayService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(actionEnableFloating);
        context.startService(intent);
    }

    /**
     * The intent has no action, so onStartCommand goes foreground with its notification and then
     * stops the service.
     */
    public static void startOverlayIfDisabled(Context context) {
        if (!DeviceUtils.checkPermission(context)) {
            Intent intent = new Intent(context, OverlayService.class);
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }
    }

    /**
     * Starts PrivacyService, then broadcasts the new state only if startServiceIfNotRunning finds
     * it running. A newly created monitor reads the stored setting instead.
     */
    public static void setLockEnabled(Context context, boolean enable) {
        Intent intent = new Intent(context, PrivacyService.class);
        intent.setPackage(context.getPackageName());
        context.startService(intent);

        if (startServiceIfNotRunning(context, PrivacyService.class)) {
            context.sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED").putExtra("state", enable).setPackage(context.getPackageName()));
        }

        // On API 18 and later, also starts the notification listener service when access to it is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && AppList.isNotificationListenerEnabled(context)) {
            Intent intentService = new Intent(context, NotificationService.class);
            context.startService(intentService);
        }
    }

    /**
     * @param context The context.
     */
    public static void stopOverlay(Context context) {
        Intent intent = new Intent(context, OverlayService.class);
        intent.setPackage(context.getPackageName());
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onDestroy() {
        // Detaches any window still shown, so none is left over other apps after the service ends.
        if (windowManager != null && guideView != null) {
            try {
                windowManager.removeView(guideView);
                guideView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
        // When the check is false this service went foreground with id 1002, so it leaves
        // foreground and cancels that id.
        if (!DeviceUtils.checkPermission(getApplicationContext())) {
            stopForeground(true);
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(1002);
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null && intent.hasExtra("state")) {
        }
        // Null when DeviceUtils.checkPermission is true, in which case the service does not go
        // foreground.
        final Notification notification = buildNotification();
        if (notification != null)
            startForeground(1002, notification);
        // Removes the previous window before showing the next, so at most one is attached.
        if (windowManager != null && guideView != null) {
            try {
                windowManager.removeView(guideView);
                guideView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (intent != null && intent.getAction() != null && intent.getAction().equals(actionShowFloatingPackage)) {
            showAddPackageWindow(intent);
        } else if (intent != null && intent.getAction() != null && intent.getAction().startsWith(actionEnableFloating)) {
            showPermitGuide(intent);
        } else if (intent != null && intent.getAction() != null && intent.getAction().startsWith(actionEnableNotificationAccess)) {
            showNotificationGuide(intent);
        } else {
            stopSelf();
        }
        // Not sticky: if the system kills the service, it is not restarted without a new intent.
        return Service.START_NOT_STICKY;

    }

    /**
     * Any touch on the permit guide closes it by stopping the service. Returning false leaves the
     * touch unconsumed.
     */
    class PermitGuideTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            stopSelf();
            return false;
        }
    }

    class DismissClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            stopSelf();
        }
    }

    class NoOpTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }
    }

    class NotificationGuideTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            stopSelf();
            return false;
        }
    }

    @SuppressLint("WrongConstant")
    public String getAppLabel(Context context, String packageName) {
        String appName = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            appName = appInfo.loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            appName = "AppLock";
        }
        return appName;
    }

    @SuppressLint("NewApi")
    public Notification buildNotification() {
        Notification notification = null;
        try {
            boolean startLocalService = DeviceUtils.checkPermission(this);

            if (startLocalService) {
                AppLogger.logWarning("startLocalService", "true");
            } else {
                AppLogger.logWarning("startLocalService", "false");
                Notification.Builder builder = new Notification.Builder(getApplicationContext());
                builder.setAutoCancel(false);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setColor(0xff11192b);
                }
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setContentTitle(getApplicationContext().getString(R.string.app_name));
                builder.setContentText(getApplicationContext().getString(R.string.notification_applock_message_on));
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    builder.setPriority(Notification.PRIORITY_MIN);
                }
                builder.setShowWhen(false);
                notification = builder.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notification;
    }

}
