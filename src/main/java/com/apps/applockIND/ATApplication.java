/*
 * Keeps the app-wide state for theme downloads and for a timed alert sound, and sets up the
 * settings and theme helpers at startup. startThemeDownload checks the network and queues a
 * Groundy task with downloadCallback attached. It then posts an ongoing notification through
 * showQueuedNotification, which stores the builder in pendingDownloads under the theme id.
 * LockObject.onTaskEvent reads that map to move the progress bar or to remove the notification.
 * notificationManager is assigned only in startThemeDownload, so the notification paths depend on
 * it having run first. startAlarm saves and raises the music volume and schedules StopAlarmTask,
 * which stopAlarm can also trigger early.
 */
package com.apps.applockIND;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.model.ThemeBean;
import com.apps.applockIND.theme.DownloadRegistry;
import com.apps.applockIND.theme.LockThemeConfig;
import com.apps.applockIND.theme.ThemeDownloadTask;
import com.telly.groundy.Groundy;

@SuppressLint("WrongConstant")
public class ATApplication extends Application {
    /**
     * One instance per application, handed to every download request through request.callback.
     */
    private final Object downloadCallback = new LockObject();
    /**
     * Stays null until the first startThemeDownload call fetches it.
     */
    private NotificationManager notificationManager;
    /**
     * Holds the looping alert player from the latest startAlarm; StopAlarmTask releases it but
     * leaves the reference in place.
     */
    private MediaPlayer alarmPlayer;
    /**
     * Music-stream volume read just before startAlarm changes it, and written back by
     * StopAlarmTask.
     */
    private int savedVolume = 0;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the application.
     */
    private Handler handler = new Handler();
    /**
     * A single shared instance, so that removeCallbacks in stopAlarm matches the runnable that
     * startAlarm posted.
     */
    private Runnable stopAlarmTask = new StopAlarmTask();
    /**
     * Maps a theme id to the builder of its visible notification, from showQueuedNotification
     * until onTaskEvent gets any event other than progress.
     */
    private androidx.collection.LongSparseArray<NotificationCompat.Builder> pendingDownloads = new androidx.collection.LongSparseArray<>();

