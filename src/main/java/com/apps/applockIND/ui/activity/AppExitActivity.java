/*
 * Keeps a screen open only while an update check against Google Play runs, shown as a dialog that
 * cannot be cancelled. Both dialog buttons finish the activity, and the inner receiver does the
 * same when the kill broadcast arrives. The receiver is registered in onCreate and released in
 * onDestroy, so each instance holds one registration for its whole life.
 */
package com.apps.applockIND.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class AppExitActivity extends AppCompatActivity {

    private BroadcastReceiver killReceiver = new KillReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        // Any broadcast with this action from this app closes this screen through KillReceiver.
        filter.addAction("com.apps.applockIND.kill_all");
        // The third argument is a permission the sender must hold, so only senders granted it can
        // deliver this broadcast.
        registerReceiver(killReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        AppUpdater appUpdater = new AppUpdater(this);
        appUpdater.setUpdateFrom(UpdateFrom.GOOGLE_PLAY);
        appUpdater.setDisplay(Display.NOTIFICATION);
        appUpdater.setDisplay(Display.DIALOG);
        appUpdater.setCancelable(false);
        // Dismissing and updating both end the screen, since onCreate sets no content view for it
        // to show after the dialog.
        appUpdater.setButtonDismissClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppExitActivity.this.finish();

            }
        });
        appUpdater.setButtonDoNotShowAgain("");
        appUpdater.setButtonUpdateClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppExitActivity.this.finish();

            }
        });
        appUpdater.showAppUpdated(false);

        appUpdater.start();
    }

    @Override
    protected void onDestroy() {
        // Must pair with the registration in onCreate; without it the receiver would stay
        // registered after the activity is gone.
        unregisterReceiver(killReceiver);
        super.onDestroy();
    }

    class KillReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
