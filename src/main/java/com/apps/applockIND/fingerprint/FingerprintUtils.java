package com.apps.applockIND.fingerprint;

import android.app.Activity;

/**
 * Utilities for managing Fingerprints
 */
public class FingerprintUtils {

    @SuppressWarnings("unused")
    public interface FingerprintCallback {

        void onMessage(String message);

        void onError(Throwable error, String errorMessage);
    }

    /**
     * Whether fingerprint recognition is available on current device or not
     */
    public static boolean isAvailable() {
        // Returns false until init() has picked a module, and also when the picked module reports
        // the device as unsupported.
        return FingerprintRegistry.INSTANCE.isAvailable();
    }

    /**
     * Initializes fingerprint registry
     *
     * @param context Activity context
     */
    public static void init(Activity context) {
        // Calling this again after a module was chosen changes nothing.
        FingerprintRegistry.INSTANCE.init(context);
    }

    /**
     * Returns true if at least one fingerprint was enrolled
     *
     * @return True if at least one fingerprint was enrolled, false otherwise
     */
    @SuppressWarnings("unused")
    public static boolean hasFingerprints() {
        return FingerprintRegistry.INSTANCE.hasFingerprints();
    }


}
