/*
 * Screen for creating a new unlock pattern or passcode, also used to reset a forgotten one.
 * onCreate takes the mode from the "mode" extra, falling back to AppSettings.getLockType(). Mode 1
 * puts a PasscodeLockLayout in create mode into lock_container, and any other value puts a
 * PatternLockView there in its draw stage. When the widget reports success, its listener saves the
 * lock type (1 for passcode, 0 for pattern), sets RESULT_OK, shows a toast and finishes; in forget
 * mode it first starts MainActivity with CLEAR_TOP. The static helpers build the intents that
 * carry these extras.
 */
package com.apps.applockIND.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.pattern.PatternView;
import com.apps.applockIND.widget.PasscodeLockLayout;
import com.apps.applockIND.widget.PatternLockView;

import java.util.List;

public class SetLockActivity extends AppExitActivity {

    private FrameLayout container;

    /**
     * Carries no mode extra, so onCreate uses the saved lock type to choose the screen.
     */
    public static Intent createIntent(Activity activity) {
        return new Intent(activity, SetLockActivity.class);
    }

    /**
     * A mode of 1 selects the passcode screen; any other value selects the pattern screen.
     */
    public static Intent createIntentWithMode(Activity activity, int mode) {
        Intent intent = new Intent(activity, SetLockActivity.class);
        intent.putExtra("mode", mode);
        return intent;
    }

    /**
     * Forces mode 1 and stores the length that setupPasscodeLock passes to setupPad; for example,
     * createIntentWithNumber(activity, 6) opens a create pad for a six-digit passcode.
     */
    public static Intent createIntentWithNumber(Activity activity, int passcodeLength) {
        Intent intent = new Intent(activity, SetLockActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("number", passcodeLength);
        return intent;
    }

    /**
     * Set in onCreate only when the intent has a "forget" extra; only the presence of that extra
     * is checked, not its value.
     */
    private boolean forgetMode = false;

    private void setupPatternLock() {
        // Clearing the container first leaves only one lock widget in it.
        container.removeAllViews();
        PatternLockView patternView = new PatternLockView(this);
        container.addView(patternView);
        patternView.setListener(new PatternListener());
        patternView.setStage(PatternLockView.Stage.DRAW);
    }

    private void setupPasscodeLock() {
        container.removeAllViews();
        PasscodeLockLayout passcodeLayout = new PasscodeLockLayout(this);
        container.addView(passcodeLayout);
        passcodeLayout.setListener(new PasscodeListener());
        // With a "number" extra the pad is built for that length; without one, create mode starts
        // through restartWithMode, which is given no length.
        if (getIntent().hasExtra("number")) {
            passcodeLayout.setupPad(PasscodeLockLayout.PasscodeMode.MODE_CREATE, getIntent().getIntExtra("number", 4));
        } else {
            passcodeLayout.restartWithMode(PasscodeLockLayout.PasscodeMode.MODE_CREATE);
        }
    }

    @SuppressLint({"WrongConstant"})
    public static void startForgotReset(Context context, int lockType) {
        Intent intent = new Intent(context, SetLockActivity.class);
        // NEW_TASK is needed because the given context may not be an activity, and Android
        // requires this flag when starting an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("mode", lockType);
        intent.putExtra("forget", true);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes, without setting a result, so the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    @SuppressLint({"WrongConstant"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before getLockType is read a few lines below.
        AppSettings.init(getApplicationContext());
        setContentView(R.layout.activity_lock);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        container = findViewById(R.id.lock_container);
        toolbar.setTitleTextColor(0xff070a12);
        // INVISIBLE hides the overflow button but keeps its space in the toolbar layout.
        findViewById(R.id.menu_more).setVisibility(View.INVISIBLE);
        container.setBackgroundColor(0xff070a12);
        findViewById(R.id.lock_top_container).setBackgroundColor(Color.rgb(10, 189, 227));
        // The saved lock type is the default; a "mode" extra overrides it. The default of 0 given
        // to getIntExtra is never used, because hasExtra is checked first.
        int mode = AppSettings.getLockType();

        if (getIntent().hasExtra("mode")) {
            mode = getIntent().getIntExtra("mode", 0);
        }

        if (getIntent().hasExtra("forget")) {
            this.forgetMode = true;
        }

        // Both branches choose the same lock-type name (pattern for 0, passcode for any other
        // value); forget mode changes only the format, title_reset instead of title_change, into
        // which that name is inserted.
        int lockTypeRes = R.string.locktype_pattern;
        if (this.forgetMode) {
            if (mode == 0) {
                lockTypeRes = R.string.locktype_pattern;
            } else {
                lockTypeRes = R.string.locktype_passcode;
            }

            setTitle(getString(R.string.title_reset, new Object[]{getString(lockTypeRes)}));
        } else {
            if (mode == 0) {
                lockTypeRes = R.string.locktype_pattern;
            } else {
                lockTypeRes = R.string.locktype_passcode;
            }

            setTitle(getString(R.string.title_change, new Object[]{getString(lockTypeRes)}));
        }
        // Only mode 1 opens the passcode screen; every other value opens the pattern screen.
        if (mode == 1) {
            setupPasscodeLock();
        } else {
            setupPatternLock();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView)findViewById(R.id.title)).setTextColor(0xff070a12);
    }

    class PasscodeListener implements PasscodeLockLayout.PasscodeListener {
        @Override
        public void onCancel() {
            // Cancelling from the passcode pad reports RESULT_CANCELED to the caller.
            setResult(RESULT_CANCELED);
            finish();
        }

        @Override
        @SuppressLint({"WrongConstant"})
        public void onSuccess(PasscodeLockLayout.PasscodeMode mode) {
            // The catch block repeats the same steps, so the lock type is saved again and the
            // activity still finishes with RESULT_OK after any exception in the try.
            try {
                AppSettings.setLockType(1);
                if (forgetMode) {
                    // CLEAR_TOP removes the activities above an existing MainActivity in the task
                    // and brings it to the front.
                    startActivity(new Intent(SetLockActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                setResult(RESULT_OK);
                Toast.makeText(getApplicationContext(), R.string.passcode_changed, Toast.LENGTH_SHORT).show();
                finish();
            } catch (Exception e) {
                AppSettings.setLockType(1);
                if (forgetMode) {
                    startActivity(new Intent(SetLockActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                setResult(RESULT_OK);
                Toast.makeText(getApplicationContext(), R.string.passcode_changed, Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        public void onWrongPasscode(PasscodeLockLayout.PasscodeMode mode) {
        }
    }

    class PatternListener implements PatternLockView.PatternLockListener {
        @Override
        public void onStageChanged(PatternLockView.Stage stage) {
        }

        @Override
        @SuppressLint({"WrongConstant"})
        public void onPatternComplete(PatternLockView.Stage stage, List<PatternView.Cell> pattern) {
            try {
                AppSettings.setLockType(0);
                if (forgetMode) {
                    startActivity(new Intent(SetLockActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                setResult(RESULT_OK);
                Toast.makeText(getApplicationContext(), R.string.pattern_changed, Toast.LENGTH_SHORT).show();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
