/*
 * Robolectric tests of unlocking and of changing the lock. Every test starts from lock type 1 with
 * passcode 2580 and intruder capture off. The tests drive LockActivity, SetLockActivity, the
 * LockService overlay and FingerPrintActivity by pressing keys, dragging synthetic touches over
 * the pattern grid and sending broadcasts. Time moves only when the main looper is idled for a set
 * duration; that is what releases the delayed resets between attempts and the alarm's timeout.
 * Each MediaPlayer the app creates is recorded in players, and pattern cells are numbered 0-8 row
 * by row, both for drawing and for hashing the expected stored value.
 */
package com.apps.applockIND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannedString;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.pattern.PatternCodec;
import com.apps.applockIND.pattern.PatternView;
import com.apps.applockIND.service.LockService;
import com.apps.applockIND.service.overlay.LockOverlayLayout;
import com.apps.applockIND.ui.FingerPrintActivity;
import com.apps.applockIND.ui.activity.LockActivity;
import com.apps.applockIND.ui.activity.MainActivity;
import com.apps.applockIND.ui.activity.SetLockActivity;
import com.apps.applockIND.widget.FingerprintDialogLayout;
import com.apps.applockIND.widget.FingerprintDialogView;
import com.apps.applockIND.widget.PasscodeLockLayout;
import com.apps.applockIND.widget.PatternLockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest extends AppTestCase {
    /**
     * Index i holds the key in slot i of the pad, not the key that shows digit i; on a shuffled
     * pad labels() says which digit each slot shows.
     */
    private static final int[] KEYS = {R.id.passcode_btn0, R.id.passcode_btn1, R.id.passcode_btn2,
            R.id.passcode_btn3, R.id.passcode_btn4, R.id.passcode_btn5, R.id.passcode_btn6,
            R.id.passcode_btn7, R.id.passcode_btn8, R.id.passcode_btn9};
    private Application app;
    /**
     * Set by overlay() so that later steps can send more commands or a configuration change to the
     * same service instance.
     */
    private ServiceController<LockService> lockService;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void passcodeLock() throws Exception {
        app = RuntimeEnvironment.getApplication();
        put().putBoolean("catchIntruder", false).commit(); // intruder capture has its own test, IntruderTest
        AppSettings.savePasscode("2580", 4);
        AppSettings.setLockType(1);
        // Every media source gets an empty MediaInfo so a player can prepare and play; the create
        // listener records each new player for the alarm assertions.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private SharedPreferences.Editor put() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private ActivityController<LockActivity> lock() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // LockActivity is given the package's launch intent, so it starts as if opened from the
        // launcher.
        ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class, launch).setup();
        // Runs messages already posted to the main looper, such as view work queued during resume,
        // before the test touches the screen.
        idle(0);
        return c;
    }

    private Activity setLock(Intent intent) {
        Activity a = Robolectric.buildActivity(SetLockActivity.class, intent).setup().get();
        idle(0);
        return a;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every message that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The digits the keys show, in key order. */
    private static String labels(Activity a) {
        StringBuilder labels = new StringBuilder();
        for (int id : KEYS) {
            labels.append(((TextView) a.findViewById(id).findViewById(R.id.pin_textview)).getText());
        }
        return labels.toString();
    }

    /** Presses the keys that show the digits, as a user would on a shuffled pad. */
    private static void type(Activity a, String digits) {
        for (char d : digits.toCharArray()) {
            // indexOf finds the slot that shows the digit. For example, if the labels are
            // 3012456789, digit 0 is at index 1, so KEYS[1] is pressed. A digit the pad does not
            // show gives -1, and the lookup throws.
            a.findViewById(KEYS[labels(a).indexOf(d)]).performClick();
        }
    }

    private static void draw(Activity a, int... cells) {
        draw(a.getWindow().getDecorView(), cells);
    }

    /** Drags a finger over cells numbered 0-8, row by row. */
    private static void draw(View root, int... cells) {
        View v = root.findViewById(R.id.pattern_view);
        // The grid fills the area inside the padding, so each cell is a third of the padded width
        // and height.
        float w = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float h = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        // The loop runs once more than there are cells. draw(2, 4, 6) sends DOWN on 2, MOVE on 4,
        // MOVE on 6 and then UP on 6; a single cell gives DOWN and UP on that cell.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i < cells.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    v.getPaddingLeft() + (cell % 3 + 0.5f) * w, v.getPaddingTop() + (cell / 3 + 0.5f) * h, 0));
        }
    }

    private static String hash(int... cells) {
        List<PatternView.Cell> list = new ArrayList<>();
        for (int c : cells) {
            // Cell.obtain takes row then column, from the same 0-8 numbering that draw uses, so
            // hash(cells) matches what drawing those cells stores.
            list.add(PatternView.Cell.obtain(c / 3, c % 3));
        }
        return PatternCodec.hashPattern(list);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View shown(View root) {
        // Child 0 of lock_container is whichever unlock method is currently shown.
        return ((ViewGroup) root.findViewById(R.id.lock_container)).getChildAt(0);
    }

    private static void assertOpened(Activity a, Class<?> next) {
        assertTrue(a.isFinishing());
        // An unlock shows up as the lock finishing and starting the given activity next.
        assertEquals(next.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static void pick(String entry) {
        // The latest popup is the overflow menu just opened from menu_more; its entries are
        // compared with equals against the wanted label.
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).equals(entry)) {
                menu.performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    @Test
    public void passcodeUnlocksOnAShuffledPad() {
        put().putBoolean("suffle_passcode", true).commit();
        Activity a = lock().get();
        // With shuffling on, the slots must not show the digits in plain order.
        assertNotEquals("0123456789", labels(a));
        type(a, "2580");
        assertOpened(a, MainActivity.class);
    }

    @Test
    public void menuSwitchesToPatternWhichUnlocks() {
        AppSettings.setPattern(hash(2, 4, 6, 7, 8));
        put().putBoolean("steath_pattern", true).commit();
        Activity a = lock().get();
        a.findViewById(R.id.menu_more).performClick();
        pick(app.getString(R.string.unlock_using_pattern));
        idle(0);
        // In stealth mode the dot just reached neither grows nor pops: every dot is drawn alike.
        View v = a.findViewById(R.id.pattern_view);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        idle(0);
        List<Float> radii = new ArrayList<>();
        // The canvas records only the radius of each circle drawn. Nine circles with one distinct
        // radius means no dot looks different from the rest.
        v.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                radii.add(radius);
            }
        });
        assertEquals(9, radii.size());
        assertEquals(1, new HashSet<>(radii).size());
        draw(a, 2, 4, 6, 7, 8);
        assertOpened(a, MainActivity.class);
    }

    @Test
    public void shortPatternIsRefusedUncountedAndAWrongOneCounts() {
        // A four-dot pattern with lock type 0, the type that SetLockActivity stores for patterns.
        AppSettings.setPattern(hash(0, 3, 6, 7));
        AppSettings.setLockType(0);
        ActivityController<LockActivity> c = lock();
        // Three dots are too few: the title asks for four dots and the attempt is not counted.
        draw(c.get(), 0, 1, 2);
        assertEquals(app.getString(R.string.apmsg_connect_4_dots), text(c.get(), R.id.pattern_lock_title));
        Bundle state = new Bundle();
        // The saved instance state exposes the failed-attempt counter under attempt.
        c.saveInstanceState(state);
        assertEquals(0, state.getInt("attempt"));
        // The wait lets the pattern view reset before the next drawing.
        idle(1000);
        // Four dots that are wrong raise the counter to 1 without closing the lock.
        draw(c.get(), 0, 1, 2, 5);
        assertEquals(app.getString(R.string.msg_try_again), text(c.get(), R.id.pattern_lock_title));
        c.saveInstanceState(state);
        assertEquals(1, state.getInt("attempt"));
        assertFalse(c.get().isFinishing());
    }

    private Activity forgotPasscode() {
        AppSettings.setSecurityQuestion(1);
        AppSettings.setUserAnswer("Paris", 1);
        Activity a = lock().get();
        a.findViewById(R.id.menu_more).performClick();
        // The forget entry is formatted with the current lock method's name, here the passcode.
        pick(app.getString(R.string.unlock_forget, app.getString(R.string.locktype_passcode)));
        // Security question 1 is shown as entry 1 of pref_questions_list_titles.
        assertEquals(app.getResources().getStringArray(R.array.pref_questions_list_titles)[1],
                text(a, R.id.tv_question));
        return a;
    }

    @Test
    public void rightAnswerResetsThePasscode() {
        Activity a = forgotPasscode();
        ((EditText) a.findViewById(R.id.et_answer)).setText(" pARIS ");
        a.findViewById(R.id.fab_reset).performClick();
        assertTrue(a.isFinishing());
        // A correct answer finishes the lock and opens SetLockActivity, where the new passcode is
        // entered and then confirmed.
        Activity set = setLock(shadowOf(a).getNextStartedActivity());
        type(set, "1357");
        // The wait lets the pad clear and switch to the confirm step before the same digits are
        // typed again.
        idle(1000);
        type(set, "1357");
        assertEquals("1357", AppSettings.getPasscode());
        assertOpened(set, MainActivity.class);
    }

    @Test
    public void wrongAnswerKeepsTheLock() {
        Activity a = forgotPasscode();
        EditText answer = a.findViewById(R.id.et_answer);
        answer.setText("London");
        a.findViewById(R.id.fab_reset).performClick();
        // A wrong answer sets an error on the field and starts nothing.
        assertEquals(app.getString(R.string.wrong_input), answer.getError().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.fab_cancel).performClick();
        // Cancelling leaves recovery and shows the passcode pad again.
        assertTrue(shown(a.getWindow().getDecorView()) instanceof PasscodeLockLayout);
    }

    @Test
    public void setLockChangesThePasscode() {
        // Asks for a six-digit passcode, so dot 6 is shown and dot 7 is gone.
        Activity set = setLock(SetLockActivity.createIntentWithNumber(Robolectric.setupActivity(Activity.class), 6));
        assertEquals(View.VISIBLE, set.findViewById(R.id.passcode_dot6).getVisibility());
        assertEquals(View.GONE, set.findViewById(R.id.passcode_dot7).getVisibility());
        type(set, "135790");
        idle(1000);
        type(set, "135790");
        assertEquals("135790", AppSettings.getPasscode());
        assertEquals(6, AppSettings.getPasscodeLength());
        // The new passcode and its length are stored, and the caller gets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertTrue(set.isFinishing());
    }

    @Test
    public void setLockChangesThePattern() {
        // Mode 0 sets a pattern; the first drawing is followed by a prompt to draw it again.
        Activity set = setLock(SetLockActivity.createIntentWithMode(Robolectric.setupActivity(Activity.class), 0));
        draw(set, 0, 1, 2, 5);
        assertEquals(app.getString(R.string.msg_redraw_pattern_to_confirm), text(set, R.id.pattern_lock_title));
        draw(set, 0, 1, 2, 5);
        assertEquals(hash(0, 1, 2, 5), AppSettings.getPattern());
        assertEquals(0, AppSettings.getLockType());
        assertTrue(set.isFinishing());
    }

    @Test
    public void setLockRefusesAWrongConfirm() {
        Activity host = Robolectric.setupActivity(Activity.class);
        // Mode 1 sets a passcode; a confirmation that differs is refused and 2580 stays stored.
        Activity pin = setLock(SetLockActivity.createIntentWithMode(host, 1));
        type(pin, "1234");
        idle(1000);
        type(pin, "4321");
        assertEquals(app.getString(R.string.passcode_title_confirm_wrong), text(pin, R.id.passcode_lock_title));
        assertEquals("2580", AppSettings.getPasscode());
        Activity pattern = setLock(SetLockActivity.createIntentWithMode(host, 0));
        draw(pattern, 0, 1, 2, 5);
        draw(pattern, 0, 1, 2, 4);
        // A pattern confirmation that differs returns to the first prompt and stores no pattern.
        assertEquals(app.getString(R.string.msg_draw_an_unlock_pattern), text(pattern, R.id.pattern_lock_title));
        assertNull(AppSettings.getPattern());
        assertFalse(pin.isFinishing() || pattern.isFinishing());
    }

    @Test
    public void wrongPasscodesSoundTheAlarmAtItsThresholdAndTheFifthGoesHome() {
        // Settings are stored as strings. With an alarm threshold of 2 attempts and a time of 10,
        // the test expects the alarm on the second wrong passcode and silence ten seconds later.
        put().putString("alert_attempt", "2").putString("alert_loudness", "0").putString("alert_time", "10").commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A known starting volume of 3 lets the test check that the volume is restored after the
        // alarm.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Activity a = lock().get();
        type(a, "1111");
        assertEquals(app.getString(R.string.passcode_title_verify_wrong), text(a, R.id.passcode_lock_title));
        idle(1000);
        // One wrong passcode is below the threshold, so no player has been created yet.
        assertTrue(players.isEmpty());
        type(a, "1111");
        // The alarm sets music volume to a third of the maximum, using integer division; a maximum
        // of 15 would give 5.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(players.get(0)).isReallyPlaying());
        // The player is the first one created and plays the alert sound resource.
        assertEquals(R.raw.alert, shadowOf(players.get(0)).getSourceResId());
        idle(10000);
        // After ten seconds the alarm has stopped and the music volume is back at 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(shadowOf(players.get(0)).isReallyPlaying());
        type(a, "1111");
        idle(1000);
        type(a, "1111");
        idle(1000);
        assertFalse(a.isFinishing());
        type(a, "1111");
        // The third and fourth wrong passcodes keep the lock open; the fifth finishes it and sends
        // the user to the home screen.
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** Fingerprint on, with a sensor and an enrolled finger; the overlay shown over an app. */
    private View fingerprintOverlay() {
        // Fingerprint use needs all of these together: the permission, the system feature,
        // detected hardware, one enrolled finger and the fingerlock setting.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        put().putBoolean("fingerlock", true).commit();
        return overlay();
    }

    /** The lock overlay shown over an app. */
    private View overlay() {
        // sendShow only records a service start; the test builds LockService from that intent and
        // delivers it as start id 1.
        LockService.sendShow(app, "com.example.chat", null);
        lockService = Robolectric.buildService(LockService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(0);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The overlay is found among the views that LockService added through the window manager.
        for (View v : windows.getViews()) {
            if (v instanceof LockOverlayLayout) {
                return v;
            }
        }
        throw new AssertionError("no lock overlay");
    }

    /** Sends what FingerPrintActivity sends for its FingerprintHelper's results. */
    private void assertUnlocked() {
        // The most recent broadcast must be the verify success, carrying the package that was
        // locked.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("ACTION_APPLOCK_VERIFY_SUCCESS", sent.get(sent.size() - 1).getAction());
        assertEquals("com.example.chat", sent.get(sent.size() - 1).getStringExtra("package"));
    }

    private void send(Intent broadcast) {
        // Limiting the broadcast to this package reaches the app's own receivers, and idling
        // delivers it.
        app.sendBroadcast(broadcast.setPackage(app.getPackageName()));
        idle(0);
    }

    @Test
    public void fingerprintComesFirstAndUnlocksThroughThePromptsBroadcasts() {
        View overlay = fingerprintOverlay();
        // The overlay opens with fingerprint and starts FingerPrintActivity as the prompt.
        assertTrue(shown(overlay) instanceof FingerprintDialogView);
        assertEquals(FingerPrintActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        send(new Intent("ACTION_AUTHENTICATED"));
        assertUnlocked();
        // The success broadcast hides the overlay; LockActivity also opens on its fingerprint
        // layout.
        assertEquals(View.GONE, overlay.getVisibility());
        Activity a = lock().get();
        assertTrue(shown(a.getWindow().getDecorView()) instanceof FingerprintDialogLayout);
    }

    @Test
    public void fingerprintNotRecognisedShowsAndCountsAndNoKeyStoreFallsBack() {
        // An alarm threshold of 1 lets a single unrecognised finger start the alarm, hence one
        // player.
        put().putString("alert_attempt", "1").commit();
        View overlay = fingerprintOverlay();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        String notRecognised = app.getString(R.string.fingerprint_not_recognized);
        // The error text is sent as a SpannedString, and the overlay must show the same text.
        send(new Intent("ACTION_ERROR").putExtra("error_msg", new SpannedString(notRecognised)));
        assertEquals(notRecognised, ((TextView) overlay.findViewById(R.id.fingerprint_status)).getText().toString());
        assertEquals(1, players.size());
        // No JVM has the device's AndroidKeyStore, so FingerprintHelper cannot start: the prompt
        // closes itself and the overlay falls back to the stored method.
        ActivityController<FingerPrintActivity> c =
                Robolectric.buildActivity(FingerPrintActivity.class, prompt).setup();
        assertTrue(c.get().isFinishing());
        // Destroying the closed prompt is what makes the overlay fall back to the passcode pad.
        c.destroy();
        idle(0);
        assertTrue(shown(overlay) instanceof PasscodeLockLayout);
    }

    @Test
    public void fingerprintListensAgainAfterARotation() {
        View overlay = fingerprintOverlay();
        ActivityController<FingerPrintActivity> first =
                Robolectric.buildActivity(FingerPrintActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The rotation is applied as a new qualifier and passed to the service by hand, which
        // replaces the prompt with a fresh one.
        RuntimeEnvironment.setQualifiers("+land");
        lockService.get().onConfigurationChanged(app.getResources().getConfiguration());
        idle(0);
        assertTrue(first.get().isFinishing());
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(FingerPrintActivity.class.getName(), prompt.getComponent().getClassName());
        Robolectric.buildActivity(FingerPrintActivity.class, prompt).setup();
        // The replaced prompt goes away only after the new one is up.
        first.destroy();
        idle(0);
        // After the old prompt is gone, the overlay still shows fingerprint, and a success
        // broadcast still unlocks.
        assertTrue(shown(overlay) instanceof FingerprintDialogView);
        send(new Intent("ACTION_AUTHENTICATED"));
        assertUnlocked();
    }

    @Test
    public void fingerprintOnWithNoFingerprintServiceKeepsThePasscode() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        put().putBoolean("fingerlock", true).commit();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.FINGERPRINT_SERVICE);
        assertTrue(shown(lock().get().getWindow().getDecorView()) instanceof PasscodeLockLayout);
    }

    @Test
    public void wrongPatternThenLeavingAndComingBackStillUnlocks() {
        AppSettings.setPattern(hash(0, 3, 6, 7));
        AppSettings.setLockType(0);
        View overlay = overlay();
        // A wrong pattern is drawn first; hiding and showing the overlay again must not leave it
        // unable to take the right one.
        draw(overlay, 0, 1, 2, 5);
        LockService.sendHide(app);
        // Each sendHide or sendShow records a new start; withIntent feeds it to the same service
        // instance under the next start id.
        lockService.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        LockService.sendShow(app, "com.example.chat", null);
        lockService.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        idle(0);
        draw(overlay, 0, 3, 6, 7);
        assertUnlocked();
    }

    @Test
    public void recoveryKeepsItsMethodThroughTwoRotations() {
        AppSettings.setPattern(hash(0, 3, 6, 7));
        AppSettings.setLockType(0);
        AppSettings.setSecurityQuestion(1);
        AppSettings.setUserAnswer("Paris", 1);
        ActivityController<LockActivity> c = lock();
        c.get().findViewById(R.id.menu_more).performClick();
        // Recovery is opened for the pattern method. The two recreates rebuild the activity from
        // saved state, and cancelling must still return to the pattern view and not to the
        // passcode.
        pick(app.getString(R.string.unlock_forget, app.getString(R.string.locktype_pattern)));
        c.recreate();
        c.recreate();
        c.get().findViewById(R.id.fab_cancel).performClick();
        assertTrue(shown(c.get().getWindow().getDecorView()) instanceof PatternLockView);
    }
}
