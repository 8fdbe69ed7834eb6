package com.github.javiersantos.appupdater;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

/**
 * Stand-in for the AppUpdater library, which no registry here serves, written from the app's
 * calls. start() asks the store, synchronously, for its version of this app and compares it with
 * the installed versionName, number by number. The store is itself a stand-in: it knows no
 * version (so no update) until a test sets one with setStoreVersion. A newer version is shown as
 * a dialog (update, dismiss and do-not-show-again buttons; update opens the store page) or as a
 * notification; do-not-show-again silences later checks. With no update, showAppUpdated(true)
 * shows a short "up to date" dialog.
 */
public class AppUpdater {
    private static final String PREFS = "AppUpdater";
    private static final String KEY_DO_NOT_SHOW = "do_not_show_again";
    private static final int NOTIFICATION_ID = 0x41505055;

    private static String storeVersion;

    private final Context context;
    private Display display = Display.DIALOG;
    private boolean cancelable = true;
    private boolean showAppUpdated;
    private String doNotShowAgainText = "Don't show again";
    private DialogInterface.OnClickListener dismissListener;
    private DialogInterface.OnClickListener updateListener;

    public AppUpdater(Context context) {
        this.context = context;
    }

    /** For tests: the version the stand-in store offers, or null for none. */
    public static void setStoreVersion(String version) {
        storeVersion = version;
    }

    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        // Google Play is the only store.
        return this;
    }

    public AppUpdater setDisplay(Display display) {
        this.display = display;
        return this;
    }

    public AppUpdater setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public AppUpdater setButtonDismissClickListener(DialogInterface.OnClickListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /** An empty or null text leaves the button out. */
    public AppUpdater setButtonDoNotShowAgain(String text) {
        this.doNotShowAgainText = text;
        return this;
    }

    public AppUpdater setButtonUpdateClickListener(DialogInterface.OnClickListener listener) {
        this.updateListener = listener;
        return this;
    }

    public AppUpdater showAppUpdated(boolean show) {
        this.showAppUpdated = show;
        return this;
    }

    public void start() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            installed = null;
        }
        if (storeVersion == null || !isNewer(storeVersion, installed)) {
            if (showAppUpdated) {
                new AlertDialog.Builder(context)
                        .setTitle("No update available")
                        .setMessage("You have the latest version of this app.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            return;
        }
        if (prefs.getBoolean(KEY_DO_NOT_SHOW, false)) {
            return;
        }
        String message = "Version " + storeVersion + " is available to download.";
        if (display == Display.NOTIFICATION) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(PREFS, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
            }
            PendingIntent open = PendingIntent.getActivity(context, 0, storeIntent(false), PendingIntent.FLAG_IMMUTABLE);
            manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, PREFS)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("New update available")
                    .setContentText(message)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("New update available")
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("Update", (dialog, which) -> {
                    openStore();
                    if (updateListener != null) {
                        updateListener.onClick(dialog, which);
                    }
                })
                .setNegativeButton("Dismiss", dismissListener);
        if (doNotShowAgainText != null && !doNotShowAgainText.isEmpty()) {
            builder.setNeutralButton(doNotShowAgainText, (dialog, which) -> prefs.edit().putBoolean(KEY_DO_NOT_SHOW, true).apply());
        }
        builder.show();
    }

    private void openStore() {
        try {
            context.startActivity(storeIntent(false));
        } catch (ActivityNotFoundException e) {
            context.startActivity(storeIntent(true));
        }
    }

    private Intent storeIntent(boolean web) {
        String page = (web ? "https://play.google.com/store/apps/details?id=" : "market://details?id=") + context.getPackageName();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Compares the dot-separated parts of both versions by their leading digits (none counts as 0). */
    static boolean isNewer(String candidate, String installed) {
        String[] a = candidate.split("\\.");
        String[] b = installed == null ? new String[0] : installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Integer.compare(number(a, i), number(b, i));
            if (diff != 0) {
                return diff > 0;
            }
        }
        return false;
    }

    private static int number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceFirst("^(\\d*).*", "$1") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
