/*
 * Drives a fingerprint unlock on API 23 and up and reports each stage through FingerprintCallback.
 * The constructor records once whether the fingerprint permission is granted. authenticate() then
 * makes or reuses a keystore AES key, readies an encrypt cipher with it and starts the system scan
 * with that cipher as the CryptoObject. This class receives the scan results itself: failures and
 * help text go to onError and schedule onReset 1600 ms later, while success calls onSuccess and
 * then onUnlock 1300 ms later, both posted on a main-looper handler. cancelAuthentication marks
 * the stop as requested, so the error the system then reports is not passed on.
 */
package com.apps.applockIND.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.apps.applockIND.R;
import com.apps.applockIND.utils.AppLogger;
import com.apps.applockIND.ui.FingerPrintActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {
    /**
     * Fixed at construction and true only on API 23 and up with the permission granted, so a
     * permission granted later is not seen by this instance.
     */
    private final boolean available;
    private Activity activity;
    private final FingerprintCallback callback;
    /**
     * Set by cancelAuthentication and cleared when a new scan starts. While it is true,
     * onAuthenticationError stays silent.
     */
    private boolean cancelled;
    private CancellationSignal cancellationSignal;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    /**
     * Bound to the main looper, so the delayed reset and unlock runnables run on the UI thread
     * whichever thread posts them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private KeyStore keyStore;
    /**
     * A single shared instance, so showMessage and onAuthenticationSucceeded can remove a pending
     * reset before posting.
     */
    private Runnable resetRunnable = new ResetRunnable();

    class ResetRunnable implements Runnable {
        ResetRunnable() {
        }

        public void run() {
            FingerprintHelper.this.callback.onReset();
        }
    }

    public interface FingerprintCallback {
        void onError(CharSequence message);

        void onReset();

        void onSuccess();

        void onUnlock();
    }

    class UnlockRunnable implements Runnable {
        UnlockRunnable() {
        }

        public void run() {
            FingerprintHelper.this.callback.onUnlock();
        }
    }

    public FingerprintHelper(Activity activity, FingerprintCallback callback) {
        boolean permitted;
        this.callback = callback;
        this.activity = activity;
        // Before API 23, or without USE_FINGERPRINT granted, no manager is fetched.
        // isFingerprintAvailable then stays false, and authenticate only shows a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
            permitted = false;
        } else {
            permitted = true;
        }
        this.available = permitted;
        if (this.available) {
            this.fingerprintManager = (FingerprintManager) activity.getSystemService("fingerprint");
        } else {
            Toast.makeText(this.activity, "Not permitted", Toast.LENGTH_LONG).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void createKey() {
        try {
            // keyStore is assigned before the key is generated. If getInstance throws, keyStore
            // stays null and initCipher reports failure.
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The key requires user authentication, so the cipher is usable only through an
            // authenticated CryptoObject.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("applock_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{"CBC"});
            builder.setUserAuthenticationRequired(true);
            builder.setEncryptionPaddings(new String[]{"PKCS7Padding"});
            keyGenerator.init(builder.build());
            // Generation runs only while keyStore is still null, which in this class means once
            // per helper instance, on the first initCipher call.
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | KeyStoreException | CertificateException | NoSuchProviderException | IOException e) {
            AppLogger.logWarning("createKey", "" + e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher() {
        try {
            if (this.keyStore == null) {
                createKey();
            }
            if (this.keyStore == null) {
                return false;
            }
            this.keyStore.load(null);
            // Reads the key under the same alias that createKey used.
            SecretKey key = (SecretKey) this.keyStore.getKey("applock_key", null);
            this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            this.cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e) {
            AppLogger.logWarning("initCipher", "" + e.getMessage());
            return false;
        }
    }

    private void showMessage(CharSequence error) {
        this.callback.onError(error);
        // Removing before posting means the reset fires 1600 ms after the latest message, not the
        // first, when messages arrive in quick succession.
        this.handler.removeCallbacks(this.resetRunnable);
        this.handler.postDelayed(this.resetRunnable, 1600);
    }

    private void startAuthentication() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.cryptoObject != null && this.fingerprintManager != null) {
            // A scan that is already running keeps its signal, so calling authenticate again
            // during a scan starts nothing new. An absent or canceled signal is replaced with a
            // fresh one.
            if (this.cancellationSignal == null || this.cancellationSignal.isCanceled()) {
                this.cancellationSignal = new CancellationSignal();
                this.cancelled = false;
                this.fingerprintManager.authenticate(this.cryptoObject, this.cancellationSignal, 0, this, null);
            }
        }
    }

    public void authenticate() {
        if (isFingerprintAvailable()) {
            // A failed cipher setup finishes the activity only when it is a FingerPrintActivity,
            // and any exception from finishing is swallowed.
            if (initCipher()) {
                this.cryptoObject = new FingerprintManager.CryptoObject(this.cipher);
                startAuthentication();
            } else {
                try {
                    if (this.activity instanceof FingerPrintActivity) {
                        this.activity.finish();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            Toast.makeText(this.activity, R.string.fingerprint_not_supporting, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isFingerprintAvailable() {
        // Checks available and the manager first (a device with no fingerprint service has none),
        // so fingerprintManager is never dereferenced while null.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.available && this.fingerprintManager != null && this.fingerprintManager.isHardwareDetected() && this.fingerprintManager.hasEnrolledFingerprints();
    }

    public void cancelAuthentication() {
        if (this.cancellationSignal != null) {
            this.cancelled = true;
            this.cancellationSignal.cancel();
            // The signal is dropped so that the next startAuthentication creates a new one.
            this.cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        AppLogger.logWarning("onAuthenticationError:" + errMsgId, "" + errString);
        // Cancelling through this helper sets cancelled first. The error reported for that cancel
        // is therefore logged but not shown, and the activity is not finished.
        if (!this.cancelled) {
            this.callback.onError(errString);
            try {
                if (this.activity instanceof FingerPrintActivity) {
                    this.activity.finish();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger does not end the scan; only a message and a delayed reset follow.
        showMessage(this.activity.getResources().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        AppLogger.logWarning("onAuthenticationHelp:" + helpMsgId, "" + helpString);
        showMessage(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Clears any pending reset so that onReset cannot fire after onSuccess. The unlock follows
        // 1300 ms later on the main handler.
        this.handler.removeCallbacks(this.resetRunnable);
        this.callback.onSuccess();
        this.handler.postDelayed(new UnlockRunnable(), 1300);
    }
}
