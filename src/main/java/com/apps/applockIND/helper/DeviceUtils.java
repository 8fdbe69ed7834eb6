/*
 * Small device helpers: a themed icon drawable, checks on the manufacturer and device name read
 * from Build, and a pass-through to AppSettings that uses the vendor check to decide whether to
 * show a notification.
 */
package com.apps.applockIND.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.apps.applockIND.R;

public class DeviceUtils {
    public static final Integer HEIGHT = Integer.valueOf(640);
    public static final Integer WIDTH = Integer.valueOf(480);

    /**
     * Returns the ic_theme_all_big vector drawable, inflated from the app resources with no theme.
     */
    public static Drawable createIconDrawable(Context context) {
        ShapeDrawable shape = new ShapeDrawable();
        shape.setShape(new OvalShape());
        shape.getPaint().setColor(-3092272);
        return VectorDrawableCompat.create(context.getResources(), R.drawable.ic_theme_all_big, null);
    }

    public static boolean isSpecialVendor() {
        // Lower-cases the manufacturer with the default locale and matches it exactly against
        // three names; any other value gives false.
        if (Build.MANUFACTURER.toLowerCase().equals("xiaomi") || Build.MANUFACTURER.toLowerCase().equals("oppo") || Build.MANUFACTURER.toLowerCase().equals("huawei")) {
            return true;
        }
        return false;
    }

    public static boolean isD2Device() {
        // Any device code name that starts with "d2" counts.
        if (Build.DEVICE.startsWith("d2")) {
            return true;
        }
        return false;
    }

    public static boolean checkPermission(Context context) {
        // Returns whatever AppSettings.shouldShowNotification gives for this context and the
        // vendor flag.
        return AppSettings.shouldShowNotification(context, isSpecialVendor());
    }
}
