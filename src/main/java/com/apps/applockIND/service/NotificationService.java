/*
 * Cancels each posted notification from a package in the saved app list while the blocker is on,
 * and hands its details to AppThemeHelper.addNotification. The service registers as the helper's
 * listener on create and unregisters on destroy. When the helper reports the save, onPosted sends
 * a local broadcast, and the cleared and removed callbacks do nothing.
 */
package com.apps.applockIND.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.model.NotificationInfo;
import com.apps.applockIND.notification.AppThemeHelper;
import com.apps.applockIND.notification.NotificationUtils;

import java.util.Arrays;

/**
 * Hides the notifications of locked apps while the notification blocker is on: each one is
 * cancelled and kept in AppThemeHelper's store, and NotificationActivity is told once it is saved.
 */
public class NotificationService extends NotificationListenerService implements AppThemeHelper.NotificationListener {

    @Override
    public void onCreate() {
        super.onCreate();
        // Init must run before getInstance is used.
        AppThemeHelper.init(this);
        AppThemeHelper.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        AppThemeHelper.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!AppSettings.isNotificationBlocker()) return;
        // The stored list joins package names with ';'.
        if (!Arrays.asList(AppSettings.getAppList(this).split(";")).contains(sbn.getPackageName())) return;
        // Cancelled by key before the details are read.
        cancelNotification(sbn.getKey());

        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence content = extras.getCharSequence(Notification.EXTRA_TEXT);

        NotificationInfo info = new NotificationInfo();
        // A fresh id for every post, so a reposted notification is stored as a new row.
        info.logicId = NotificationUtils.generateId();
        info.notificationId = sbn.getId();
        info.packageName = sbn.getPackageName();
        info.postTime = sbn.getPostTime();
        // A missing title or text is stored as an empty string.
        info.title = title == null ? "" : title.toString();
        info.content = content == null ? "" : content.toString();
        // The icon file is named after the id, so id X gives X.png under notification_icons.
        info.iconName = info.logicId + ".png";
        info.ledARGB = notification.ledARGB;
        info.ledOnMS = notification.ledOnMS;
        info.ledOffMS = notification.ledOffMS;
        // A vibrate pattern {0, 100} is stored as "[0, 100]", and a null one as "null".
        info.vibrateArray = Arrays.toString(notification.vibrate);
        info.pendingIntentInfo = NotificationUtils.extractIntentInfo(notification.contentIntent);
        AppThemeHelper.getInstance().addNotification(info, notification);
    }

    /**
     * Called once the icon and row are written, so the reload finds the new notification.
     */
    @Override
    public void onPosted(NotificationInfo notificationInfo) {
        // A local broadcast reaches only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("inc.applockIND.action_new_notification"));
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onRemoved(NotificationInfo notificationInfo) {
    }

}
