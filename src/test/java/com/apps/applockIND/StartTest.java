/*
 * Robolectric tests of which screen the app's launcher activity leads to. With nothing stored, the
 * launcher finishes and hands off to WelcomeActivity. With a four-digit passcode and lock type 1
 * stored, it stays open and shows the passcode pad. Both tests start from the package's launch
 * intent, so they follow whichever activity the manifest marks as launcher.
 */
package com.apps.applockIND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.ui.activity.WelcomeActivity;
import com.apps.applockIND.widget.PasscodeLockLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    /**
     * Resolves the launch intent's component class by name and drives it through setup (create,
     * start, resume), so the test exercises the manifest's launcher and not a class chosen here.
     */
    private Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void freshInstallOpensWelcome() throws Exception {
        Activity launcher = launch();
        // On a fresh install the launcher must not stay on screen; it only routes to the next
        // activity.
        assertTrue(launcher.isFinishing());
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // Built from the exact intent the launcher started, so any extras it carries reach the
        // welcome screen as well.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertNotNull(welcome.findViewById(R.id.coordinator));
    }

    @Test
    public void storedPasscodeOpensPasscodeLock() throws Exception {
        AppSettings.savePasscode("1234", 4);
        AppSettings.setLockType(1);
        Activity lock = launch();
        // With a stored passcode the launcher itself is the lock screen, so it keeps running
        // instead of handing off.
        assertTrue(!lock.isFinishing());
        android.view.ViewGroup container = lock.findViewById(R.id.lock_container);
        // Child 0 of lock_container is the lock view in use; finding a numeric key inside it
        // confirms the pad is actually laid out.
        assertTrue(container.getChildAt(0) instanceof PasscodeLockLayout);
        assertNotNull(container.findViewById(R.id.passcode_btn5));
    }
}
