/*
 * Keeps the app-lock settings behind static getters and setters over two stores. The first is the
 * default SharedPreferences, held by a singleton and filled in by init(). The second is an
 * AppPreferences store named "Inc_Applock", built fresh on each call from the caller's Context.
 * Until init() has run, reads from the default store return their fallback values and writes to it
 * are dropped without error. Several numeric settings are kept as strings and turned back into
 * numbers with Integer.parseInt on each read. The passcode is stored under a key that includes its
 * length, so reading it back depends on the stored length.
 */
package com.apps.applockIND.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.apps.applockIND.multi_preferences.AppPreferences;

public class AppSettings {
    /**
     * Exists from class load, but its preferences field stays null until init(); every
     * default-store helper checks for that null.
     */
    private static AppSettings instance = new AppSettings();

    private SharedPreferences preferences;

    private AppSettings() {
    }

    /**
     * Returns true only on API 23 or later, with USE_FINGERPRINT granted, a fingerprint service
     * present, the hardware detected and at least one fingerprint enrolled; any other case gives
     * false.
     */
    @SuppressLint("WrongConstant")
    public static boolean isFingerprintAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        boolean hasPermission = ContextCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService("fingerprint");
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isVibrationEnabled() {
        return getBoolean("vibration", true);
    }

    public static boolean isLockNewAppsEnabled() {
        return getBoolean("locknewapps", true);
    }

    public static int getIntruderCount() {
        return getInt("intruderCount", 0);
    }

    public static boolean isNotificationBlocker() {
        return getBoolean("notification_blocker", false);
    }

    public static boolean isShufflePasscode() {
        return getBoolean("suffle_passcode", false);
    }

    public static boolean isStealthPattern() {
        return getBoolean("steath_pattern", false);
    }

