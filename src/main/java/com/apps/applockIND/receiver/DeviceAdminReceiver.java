/*
 * Mirrors the app's device-admin status into the default shared preferences. The boolean
 * "uninstall_protection" is set to true when admin is enabled and false when it is disabled. Each
 * callback calls the platform implementation first.
 */
package com.apps.applockIND.receiver;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

    @Override
    public void onDisabled(final Context context, final Intent intent) {
        super.onDisabled(context, intent);

        // apply writes asynchronously, so a read immediately afterwards in another process may
        // still see the old value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("uninstall_protection", false).apply();

    }

    @Override
    public void onEnabled(final Context context, final Intent intent) {
        super.onEnabled(context, intent);

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("uninstall_protection", true).apply();

    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);
    }

}
