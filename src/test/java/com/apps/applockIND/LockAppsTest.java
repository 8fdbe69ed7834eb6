/*
 * Robolectric tests that drive the app lock end to end, from the app list, the monitor service and
 * the lock overlay through to the settings switch, boot, usage access and new-app offers. Before
 * each test, setUp stores a 4-digit passcode lock "1234", locks only LOCKED, installs it, grants
 * usage access and reports PrivacyService as running. Foreground switches are faked as usage
 * events followed by advancing the main looper's clock. Results are read from the shared queues of
 * started services and activities, the views added to the WindowManager, posted notifications and
 * sent broadcasts. Helpers consume those queues as they read them, so each test must call
 * startMonitor before toFront or front.
 */
package com.apps.applockIND;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.*;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;

import androidx.appcompat.widget.*;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.ExitSearchActivity.ExitpageSearchAppActivity;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.service.*;
import com.apps.applockIND.service.overlay.LockOverlayLayout;
import com.apps.applockIND.ui.activity.*;
import com.apps.applockIND.ui.adapter.AppListAdapter;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LockAppsTest extends AppTestCase {
    /**
     * The only package in the stored lock list. OTHER is never installed or locked and only serves
     * to move the front away from LOCKED.
     */
    private static final String LOCKED = "com.example.locked";
    private static final String OTHER = "com.example.other";
    private Application app;
    /**
     * Every wait in these tests goes through this main-looper shadow. Its idleFor advances the
     * fake clock, so relock timeouts of seconds or minutes pass without real time.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Timestamp of the last faked usage event. It is kept strictly increasing so that two switches
     * in the same millisecond still keep their order.
     */
    private long eventTime;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Also called here, so that state left by any earlier test is gone before the lock is set
        // up.
        forgetStatics();
        // The passcode lock, on, over LOCKED; usage access granted.
        AppSettings.savePasscode("1234", 4);
        AppSettings.setLockType(1);
        AppSettings.setAppLockState(app, true);
        // Each package name in the list ends in ";". A later test expects a newly locked package
        // to appear in front of this one.
        AppSettings.saveAppList(app, LOCKED + ";");
        install(LOCKED, "Locked App");
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // The device lists PrivacyService among its running services once it has been started.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // The component is built for this app and PrivacyService, so it matches the class name a
        // "running?" check would compare.
        running.service = new ComponentName(app, PrivacyService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    /** The monitor keeps the last package seen: it is dropped before and after each test. */
    @After
    public void forgetStatics() {
        BaseLockMonitor.lastPackage = null;
        BaseLockMonitor.shownLockPackage = null;
    }

    /**
     * The nonLocalizedLabel is what the overlay and the app list show, for example "Locked App".
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The mode is set for this app's own uid and package. Idling afterwards lets any mode-change
     * callbacks run before the test goes on.
     */
    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
        looper.idle();
    }

    /** Builds the next started service of this class (and action, if given) from its intent. */
    private <T extends Service> ServiceController<T> started(Class<T> cls, String action) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(cls.getSimpleName() + " " + action + " not started", intent);
        } while (!cls.getName().equals(intent.getComponent().getClassName())
                || (action != null && !action.equals(intent.getAction())));
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Brings a package to the front and lets the monitor poll once. */
    private void toFront(String pkg) {
        // With eventTime 1000 and a clock still reading 1000, the next event gets 1001, so it
        // never ties with or precedes the last one.
        eventTime = Math.max(eventTime + 1, System.currentTimeMillis());
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, eventTime, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Any delayed main-looper task due within the next 250 ms of fake time runs here.
        looper.idleFor(Duration.ofMillis(250));
    }

    /** toFront; true if the monitor asked LockService to lock pkg. */
    private boolean front(String pkg) {
        toFront(pkg);
        // The whole started-service queue is drained, so a later started() only sees services
        // started after this call.
        boolean shown = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // A match needs both the "show" action and a "package" extra equal to pkg. Any one
            // matching intent makes the result true.
            shown |= "show".equals(i.getAction()) && pkg.equals(i.getStringExtra("package"));
        }
        return shown;
    }

    /** Hands a system broadcast to the manifest receivers that take it, as the system does. */
    private void fromSystem(Intent intent) throws Exception {
        // Only receivers declared in the manifest are resolved. Each is created by reflection
        // through its no-arg constructor and called directly, so receivers registered at runtime
        // do not get the intent.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        looper.idle();
    }

    private void unlock(String pkg) {
        // setPackage keeps the broadcast inside this app.
        app.sendBroadcast(new Intent("ACTION_APPLOCK_VERIFY_SUCCESS").putExtra("package", pkg).setPackage(app.getPackageName()));
        looper.idle();
    }

    /** The window over other apps showing this text; for null, the lock overlay. */
    private View window(String text) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (text == null ? v instanceof LockOverlayLayout : hasText(v, text)) return v;
        }
        return null;
    }

    /**
     * Depth-first over the view tree, needing an exact match of a TextView's whole text.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private CharSequence notificationText(int id) {
        // Null when no notification with this id is posted. Otherwise it is the notification's
        // EXTRA_TEXT.
        return notification(id) == null ? null : notification(id).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Each digit is turned into a view id by name, for example '1' becomes "passcode_btn1". The
     * one-second idle afterwards lets delayed handling of the entered code finish.
     */
    private void type(View overlay, String code) {
        for (char c : code.toCharArray()) {
            overlay.findViewById(app.getResources().getIdentifier("passcode_btn" + c, "id", app.getPackageName())).performClick();
        }
        looper.idleFor(Duration.ofSeconds(1));
    }

    /**
     * Throws if nothing has been broadcast yet.
     */
    private Intent lastBroadcast() {
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** Starts the monitor as LockActivity does when the app is opened. */
    private void startMonitor() {
        // The monitor is told the current enabled state first. started() then takes the
        // PrivacyService intent off the queue and runs it.
        OverlayService.setLockEnabled(app, AppSettings.isAppLockEnabled());
        started(PrivacyService.class, null);
        looper.idle();
    }

    @Test
    public void appListLocksOnTickAndTellsTheMonitor() throws Exception {
        // Registers LOCKED as a launcher activity so the app list gets a row for it.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = LOCKED;
        launcher.activityInfo.name = LOCKED + ".Main";
        launcher.activityInfo.applicationInfo = app.getPackageManager().getApplicationInfo(LOCKED, 0);
        launcher.activityInfo.nonLocalizedLabel = "Locked App";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        // The list is emptied so the first tap locks the app. One intruder is counted for the
        // badge checked further down.
        AppSettings.saveAppList(app, "");
        AppSettings.updateIntruderCount(true);
        startMonitor();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerApps);
        AppListAdapter adapter = (AppListAdapter) list.getAdapter();
        // Waits up to 500 rounds of about 10 ms while row 0 still has view type 1, which the other
        // list test treats as the loading placeholder.
        for (int k = 0; k < 500 && adapter.getItemViewType(0) == 1; k++) settle();
        // A header first, then the hidden-notifications row.
        assertEquals(2, adapter.getItemViewType(0));
        assertEquals("privacy_notification", adapter.getApp(1).getPackageName());
        int row = 0;
        while (!LOCKED.equals(adapter.getApp(row).getPackageName())) row++;

        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertEquals(LOCKED + ";", AppSettings.getAppList(app));
        // Half a second lets the confirmation text appear on screen.
        looper.idleFor(Duration.ofMillis(500));
        assertTrue(hasText(main.getWindow().getDecorView(), "Locked App locked"));
        assertTrue(front(LOCKED));

        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertEquals("", AppSettings.getAppList(app));
        looper.idleFor(Duration.ofMillis(500));
        assertTrue(hasText(main.getWindow().getDecorView(), "Locked App unlocked"));
        // The front is moved away first. Without this, LOCKED staying in front would not count as
        // a new switch.
        front(OTHER);
        assertFalse(front(LOCKED));

        // Search filters on submit; the badge counts intruders; tabs 1-3 and back open screens.
        ((SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search)
                .getActionView()).setQuery("locked", true);
        // Waits until the filtered list holds the header plus exactly one app.
        for (int k = 0; k < 500 && adapter.getItemCount() != 2; k++) settle();
        assertEquals(LOCKED, adapter.getApp(1).getPackageName());
        AHBottomNavigation tabs = main.findViewById(R.id.navigation);
        // Tab 3 shows the intruder count of 1 set earlier.
        assertTrue(hasText(tabs.getViewAtPosition(3), "1"));
        // Indexed by tab number. Index 0 is never checked, since the loop starts at tab 1.
        Class<?>[] screens = {MainActivity.class, ThemesActivity.class, SettingsActivity.class, IntrudersActivity.class};
        for (int tab = 1; tab <= 3; tab++) {
            tabs.setCurrentItem(tab);
            assertEquals(screens[tab].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.onBackPressed();
        assertEquals(ExitpageSearchAppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appListRowsArriveOnTheMainThread() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppListAdapter adapter = new AppListAdapter(main);
        // The private "executor" field is read by reflection. Shutting it down and awaiting it
        // lets the background load finish while the main looper is not idled.
        ExecutorService load = ReflectionHelpers.getField(adapter, "executor");
        load.shutdown();
        assertTrue(load.awaitTermination(30, TimeUnit.SECONDS));
        // Loaded, but not yet handed to the main thread: still the one placeholder row.
        assertEquals(1, adapter.getItemCount());
        looper.idle();
        assertEquals("privacy_notification", adapter.getApp(1).getPackageName());
    }

    private void settle() throws InterruptedException {
        // The real sleep gives background threads time to work. The idle then delivers what they
        // posted to the main thread.
        Thread.sleep(10);
        looper.idle();
    }

    @Test
    public void lockedAppInFrontIsCoveredUntilTheRightPasscode() {
        startMonitor();
        toFront(LOCKED);
        // The "show" intent is consumed here and used to create the LockService that owns the
        // overlay.
        ServiceController<LockService> lock = started(LockService.class, "show");
        View overlay = window(null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(hasText(overlay.findViewById(R.id.tv_appname), "Locked App"));
        // A wrong code must leave the overlay up.
        type(overlay, "0000");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        type(overlay, "1234");
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("ACTION_APPLOCK_VERIFY_SUCCESS", lastBroadcast().getAction());
        assertEquals(LOCKED, lastBroadcast().getStringExtra("package"));

        // Cancel on the pad goes home.
        front(OTHER);
        toFront(LOCKED);
        // That request goes to the same LockService with startId 2, so it reuses the overlay view
        // found above.
        lock.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.findViewById(R.id.passcode_btn_cancel).performClick();
        // Cancel starts an activity with the home category.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void ownScreensLockThemselvesWithTheSameOverlay() {
        // Setting up this screen alone must start LockService with "show".
        Robolectric.buildActivity(ManageSpaceActivity.class).setup();
        started(LockService.class, "show");
        View overlay = window(null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(hasText(overlay, app.getString(R.string.app_name)));
    }

    @Test
    public void relockTimeoutDecidesWhenAnUnlockedAppLocksAgain() {
        startMonitor();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 0: every return locks again.
        assertTrue(front(LOCKED));
        // Right after unlocking, staying in front must not lock again, while leaving and coming
        // back must.
        unlock(LOCKED);
        assertFalse(front(LOCKED));
        front(OTHER);
        assertTrue(front(LOCKED));

        // Seconds: the app stays open that long.
        relock("30");
        unlock(LOCKED);
        front(OTHER);
        assertFalse(front(LOCKED));
        // Thirty seconds of fake time pass, then the app is left and reopened, which locks it
        // again.
        looper.idleFor(Duration.ofSeconds(30));
        front(OTHER);
        assertTrue(front(LOCKED));

        // -1: open until the screen goes off, which also closes the app's screens.
        relock("-1");
        unlock(LOCKED);
        front(OTHER);
        // Ten minutes later the app still opens without the lock.
        looper.idleFor(Duration.ofMinutes(10));
        assertFalse(front(LOCKED));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        looper.idle();
        // The screen-off broadcast also finishes the already open MainActivity.
        assertTrue(main.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(front(LOCKED));
    }

    /**
     * The timeout is stored, then announced. The broadcast is delivered on the next looper idle,
     * such as the one inside unlock.
     */
    private void relock(String timeout) {
        AppSettings.setRelockTimeout(app, timeout);
        app.sendBroadcast(new Intent("ACTION_RELOCK_VALUE_CHANGED").setPackage(app.getPackageName()));
    }

    @Test
    public void masterSwitchOffStopsLockingAndSaysSo() {
        startMonitor();
        // Notification 1002 carries the lock's on/off state, and 1003 carries the usage-access
        // warning.
        assertEquals(app.getString(R.string.notification_applock_message_on), notificationText(1002));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchPreference state = (SwitchPreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("applock_state");
        // The change listener is called directly with false, as if the switch had been turned off.
        state.getOnPreferenceChangeListener().onPreferenceChange(state, false);
        looper.idleFor(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.notification_applock_message_off), notificationText(1002));
        assertFalse(front(LOCKED));
    }

    @Test
    public void bootStartsTheLockWithTheStoredState() throws Exception {
        // After boot the manifest receivers must start PrivacyService, which this test then runs
        // by hand.
        fromSystem(new Intent(Intent.ACTION_BOOT_COMPLETED));
        started(PrivacyService.class, null);
        looper.idle();
        assertEquals(app.getString(R.string.notification_applock_message_on), notificationText(1002));
        assertTrue(front(LOCKED));
    }

    @Test
    public void losingUsageAccessWarnsAndTheWarningOpensTheGuide() {
        startMonitor();
        assertNull(notificationText(1003));
        usageAccess(AppOpsManager.MODE_IGNORED);
        // The intent is taken from the warning's PendingIntent and used to start OverlayService,
        // just as tapping the warning would.
        Intent tap = shadowOf(notification(1003).contentIntent).getSavedIntent();
        Robolectric.buildService(OverlayService.class, tap).create().startCommand(0, 1);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNotNull(window(app.getString(R.string.guide_usage_access)));
    }

    @Test
    public void accessSheetOpensSettingsOrTurnsTheLockOff() {
        // Access is denied before the monitor starts, so opening MainActivity shows the sheet.
        usageAccess(AppOpsManager.MODE_IGNORED);
        startMonitor();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.open_service).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Consumes the OverlayService start that adds the usage-access guide window.
        started(OverlayService.class, OverlayService.actionEnableFloating);
        assertNotNull(window(app.getString(R.string.guide_usage_access)));

        sheet.findViewById(R.id.turn_off).performClick();
        looper.idle();
        assertFalse(sheet.isShowing());
        assertFalse(AppSettings.isAppLockEnabledStored(app));
        // Granting access again after the lock is off must not post the 1003 warning.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        assertNull(notificationText(1003));
        assertFalse(front(LOCKED));
    }

    @Test
    public void newlyInstalledAppIsOfferedForLocking() throws Exception {
        install("com.example.fresh", "Fresh App");
        fromSystem(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh")));
        started(OverlayService.class, OverlayService.actionShowFloatingPackage);
        // Tapping lock puts the new package in front of the existing list entry.
        window("Do you want to Lock 'Fresh App'?").findViewById(R.id.btn_lock).performClick();
        assertEquals("com.example.fresh;" + LOCKED + ";", AppSettings.getAppList(app));
        // 300 ms lets the list-updated broadcast go out.
        looper.idleFor(Duration.ofMillis(300));
        assertEquals("ACTION_APPLIST_UPDATED", lastBroadcast().getAction());

        // An update, or the option turned off, offers nothing.
        fromSystem(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + OTHER)).putExtra(Intent.EXTRA_REPLACING, true));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("locknewapps", false).commit();
        fromSystem(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + OTHER)));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
