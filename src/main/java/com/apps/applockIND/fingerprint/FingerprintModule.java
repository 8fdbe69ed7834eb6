package com.apps.applockIND.fingerprint;

/**
 * Contract for fingerprint modules
 */
public interface FingerprintModule {

    /**
     * @return True if current device supports fingerprint reading API, false otherwise
     */
    boolean isSupported();

    /**
     * @return True if has at least one fingerprint enrolled, false otherwise
     */
    boolean hasEnrolledFingerprints();

    /**
     * @return Priority of the fingerprint module
     */
    int getPriority();
}
