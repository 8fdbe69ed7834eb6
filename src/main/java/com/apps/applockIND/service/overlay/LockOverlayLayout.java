/*
 * Full-screen lock overlay that LockService keeps in a window over a protected app until the user
 * unlocks with a pattern, passcode or fingerprint. The constructor adds it to the WindowManager
 * hidden and builds the UI. show() binds it to a package from a Bundle and makes it visible;
 * hide() and removeFromWindow() tear it down. setupUi inflates and themes the layout, then
 * onModeChange swaps the matching unlock widget into lockContainer and rebuilds the overflow menu.
 * The inner listeners send successes to service.handleUnlock and failures to onFailed, while
 * wallpapers load off-thread through ImageLoadTask and the static bitmapCache.
 */
package com.apps.applockIND.service.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.apps.applockIND.ATApplication;
import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppList;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.helper.IntruderCamera;
import com.apps.applockIND.utils.AppLogger;
import com.apps.applockIND.model.IntruderRecord;
import com.apps.applockIND.pattern.PatternView;
import com.apps.applockIND.service.LockService;
import com.apps.applockIND.theme.LockThemeConfig;
import com.apps.applockIND.ui.FingerPrintActivity;
import com.apps.applockIND.ui.activity.SetLockActivity;
import com.apps.applockIND.widget.FingerprintDialogView;
import com.apps.applockIND.widget.PasscodeLockLayout;
import com.apps.applockIND.widget.PatternLockView;
import com.apps.applockIND.widget.RecoverView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LockOverlayLayout extends FrameLayout {

    private final LockService service;
    private final WindowManager windowManager;
    private final IntruderCamera intruderCamera;
    private final boolean fingerprintSupported;
    private View rootView;
    private FrameLayout lockContainer;
    private TextView appNameView;
    private String packageName;
    /**
     * True once addView succeeded and until removeViewImmediate; updateViewLayout and refresh are
     * skipped while false, since they need the view to be in the window.
     */
    private boolean attached = false;
    /**
     * Wrong attempts since the last reset(); onFailed compares it with the alert and intruder
     * thresholds.
     */
    private int failCount = 0;
    // Lock mode: 0 = pattern, 1 = passcode, 2 = fingerprint, -1 = resolve from settings
    private int mode = 0;
    /**
     * Recomputed in setupUi and reset from device support and the setting; decides whether
     * fingerprint is the default mode and whether the menu offers it.
     */
    private boolean fingerPrintEnabled = false;
    /**
     * True while RecoverView replaces the unlock widget; passed to createOverlayParams and makes
     * reset() rebuild the mode.
     */
    private boolean forgetShowing = false;
    /**
     * Set when show() first makes the overlay visible, cleared in destroy(); repeated show() calls
     * while set do not reset the lock.
     */
    private boolean shown = false;
    /**
     * Last bundle given to show(); re-applied in reloadAll and passed to handleUnlock on success.
     */
    private Bundle savedBundle = null;
    private String activityName;
    /**
     * Static, so it outlives any single overlay; keys are the wallpaper folder plus "_" plus
     * orientation. ThumbnailTask writes it on the main thread and loadWallpaper reads it.
     */
    public static Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(2));
    private PasscodeLockLayout passcodeView;
    /**
     * Package-private so ImageLoadTask can post its ThumbnailTask to the main looper.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private PatternLockView patternView;
    private FingerprintDialogView fingerPrintView;
    private ExecutorService loadExecutor;
    private ListPopupWindow overflowMenu;
    /**
     * Orientation the UI was last built for; show() and onOrientationChanged compare it with the
     * current configuration to decide on a rebuild, and ThumbnailTask uses it in the cache key.
     */
    int orientation;

    @SuppressLint("WrongConstant")
    public LockOverlayLayout(LockService service) {
        super(service);
        AppLogger.logDebug("msg1", "LockerLayout() - Set Banner Here");
        AppSettings.init(service.getApplicationContext());

        this.service = service;

        // Clickable and focusable ahead of its children, so touches stop at the overlay and it can
        // take key focus for onKeyDown.
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        windowManager = (WindowManager) service.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        intruderCamera = new IntruderCamera(service);
        // Fingerprint needs an API level above LOLLIPOP_MR1 and AppSettings reporting it
        // available.
        fingerprintSupported = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && AppSettings.isFingerprintAvailable(service.getApplicationContext());
        packageName = service.getPackageName();
        shown = false;
        failCount = 0;

        Configuration config = service.getResources().getConfiguration();
        orientation = config.orientation;

        // Added to the window hidden; show() makes it visible once a locked app is known.
        setVisibility(GONE);

        // If adding fails, attached stays false.
        try {
            windowManager.addView(this, LockService.createOverlayParams(getContext(), orientation, false));
            attached = true;
        } catch (Exception e) {
        }

        setBackgroundColor(Color.BLACK);
        setupUi();
        // fingerPrintEnabled was just set by setupUi, so fingerprint overrides the stored lock
        // type.
        int mode = AppSettings.getLockType();
        if (fingerPrintEnabled) {
            mode = 2;
        }
        onModeChange(mode);
    }
    /**
     * Asks the application object to start the alarm at the given loudness; any failure, including
     * the application not being ATApplication, is ignored.
     */
    private void playSound(int soundId) {

        AppLogger.logDebug("msg1", "playSound() : ");

        try {
            ATApplication application = (ATApplication) service.getApplication();
            application.startAlarm(soundId);
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds the whole UI while keeping the attempt count. It restores the app name from
     * savedBundle and installs the given mode. It then updates the window layout for the current
     * orientation and recover state.
     */
    private void reloadAll(final int mode, int failCount) {

        AppLogger.logDebug("msg1", "reloadAll() : ");

        setupUi();

        this.failCount = failCount;
        // init needs appNameView, which setupUi has just found again in the fresh inflation.
        if (savedBundle != null) {
            init(savedBundle);
        }
        onModeChange(mode);
        // setupUi stopped and dropped the fingerprint view, so a shown fingerprint lock listens
        // again on the new one.
        if (shown && this.mode == 2 && fingerPrintView != null) {
            fingerPrintView.startListening(this);
        }
        if (!attached) {
            return;
        }
        windowManager.updateViewLayout(this, LockService.createOverlayParams(getContext(), orientation, forgetShowing));
    }
    /**
     * Prepares the overlay each time it becomes visible. It zeroes the fail count and picks the
     * lock type, with fingerprint winning when enabled and the package is not the system UI. It
     * rebuilds only when the mode differs, is unresolved (-1) or the recover screen is up.
     */
    private void reset() {

        AppLogger.logDebug("msg1", "reset() : ");

        failCount = 0;
        int mode = AppSettings.getLockType();
        if (fingerprintSupported) {
            fingerPrintEnabled = AppSettings.isFingerLockEnabled() && !"com.android.systemui".equals(packageName);
            if (fingerPrintEnabled) {
                mode = 2;
            }
        }
        if (mode != this.mode || this.mode == -1 || forgetShowing) {
            onModeChange(mode);
        }

        if (this.mode == 0 && patternView != null) {
            patternView.resetAfterConfigChange();
        }

        // Listening is stopped in destroy() and onModeChange, so it is restarted here for each
        // showing.
        if (this.mode == 2 && fingerPrintView != null) {
            fingerPrintView.startListening(this);
        }

        // Picks up a wallpaper changed since the UI was built.
        loadWallpaper();
    }

    /**
     * Used by RecoverView's cancel to rebuild the normal lock screen; does nothing when the view
     * is not in the window.
     */
    private void refresh(int mode) {
        if (attached) {
            reloadAll(mode, failCount);
        }
    }
    /**
     * Discards and re-inflates all children, so rootView, lockContainer and appNameView are
     * renewed. Callers must run onModeChange afterwards to put an unlock widget into the new,
     * empty lockContainer.
     */
    private void setupUi() {

        int version = Build.VERSION.SDK_INT;
        AppLogger.logDebug("msg1", "setupUi()");

        removeAllViews();

        AppLogger.logDebug("msg1", "setupUi() mFingerPrint : " + (fingerPrintView != null));

        // The old fingerprint view belongs to the removed hierarchy; it is stopped so it no longer
        // listens once dropped.
        if (fingerPrintView != null) {
            fingerPrintView.stopListening();
            fingerPrintView = null;
        }

        LayoutInflater inflater = LayoutInflater.from(service);
        rootView = inflater.inflate(R.layout.service_lock, this, true);
        fingerPrintEnabled = fingerprintSupported && AppSettings.isFingerLockEnabled();

        lockContainer = rootView.findViewById(R.id.lock_container);
        appNameView = rootView.findViewById(R.id.tv_appname);

        Configuration config = service.getResources().getConfiguration();
        orientation = config.orientation;


        int statusBarHeight = LockOverlayLayout.getStatusBarHeight(getContext());

        AppLogger.logDebug("msg1", "if(size >= 0 && VERSION.SDK_INT >= 19): " + (statusBarHeight >= 0 && version >= Build.VERSION_CODES.KITKAT));

        // On KitKat and later the main content is pushed down by the status bar height; a height
        // of 0 adds no padding.
        if (statusBarHeight >= 0 && version >= Build.VERSION_CODES.KITKAT) {
            rootView.findViewById(R.id.main).setPadding(0, statusBarHeight, 0, 0);
        }

        // This final value also turns fingerprint off for the system UI package, which init labels
        // as the recents screen.
        fingerPrintEnabled = (!fingerprintSupported) || !AppSettings.isFingerLockEnabled() || "com.android.systemui".equals(packageName) ? false : true;
        initTheme();
        loadWallpaper();
    }

    /**
     * Shows the overflow list anchored to the tapped icon. Items are matched back by their text,
     * so any entry that is not one of the three "unlock using" strings is treated as the forgot
     * option and opens RecoverView for the given mode.
     */
    @SuppressLint("NewApi")
    private void showPopUpMenu(final int mode, View anchor, final List<String> items) {

        AppLogger.logDebug("msg1", "showPopUpMenu() : ");

        try {
            final int textColor = LockThemeConfig.getInstance().getMenuTextColor();
            final int bgColor = LockThemeConfig.getInstance().getMenuBgColor();
            overflowMenu = new ListPopupWindow(getContext());
            overflowMenu.setAnchorView(anchor);
            int popWidth = getContext().getResources().getDimensionPixelSize(R.dimen.lock_menu_pop_width);
            overflowMenu.setWidth(popWidth);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                overflowMenu.setDropDownGravity(Gravity.LEFT);
            }
            // Shifted left by 80% and up by 20% of its width; e.g. a 200 px menu moves 160 px left
            // and 40 px up.
            overflowMenu.setHorizontalOffset(-(int)(popWidth * 0.8f));
            overflowMenu.setVerticalOffset(-(int)(popWidth * 0.2f));
            overflowMenu.setAdapter(new ArrayAdapter<String>(
                    getContext(),
                    R.layout.layout_row_popup,
                    android.R.id.text1,
                    items) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ((TextView) view).setTextColor(textColor);
                    view.setBackgroundColor(bgColor);
                    return view;
                }
            });

            overflowMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (items.get(position).equals(getContext().getString(R.string.unlock_using_pattern))) {
                        onModeChange(0);
                    } else if (items.get(position).equals(getContext().getString(R.string.unlock_using_passcode))) {
                        onModeChange(1);
                    } else if (items.get(position).equals(getContext().getString(R.string.unlock_using_finger))) {
                        // Fingerprint must also be started here, because onModeChange stops
                        // listening and initFingerPrint does not start it.
                        onModeChange(2);
                        if (fingerPrintView != null) {
                            fingerPrintView.startListening(LockOverlayLayout.this);
                        }
                    } else {
                        onForget(mode);
                    }
                    overflowMenu.dismiss();
                }
            });

            overflowMenu.show();

        } catch (Exception e) {

        }

    }
    /**
     * Silences the alarm after an unlock or reset and takes focus back to the overlay; failures
     * are ignored.
     */
    private void stop() {

        AppLogger.logDebug("msg1", "stop() : ");

        try {
            ATApplication application = (ATApplication) service.getApplication();
            application.stopAlarm();
            requestFocus();
        } catch (Exception e) { }
    }

    /**
     * Builds an intruder record with the time, locked package, current mode and activity if known,
     * and hands it to the camera to capture.
     */
    private void takePicture() {

        AppLogger.logDebug("msg1", "takePicture() : ");

        IntruderRecord record = new IntruderRecord();
        record.setTime(System.currentTimeMillis());
        // With no package recorded, this app's own package is used.
        record.setPackageName(packageName == null ? getContext().getPackageName() : packageName);
        record.setPassType(mode);
        if (intruderCamera != null) {
            if (activityName != null) {
                record.setActivity(activityName);
            }
            intruderCamera.record = record;
            intruderCamera.startCapture();
        }
    }

    /**
     * Its only caller first sets the wallpaper view's bitmap to null, because recycled bitmaps
     * must not be drawn.
     */
    private void clearBitmapCache(){
        for (Map.Entry<String, Bitmap> entry : bitmapCache.entrySet()) {
            Bitmap value = entry.getValue();
            if (value != null && !value.isRecycled()) {
                value.recycle();
            }
        }
        bitmapCache.clear();
    }
    /**
     * Releases what one showing holds: camera, passcode entry, fingerprint listening, the popup
     * and any open FingerPrintActivity. The view stays in the window. Clearing shown lets the next
     * show() reset the lock again.
     */
    private void destroy() {

        AppLogger.logDebug("msg1", "destroy() : ");

        shown = false;
        if (intruderCamera != null) {
            intruderCamera.releaseCamera();
        }
        if (passcodeView != null) {
            passcodeView.reset();
        }
        if (fingerPrintView != null) {
            fingerPrintView.stopListening();
        }
        if (overflowMenu != null && overflowMenu.isShowing()) {
            overflowMenu.dismiss();
        }
        FingerPrintActivity.closeIfOpen();
    }
    /**
     * Looks up the platform's status_bar_height dimension by name; returns 0 when it is not
     * defined or the lookup throws.
     */
    public static int getStatusBarHeight(Context context) {
        AppLogger.logDebug("msg1", "getStatusBarHeight() : ");


        int result = 0;
        try {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Takes the locked package and activity from the bundle, falling back to this app's package
     * and no activity when a key is missing. It shows the app's label, or the recents title for
     * the system UI.
     */
    private void init(Bundle bundle) {

        AppLogger.logDebug("msg1", "init() bundle : " + bundle.toString());

        this.packageName = bundle == null || !bundle.containsKey("package") ?
                getContext().getPackageName() : bundle.getString("package");
        this.activityName = bundle == null || !bundle.containsKey("activity") ?
                null : bundle.getString("activity");


        appNameView.setText(
                packageName.equals("com.android.systemui") ?
                        getContext().getString(R.string.app_recent) : AppList.getInstance().getAppLabel(getContext(), packageName));

        AppLogger.logDebug("msg1", "init() txtAppName : " + appNameView.getText().toString());
    }
    /**
     * Reuses an existing fingerprint view, only refreshing its icon; it does not start listening,
     * which is left to reset, reloadAll and the menu.
     */
    private void initFingerPrint() {

        AppLogger.logDebug("msg1", "initFingerPrint() : ");

        lockContainer.removeAllViews();
        if (fingerPrintView == null) {
            fingerPrintView = new FingerprintDialogView(service);
        } else {
            fingerPrintView.refreshIcon();
        }
        lockContainer.addView(fingerPrintView);

        // Set on every call, replacing any earlier listener.
        fingerPrintView.setListener(new FingerPrintListener());
    }

    /**
     * Builds a new pattern view on each call, in the unlock stage with the stored settings
     * applied.
     */
    private void initPattern() {

        AppLogger.logDebug("msg1", "initPattern() : ");

        lockContainer.removeAllViews();
        patternView = new PatternLockView(getContext(), true);
        lockContainer.addView(patternView);
        patternView.setListener(new  PatternListener());
        patternView.setStage(PatternLockView.Stage.UNLOCK);
        patternView.applySettings();
    }
    /**
     * Creates a fresh passcode view in verify mode on each call, so any partial entry is
     * discarded.
     */
    private void initPin() {

        AppLogger.logDebug("msg1", "initPin() : ");

        lockContainer.removeAllViews();
        passcodeView = new PasscodeLockLayout(service, true);
        lockContainer.addView(passcodeView);
        passcodeView.setListener( new PasscodeUnlockListener());
        passcodeView.restartWithMode(PasscodeLockLayout.PasscodeMode.MODE_VERIFY);
    }
    /**
     * Colours the bars, container, app name and window background from LockThemeConfig; runs on
     * every setupUi and again before each wallpaper load.
     */
    private void initTheme() {
        AppLogger.logDebug("msg1", "initTheme() : ");
        rootView.findViewById(R.id.lock_top_container).setBackgroundColor(LockThemeConfig.getInstance().getTopBarColor());
        lockContainer.setBackgroundColor(LockThemeConfig.getInstance().getBottomBarColor());
        Typeface appNameFont = LockThemeConfig.getInstance().getAppNameFont();
        if (appNameFont != null) {
            appNameView.setTypeface(appNameFont);
        }
        appNameView.setTextColor(LockThemeConfig.getInstance().getAppNameTextColor());
        rootView.findViewById(R.id.topbar).setBackgroundColor(LockThemeConfig.getInstance().getActionBarColor());
        rootView.setBackgroundColor(LockThemeConfig.getInstance().getWindowBackgroundColor());
    }
    /**
     * With a themed wallpaper, it uses a live cached thumbnail for that folder and orientation, or
     * else decodes the file off-thread at the view's size. Without one, the image is cleared and
     * hidden and the cache is emptied.
     */
    @SuppressLint("WrongConstant")
    private void loadWallpaper() {

        AppLogger.logDebug("msg1", "loadWallpaper() : ");


        ImageView imgWallpaper = rootView.findViewById(R.id.bg_lock);
        File file = LockThemeConfig.getInstance().getWallpaperPath();
        if (file != null) {
            initTheme();
            // Before the first layout pass the view measures 0 by 0; the display size is then
            // used, e.g. a 1080x1920 screen gives a 1080x1920 thumbnail.
            int height = imgWallpaper.getHeight();
            int width = imgWallpaper.getWidth();
            // Landscape uses its own file when one is set, otherwise the portrait file.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                File landscapeFile = LockThemeConfig.getInstance().getWallpaperPathLand();
                if (landscapeFile != null) {
                    file = landscapeFile;
                }
            }
            // Cache key: wallpaper folder plus orientation
            String cacheKey = file.getParentFile().getAbsolutePath() + "_" + orientation;
            if (bitmapCache.containsKey(cacheKey)) {
                Bitmap cachedBitmap = bitmapCache.get(cacheKey);
                // A recycled entry counts as a miss and is loaded again.
                if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                    imgWallpaper.setImageBitmap(cachedBitmap);
                    return;
                }
            }
            if (width == 0 || height == 0) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                width = dm.widthPixels;
                height = dm.heightPixels;
            }
            startLoadImage(file, imgWallpaper, width, height);
            return;
        }
        imgWallpaper.setImageBitmap(null);
        imgWallpaper.setVisibility(INVISIBLE);
        if (bitmapCache.size() > 0) {
            clearBitmapCache();
        }
    }
    /**
     * Each wrong attempt primes the camera and then checks the thresholds. From the alert
     * threshold up to four failures the alarm sounds if alerts are on; above four the user is sent
     * home instead. Photos are taken from the intruder threshold up to the fourth failure if
     * capture is on. E.g. with alert 3 and intruder 2: failure 2 photographs, failures 3 and 4
     * alarm and photograph, failure 5 goes home.
     */
    private void onFailed() {

        AppLogger.logDebug("msg1", "onFailed() : ");

        failCount++;

        intruderCamera.prepare();
        if (failCount >= AppSettings.getAlertAttempts()) {
            if (failCount > 4) {
                service.goHome();
            } else if (AppSettings.isAlertNotify()) {
                playSound(AppSettings.getAlertLoudness());
            }
        }
        if (failCount <= 4 && failCount >= AppSettings.getIntruderAttempts() && AppSettings.isCatchIntruderEnabled()) {
            takePicture();
        }
    }

    /**
     * Final teardown: after destroy, the view leaves the window at once and drops its widget
     * references; if anything throws, attached stays true.
     */
    public void removeFromWindow() {

        AppLogger.logDebug("msg1", "removeFromWindow() : ");

        try {
            destroy();
            windowManager.removeViewImmediate(this);
            attached = false;
            fingerPrintView = null;
            patternView = null;
        } catch (Exception e) {}
    }
    /**
     * Only rebuilds the widget while showing and when the stored lock type differs from the
     * current mode.
     */
    public void refreshMode() {
        if (shown) {
            int lockType = AppSettings.getLockType();
            if (lockType != mode) {
                onModeChange(lockType);
            }
        }
    }

    /**
     * Entry point for each lock request. A rotation since the last build rebuilds the UI first. A
     * non-null bundle updates the app shown and, on the first showing, makes the overlay visible
     * and resets it; a null bundle hides it.
     */
    @SuppressLint("WrongConstant")
    public void show(Bundle bundle) {
        AppLogger.logDebug("msg1", "show()");
        AppLogger.logDebug("msg1", "show() orientation : " + orientation + "  !=  " + service.getResources().getConfiguration().orientation);
        if (orientation != service.getResources().getConfiguration().orientation) {
            setupUi();
            // -1 makes reset() call onModeChange, which the empty lockContainer needs, and resolve
            // the mode from settings.
            mode = -1;
            // As in reloadAll, only a view in the window can have its layout updated.
            if (attached) {
                windowManager.updateViewLayout(this, LockService.createOverlayParams(getContext(), orientation, false));
            }
        }
        // Stored even when null, so handleUnlock receives what the latest request sent.
        savedBundle = bundle;

        if (bundle != null) {
            init(bundle);

            if (!shown) {
                shown = true;
                setVisibility(VISIBLE);
                reset();
            }
        } else {
            hide();
        }
    }

    /**
     * Each call makes its own one-thread executor, so loads are not queued behind each other; the
     * result reaches the view later on the main thread.
     */
    public void startLoadImage(File file, ImageView imageView, int width, int height) {

        AppLogger.logDebug("msg1", "startLoadImage() : ");

        loadExecutor = Executors.newSingleThreadExecutor();
        loadExecutor.submit(new ImageLoadTask(this, file, width, height, imageView));
        // The thread ends once this one task is done.
        loadExecutor.shutdown();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLogger.logDebug("msg1", "onKeyDown() : ");

        // While alerts are on the volume keys are consumed, so the alarm cannot be turned down
        // from this screen.
        if (AppSettings.isAlertNotify() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the view in the window but hidden; destroy clears shown, so the next show() with a
     * bundle resets the lock.
     */
    @SuppressLint("WrongConstant")
    public void hide() {
        setVisibility(GONE);
        destroy();
    }

    @SuppressLint("WrongConstant")
    public void onForget(final int mode) {

        AppLogger.logDebug("msg1", "onForget() : ");

        lockContainer.removeAllViews();
        // Also makes reset() rebuild the mode on the next showing, even if the mode is unchanged.
        forgetShowing = true;
        RecoverView recoverView = new RecoverView(getContext());
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            recoverView.setPadding(0, getContext().getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin), 0, 0);
        }
        lockContainer.addView(recoverView);
        recoverView.setMode(mode);
        rootView.findViewById(R.id.lock_top_container).setVisibility(GONE);

        recoverView.setListener(new RecoverView.RecoverListener() {
            @Override
            public void onReset() {
                forgetShowing = false;
                stop();
                service.goHome();
                onModeChange(mode);
                SetLockActivity.startForgotReset(getContext(), mode);
            }

            @Override
            public void onCancel() {
                forgetShowing = false;
                refresh(mode);
            }
        });
    }

    /**
     * Installs the unlock widget for a mode and rebuilds the overflow menu. -1 resolves to the
     * stored lock type, or fingerprint when enabled. Other values outside 0 to 2 leave
     * lockContainer as it is. Fingerprint listening is stopped first, so callers that want it must
     * start it afterwards.
     */
    @SuppressLint("WrongConstant")
    public void onModeChange(final int mode) {
        synchronized (this) {

            AppLogger.logDebug("msg1", "onModeChange() : ");

            synchronized (this) {
                if (fingerPrintView != null) {
                    fingerPrintView.stopListening();
                }
                forgetShowing = false;
                rootView.findViewById(R.id.lock_top_container).setVisibility(VISIBLE);
                this.mode = mode;
                if (this.mode == -1) {
                    this.mode = AppSettings.getLockType();

                    if (fingerPrintEnabled){
                        this.mode = 2;
                    }

                }
                if (this.mode == 0) {
                    initPattern();
                } else if (this.mode == 1) {
                    initPin();
                } else if (this.mode == 2) {
                    initFingerPrint();
                }

                // The menu offers each other method that is set up, then a forgot entry; e.g.
                // pattern mode with both secrets set and fingerprint off gives "unlock using
                // passcode" and "forgot pattern".
                List<String> items = new ArrayList<>();

                if (this.mode != 1 && AppSettings.getPasscode() != null) {
                    items.add(service.getString(R.string.unlock_using_passcode));
                }

                if (this.mode != 0 && AppSettings.getPattern() != null) {
                    items.add(service.getString(R.string.unlock_using_pattern));
                }

                if (this.mode != 2 && fingerPrintEnabled) {
                    items.add(service.getString(R.string.unlock_using_finger));
                }

                // Fingerprint mode gets no forgot entry.
                boolean forgetOffered = (this.mode == 1 && AppSettings.getPasscode() != null) || (this.mode == 0 && AppSettings.getPattern() != null);
                if (forgetOffered) {

                    if (this.mode == 0) {
                        items.add(service.getString(R.string.unlock_forget,
                                service.getString(R.string.locktype_pattern)));
                    } else {
                        items.add(service.getString(R.string.unlock_forget,
                                service.getString(R.string.locktype_passcode)));
                    }
                }


                ImageView overflow = findViewById(R.id.lock_overflow_menu);
                if (overflow != null) {
                    // With no items the icon is made INVISIBLE, which keeps its space in the
                    // layout.
                    if (items.size() > 0) {
                        overflow.setColorFilter(LockThemeConfig.getInstance().getOverflowColor(), PorterDuff.Mode.SRC_ATOP);
                        overflow.setVisibility(VISIBLE);
                        overflow.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Reads the mode at click time, so the forgot option targets
                                // whatever mode is shown then.
                                showPopUpMenu(LockOverlayLayout.this.mode, v, items);
                            }
                        });
                    } else {
                        overflow.setVisibility(INVISIBLE);
                    }
                }
            }
        }
    }
    /**
     * Rebuilds for the new orientation while keeping the mode and attempt count; setupUi reads the
     * new orientation from the resources.
     */
    public void onOrientationChanged(Configuration newConfig) {
        AppLogger.logDebug("msg1", "onOrientationChanged() : ");
        if (attached && orientation != newConfig.orientation) {
            reloadAll(mode, failCount);
        }
    }
    /**
     * Cancel goes to the home screen, a wrong code counts as a failure, and success stops the
     * alarm and asks the service to unlock the saved request.
     */
    class PasscodeUnlockListener implements PasscodeLockLayout.PasscodeListener {
        @Override
        public void onCancel() {
            service.goHome();
        }

        @Override
        public void onWrongPasscode(PasscodeLockLayout.PasscodeMode mode) {
            onFailed();
        }

        @Override
        public void onSuccess(PasscodeLockLayout.PasscodeMode mode) {
            stop();
            service.handleUnlock(savedBundle);
        }
    }
    /**
     * Any stage change reported by the pattern view counts as a failed attempt; completion
     * unlocks.
     */
    class PatternListener implements PatternLockView.PatternLockListener {

        @Override
        public void onStageChanged(PatternLockView.Stage newStage) {
            onFailed();
        }

        @Override
        public void onPatternComplete(PatternLockView.Stage stage, List<PatternView.Cell> cells) {
            stop();
            service.handleUnlock(savedBundle);
        }
    }
    class FingerPrintListener implements FingerprintDialogView.FingerprintListener {

        @Override
        public void onAuthenticated() {
            stop();
            service.handleUnlock(savedBundle);
        }

        @Override
        public void onError() {
            // Errors reported after the user has switched to another mode are not counted.
            if (mode == 2) {
                onFailed();
            }
        }
    }
}