    /**
     * Assigned in onCreate and shared statically, so it is null until the application has been
     * created.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;

    /**
     * Returns true as soon as any network reports CONNECTED, and false for a null context or when
     * none does. API 21 and later walk getAllNetworks, and older releases walk getAllNetworkInfo.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
            return false;
        } else if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos == null) {
                return false;
            }
            for (NetworkInfo anInfo : networkInfos) {
                if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * MultiDex is installed right after the base context is attached, so classes in secondary dex
     * files can load before onCreate runs.
     */
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        androidx.multidex.MultiDex.install(this);
    }

    /**
     * The theme id, cast to int, is used both as the notification id and as the PendingIntent
     * request code. Ids beyond the int range wrap, so 4294967297 becomes 1.
     */
    @SuppressLint("WrongConstant")
    public void showQueuedNotification(long themeId, String themeName) {
        // A non-negative result means this id was already recorded by put below, so no duplicate
        // notification is posted.
        if (this.pendingDownloads.indexOfKey(themeId) >= 0) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentTitle(getApplicationContext().getString(R.string.notification_title, new Object[]{themeName}));
        builder.setContentText(getApplicationContext().getString(R.string.notification_in_queue, new Object[]{themeName}));
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        // Starts as an indeterminate bar; the first PROGRESS event in onTaskEvent turns it into a
        // determinate bar out of 100.
        builder.setProgress(100, 0, true);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        // Tapping the notification opens the themes screen. setPackage limits resolution of the
        // intent to this app.
        Intent intent = new Intent("com.apps.applockIND.ACTION_OPEN_THEMES");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Because each theme uses its own request code, FLAG_UPDATE_CURRENT refreshes only that
        // theme's PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), (int) themeId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        this.notificationManager.notify((int) themeId, builder.build());
        // The builder is kept so that onTaskEvent can repost it with the same title, text and tap
        // action when it changes only the progress.
        this.pendingDownloads.put(themeId, builder);
    }

    /**
     * Does nothing while the alert is already playing. Volume 0 gives a third of the maximum, 1
     * gives half, and any other value gives the full maximum; with a maximum of 15 these are 5, 7
     * (7.5 truncated) and 15.
     */
    public void startAlarm(int volume) {
        try {
            if (this.alarmPlayer != null && this.alarmPlayer.isPlaying()) {
                return;
            }
        } catch (Exception e) {
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Captured before setStreamVolume below, so StopAlarmTask can restore the user's level.
        this.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        try {
            int useVolume;
            // The alert time is multiplied by 1000 for postDelayed, so a value of 30 gives a 30000
            // ms alarm.
            long alarmLength = (long) (AppSettings.getAlertTime() * 1000);
            if (volume == 0) {
                useVolume = (int) (((float) maxVolume) / 3.0f);
            } else if (volume == 1) {
                useVolume = (int) (((float) maxVolume) / 2.0f);
            } else {
                useVolume = maxVolume;
            }
            this.alarmPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alert);
            this.alarmPlayer.setLooping(true);
            // The timed stop is scheduled before playback starts, so each successful start has a
            // pending StopAlarmTask.
            this.handler.postDelayed(this.stopAlarmTask, alarmLength);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, useVolume, 0);
            this.alarmPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                this.alarmPlayer.reset();
                this.alarmPlayer.release();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Returns a string resource id for the caller to show when offline, or 0 once the download is
     * queued and announced.
     */
    public int startThemeDownload(ThemeBean themeBean) {
        if (!isNetworkConnected(getApplicationContext())) {
            return R.string.no_internet;
        }
        Groundy request = Groundy.create(ThemeDownloadTask.class);
        // Routes this task's Groundy events to LockObject.onTaskEvent.
        request.callback(this.downloadCallback);
        request.arg("THEME_ID", themeBean.getId());
        request.arg("THEME", themeBean.toJsonString());
        request.queueUsing(getApplicationContext());
        if (this.notificationManager == null) {
            // "notification" is the value of Context.NOTIFICATION_SERVICE.
            this.notificationManager = (NotificationManager) getSystemService("notification");
        }
        showQueuedNotification(themeBean.getId(), themeBean.getName());
        // A local broadcast, so only receivers in this process see DOWNLOAD_STARTED and its
        // THEME_ID.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("DOWNLOAD_STARTED").putExtra("THEME_ID", themeBean.getId()));
        return 0;
    }

    /**
     * Acts only while the alert is playing. It drops the pending timed stop and posts the same
     * task to run at once, so the player is stopped and released on the handler's thread.
     */
    public void stopAlarm() {
        try {
            if (this.alarmPlayer != null && this.alarmPlayer.isPlaying()) {
                this.handler.removeCallbacks(this.stopAlarmTask);
                this.handler.post(this.stopAlarmTask);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Preferences are opened first, then the download registry, the theme configuration and
     * AppSettings. Committing the editor straight away adds nothing to the file.
     */
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("exitpage_mylibrary", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.commit();
        DownloadRegistry.getInstance().initFiles();
        LockThemeConfig.getInstance().init(getApplicationContext());
        AppSettings.init(getApplicationContext());
    }

    /**
     * stopAlarm only posts the stop to the handler, so the stop does not run before this method
     * returns.
     */
    public void onTerminate() {
        stopAlarm();
        super.onTerminate();
    }

    /**
     * Stops the player if it is playing, then resets and releases it and restores savedVolume. An
     * exception in any step skips the steps after it, including the volume restore.
     */
    class StopAlarmTask implements Runnable {
        @SuppressLint("WrongConstant")
        public void run() {
            try {
                if (ATApplication.this.alarmPlayer.isPlaying()) {
                    ATApplication.this.alarmPlayer.stop();
                }
                ATApplication.this.alarmPlayer.reset();
                ATApplication.this.alarmPlayer.release();
                ((AudioManager) ATApplication.this.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, ATApplication.this.savedVolume, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Groundy delivers each of the task's events to onTaskEvent on this object.
     */
    class LockObject {
        LockObject() {
        }

        /**
         * Groundy's report on a download: progress moves the queued notification's bar; a result
         * removes the notification and reaches the screens as DOWNLOAD_COMPLETED or
         * DOWNLOAD_FAILED, with the task's THEME_ID (and THEME_PATH on success).
         */
        public void onTaskEvent(String event, android.os.Bundle data) {
            // A missing THEME_ID gives -1; no builder is stored under it, so a progress event then
            // changes nothing.
            long themeId = data.getLong("THEME_ID", -1);
            NotificationCompat.Builder builder = pendingDownloads.get(themeId);
            if (Groundy.PROGRESS.equals(event)) {
                if (builder != null) {
                    // The PROGRESS value is used directly as the bar position out of 100.
                    notificationManager.notify((int) themeId, builder.setProgress(100, data.getInt(Groundy.PROGRESS), false).build());
                }
                return;
            }
            // Any event name other than PROGRESS ends the download here. Every one that is not
            // SUCCESS is broadcast as DOWNLOAD_FAILED.
            pendingDownloads.remove(themeId);
            notificationManager.cancel((int) themeId);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(Groundy.SUCCESS.equals(event) ? "DOWNLOAD_COMPLETED" : "DOWNLOAD_FAILED").putExtras(data));
        }
    }
}
