/*
 * Checks that NotificationService removes notifications of locked apps from the shade and keeps
 * them in NotificationStore. NotificationActivity lists them; a tap sends the original content
 * intent and drops the row, and the menus delete one row or all. setUp marks one fake chat package
 * as locked, turns hiding on, enables the listener in secure settings and installs the package.
 * post hands a built notification to the service as the system would. waitForRows polls, because
 * the store and the adapter load off the main thread.
 */
package com.apps.applockIND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.notification.NotificationStore;
import com.apps.applockIND.service.LockService;
import com.apps.applockIND.service.NotificationService;
import com.apps.applockIND.ui.activity.MainActivity;
import com.apps.applockIND.ui.activity.NotificationActivity;
import com.apps.applockIND.ui.adapter.AppListAdapter;
import com.apps.applockIND.ui.adapter.NotificationAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HiddenNotificationsTest extends AppTestCase {

    /**
     * The only package in the saved locked list, which setUp writes with a trailing ';'.
     */
    private static final String CHAT = "com.example.chat";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NotificationService> listener;
    /**
     * Counts posts. Each post gets a distinct id, when-time, post time and PendingIntent request
     * code, so later posts are newer and intents for the same class do not collapse into one
     * PendingIntent.
     */
    private int posted;

    @Before
    public void setUp() {
        AppSettings.saveAppList(app, CHAT + ";");
        AppSettings.setNotificationBlocker(true);
        // The secure setting lists enabled notification listeners as package/class; the value
        // names NotificationService.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationService.class.getName());
        PackageInfo chat = new PackageInfo();
        chat.packageName = CHAT;
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = CHAT;
        // Makes the chat package known to the shadow package manager, as an installed app would
        // be.
        shadowOf(app.getPackageManager()).installPackage(chat);
    }

    @After
    public void tearDown() {
        // The service built in a test is destroyed here so the next test creates its own.
        if (listener != null) listener.destroy();
    }

    /** Posts a notification from pkg to the listener as the system would; true if it stays in the shade. */
    private boolean post(String pkg, String text) {
        // Created on first post unless the test already built it from the intent the app started
        // it with.
        if (listener == null) listener = Robolectric.buildService(NotificationService.class).create();
        Notification n = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Ann").setContentText(text).setWhen(++posted)
                .setContentIntent(PendingIntent.getActivity(app, posted,
                        new Intent().setClassName(pkg, pkg + ".Chat"), PendingIntent.FLAG_IMMUTABLE)).build();
        // Post time is 1000 ms times the counter, so each notification is one second newer than
        // the last.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, posted, null, Process.myUid(), 0, 0, n,
                Process.myUserHandle(), 1000L * posted);
        // Added to the active set first, so a cancel by the service has something to remove; the
        // returned count then shows whether it did.
        shadowOf(listener.get()).addActiveNotification(sbn);
        listener.get().onNotificationPosted(sbn);
        return listener.get().getActiveNotifications().length > 0;
    }

    private NotificationActivity openFromAppList() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView apps = main.findViewById(R.id.recyclerApps);
        AppListAdapter adapter = (AppListAdapter) apps.getAdapter();
        // Row 0 has view type 1 until the apps have loaded, so the wait ends when that type
        // changes.
        waitFor(() -> adapter.getItemViewType(0) != 1);
        int row = 0;
        while (!adapter.getApp(row).getPackageName().equals("privacy_notification")) row++;
        apps.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NotificationActivity.class, next).setup().get();
    }

    private static RecyclerView list(NotificationActivity activity) {
        return activity.findViewById(R.id.recyclerNotifications);
    }

    private static String rowText(NotificationActivity activity, int position) {
        View row = list(activity).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.nf_content)).getText().toString();
    }

    private static void waitForRows(NotificationActivity activity, int rows) {
        // An empty list still shows one row of type 1, so 0 rows means count 1 and type 1. n rows
        // means type 2 and n items, and the last row must be bound before its text is read.
        waitFor(() -> list(activity).getAdapter().getItemViewType(0) == (rows == 0 ? 1 : 2)
                && list(activity).getAdapter().getItemCount() == Math.max(rows, 1)
                && list(activity).findViewHolderForAdapterPosition(Math.max(rows - 1, 0)) != null);
    }

    @Test
    public void lockedAppsNotificationIsHiddenListedAndOpenedByTap() throws Exception {
        NotificationActivity activity = openFromAppList();
        Intent started, lock = null;
        // Drains every service started while the screen opened. The listener is built from its own
        // start intent, and LockService's intent is kept for the next check.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(NotificationService.class.getName())) listener = Robolectric.buildService(NotificationService.class, started).create();
            if (name.equals(LockService.class.getName())) lock = started;
        }
        assertEquals("show", lock.getAction());
        assertNotNull(listener);

        // The chat app is locked and hiding is on, so the post leaves nothing in the shade.
        assertTrue(!post(CHAT, "see you at 8"));
        waitForRows(activity, 1);
        assertEquals("see you at 8", rowText(activity, 0));

        // The tap sends the stored content intent, which targets the chat activity. The row then
        // leaves both the list and the store.
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CHAT + ".Chat", opened.getComponent().getClassName());
        waitForRows(activity, 0);
        waitFor(() -> NotificationStore.queryAll().isEmpty());
    }

    @Test
    public void notificationsOfUnlockedAppsOrWithHidingOffStay() {
        // A package not in the locked list keeps its notification, and so does the locked one once
        // hiding is switched off.
        assertTrue(post("com.example.mail", "unlocked"));
        AppSettings.setNotificationBlocker(false);
        assertTrue(post(CHAT, "hiding off"));
    }

    @Test
    public void tapWhoseIntentCannotBeSentKeepsTheRow() throws Exception {
        post(CHAT, "first");
        waitFor(() -> NotificationStore.queryAll().size() == 1);
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitForRows(activity, 1);
        // The chat screen is gone when tapped and back two seconds later: a send retried in a loop
        // would end up opening it.
        shadowOf(app).checkActivities(true);
        Thread reinstall = new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
            }
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(CHAT, CHAT + ".Chat"));
        });
        reinstall.start();
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        reinstall.join();
        // After join the activity exists again. No started activity and a kept row show that the
        // failed send was neither retried into success nor counted as done.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, ((NotificationAdapter) list(activity).getAdapter()).getNotificationCount());
    }

    @Test
    public void rowMenuDeletesOneNewestFirst() throws Exception {
        post(CHAT, "one");
        post(CHAT, "two");
        post(CHAT, "three");
        waitFor(() -> NotificationStore.queryAll().size() == 3);
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitForRows(activity, 3);
        // A reload's rows join the list on the main thread: while it is not run, the list stays one spinner row
        ((NotificationAdapter) list(activity).getAdapter()).refresh();
        // Polls for about a second without running the main looper, so the count staying 1 shows
        // the rows wait for that thread.
        for (int i = 0; i < 100 && list(activity).getAdapter().getItemCount() == 1; i++) Thread.sleep(10);
        assertEquals(1, list(activity).getAdapter().getItemCount());
        // waitFor runs the main looper, which lets the reloaded rows join.
        waitForRows(activity, 3);
        // Newest first: the last post, "three", is on top.
        assertEquals("three", rowText(activity, 0));
        // The second delete comes before the list is laid out again, on the row bound as the third
        deleteRow(activity, 0);
        deleteRow(activity, 1);
        // The first delete removes "three" and the second hits the holder still showing "one", so
        // only "two" is left in the list and the store.
        waitForRows(activity, 1);
        assertEquals("two", rowText(activity, 0));
        waitFor(() -> NotificationStore.queryAll().size() == 1);
        assertEquals("two", NotificationStore.queryAll().get(0).content);
    }

    private static void deleteRow(NotificationActivity activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.popup_menu_more).performClick();
        // The row menu opens as a popup window. Its ListView is searched for, since the content
        // view may wrap it.
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Item 0 of the row menu deletes that row.
        menu.performItemClick(null, 0, 0);
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView, or null if there is none.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void toolbarDeleteClearsAllAfterConfirm() throws Exception {
        post(CHAT, "one");
        post(CHAT, "two");
        waitFor(() -> NotificationStore.queryAll().size() == 2);
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitForRows(activity, 2);
        // The toolbar delete only asks first; rows and store are cleared after the positive
        // button.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(activity, 0);
        waitFor(() -> NotificationStore.queryAll().isEmpty());
    }
}