    /**
     * The put helpers share this pattern: apply() writes asynchronously, and nothing is stored if
     * init() has not run yet.
     */
    private static void putBoolean(String key, boolean value) {
        SharedPreferences sharedPreferences = instance.preferences;
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean(key, value).apply();
        }
    }

    private static void putInt(String key, int value) {
        SharedPreferences sharedPreferences = instance.preferences;
        if (sharedPreferences != null) {
            sharedPreferences.edit().putInt(key, value).apply();
        }
    }

    private static void putString(String key, String value) {
        SharedPreferences sharedPreferences = instance.preferences;
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(key, value).apply();
        }
    }

    /**
     * The app list goes to the AppPreferences store, not the default one; getAppList reads the
     * same key back from there, with "" when unset.
     */
    public static void saveAppList(Context context, String appList) {
        new AppPreferences("Inc_Applock", context).putString("applist", appList);
    }

    /**
     * Writes the same flag to both stores so that isAppLockEnabled and isAppLockEnabledStored
     * agree; both read true when nothing was written.
     */
    public static void setAppLockState(Context context, boolean enabled) {
        putBoolean("applock_state", enabled);
        new AppPreferences("Inc_Applock", context).putBoolean("applock_state", enabled);
    }

    /**
     * Stored as a string and parsed back by getLockType, which gives -1 when unset.
     */
    public static void setLockType(int type) {
        putString("lock_type", String.valueOf(type));
    }

    /**
     * Passing true reads the count and stores one more (2 becomes 3); passing false resets it to 0
     * rather than decrementing.
     */
    public static void updateIntruderCount(boolean increment) {
        int count = 0;

        if (increment) {
            count = getIntruderCount();
            count++;
        }

        putInt("intruderCount", count);
    }

    public static void setSecurityQuestion(int questionId) {
        putString("sequestion", String.valueOf(questionId));
    }

    /**
     * The passcode key embeds the length, so length 6 writes "key_passcode_6". The length is also
     * stored as the int "passcode_length_" and the string "passcode_length". Passcodes saved under
     * other lengths are kept and can still be read with getPasscodeForLength.
     */
    public static void savePasscode(String passcode, int length) {
        SharedPreferences sharedPreferences = instance.preferences;
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString("key_passcode_" + length, passcode)
                    .putInt("passcode_length_", length)
                    .putString("passcode_length", String.valueOf(length)).apply();
        }
    }

    public static void setPattern(String pattern) {
        putString("key_pattern", pattern);
    }

    /**
     * Answers are keyed by question index and trimmed before storing; a null answer throws
     * NullPointerException from trim().
     */
    public static void setUserAnswer(String answer, int questionIndex) {
        putString("user_ans_" + questionIndex, answer.trim());
    }

    public static void setNotificationBlocker(boolean enabled) {
        putBoolean("notification_blocker", enabled);
    }

    /**
     * Changes only the int key; syncPasscodeLength copies it into the string key.
     */
    public static void setPasscodeLength(int length) {
        putInt("passcode_length_", length);
    }

    public static void setRelockTimeout(Context context, String timeout) {
        new AppPreferences("Inc_Applock", context).putString("relock_timeout", timeout);
    }

    public static void setShowNotification(Context context, boolean enabled) {
        new AppPreferences("Inc_Applock", context).putBoolean("show_notification", enabled);
    }

    /**
     * On API 24 and later this is always true, whatever was stored; below that it reads the
     * AppPreferences flag, using the caller's default when unset.
     */
    public static boolean shouldShowNotification(Context context, boolean defaultValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        }
        return new AppPreferences("Inc_Applock", context).getBoolean("show_notification", defaultValue);
    }

    public static boolean isCatchIntruderEnabled() {
        return getBoolean("catchIntruder", true);
    }

    public static void clearPreferences(Context context) {
        new AppPreferences("Inc_Applock", context).clear();
    }

    /**
     * Stored as a string with "120" as the fallback; a non-numeric stored value makes parseInt
     * throw NumberFormatException, as in the other string-backed getters.
     */
    public static int getAlertTime() {
        return Integer.parseInt(getString("alert_time", "120"));
    }

    public static String getAppList(Context context) {
        return new AppPreferences("Inc_Applock", context).getString("applist", "");
    }

    public static int getAlertAttempts() {
        return Integer.parseInt(getString("alert_attempt", "3"));
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = instance.preferences;
        return sharedPreferences != null
                ? sharedPreferences.getBoolean(key, defaultValue) : defaultValue;
    }

    private static int getInt(String key, int defaultValue) {
        SharedPreferences sharedPreferences = instance.preferences;
        return sharedPreferences != null
                ? sharedPreferences.getInt(key, defaultValue) : defaultValue;
    }

    public static int getLockType() {
        return Integer.parseInt(getString("lock_type", "-1"));
    }

    public static int getPasscodeLength() {
        return getInt("passcode_length_", 4);
    }

    public static int getSecurityQuestion() {
        return Integer.parseInt(getString("sequestion", "0"));
    }

    /**
     * Builds the key from the current length, so with no stored length it reads "key_passcode_4";
     * it returns null when no passcode was saved for that length.
     */
    public static String getPasscode() {
        return getString("key_passcode_" + getPasscodeLength(), null);
    }

    public static String getPasscodeForLength(int length) {
        return getString("key_passcode_" + length, null);
    }

    public static String getPattern() {
        return getString("key_pattern", null);
    }

    /**
     * The relock timeout lives in AppPreferences as a string and parses to 0 when unset.
     */
    public static int getRelockTimeout(Context context) {
        return Integer.parseInt(new AppPreferences("Inc_Applock", context)
                .getString("relock_timeout", "0"));
    }

    public static int getIntruderAttempts() {
        return Integer.parseInt(getString("intruder_attempt", "2"));
    }

    public static int getAlertLoudness() {
        return Integer.parseInt(getString("alert_loudness", "1"));
    }

    private static String getString(String key, String defaultValue) {
        SharedPreferences sharedPreferences = instance.preferences;
        return sharedPreferences != null
                ? sharedPreferences.getString(key, defaultValue) : defaultValue;
    }

    /**
     * Uses the stored security question index, which defaults to 0, so with nothing set it reads
     * "user_ans_0" and returns "".
     */
    public static String getUserAnswer() {
        return getUserAnswerAt(getSecurityQuestion());
    }

    public static String getUserAnswerAt(int index) {
        return getString("user_ans_" + index, "").trim();
    }

    /**
     * Only the first call takes effect, so later contexts are ignored; it must run before the
     * default-store getters return anything but their defaults.
     */
    public static void init(Context context) {
        if (instance.preferences == null) {
            instance.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Copies the int length into the "passcode_length" string key, for example 4 becomes "4".
     */
    public static void syncPasscodeLength() {
        putString("passcode_length", String.valueOf(getPasscodeLength()));
    }

    public static boolean isAlertNotify() {
        return getBoolean("alert_notify", true);
    }

    public static boolean isAppLockEnabled() {
        return getBoolean("applock_state", true);
    }

    public static boolean isAppLockEnabledStored(Context context) {
        return new AppPreferences("Inc_Applock", context)
                .getBoolean("applock_state", true);
    }

    public static boolean isFingerLockEnabled() {
        return getBoolean("fingerlock", false);
    }
}
