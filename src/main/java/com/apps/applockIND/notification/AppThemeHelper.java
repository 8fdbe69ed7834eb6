/*
 * Keeps the app's record of captured notifications. A process-wide singleton holds the original
 * Notification objects in memory by logicId, stores their details through NotificationStore and
 * saves their icons as PNG files. It tells listeners when entries are posted, removed or cleared.
 * Each change runs as a background task, and listeners are called afterwards in onPostExecute on
 * the main thread. init must run before any other call, because the tasks read appContext and the
 * database accessors use the helper that init creates.
 */
package com.apps.applockIND.notification;

import android.app.Notification;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.apps.applockIND.TaskExecutor;
import com.apps.applockIND.helper.ImageLoader;
import com.apps.applockIND.model.NotificationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppThemeHelper {

    private static final AppThemeHelper instance = new AppThemeHelper();

    /**
     * Holds the application context rather than the caller's, so keeping it in a static field does
     * not keep an activity alive.
     */
    private static Context appContext;

    /**
     * This list is not synchronized. The notify methods read it from onPostExecute on the main
     * thread, so add and remove calls belong there too. A callback that adds or removes a listener
     * makes the for-each loop throw ConcurrentModificationException.
     */
    private final ArrayList<NotificationListener> listeners = new ArrayList<NotificationListener>();

    // Written by the tasks on the shared thread pool and read on the UI thread, so access is
    // synchronized.
    private final Map<String, Notification> notifications = Collections.synchronizedMap(new HashMap<String, Notification>());

    private NotificationDbHelper database;

    private AppThemeHelper() {
        // intentionallly empty
    }

    public static AppThemeHelper getInstance() {
        return instance;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        instance.database = new NotificationDbHelper(context);
    }

    private void notifyPosted(NotificationInfo notificationInfo) {
        for (NotificationListener listener : listeners) {
            listener.onPosted(notificationInfo);
        }
    }

    private void notifyRemoved(NotificationInfo notificationInfo) {
        for (NotificationListener listener : listeners) {
            listener.onRemoved(notificationInfo);
        }
    }

    private void notifyCleared() {
        for (NotificationListener listener : listeners) {
            listener.onCleared();
        }
    }

    /**
     * Caches the Notification and writes an icon file: the large icon, or the app's icon when
     * there is none. It then inserts or updates the stored row keyed by logicId, so posting one
     * logicId twice replaces the row instead of duplicating it. Listeners hear of it only after
     * all of this finishes.
     */
    public void addNotification(final NotificationInfo info, final Notification notification) {
        TaskExecutor.executeInParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                notifications.put(info.logicId, notification);

                Bitmap icon = notification.largeIcon;
                if (icon == null) {
                    icon = ImageLoader.getAppIcon(appContext, info.packageName);
                }
                NotificationUtils.saveBitmap(info.getIconPath(appContext), icon);

                NotificationInfo notificationInfo = NotificationStore.query(info.logicId);
                if (notificationInfo == null) {
                    NotificationStore.insert(info);
                } else {
                    NotificationStore.update(info);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                notifyPosted(info);
            }
        }, new Void[0]);
    }

    public void clearAll() {
        TaskExecutor.executeInParallel(new ClearAllTask(), new Void[0]);
    }

    class ClearAllTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            notifications.clear();
            // Stored rows are read before deleteAll, so each row's icon path is still known when
            // its file is deleted.
            ArrayList<NotificationInfo> notificationInfos = NotificationStore.queryAll();
            for (NotificationInfo info : notificationInfos) {
                NotificationUtils.deleteFile(info.getIconPath(appContext));
            }
            NotificationStore.deleteAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyCleared();
        }
    }

    public void removeNotification(final NotificationInfo info) {
        TaskExecutor.executeInParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                notifications.remove(info.logicId);
                NotificationStore.delete(info.logicId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                notifyRemoved(info);
            }
        }, new Void[0]);
    }

    /**
     * Reads only the in-memory map filled by addNotification. A row in NotificationStore may have
     * no Notification here, and then this returns null.
     */
    public Notification getNotification(String id) {
        return notifications.get(id);
    }

    public SQLiteDatabase getReadableDatabase() {
        return database.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return database.getWritableDatabase();
    }

    public void removeListener(NotificationListener listener) {
        listeners.remove(listener);
    }

    public void addListener(NotificationListener listener) {
        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public interface NotificationListener {

        void onPosted(NotificationInfo notificationInfo);

        void onCleared();

        void onRemoved(NotificationInfo notificationInfo);
    }


}
