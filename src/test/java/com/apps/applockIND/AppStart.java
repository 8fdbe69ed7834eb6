/*
 * Launches the app as a home screen would, under Robolectric with native graphics. It resolves the
 * package's launch intent and sets up that activity. If that activity finished itself after
 * starting another, the started one is set up in its place. The decor view tree of the screen left
 * in front is printed with indentation and drawn into a PNG under target, so one run gives both
 * the structure and a picture of the first screen.
 */
package com.apps.applockIND;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would: the manifest's launcher activity, then whatever screen it
 * opens. Prints the view tree of the screen shown and writes it to target/app-start.png.
 * Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage reads the manifest's launcher entry. The class it names is
        // loaded by reflection, and asSubclass makes a non-Activity fail here with
        // ClassCastException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // A launcher that hands on to another screen (first run) is followed to it.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // Both conditions are needed: a launcher that starts another screen but stays open is
        // still the one shown, and a finishing one with nothing started has nothing to follow.
        // Only one hop is followed.
        if (activity.isFinishing() && next != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen shown: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // A decor view can report 0 by 0, and createBitmap rejects zero sizes, so each side is at
        // least 1 px.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // getId() is View.NO_ID (-1) for views without an id, so a name lookup is tried only for
        // positive ids.
        String id = view.getId() > 0 && view.getResources() != null ? safeName(view) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                + (view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : ""));
        // Depth first, two spaces deeper per level, so the printed order follows each group's
        // child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            // getResourceEntryName throws for ids that have no resource entry, such as ids made at
            // run time. The catch turns that into an empty suffix.
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
