/*
 * Runs the main screen: a list of apps filled by AppListAdapter, a four-tab bottom bar that opens
 * the themes, settings and intruder screens, and a search box that filters the list on submit. On
 * a normal resume it shows a bottom sheet when the lock is on but usage access is missing, with
 * buttons to open usage-access settings or to turn the lock off. The returningFromSettings flag is
 * set by that settings button. It makes the next onResume broadcast the status and close the sheet
 * instead of rebuilding it, and it stops the dismiss listener from posting a notification.
 * Storage, camera and fingerprint permissions are requested in onCreate, and onDestroy stops the
 * overlay service and releases the app-op listener.
 */
package com.apps.applockIND.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.ExitSearchActivity.ExitpageSearchAppActivity;
import com.apps.applockIND.R;
import com.apps.applockIND.receiver.LockDisabledReceiver;
import com.apps.applockIND.service.OverlayService;
import com.apps.applockIND.ui.adapter.AppListAdapter;
import com.apps.applockIND.helper.AppList;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.helper.ImageLoader;
import com.apps.applockIND.helper.SlideHider;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

public class MainActivity extends AppExitActivity {
    private AHBottomNavigation bottomNavigation;
    private BottomSheetDialog bottomSheet;
    private AppListAdapter adapter;
    private SlideHider slideHider;
    /**
     * Set to true only by UsageSettingsClickListener. onResume reads it to choose its branch and
     * then resets it, and SheetDismissListener posts nothing while it is true.
     */
    private boolean returningFromSettings = false;

    private Dialog dialog;
    /**
     * A single instance, so the stopWatchingMode calls in watchUsageStats and onDestroy remove the
     * same object that startWatchingMode registered.
     */
    private final UsageOpListener usageOpListener = new UsageOpListener();

