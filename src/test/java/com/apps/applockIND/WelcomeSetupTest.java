/*
 * Robolectric tests drive WelcomeActivity as a new user would, starting from the app's launcher
 * entry. The @Before step registers four launchable packages. launch() follows the launcher's
 * first started intent into WelcomeActivity and stores the controller and the instance in fields
 * that the helpers read, so launch or a direct build must come first. Helpers click views or PIN
 * digits, then advance the main looper a second so that posted work and animations finish. System
 * screens are answered by hand through shadows, and the end state is checked in AppSettings.
 */
package com.apps.applockIND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.service.OverlayService;
import com.apps.applockIND.service.PrivacyService;
import com.apps.applockIND.ui.activity.MainActivity;
import com.apps.applockIND.ui.activity.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A fresh install walks through WelcomeActivity's setup, from the launcher on.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeSetupTest extends AppTestCase {
    /**
     * Indexed by digit value: typing '7' gives '7' - '0' = 7, the id of passcode_btn7. Any
     * non-digit character falls outside the array and throws.
     */
    private static final int[] DIGITS = {R.id.passcode_btn0, R.id.passcode_btn1, R.id.passcode_btn2,
            R.id.passcode_btn3, R.id.passcode_btn4, R.id.passcode_btn5, R.id.passcode_btn6,
            R.id.passcode_btn7, R.id.passcode_btn8, R.id.passcode_btn9};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WelcomeActivity> controller;
    private WelcomeActivity welcome;

    /** A fresh install with recommended apps (known to AppList) and one it does not recommend. */
    @Before
    public void freshInstall() {
        // Each package gets an activity named after it plus ".Main" with a MAIN/LAUNCHER filter,
        // so a query for launchable apps sees all four.
        for (String pkg : new String[]{"com.whatsapp", "com.android.settings", "com.facebook.katana", "com.example.notes"}) {
            ComponentName cn = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        }
    }

    /**
     * Moves the main looper's clock on by one second, running each task and animation frame due in
     * that span.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Starts the launcher activity as a phone would and follows it to the screen it opens. */
    private void launch() throws Exception {
        // The launcher class is looked up from the launch intent and loaded by name; asSubclass
        // throws ClassCastException if it is not an Activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // If the launcher started nothing, next is null and the following assertion throws,
        // failing the test.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // Building from next keeps its extras, and the controller is kept so that a later intent
        // can be delivered with newIntent.
        controller = Robolectric.buildActivity(WelcomeActivity.class, next).setup();
        welcome = controller.get();
        idle();
    }

    private void click(int id) {
        welcome.findViewById(id).performClick();
        idle();
    }

    /**
     * No idle here, so a state the pad shows only briefly, such as the wrong-confirm title, can
     * still be read before it resets.
     */
    private void typeWithoutWaiting(String pin) {
        for (char c : pin.toCharArray()) {
            welcome.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    /** Types a PIN, then waits for the pad's animations to end. */
    private void typePin(String pin) {
        typeWithoutWaiting(pin);
        idle();
    }

    /** The next screen the welcome screen started with this action; fails if there is none. */
    private Intent started(String action) {
        // Each call takes one intent off the queue of started activities, so screens started
        // before the wanted one are consumed. When the queue runs dry, getNextStartedActivity
        // gives null and getAction throws, which is how a missing screen fails the test.
        Intent intent;
        do {
            intent = shadowOf(welcome).getNextStartedActivity();
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    private String text(int id) {
        return ((TextView) welcome.findViewById(id)).getText().toString();
    }

    private void answer(int question, String answer) {
        ((Spinner) welcome.findViewById(R.id.sp_seq)).setSelection(question);
        // The spinner reports its selection through a posted callback, so the looper runs before
        // the answer is typed and saved.
        idle();
        ((TextView) welcome.findViewById(R.id.et_answer)).setText(answer);
        click(R.id.fab_answer);
    }

    /** The recommended list, once the adapter's background load has reached it. */
    private RecyclerView appList() {
        RecyclerView list = welcome.findViewById(R.id.recyclerApps);
        // Rows are awaited before the count is checked: of four installed packages, three are
        // listed.
        waitFor(() -> list.getChildCount() >= 3);
        assertEquals(3, list.getAdapter().getItemCount());
        return list;
    }

    private String packageAt(RecyclerView list, int row) {
        // Rows are read through the adapter, so the assertions compare packages by position
        // without assuming the adapter's order.
        return ((com.apps.applockIND.ui.adapter.RecommendedAppListAdapter) list.getAdapter()).getApp(row).getPackageName();
    }

    @Test
    public void freshInstallWalksThroughSetup() throws Exception {
        // A new phone: no usage access, no overlay, no runtime permission.
        shadowOf((AppOpsManager) app.getSystemService(Activity.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Overlay drawing is off as well as usage access (MODE_IGNORED for this uid), so every
        // permission step of the setup has to be passed.
        ShadowSettings.setCanDrawOverlays(false);
        launch();

        // Next pages forward, the dots and the background follow, each page plays its animation.
        ViewGroup dots = welcome.findViewById(R.id.layoutDots);
        // There is one dot per page, seven in the full setup; a nonzero width shows the dots were
        // laid out.
        assertEquals(7, dots.getChildCount());
        assertTrue(dots.getChildAt(0).getWidth() > 0);
        click(R.id.next);
        assertEquals(1, welcome.pager.getPageSelected());
        // The scroll offset is the page times the width, so page 1 sits exactly one width over.
        assertEquals(welcome.pager.getWidth(), welcome.pager.getScrollX());
        assertEquals(Color.rgb(10, 189, 227), ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        assertEquals(1f, welcome.findViewById(R.id.avatar1).getScaleX(), 0.01f);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.star).getVisibility());
        // Skip leaves the intro pages and lands on page 4, the PIN pad.
        click(R.id.skip);
        assertEquals(4, welcome.pager.getPageSelected());

        // The first four digits only move the subtitle to the confirm prompt; the second, matching
        // entry advances to page 5, the security question.
        typePin("1234");
        assertEquals(app.getString(R.string.passcode_title_confirm), text(R.id.subtitle));
        typePin("1234");
        assertEquals(5, welcome.pager.getPageSelected());
        // Question index 2 with answer "Rex"; saving moves to page 6, whose colour the pager
        // background takes.
        answer(2, "Rex");
        assertEquals(6, welcome.pager.getPageSelected());
        assertEquals(app.getColor(R.color.page6), ((ColorDrawable) welcome.pager.getBackground()).getColor());

        // Storage and camera, then drawing over apps, then usage access with the guide window.
        click(R.id.btn_setOn_new);
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"),
                Arrays.asList(request.requestedPermissions));
        // Robolectric records the request but never answers it, so the grant is applied to the
        // shadow and the result (0 is PERMISSION_GRANTED for each) is delivered by hand. The
        // dialog that follows leads to the overlay screen.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent overlay = started(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // Overlay permission is turned on before the result comes back, as if the user had allowed
        // it in Settings.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(welcome).receiveResult(overlay, Activity.RESULT_OK, null);
        idle();
        started(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Robolectric only records service starts, so the started OverlayService is created and
        // given one start command here. Its TYPE_SYSTEM_ALERT window is then among the window
        // manager's views.
        Robolectric.buildService(OverlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Activity.WINDOW_SERVICE))).getViews();
        assertTrue(windows.stream().anyMatch(v ->
                ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        // Granting usage access is followed by a start of WelcomeActivity, which newIntent
        // delivers to the running instance, as returning from Settings would.
        shadowOf((AppOpsManager) app.getSystemService(Activity.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Intent back = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back);
        idle();

        // The lock is on and the recommended apps show: clear all, pick two, lock.
        assertEquals(PrivacyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With every permission in place, PrivacyService has been started and the recommended list
        // is shown.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.frame_recomendded).getVisibility());
        RecyclerView list = appList();
        // All apps begin selected, so switch_all clears them before rows 0 and 2 are picked.
        click(R.id.switch_all);
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        click(R.id.btn_lock);

        assertEquals("1234", AppSettings.getPasscode());
        assertEquals(1, AppSettings.getLockType());
        assertEquals(2, AppSettings.getSecurityQuestion());
        assertEquals("Rex", AppSettings.getUserAnswer());
        // The stored list is each chosen package followed by ';', in row order, including a
        // trailing separator.
        assertEquals(packageAt(list, 0) + ";" + packageAt(list, 2) + ";", AppSettings.getAppList(app));
        assertTrue(AppSettings.isAppLockEnabledStored(app));
        // Locking opens MainActivity and finishes the welcome screen.
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void wrongConfirmShowsItsTitleAndStartsAgain() throws Exception {
        launch();
        click(R.id.skip);
        typePin("1234");
        // A non-matching confirm shows the wrong title at once. After the looper runs, no PIN is
        // stored and the pad asks for a new one from the start.
        typeWithoutWaiting("4321");
        assertEquals(app.getString(R.string.passcode_title_confirm_wrong), text(R.id.subtitle));
        idle();
        assertNull(AppSettings.getPasscode());
        assertEquals(app.getString(R.string.passcode_title_create), text(R.id.subtitle));
        typePin("5555");
        typePin("5555");
        assertEquals("5555", AppSettings.getPasscode());
        assertEquals(5, welcome.pager.getPageSelected());
    }

    @Test
    public void emptyAnswerKeepsTheButtonDisabled() throws Exception {
        launch();
        // The save button tracks the answer field with no looper step between: it is enabled for
        // any non-empty text and disabled again when the text is cleared.
        View save = welcome.findViewById(R.id.fab_answer);
        assertFalse(save.isEnabled());
        TextView answer = welcome.findViewById(R.id.et_answer);
        answer.setText("Rex");
        assertTrue(save.isEnabled());
        answer.setText("");
        assertFalse(save.isEnabled());
    }

    @Test
    public void selectAllThenOneUnpicked() throws Exception {
        // Everything already allowed: the answer finishes setup at once.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        ShadowSettings.setCanDrawOverlays(true);
        // With permissions and overlay granted before launch, saving the answer goes straight to
        // the app list.
        launch();
        click(R.id.skip);
        typePin("1234");
        typePin("1234");
        answer(0, "Rex");
        RecyclerView list = appList();
        CheckBox all = welcome.findViewById(R.id.switch_all);
        assertTrue(all.isChecked());
        // Unchecking all clears every row and the button reads finish. Re-checking sets them
        // again, and unpicking one row clears switch_all and the button reads lock.
        click(R.id.switch_all);
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.switch_app)).isChecked());
        assertEquals(app.getString(R.string.btn_finish), text(R.id.btn_lock));
        click(R.id.switch_all);
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.switch_app)).isChecked());
        list.getChildAt(1).performClick();
        assertFalse(all.isChecked());
        assertEquals(app.getString(R.string.btn_lock), text(R.id.btn_lock));
        click(R.id.btn_lock);
        // Rows 0 and 2 remain selected after row 1 is unpicked.
        assertEquals(packageAt(list, 0) + ";" + packageAt(list, 2) + ";", AppSettings.getAppList(app));
    }

    @Test
    public void helpModeShowsTheIntroPagesOnly() {
        // Built directly with the "help" extra rather than through launch(), so controller stays
        // unset.
        welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(app, WelcomeActivity.class).putExtra("help", true)).setup().get();
        idle();
        // Help mode has only four pages and dots, and skip finishes the activity instead of moving
        // to the PIN pad.
        assertEquals(4, welcome.pager.getNumOfPages());
        assertEquals(4, ((ViewGroup) welcome.findViewById(R.id.layoutDots)).getChildCount());
        click(R.id.next);
        assertEquals(1, welcome.pager.getPageSelected());
        click(R.id.skip);
        assertTrue(welcome.isFinishing());
    }
}
