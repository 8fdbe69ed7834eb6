/*
 * Robolectric tests of the settings screen, opened the way a user reaches it: tab 2 of
 * MainActivity's bottom navigation, started for a result. Before each test, passcodeLock stores a
 * 4-digit passcode lock "1234" and the answer "paris" to question 0. The click and choose helpers
 * tap rows through the settings ListView and its list dialogs. Tests then check the stored
 * AppSettings values, the broadcasts sent, the activities started and how preferences change once
 * receiveResult hands back an outcome. The ManageSpaceActivity tests wait for its sizes to load
 * before tapping rows.
 */
package com.apps.applockIND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.receiver.DeviceAdminReceiver;
import com.apps.applockIND.ui.activity.LicenseActivity;
import com.apps.applockIND.ui.activity.MainActivity;
import com.apps.applockIND.ui.activity.ManageSpaceActivity;
import com.apps.applockIND.ui.activity.SetLockActivity;
import com.apps.applockIND.ui.activity.SettingsActivity;
import com.apps.applockIND.ui.activity.WelcomeActivity;
import com.apps.applockIND.ui.fragment.SettingsFragment;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();
    private SettingsActivity settings;
    private SettingsFragment fragment;

    @Before
    public void passcodeLock() {
        AppSettings.savePasscode("1234", 4);
        AppSettings.setLockType(1);
        AppSettings.setUserAnswer("paris", 0);
    }

    private void openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AHBottomNavigation) main.findViewById(R.id.navigation)).setCurrentItem(2);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Clears the queue so nextStarted only returns activities that the test itself triggers.
        shadowOf(settings).clearNextStartedActivities();
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        // Only Preference rows with this key are clicked, with position and id both equal to the
        // row index. If no row has the key, nothing is clicked. The zero idle runs only tasks that
        // are already due.
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        idle(Duration.ZERO);
    }

    /** Taps the row, then the entry with this value in the list dialog. */
    private void choose(String key, String value) {
        click(key);
        // The value is mapped to its entry index, for example "30" to the position of that entry.
        // The latest dialog is taken to be the list just opened.
        int index = ((ListPreference) fragment.findPreference(key)).findIndexOfValue(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private Intent nextStarted() {
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void settingsTabTurnsTheLockOff() {
        openSettings();
        click("applock_state");
        // 600 ms lets delayed work from the switch change finish.
        idle(Duration.ofMillis(600));
        assertFalse(AppSettings.isAppLockEnabled());
        assertFalse(AppSettings.isAppLockEnabledStored(app));
        Intent sent = null;
        // The last "ACTION_ENABLE_LOCK_STATE_CHANGED" broadcast is kept. Its "state" extra
        // defaults to true, so a missing extra fails the check.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("ACTION_ENABLE_LOCK_STATE_CHANGED".equals(intent.getAction())) sent = intent;
        }
        assertFalse(sent.getBooleanExtra("state", true));
    }

    @Test
    public void relockTimeoutIsStoredAndAnnouncedOnlyWhenChanged() {
        openSettings();
        choose("relock_timeout", "30");
        idle(Duration.ofMillis(600));
        assertEquals(30, AppSettings.getRelockTimeout(app));
        // Choosing the same value a second time must send no further broadcast. The count covers
        // every broadcast in the test.
        choose("relock_timeout", "30");
        idle(Duration.ofMillis(600));
        int announced = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("ACTION_RELOCK_VALUE_CHANGED".equals(intent.getAction())) announced++;
        }
        assertEquals(1, announced);
    }

    @Test
    public void lockSettingsOpenSetLock() {
        openSettings();
        click("change_lock");
        Intent change = nextStarted();
        assertEquals(SetLockActivity.class.getName(), change.getComponent().getClassName());
        // A plain change of lock opens SetLockActivity with no "mode" extra.
        assertFalse(change.hasExtra("mode"));

        choose("lock_type", "0");
        Intent type = nextStarted();
        assertEquals(0, type.getIntExtra("mode", -1));
        // The list keeps its old value "1" until a result comes back.
        assertEquals("1", ((ListPreference) fragment.findPreference("lock_type")).getValue());

        choose("passcode_length", "6");
        Intent length = nextStarted();
        // A new length opens SetLockActivity with mode 1 and number 6, while the preference stays
        // "4".
        assertEquals(1, length.getIntExtra("mode", -1));
        assertEquals(6, length.getIntExtra("number", -1));
        assertEquals("4", ((ListPreference) fragment.findPreference("passcode_length")).getValue());
    }

    @Test
    public void finishedSetupAppliesTheChoice() {
        openSettings();
        choose("passcode_length", "6");
        Intent length = nextStarted();
        // Stands in for what SetLockActivity would have saved before returning RESULT_OK.
        AppSettings.savePasscode("123456", 6);
        shadowOf(settings).receiveResult(length, Activity.RESULT_OK, null);
        ListPreference lengthPref = (ListPreference) fragment.findPreference("passcode_length");
        assertEquals("6", lengthPref.getValue());
        assertEquals("6 Digit", lengthPref.getSummary());

        choose("lock_type", "0");
        Intent type = nextStarted();
        // A pattern lock is stored before the result arrives. The screen then enables
        // steath_pattern and disables passcode_length.
        AppSettings.setPattern("0123");
        AppSettings.setLockType(0);
        shadowOf(settings).receiveResult(type, Activity.RESULT_OK, null);
        assertEquals("0", ((ListPreference) fragment.findPreference("lock_type")).getValue());
        assertTrue(fragment.findPreference("steath_pattern").isEnabled());
        assertFalse(fragment.findPreference("passcode_length").isEnabled());
    }

    @Test
    public void unansweredQuestionAsksForAnAnswerFirst() {
        openSettings();
        choose("sequestion", "2");
        // The value stays "0" while no answer has been given for question 2.
        assertEquals("0", ((ListPreference) fragment.findPreference("sequestion")).getValue());
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // OK stays disabled until an answer is typed. The surrounding spaces of " rice " are
        // dropped, as the check on the stored "rice" shows.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.et_answer)).setText(" rice ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals(2, AppSettings.getSecurityQuestion());
        assertEquals("rice", AppSettings.getUserAnswer());
        assertEquals("rice", fragment.findPreference("user_answer_pop").getSummary());
    }

    @Test
    public void uninstallProtectionFollowsTheDeviceAdmin() {
        openSettings();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        SwitchPreference protection = (SwitchPreference) fragment.findPreference("uninstall_protection");

        // The first tap asks the system to add the device admin, and the switch stays off until
        // that is confirmed.
        click("uninstall_protection");
        Intent ask = nextStarted();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertFalse(protection.isChecked());
        shadowOf(dpm).setActiveAdmin(admin);
        // The enabled broadcast, sent straight to the admin receiver, stores uninstall_protection
        // as true. The RESULT_OK that follows checks the switch.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        idle(Duration.ZERO);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("uninstall_protection", false));
        shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(protection.isChecked());

        // A second tap removes the admin and unchecks the switch.
        click("uninstall_protection");
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(protection.isChecked());
    }

    @Test
    public void uninstallDropsTheAdminAndAsksToDelete() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        // The admin is active before settings open, so uninstalling has an admin to remove first.
        shadowOf(dpm).setActiveAdmin(admin);
        openSettings();
        click("uninstall_applock");
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(((SwitchPreference) fragment.findPreference("uninstall_protection")).isChecked());
        Intent delete = nextStarted();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // The delete request targets this app's own package URI.
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }

    @Test
    public void licenceAndHelpPagesOpen() {
        openSettings();
        click("licenses");
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, nextStarted()).setup().get();
        // The URL is compared exactly as the page loads it.
        assertEquals("file:///android_asset/open_source_liecense.html",
                shadowOf((android.webkit.WebView) licence.findViewById(R.id.web)).getLastLoadedUrl());

        click("help");
        WelcomeActivity help = Robolectric.buildActivity(WelcomeActivity.class, nextStarted()).setup().get();
        help.findViewById(R.id.skip).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void manageSpaceLocksItselfAndClearsTheCache() throws Exception {
        // A 2048-byte cache file makes the cache size non-zero before it is cleared.
        File cached = new File(app.getCacheDir(), "thumb.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        ManageSpaceActivity manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        Intent show = null;
        // Drains every started service and keeps the last "show" request, whose "activity" extra
        // names this screen.
        for (Intent started; (started = shadowOf(manage).getNextStartedService()) != null; ) {
            if ("show".equals(started.getAction())) show = started;
        }
        assertEquals(ManageSpaceActivity.class.getName(), show.getStringExtra("activity"));

        final TextView cacheSize = manage.findViewById(R.id.cache_size);
        // The cache row is tapped only after its size has loaded.
        waitFor(cacheSize::isEnabled);
        manage.findViewById(R.id.lin_cache).performClick();
        assertFalse(cached.exists());
        // Once cleared, the size text ends in " 0 B" and the row is disabled.
        waitFor(() -> cacheSize.getText().toString().endsWith(" 0 B"));
        assertFalse(manage.findViewById(R.id.lin_cache).isEnabled());
    }

    @Test
    public void manageSpaceClearsAllDataAfterTheCountdown() throws Exception {
        ManageSpaceActivity manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        waitFor(manage.findViewById(R.id.data_size)::isEnabled);
        manage.findViewById(R.id.lin_data).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After 4000 ms the data is not yet cleared, but another 1000 ms (5000 ms in total) clears
        // it. The lock type then reads back as -1.
        idle(Duration.ofMillis(4000));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
        idle(Duration.ofMillis(1000));
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
        assertEquals(-1, AppSettings.getLockType());
    }
}
