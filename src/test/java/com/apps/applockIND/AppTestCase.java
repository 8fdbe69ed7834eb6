package com.apps.applockIND;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.apps.applockIND.helper.AppSettings;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests. Robolectric gives each test a new application, while AppSettings keeps
 * the preferences of the first one it saw in a static field: each test starts from its own.
 */
public abstract class AppTestCase {

    @Before
    public void freshSettings() {
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(AppSettings.class, "instance"), "preferences", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, and gives the app's own threads time, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
