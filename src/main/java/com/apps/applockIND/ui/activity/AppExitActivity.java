package com.apps.applockIND.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import h.b.a.a.a;
import h.b.a.a.m.b;
import h.b.a.a.m.d;

public class AppExitActivity extends AppCompatActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired, since
     * unregistering a receiver that was never registered throws.
     */
    private BroadcastReceiver killReceiver = new KillReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter it = new IntentFilter();
        // Any broadcast with this action closes this screen through KillReceiver.
        it.addAction("com.apps.applockIND.kill_all");
        registerReceiver(killReceiver, it);
        a builder = new a(this);
        builder.E(d.GOOGLE_PLAY);
        builder.D(b.NOTIFICATION);
        builder.D(b.DIALOG);
        builder.C(false);
        // This callback and the one below both finish the activity, so either choice also closes
        // this screen.
        builder.z(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppExitActivity.this.finish();

            }
        });
        builder.A("");
        builder.B(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppExitActivity.this.finish();

            }
        });
        builder.F(false);

        builder.G();
    }

    @Override
    protected void onDestroy() {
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
