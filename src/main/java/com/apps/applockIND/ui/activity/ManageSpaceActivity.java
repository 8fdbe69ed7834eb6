/*
 * Shows how much space the app uses and clears it. Two background threads sum the internal and
 * external data and cache directories, then update the labels on the UI thread, enabling each row
 * only when its size is above zero. Tapping the cache row deletes both cache directories and
 * measures again. Tapping the data row asks for confirmation and counts down three toasts 1.5
 * seconds apart. It then disables the lock, deletes the package directories except "lib", clears
 * preferences and, on KitKat and later, has the system clear the app's data. With a lock type of
 * -1 it opens WelcomeActivity instead.
 */
package com.apps.applockIND.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.apps.applockIND.R;
import com.apps.applockIND.utils.AppLogger;
import com.apps.applockIND.service.LockService;
import com.apps.applockIND.service.OverlayService;
import com.apps.applockIND.helper.AppSettings;

import java.io.File;

public class ManageSpaceActivity extends AppExitActivity {

    /**
     * Both sizes are written by the worker threads and read on the UI thread. A value below 1
     * makes the matching clear action return at once.
     */
    private long cacheSize = 0;
    private long dataSize = 0;
    private Toast toast;
    private Handler handler = new Handler();
    /**
     * Starts at 3 and counts down during the data clear. Back works only while it is still 3, so
     * once the countdown starts the back key does nothing.
     */
    private int countdown = 3;
    String entryName;
    private View cacheLayout;
    private View dataLayout;
    private TextView dataSizeView;
    private TextView cacheSizeView;
    private TextView dataTitleView;
    private TextView cacheTitleView;
    /**
     * Adds the package's private directory (the parent of getFilesDir) to the parent of the
     * external cache directory. For example, 3 MB inside and 1 MB outside shows 4 MB. With no
     * external storage, getExternalCacheDir gives null, the exception is swallowed and the
     * external part stays 0.
     */
    class DataSizeTask extends Thread {
        @Override
        public void run() {
            File dir = getFilesDir().getParentFile();
            long externalDataSize = 0;
            try {
                File externalDir = getExternalCacheDir().getParentFile();
                if (externalDir != null && externalDir.exists()) {
                    externalDataSize = folderSize(externalDir);
                }
            } catch (Exception ignored) { }

            final long totalDataSize = externalDataSize + folderSize(dir);
            final String totalDataSizeFormatted = Formatter.formatFileSize(
                    ManageSpaceActivity.this, totalDataSize);

            dataSize = totalDataSize;
            // The views may only be touched on the UI thread, so the result is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean hasData = totalDataSize > 0;
                        dataTitleView.setEnabled(hasData);
                        dataSizeView.setEnabled(hasData);
                        dataLayout.setEnabled(hasData);
                        dataSizeView.setText(getString(R.string.data) + " " + totalDataSizeFormatted);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sums the internal cache directory and, when it exists, the external cache directory. Unlike
     * DataSizeTask, it prints rather than swallows an external-storage failure.
     */
    class CacheSizeTask extends Thread {
        @Override
        public void run() {
            long externalCacheSize = 0;
            try {
                File externalCacheDir = getExternalCacheDir();
                if (externalCacheDir != null && externalCacheDir.exists()) {
                    externalCacheSize = folderSize(externalCacheDir);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final long totalCacheSize = folderSize(getCacheDir()) + externalCacheSize;
            final String totalCacheSizeFormatted = Formatter.formatFileSize(ManageSpaceActivity.this, totalCacheSize);
            cacheSize = totalCacheSize;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean hasCache = totalCacheSize > 0;
                            cacheTitleView.setEnabled(hasCache);
                            cacheSizeView.setEnabled(hasCache);
                            cacheLayout.setEnabled(hasCache);
                            cacheSizeView.setText(getString(R.string.cache) + " " + totalCacheSizeFormatted);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. It stops at
     * the first child that fails and returns false, leaving the remaining children and the
     * directory itself in place.
     */
    public static boolean deleteRecursive(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                for (String child : file.list()) {
                    boolean success = deleteRecursive(new File(file, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    private void clearCache() {
        // The cache size from the last measurement gates this, so tapping before CacheSizeTask
        // finishes, or when the cache is empty, deletes nothing.
        if (cacheSize < 1) {
            return;
        }
        // Each directory is deleted in its own try, so a failure on the internal cache still lets
        // the external one be tried. The cache directories themselves are removed too.
        try {
            deleteRecursive(getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            deleteRecursive(getExternalCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Measuring again refreshes the label and re-enables the row if anything is left.
        calculateCacheSize();
    }

    @SuppressLint("WrongConstant")
    private void countdownClearData() {
        // With countdown at 3, toasts show 3, 2 and 1 at 0, 1.5 and 3 seconds. The fourth call, at
        // 4.5 seconds, finds countdown at 0 and clears.
        if (dataSize < 1) {
            return;
        }
        if (countdown >= 1) {
            // The previous toast is cancelled so only the current number is on screen.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, getString(R.string.clear_data_delay_exit, countdown),
                    Toast.LENGTH_LONG);
            toast.show();
            countdown--;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    countdownClearData();
                }
            }, 1500);
        } else {
            // The lock is disabled before the wipe.
            OverlayService.setLockEnabled(this, false);
            clearAllData();

            // kill app
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
                // On KitKat and later the call above ends the wipe here. The finish and
                // process-kill path below runs only on older versions.
                return;
            }
            finish();
            ActivityCompat.finishAffinity(this);
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recursively sums file lengths. A null or missing directory, or one whose listing is null or
     * empty, counts as 0.
     */
    static public long folderSize(File directory) {
        if (directory == null || !directory.exists()) {
            return 0;
        }
        long length = 0;
        File[] files = directory.listFiles();
        if (files != null && files.length != 0) {
            for (File file : directory.listFiles()) {
                if (file.isFile())
                    length += file.length();
                else
                    length += folderSize(file);
            }
        }
        return length;
    }

    private void calculateCacheSize() {
        new CacheSizeTask().start();
    }

    private void calculateDataSize() {
        new DataSizeTask().start();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored once the data countdown has started.
        if (countdown == 3) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppSettings must be initialised before getLockType is read.
        AppSettings.init(getApplicationContext());
        if (AppSettings.getLockType() != -1) {
            OverlayService.setLockEnabled(ManageSpaceActivity.this, AppSettings.isAppLockEnabled());
            // Passes this package and this activity's class name to LockService.sendShow before
            // the screen is built.
            LockService.sendShow(getApplicationContext(), getPackageName(),
                    "com.apps.applockIND.ui.activity.ManageSpaceActivity");
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_manage_space);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            dataLayout = findViewById(R.id.lin_data);
            cacheLayout = findViewById(R.id.lin_cache);
            dataSizeView = findViewById(R.id.data_size);
            cacheSizeView = findViewById(R.id.cache_size);
            dataTitleView = findViewById(R.id.title_data_size);
            cacheTitleView = findViewById(R.id.title_cache_size);
            // Measurement starts only after the views are bound, because the tasks' UI runnables
            // write to them.
            calculateCacheSize();
            calculateDataSize();
            dataLayout.setOnClickListener(new DataClickListener());
            cacheLayout.setOnClickListener(new CacheClickListener());
        } else {
            super.onCreate(savedInstanceState);
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }

    class DataClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showClearDataDialog();
        }
    }

    class CacheClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The row is disabled at once so repeat taps do nothing; CacheSizeTask re-enables it
            // if a nonzero size remains.
            v.setEnabled(false);
            cacheTitleView.setEnabled(false);
            cacheSizeView.setEnabled(false);
            clearCache();
        }
    }

    private void showClearDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogTitle);
        builder.setTitle(R.string.clear_data_title);
        builder.setMessage(R.string.clear_data_message);
        builder.setPositiveButton(R.string.btn_clear, new ClearDataConfirmListener());
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.create().show();
    }

    class ClearDataConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both rows are disabled so neither can be tapped during the countdown, and the data
            // label is set to a zero size before clearing begins.
            dataLayout.setEnabled(false);
            dataTitleView.setEnabled(false);
            dataSizeView.setEnabled(false);
            cacheTitleView.setEnabled(false);
            cacheSizeView.setEnabled(false);
            cacheLayout.setEnabled(false);
            dataSizeView.setText(getString(R.string.data) +
                    Formatter.formatFileSize(ManageSpaceActivity.this, 0));
            countdownClearData();
        }
    }

    /**
     * The parent of the cache directory is the package's private directory, and every entry in it
     * except "lib" is deleted. The same is done under the parent of the external cache directory.
     * The default preferences are then cleared with a synchronous commit, followed by AppSettings'
     * own preferences.
     */
    public void clearAllData() {
        // clear package private dirs
        try {
            File dir = getCacheDir();
            File parent = new File(dir.getParent());
            AppLogger.logWarning("CACHE PATH", dir.getAbsolutePath());
            AppLogger.logWarning("DATA PATH", parent.getAbsolutePath());
            if (parent.exists()) {
                for (String name : parent.list()) {
                    if (!(entryName = name).equals("lib")) {
                        deleteRecursive(new File(parent, entryName));
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // clear external data dirs
        try {
            File dir = getExternalCacheDir();
            File parent = new File(dir.getParent());
            AppLogger.logWarning("EX DATA PATH", parent.getAbsolutePath());
            if (parent.exists() && parent.exists()) {
                for (String name : parent.list()) {
                    if (!(entryName = name).equals("lib")) {
                        deleteRecursive(new File(parent, entryName));
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // clear shared preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ManageSpaceActivity.this);
        sp.edit().clear().commit();
        AppSettings.clearPreferences(ManageSpaceActivity.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button finishes the screen, running any exit transition.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            ActivityCompat.finishAfterTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The screen finishes whenever it stops, so coming back builds a new instance and onCreate
        // runs its lock-type check again.
        finish();
    }
}
