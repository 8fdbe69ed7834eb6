package com.apps.applockIND;

import com.apps.applockIND.helper.AppSettings;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
}
