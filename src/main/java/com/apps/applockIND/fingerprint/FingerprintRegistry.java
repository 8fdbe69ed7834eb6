package com.apps.applockIND.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Constructor;

/**
 * Chooses the fingerprint module to be used within application
 */
enum FingerprintRegistry {
    INSTANCE;

    /**
     * Shared no-op callback handed to modules when they are built. Replacing it later does not
     * reach modules already created.
     */
    public static FingerprintUtils.FingerprintCallback defaultCallback = new NoOpCallback();

    private FingerprintModule module;

    /**
     * Whether a fingerprint module was chosen and is supported
     *
     * @return True if module was chosen and is supported, false otherwise
     */
    public boolean isAvailable() {
        return module != null && module.isSupported();
    }

    /**
     * Initializes available modules and picks one to be used within application
     *
     * @param context Activity context
     */
    public FingerprintRegistry init(Activity context) {
        int osVersion = Build.VERSION.SDK_INT;
        // Once a module is chosen, later init() calls do nothing. Below SDK 17 no module is ever
        // chosen.
        if (module == null && osVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //Samsung SDK
            try {
                // Loaded by name so the app still runs when this class is absent. Any failure to
                // load or build it is swallowed, and the fallback is tried next.
                Class<?> spassModuleClass = Class.forName("com.apps.applockIND.fp.SpassReprintModule");
                Constructor<?> spassModuleConstructor = spassModuleClass.getConstructor(Context.class, FingerprintUtils.FingerprintCallback.class);
                addModule((FingerprintModule) spassModuleConstructor.newInstance(context, defaultCallback));
            }catch (Exception e){
            }
            //Standard Marshmallow API
            if (osVersion >= Build.VERSION_CODES.M) {
                addModule(new FallbackFingerprintModule(context, defaultCallback));
            }
        }
        return this;
    }

    /**
     * Whether fingerprints were enrolled in device`s settings
     *
     * @return True if at least one fingerprint was enrolled, false otherwise
     */
    public boolean hasFingerprints() {
        return module != null && module.hasEnrolledFingerprints();
    }

    /**
     * Adds module to the registry
     *
     * @param newModule New module to be used
     */
    public FingerprintRegistry addModule(FingerprintModule newModule) {
        // A candidate is ignored when it has the same priority as the current module or has no
        // enrolled fingerprints. So with nothing enrolled, module stays null.
        if (newModule != null && (module == null || newModule.getPriority() != module.getPriority())) {
            if(newModule.hasEnrolledFingerprints()){
                module = newModule;
            }
        }
        return this;
    }

    static class NoOpCallback implements FingerprintUtils.FingerprintCallback {

        @Override
        public void onMessage(String message) {

        }

        @Override
        public void onError(Throwable error, String errorMessage) {

        }
    }

}
