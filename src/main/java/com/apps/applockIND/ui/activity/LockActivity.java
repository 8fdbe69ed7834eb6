/*
 * Shows the unlock screen for a locked package and closes it once the user passes pattern,
 * passcode or fingerprint. It broadcasts ACTION_APPLOCK_VERIFY_SUCCESS on success. switchMode puts
 * one verifier view into container after clearOverlay cancels fingerprint sensing and removes the
 * old view. Failures go through onWrongAttempt, which can start an alarm, take an intruder photo
 * or send the user home. The overflow menu switches methods or opens RecoverView for a forgotten
 * secret. Method, attempt count, package and forgot state survive recreation, and the wallpaper is
 * decoded by ThumbnailLoader off the main thread, then shown and cached by ThumbnailPoster.
 */
package com.apps.applockIND.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.apps.applockIND.ATApplication;
import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppList;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.helper.IntruderCamera;
import com.apps.applockIND.model.IntruderRecord;
import com.apps.applockIND.pattern.PatternView;
import com.apps.applockIND.service.OverlayService;
import com.apps.applockIND.service.overlay.LockOverlayLayout;
import com.apps.applockIND.theme.LockThemeConfig;
import com.apps.applockIND.widget.FingerprintDialogLayout;
import com.apps.applockIND.widget.PasscodeLockLayout;
import com.apps.applockIND.widget.PatternLockView;
import com.apps.applockIND.widget.RecoverView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LockActivity extends AppCompatActivity {
    /**
     * Main-thread handler that ThumbnailLoader posts decoded wallpapers through.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private String lockedPackage;
    /**
     * Current method, using the codes listed above switchMode; it stays -1 until the first
     * switchMode or restore.
     */
    private int lockType = -1;
    /**
     * Failed tries on this screen. The count is carried across recreation through the saved state
     * and is never reset in this class.
     */
    private int attemptCount = 0;
    private View rootView;
    private PatternLockView patternLayout;
    private FingerprintDialogLayout fingerprintView;
    private ImageView menuMore;
    private TextView titleView;
    private boolean fingerprintAvailable = false;
    private FrameLayout container;
    /**
     * True while the recovery view is shown, so recreation reopens it instead of a verifier.
     */
    private boolean forgetRequested;
    private IntruderCamera intruderCamera;
    private ExecutorService executor;

    /**
     * A new fingerprint view is made on each call; clearOverlay cancels and drops the previous
     * one.
     */
    private void showFingerprint() {
        fingerprintView = new FingerprintDialogLayout(this);
        container.addView(fingerprintView);
        fingerprintView.setListener(new VerifyListener());
    }

    private void showPattern() {
        // The pattern view is reused across switches and reset on reuse before it is added back.
        if (patternLayout == null) {
            patternLayout = new PatternLockView(this, true);
        } else {
            patternLayout.resetAfterConfigChange();
        }
        container.addView(patternLayout);
        patternLayout.setListener(new PatternListener());
        patternLayout.setStage(PatternLockView.Stage.UNLOCK);
        patternLayout.applySettings();
    }

    private void showPasscode() {
        PasscodeLockLayout layout = new PasscodeLockLayout(this, true);
        container.addView(layout);
        layout.setListener(new PasscodeListener());
        // The view always starts in verify mode, and PasscodeListener unlocks only on a
        // MODE_VERIFY success.
        layout.restartWithMode(PasscodeLockLayout.PasscodeMode.MODE_VERIFY);
    }

    private void applyThemeColors() {
        titleView.setText(AppList.getInstance().getAppLabel(this, lockedPackage));
        titleView.setTextColor(LockThemeConfig.getInstance().getAppNameTextColor());

        menuMore.setColorFilter(LockThemeConfig.getInstance().getOverflowColor(), PorterDuff.Mode.SRC_ATOP);
        rootView.setBackgroundColor(LockThemeConfig.getInstance().getWindowBackgroundColor());
        container.setBackgroundColor(LockThemeConfig.getInstance().getBottomBarColor());
        findViewById(R.id.lock_top_container).setBackgroundColor(LockThemeConfig.getInstance().getTopBarColor());
        findViewById(R.id.toolbar).setBackgroundColor(LockThemeConfig.getInstance().getActionBarColor());
        // The wallpaper loads last, after every color is set.
        loadBackground();
    }

    @SuppressLint("WrongConstant")
    private void loadBackground() {
        final ImageView imageView = findViewById(R.id.bg_lock);
        // A null path means there is no wallpaper, so the image view is cleared and hidden.
        File file = LockThemeConfig.getInstance().getWallpaperPath();

        if (file != null) {
            // Before layout these are 0; the display size is then used as the target below.
            int height = imageView.getHeight();
            int width = imageView.getWidth();

            int orientation = getResources().getConfiguration().orientation;
            // In landscape the separate landscape wallpaper is used if one exists, otherwise the
            // portrait file.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                File landscapeFile = LockThemeConfig.getInstance().getWallpaperPathLand();
                if (landscapeFile != null) {
                    file = landscapeFile;
                }
            }

            // Decoded wallpapers are cached per folder and orientation
            String cacheKey = file.getParentFile().getAbsolutePath() + "_" + orientation;
            if (LockOverlayLayout.bitmapCache.containsKey(cacheKey)) {
                Bitmap loaded = LockOverlayLayout.bitmapCache.get(cacheKey);
                // A cached bitmap that has been recycled is skipped and the file is decoded again.
                if (loaded != null && !loaded.isRecycled()) {
                    imageView.setImageBitmap(loaded);
                    return;
                }
            }

            if (width == 0 || height == 0) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                width = dm.widthPixels;
                height = dm.heightPixels;
            }
            // Decoding runs off the main thread, and the view is set later through the handler.
            loadBackgroundBitmap(file, orientation, imageView, width, height);
        } else {
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    public void loadBackgroundBitmap(File file, int orientation,
                                     ImageView view, int width, int height) {
        // A new executor is made on every call, and the field keeps only the latest one.
        executor = Executors.newSingleThreadExecutor();
        executor.submit(new ThumbnailLoader(this, file, width, height, view, orientation));
        // The thread ends once this one task is done.
        executor.shutdown();
    }

    @SuppressLint("WrongConstant")
    private void goHome() {
        Intent intent = new Intent();
        // Starts the launcher home screen and finishes this one, so Back and cancel take the user
        // home rather than into the locked app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN).addCategory(
                Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showUnlockMenu(View anchor) {
        // Offers each other method that is set up, plus a forget entry for the current one.
        // Example: in pattern mode (0) with a passcode stored and fingerprint available, the
        // entries are passcode, finger and "forget pattern". In fingerprint mode no forget entry
        // is added.
        final List<String> entries = new ArrayList<String>();
        if (lockType != 1) {
            if (AppSettings.getPasscode() != null) {
                entries.add(getString(R.string.unlock_using_passcode));
            }
        }

        if (lockType != 0) {
            if (AppSettings.getPattern() != null) {
                entries.add(getString(R.string.unlock_using_pattern));
            }
        }

        if (lockType != 2) {
            if (fingerprintAvailable) {
                entries.add(getString(R.string.unlock_using_finger));
            }
        }

        // Forget applies only to pattern or passcode, and only when that secret is stored.
        final boolean canForget = (lockType == 1 && AppSettings.getPasscode() != null) ||
                (lockType == 0 && AppSettings.getPattern() != null);
        if (canForget) {
            final int lockTypeRes = lockType == 0 ?
                    R.string.locktype_pattern : R.string.locktype_passcode;
            entries.add(getString(R.string.unlock_forget, getString(lockTypeRes)));
        }

        // With no entries, no popup is shown.
        if (entries.size() > 0) {
            showMethodPopup(lockType, anchor, entries);
        }
    }

    private void startAlarm(int volume) {
        ((ATApplication)getApplication()).startAlarm(volume);
    }

    @SuppressLint("NewApi")
    private void showMethodPopup(final int lockType, View anchor,
                                 final List<String> entries) {
        try {
            final int textColor = LockThemeConfig.getInstance().getMenuTextColor();
            final int bgColor = LockThemeConfig.getInstance().getMenuBgColor();

            final int menuWidth = getResources().getDimensionPixelSize(
                    R.dimen.lock_menu_pop_width);

            final ListPopupWindow popup = new ListPopupWindow(this);
            popup.setAnchorView(anchor);
            popup.setWidth(menuWidth);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                popup.setDropDownGravity(Gravity.LEFT);
            // Shifts the popup left by 80% of its width and up by 20%; a 200 px menu width gives
            // offsets of -160 and -40.
            popup.setHorizontalOffset(-(int)(menuWidth*0.8f));
            popup.setVerticalOffset(-(int)(menuWidth*0.2f));
            popup.setAdapter(new ArrayAdapter<String>(this,
                    R.layout.layout_row_popup, android.R.id.text1, entries) {
                @Override
                public View getView(int position, View convertView,
                                    ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTextColor(textColor);
                    v.setBackgroundColor(bgColor);
                    return v;
                }
            });
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Entries are matched by their shown text. Anything that is not a method label
                    // is the forget entry, which uses the lock type passed in when the popup was
                    // built.
                    if (entries.get(position).equals(getString(R.string.unlock_using_passcode))) {
                        switchMode(1);
                    } else if (entries.get(position).equals(getString(R.string.unlock_using_pattern))) {
                        switchMode(0);
                    } else if (entries.get(position).equals(getString(R.string.unlock_using_finger))) {
                        switchMode(2);
                    } else {
                        startForgotFlow(lockType);
                    }
                    popup.dismiss();
                }
            });
            popup.show();
        } catch (Exception e) {
        }
    }

    // Lock types: 0 pattern, 1 passcode, 2 fingerprint
    @SuppressLint("WrongConstant")
    private void switchMode(int type) {
        // This must run first to stop fingerprint sensing and empty the container; otherwise two
        // verifiers would be stacked.
        clearOverlay();
        if (type == 0) {
            showPattern();
        } else if (type == 2 && fingerprintAvailable){
            showFingerprint();
        } else {
            showPasscode();
        }
        // Shown again because startForgotFlow hides it.
        menuMore.setVisibility(View.VISIBLE);
        this.lockType = type;
    }

    private void stopAlarm() {
        try {
            ((ATApplication) getApplication()).stopAlarm();
        } catch (Exception e) {
        }
    }

    private void clearOverlay() {
        if (fingerprintView != null) {
            fingerprintView.cancelAuthentication();
            fingerprintView = null;
        }
        if (container != null) {
            container.removeAllViews();
        }
    }

    private void captureIntruder() {
        // Records the time, the package (this app when none is set) and the current method, then
        // gives the record to the camera before capture starts.
        IntruderRecord record = new IntruderRecord();
        record.setTime(System.currentTimeMillis());
        record.setPackageName(lockedPackage == null ? getPackageName() : lockedPackage);
        record.setPassType(lockType);
        if (intruderCamera != null) {
            if (getIntent().hasExtra("activity"))
                record.setActivity(getIntent().getStringExtra("activity"));
            intruderCamera.record = record;
            intruderCamera.startCapture();
        }
    }

    public void onWrongAttempt() {
        attemptCount++;
        // The camera is prepared on every failure, so it is ready when a capture is requested.
        intruderCamera.prepare();
        // Example with alert attempts set to 3: the 3rd and 4th failures start the alarm if alerts
        // are enabled, and the 5th and later send the user home instead.
        if (attemptCount >= AppSettings.getAlertAttempts()) {
            if (attemptCount > 4) {
                goHome();
            } else {
                if (AppSettings.isAlertNotify()) {
                    startAlarm(AppSettings.getAlertLoudness());
                }
            }
        }
        // Photos are taken only from the intruder-attempts setting up to the 4th failure; a
        // setting of 2 gives photos on failures 2, 3 and 4.
        if (attemptCount <= 4 && attemptCount >= AppSettings.getIntruderAttempts()) {
            if (AppSettings.isCatchIntruderEnabled()) {
                captureIntruder();
            }
        }
    }

    public void startForgotFlow(int lockType) {
        menuMore.setVisibility(View.INVISIBLE);
        clearOverlay();
        // Fingerprint has no recovery, so the stored lock type is used in its place.
        if (lockType == 2) {
            lockType = AppSettings.getLockType();
        }
        forgetRequested = true;
        RecoverView recoverView = new RecoverView(this);
        container.addView(recoverView);
        recoverView.setMode(lockType);
        // Cancel switches to this method, which after that substitution can differ from the method
        // shown before.
        final int forgotMode = lockType;
        recoverView.setListener(new RecoverView.RecoverListener() {
            @Override
            public void onReset() {
                forgetRequested = false;
                // The alarm is stopped and this screen closed before the reset screen starts for
                // the forgotten method.
                stopAlarm();
                finish();
                SetLockActivity.startForgotReset(LockActivity.this, forgotMode);
            }

            @Override
            public void onCancel() {
                forgetRequested = false;
                switchMode(forgotMode);
            }
        });
    }

    @SuppressLint("WrongConstant")
    public void onUnlocked() {
        stopAlarm();
        // The broadcast is limited to this app's package and carries the unlocked package name.
        sendBroadcast(new Intent().setAction("ACTION_APPLOCK_VERIFY_SUCCESS").putExtra("package", lockedPackage).setPackage(getPackageName()));
        // Unlocking this app itself opens its own UI: the themes screen when the intent has
        // "open_theme", otherwise MainActivity with "show_ads". For other packages the screen just
        // closes.
        if (lockedPackage == null || lockedPackage.equals(getPackageName())) {
            Intent mainIntent;
            if (getIntent().hasExtra("open_theme")) {
                mainIntent = new Intent("com.apps.applockIND.ACTION_OPEN_THEMES");
                mainIntent.setPackage(getPackageName());
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            } else {
                mainIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("show_ads", true);
            }
            startActivity(mainIntent);
        }
        finish();
    }

    @SuppressLint("WrongConstant")
    public void finish() {
        // No animation on close, matching onCreate, so the screen appears and disappears without a
        // transition.
        overridePendingTransition(0, 0);
        super.finish();
    }

    public void onBackPressed() {
        // Back never returns to the locked app; it goes to the home screen.
        goHome();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the pattern view needs a reset here; the rest of the layout stays as it is.
        if (patternLayout != null) {
            patternLayout.resetAfterConfigChange();
        }
    }

    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        // Must come before any AppSettings read below.
        AppSettings.init(getApplicationContext());
        {
            // -1 means no lock is set up yet, so the welcome flow opens and this screen closes
            // without building its UI.
            if (AppSettings.getLockType() == -1) {
                AppSettings.setAppLockState(this, true);
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();
                return;
            }
        }
        LockThemeConfig.getInstance().init(this);
        setContentView(R.layout.activity_lock);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rootView = findViewById(R.id.main);
        container = findViewById(R.id.lock_container);
        menuMore = findViewById(R.id.menu_more);
        titleView = findViewById(R.id.title);

        // Fingerprint is offered only above Android 5.1, when it is enabled in settings and the
        // device reports it available.
        final boolean fingerprintSupported = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && AppSettings.isFingerLockEnabled() && AppSettings.isFingerprintAvailable(getApplicationContext());
        fingerprintAvailable = fingerprintSupported;

        // Without a "package" extra the screen guards this app itself and also sets the overlay
        // service from the app-lock setting.
        if (getIntent().hasExtra("package")) {
            lockedPackage = getIntent().getStringExtra("package");
        } else {
            lockedPackage = getPackageName();
            OverlayService.setLockEnabled(this, AppSettings.isAppLockEnabled());
        }

        intruderCamera = new IntruderCamera(this);

        menuMore.setOnClickListener(new MenuClickListener());
        if (savedInstanceState == null) {
            int defaultType = AppSettings.getLockType();
            // First start prefers fingerprint when supported, otherwise the stored lock type.
            switchMode(fingerprintSupported ? 2 : defaultType);
            applyThemeColors();
        } else {
            applyThemeColors();
            int type;
            int defaultType = AppSettings.getLockType();
            // Saved values override the defaults; a missing key keeps the first-start choice.
            if (savedInstanceState.containsKey("type")) {
                type = savedInstanceState.getInt("type");
            } else {
                type = fingerprintSupported ? 2 : defaultType;
            }
            if (savedInstanceState.containsKey("attempt")) {
                attemptCount = savedInstanceState.getInt("attempt");
            }
            if (savedInstanceState.containsKey("pname")) {
                lockedPackage = savedInstanceState.getString("pname");
            }
            if (savedInstanceState.containsKey("isForget")) {
                forgetRequested = savedInstanceState.getBoolean("isForget");
                if (forgetRequested) {
                    // Kept as the current method, so it is saved again and cancel returns to it.
                    lockType = type;
                    startForgotFlow(type);
                    return;
                }
            }
            switchMode(type);
        }
    }

    public void onDestroy() {
        // Sensor and camera are released before super.onDestroy when the screen goes away.
        if (fingerprintView != null) {
            fingerprintView.cancelAuthentication();
        }
        if (intruderCamera != null) intruderCamera.releaseCamera();
        clearOverlay();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume down is swallowed while the alarm option is on
        if (AppSettings.isAlertNotify() && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putString("pname", lockedPackage);
        outState.putInt("type", lockType);
        outState.putInt("attempt", attemptCount);
        outState.putBoolean("isForget", forgetRequested);
    }

    class VerifyListener implements FingerprintDialogLayout.FingerprintDialogListener {

        @Override
        public void onFallback() {
            // onFallback unlocks, and onError counts as a failed attempt.
            onUnlocked();
        }

        @Override
        public void onError() {
            onWrongAttempt();
        }

    }

    class PasscodeListener implements PasscodeLockLayout.PasscodeListener {

        @Override
        public void onWrongPasscode(PasscodeLockLayout.PasscodeMode mode) {
            onWrongAttempt();
        }

        @Override
        public void onCancel() {
            goHome();
        }

        @Override
        public void onSuccess(PasscodeLockLayout.PasscodeMode mode) {
            // Only a verify-mode success unlocks; any other mode does nothing here.
            if (mode == PasscodeLockLayout.PasscodeMode.MODE_VERIFY) {
                onUnlocked();
            }
        }
    }

    class PatternListener implements PatternLockView.PatternLockListener {

        @Override
        public void onPatternComplete(PatternLockView.Stage stage, List<PatternView.Cell> pattern) {
            // Any completion callback unlocks, and any stage change is counted as a wrong attempt.
            onUnlocked();
        }

        @Override
        public void onStageChanged(PatternLockView.Stage stage) {
            onWrongAttempt();
        }
    }

    class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tapped view anchors the popup.
            showUnlockMenu(v);
        }
    }
}