    /**
     * Runtime permission requests exist only from Marshmallow on, so older versions ask for
     * nothing.
     */
    private void ensurePermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermissions();
        }
    }

    private void requestStoragePermissions(){
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1. The sum therefore equals
        // PERMISSION_GRANTED only when both are granted: one denial gives -1 and two give -2, and
        // either enters the branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) +
                ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // With no rationale to show for either permission, once they have been asked for, the
            // full-screen dialog sends the user to the app details screen. Otherwise a Snackbar
            // requests both with code 123, recording the ask as the welcome screen does.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CAMERA)
                    && !WelcomeActivity.isFirstTimeAsk(this))  {
                showPermissionDialog();
            } else {
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                        "Please Grant Permissions to app features", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("ENABLE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the first-time flag before the request means a later check,
                        // once the user has denied without a rationale, takes the settings-dialog
                        // branch instead of this Snackbar.
                        WelcomeActivity.setAskFirstTime(MainActivity.this, false);
                        requestPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA
                        }, 123);
                    }
                });
                snackbar.show();
            }
        }
    }

    /**
     * The accent is cyan while the lock is enabled and red while it is disabled. It is called
     * after each lock-state change so the bar stays in step.
     */
    private void updateAccentColor() {
        bottomNavigation.setAccentColor(AppSettings.isAppLockEnabled() ? Color.rgb(10, 189, 227) : Color.RED);
    }

    /**
     * The badge goes on tab index 3, the intruders tab. A count of 5 passes "5", and a count of 0
     * passes an empty string rather than "0".
     */
    private void updateBadgeCount() {
        int intruderCount = AppSettings.getIntruderCount();
        String badge = intruderCount > 0 ? intruderCount + "" : "";
        bottomNavigation.setNotification(badge, 3);
    }

    /**
     * True only when the lock is on and usage-access permission is missing. The same test also
     * suppresses the lock-state snackbars in showLockStateChange.
     */
    private boolean shouldShowAccessSheet() {
        return AppSettings.isAppLockEnabled() && !AppList.hasUsageStatsPermission(this);
    }

    /**
     * Runs on every dismissal: back, swipe, or the turn-off button. It posts the
     * LockDisabledReceiver notification only when the user is not on their way to settings and the
     * lock still lacks usage access. After turn-off the lock is disabled, so the check fails and
     * nothing is posted.
     */
    class SheetDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!returningFromSettings) {
                if (shouldShowAccessSheet()) {
                    LockDisabledReceiver.showNotification(MainActivity.this);
                }
            }
        }
    }

    class UsageSettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The flag must be set before settings opens so the onResume that follows takes the
            // returning branch. watchUsageStats starts listening for the permission change before
            // the user can toggle it.
            returningFromSettings = true;
            watchUsageStats();
            // An exception from launching settings, such as no activity handling the action, is
            // printed and ignored; in that case the floating overlay is not started.
            try {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                OverlayService.startFloating(MainActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the lock off and recolours the bar before dismissing. The dismissal then runs
     * SheetDismissListener, which sees the lock off and posts nothing.
     */
    class TurnOffClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AppSettings.setAppLockState(MainActivity.this, false);
            updateAccentColor();
            bottomSheet.dismiss();
        }
    }

    class UsageOpListener implements AppOpsManager.OnOpChangedListener {
        @Override
        public void onOpChanged(String op, String packageName) {
            // Both the op name and the package are checked again before the current usage-access
            // state is broadcast as the boolean extra "status".
            if (packageName != null && op != null) {
                if (op.equals("android:get_usage_stats") && packageName.equals(getPackageName())) {
                    sendBroadcast(new Intent("com.apps.applockIND.inc.applockIND.package_access_status_changed")
                            .putExtra("status", AppList.hasUsageStatsPermission(MainActivity.this)));
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    private void watchUsageStats() {
        // AppOpsManager watching requires Lollipop or later; on older versions nothing is
        // registered. The activity's one listener is dropped first, so each tap leaves it
        // registered once, and onDestroy releases it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            appOps.stopWatchingMode(usageOpListener);
            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, getPackageName(),
                    usageOpListener);
        }
    }

    /**
     * Takes a string resource id and anchors the Snackbar on the app list.
     */
    private void showMessage(int msg) {
        Snackbar.make(findViewById(R.id.recyclerApps), msg, Snackbar.LENGTH_LONG).show();
    }

    public void showLockStateChange(String appName, boolean locked) {
        Bundle params = new Bundle();
        params.putString("name", appName);
        params.putString("state", locked ? "Locked" : "Unlocked");
        // The Snackbar is skipped while the access-sheet condition holds. Otherwise it shows
        // R.string.app_locked or R.string.app_unlocked, formatted with the app name. The params
        // bundle built above is not used here.
        if (!shouldShowAccessSheet()) {
            Snackbar.make(findViewById(R.id.recyclerApps),
                    getString(locked ? R.string.app_locked : R.string.app_unlocked, appName),
                    Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Also finishes the activities below this one that share its task affinity, so closing the
        // main screen closes that stack.
        ActivityCompat.finishAffinity(MainActivity.this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the slide panel if it is visible. Only when nothing was hidden does
        // the activity finish and open the exit page.
        if (!slideHider.hideIfVisible()) {
            // super.onBackPressed calls the finish override above, which finishes the affinity,
            // and then the exit page is started.
            super.onBackPressed();
            startActivity(new Intent(this, ExitpageSearchAppActivity.class));
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppSettings must be initialised before updateAccentColor and the tab listener read lock
        // state from it.
        AppSettings.init(getApplicationContext());
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        ensurePermissions();
        slideHider = new SlideHider(this);
        bottomNavigation=findViewById(R.id.navigation);
        AHBottomNavigationItem appLockItem = new AHBottomNavigationItem(R.string.title_applock, R.drawable.ic_applock_nav, R.color.colorAccent);
        AHBottomNavigationItem themeItem = new AHBottomNavigationItem(R.string.title_theme, R.drawable.ic_theme_nav, R.color.colorUnselected);
        AHBottomNavigationItem settingsItem = new AHBottomNavigationItem(R.string.title_settings, R.drawable.ic_settings, R.color.colorUnselected);
        AHBottomNavigationItem intrudersItem = new AHBottomNavigationItem(R.string.title_intruders, R.drawable.ic_intruder_nav, R.color.colorUnselected);
        // The order of addItem fixes positions 0 to 3, which the tab listener and the intruder
        // badge index depend on.
        bottomNavigation.addItem(appLockItem);
        bottomNavigation.addItem(themeItem);
        bottomNavigation.addItem(settingsItem);
        bottomNavigation.addItem(intrudersItem);
        bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#ff0b101c"));
        bottomNavigation.setSelectedBackgroundVisible(true);
        // A colour resource id is passed where a colour value goes, but updateAccentColor at the
        // end of onCreate replaces this accent.
        bottomNavigation.setAccentColor(R.color.icon_color);
        bottomNavigation.setInactiveColor(Color.parseColor("#FF898989"));
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Tab 0 returns true and only warns when the lock is disabled. Tabs 1 to 3 open
                // their screens for a result with request codes 2, 3 and 4 and return false
                // instead.
                switch (position) {
                    case 0:
                        if (!AppSettings.isAppLockEnabled()) {
                            showMessage(R.string.applock_disabled);
                        }
                        break;
                    case 1:
                        startActivityForResult(new Intent(MainActivity.this, ThemesActivity.class), 2);
                        return false;
                    case 2:
                        startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 3);
                        return false;
                    case 3:
                        startActivityForResult(new Intent(MainActivity.this, IntrudersActivity.class), 4);
                        return false;
                }
                return true;
            }
        });
        bottomNavigation.setOnNavigationPositionListener(new AHBottomNavigation.OnNavigationPositionListener() {
            @Override
            public void onPositionChange(int y) {

            }
        });
        RecyclerView recyclerView = findViewById(R.id.recyclerApps);
        adapter = new AppListAdapter(this);
        // A span count of 1 lays the grid out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);
        updateAccentColor();
        // The returned boolean is ignored here; the request, when made, uses code 11.
        requestFingerprintPermission();
    }

    /**
     * Filtering runs only on submit. Text changes return false and filter nothing, so the list
     * keeps the last submitted filter until the next submit.
     */
    class SearchQueryListener implements androidx.appcompat.widget.SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String query) {
            adapter.getFilter().filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
            int options = searchView.getImeOptions();
            // OR-ing in IME_FLAG_NO_EXTRACT_UI keeps the existing IME options while stopping the
            // keyboard from switching to its full-screen editor.
            searchView.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchView.setOnQueryTextListener(new SearchQueryListener());
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_premium);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the premium item does anything, opening the exit search page; every item returns
        // true.
        if (item.getItemId() == R.id.menu_premium){
            startActivity(new Intent(MainActivity.this, ExitpageSearchAppActivity.class));
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBadgeCount();
        // A normal resume re-checks whether the sheet is needed. On return from settings, a
        // granted permission broadcasts true and closes any open sheet. A permission still missing
        // shows nothing now, but because the flag is reset below, the next resume shows the sheet
        // again.
        if (!returningFromSettings) {
            showAccessSheet();
        } else {
            if (AppList.hasUsageStatsPermission(this)) {
                sendBroadcast(new Intent("com.apps.applockIND.inc.applockIND.package_access_status_changed")
                        .putExtra("status", true));
                if (bottomSheet != null) {
                    bottomSheet.dismiss();
                }
            }
        }
        returningFromSettings = false;
        // From Jelly Bean MR2 on, the adapter's privacy notification is switched off on every
        // resume.
        if (adapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            adapter.togglePrivacyNotification(false);
        }
    }

    /**
     * On Lollipop and later the current status is broadcast on every call. A new sheet is built
     * only when none is showing, so repeated resumes do not stack sheets.
     */
    private void showAccessSheet() {
        updateAccentColor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sendBroadcast(new Intent("com.apps.applockIND.inc.applockIND.package_access_status_changed")
                    .putExtra("status", AppList.hasUsageStatsPermission(this)));

            if (bottomSheet == null || !bottomSheet.isShowing()) {
                if (shouldShowAccessSheet()) {
                    bottomSheet = new BottomSheetDialog(this, R.style.AppTheme_BSDialog);
                    View sheetView = getLayoutInflater()
                            .inflate(R.layout.bottom_sheet_alert_permission, null);
                    sheetView.findViewById(R.id.turn_off)
                            .setOnClickListener(new TurnOffClickListener());
                    sheetView.findViewById(R.id.open_service)
                            .setOnClickListener(new UsageSettingsClickListener());
                    bottomSheet.setContentView(sheetView);
                    bottomSheet.setOnDismissListener(new SheetDismissListener());
                    bottomSheet.show();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the activity's dialog field if it is showing, as onPause and onDestroy also do.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Returns true only when a request was actually sent: Marshmallow or later, fingerprint
     * hardware present, at least one fingerprint enrolled, and USE_FINGERPRINT not yet granted.
     */
    private boolean requestFingerprintPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        boolean fingerprintAPIAvailable = FingerprintManagerCompat.from(this).isHardwareDetected() && FingerprintManagerCompat.from(this).hasEnrolledFingerprints();
        if (!fingerprintAPIAvailable) {
            return false;
        }
        boolean permissionNotGranted =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED;
        if (permissionNotGranted) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.USE_FINGERPRINT}, 11);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // The overlay service is stopped, the image cache cleared and the usage listener released
        // when the main screen is destroyed.
        OverlayService.stopOverlay(getApplicationContext());
        ImageLoader.getInstance().clearCache();
        ((AppOpsManager)getSystemService(APP_OPS_SERVICE)).stopWatchingMode(usageOpListener);
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    //Permission Dialog
    private void showPermissionDialog() {
        // A full-screen dialog that ignores outside touches. The later button only dismisses it,
        // while the other button opens this app's details settings page and shows a toast.
        final Dialog permissionDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The no-title feature must be requested before setContentView.
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.setContentView(R.layout.face_dialog_permission);
        // A ColorDrawable of 0 is fully transparent, so the layout draws over the activity without
        // the window background.
        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        permissionDialog.setCanceledOnTouchOutside(false);
        Button btnGive = permissionDialog.findViewById(R.id.btn_permition_dos);
        ((Button) permissionDialog.findViewById(R.id.btn_permition_later)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });
        btnGive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                permissionDialog.dismiss();
                Intent settingsIntent = new Intent();
                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(settingsIntent);
                Toast.makeText(getApplicationContext(), "Please Give Permission First !!!", Toast.LENGTH_SHORT).show();
            }
        });
        permissionDialog.show();
    }
}
