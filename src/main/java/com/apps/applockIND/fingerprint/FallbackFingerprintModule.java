/*
 * Answers fingerprint hardware and enrollment checks through FingerprintManagerCompat, with a
 * fixed priority.
 */
package com.apps.applockIND.fingerprint;

import android.app.Activity;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * The standard fingerprint API (Marshmallow and later), used when no vendor module is present.
 */
class FallbackFingerprintModule implements FingerprintModule {
    private final FingerprintManagerCompat fingerprintManager;

    /**
     * The callback is accepted but not kept.
     */
    FallbackFingerprintModule(Activity context, FingerprintUtils.FingerprintCallback callback) {
        fingerprintManager = FingerprintManagerCompat.from(context);
    }

    @Override
    public boolean isSupported() {
        return fingerprintManager.isHardwareDetected();
    }

    @Override
    public boolean hasEnrolledFingerprints() {
        return fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public int getPriority() {
        // Constant, whatever the hardware or enrollment state.
        return 1;
    }
}
