/*
 * Builds the app-lock settings screen from the pref_general resource and attaches a listener to
 * each preference. Each listener writes AppSettings, asks LockService to reset, or sends a
 * broadcast 500 ms later. A choice that needs a secret not yet stored (a pattern, or a passcode of
 * the chosen length) returns false to veto the change and starts SetLockActivity with request code
 * 2 or 3; onActivityResult then re-applies what was stored. Uninstall protection turns
 * device-admin activation on and off through request code 47. onCreate must finish before any
 * listener fires, since it sets the policy fields those listeners read.
 */
package com.apps.applockIND.ui.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.apps.applockIND.R;
import com.apps.applockIND.fingerprint.FingerprintUtils;
import com.apps.applockIND.helper.AppList;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.helper.DeviceUtils;
import com.apps.applockIND.receiver.DeviceAdminReceiver;
import com.apps.applockIND.receiver.LockDisabledReceiver;
import com.apps.applockIND.service.LockService;
import com.apps.applockIND.service.OverlayService;
import com.apps.applockIND.ui.activity.SetLockActivity;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Set in onCreate; null until then, so AdminChangeListener and the uninstall click handler
     * depend on onCreate having run.
     */
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;


    /**
     * Opens SetLockActivity with request code 1, which onActivityResult has no branch for.
     * Returning false lets the preference's default click handling still run.
     */
    class ChangeLockClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            startActivityForResult(SetLockActivity.createIntent(getActivity()), 1);
            return false;
        }
    }

    class PasscodeShuffleListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Preference change callbacks run before the new value is persisted, so the reset is
            // posted 500 ms later to let LockService see the stored shuffle setting. Returning
            // true accepts the change.
            new Handler().postDelayed(new LockServiceRestartRunnable(), 500);
            return true;
        }

        class LockServiceRestartRunnable implements Runnable {

            @Override
            public void run() {
                LockService.sendReset(getActivity());
            }
        }
    }

    class LockStateChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The switch hands over a Boolean; toString plus Boolean.valueOf turns it back into a
            // boolean. The delayed broadcast reports AppSettings.isAppLockEnabled(), not this
            // notification value.
            AppSettings.setShowNotification(getActivity(), Boolean.valueOf(newValue.toString()));
            new Handler().postDelayed(new LockStateBroadcastRunnable(), 500);
            return true;
        }

        class LockStateBroadcastRunnable implements Runnable {

            @Override
            public void run() {
                // setPackage limits delivery to receivers inside this app's own package.
                getActivity().sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED")
                        .putExtra("state", AppSettings.isAppLockEnabled())
                        .setPackage(getActivity().getPackageName()));
            }
        }
    }

    class AnswerClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            showAnswerDialog(getActivity(), AppSettings.getSecurityQuestion());
            return false;
        }
    }

    class AppLockStateListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, final Object value) {
            // The new on/off value goes to OverlayService and AppSettings at once; the broadcast
            // posted 500 ms later carries that same value as its state extra.
            OverlayService.setLockEnabled(getActivity(), Boolean.valueOf(value.toString()));
            AppSettings.setAppLockState(getActivity(), Boolean.valueOf(value.toString()));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getActivity().sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED")
                            .putExtra("state", Boolean.valueOf(value.toString())));
                }
            }, 500);

            // Turning the lock on while AppList.hasUsageStatsPermission reports false shows
            // LockDisabledReceiver's warning.
            if (value.toString().equals("true") && !AppList.hasUsageStatsPermission(getActivity()))
                LockDisabledReceiver.showNotification(getActivity());

            return true;
        }
    }

    class AdminChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean status = Boolean.valueOf(newValue.toString());
            // Turning protection on without an active admin opens the system screen to add
            // DeviceAdminReceiver. It returns false so the switch stays off until onActivityResult
            // (code 47) sets it from the real admin state.
            if (status == true && !devicePolicyManager.isAdminActive(adminComponent)) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                startActivityForResult(intent, 47);
                return false;
            }

            // Turning it off while the admin is active removes the admin and accepts the change.
            // Any other combination returns false and leaves the switch as it was.
            if ((devicePolicyManager.isAdminActive(adminComponent) && status == false)) {
                devicePolicyManager.removeActiveAdmin(adminComponent);
                return true;
            }
            return false;
        }
    }

    /**
     * One shared instance is registered on several list preferences. initPreference and
     * onActivityResult also call it directly with stored values to refresh summaries and dependent
     * preferences.
     */
    class SettingsChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                // The summary is the human-readable entry label. A value that matches no entry
                // gives index -1 and the summary "None".
                CharSequence summary = prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : "None";

                // Index 0 pairs with getPattern and mode 0, index 1 with getPasscode and mode 1.
                // If the matching secret is null, the change is vetoed and setup starts with
                // request code 2. During initPreference in onCreate this can launch
                // SetLockActivity straight away.
                if (preference.getKey().equals("lock_type")) {

                    if (prefIndex == 1 && AppSettings.getPasscode() == null) {
                        startActivityForResult(SetLockActivity.createIntentWithMode(getActivity(), 1), 2);
                        return false;
                    } else if (prefIndex == 0 && AppSettings.getPattern() == null) {
                        startActivityForResult(SetLockActivity.createIntentWithMode(getActivity(), 0), 2);
                        return false;
                    } else {
                        findPreference("change_lock").setSummary(getString(R.string.pref_description_change_lock, summary.toString()));
                        findPreference("steath_pattern").setEnabled(prefIndex == 0);
                        findPreference("passcode_length").setEnabled(prefIndex == 1);
                        findPreference("suffle_passcode").setEnabled(prefIndex == 1);
                    }

                    // LockService is reset only when the chosen index differs from the stored lock
                    // type, so re-applying the current value does nothing.
                    if(prefIndex != AppSettings.getLockType())
                        LockService.sendReset(getActivity());


                } else if (preference.getKey().equals("passcode_length")) {
                    // list index 0 stands for a 4-digit passcode
                    int passcodeLength = prefIndex + 4;
                    // For example, index 2 gives 6 digits. If no 6-digit passcode is stored and
                    // the lock type is 1, the change is vetoed and SetLockActivity is asked for
                    // that length with request code 3.
                    if (AppSettings.getPasscodeForLength(passcodeLength) == null && AppSettings.getLockType() == 1) {
                        startActivityForResult(SetLockActivity.createIntentWithNumber(getActivity(), passcodeLength), 3);
                        return false;
                    }
                    if(passcodeLength != AppSettings.getPasscodeLength())
                        LockService.sendReset(getActivity());

                    // This also runs from initPreference at startup, which writes back the length
                    // derived from the stored list value.
                    AppSettings.setPasscodeLength(passcodeLength);

                } else if (preference.getKey().equals("sequestion")) {
                    // Picking a question that has no saved answer opens the answer dialog and
                    // vetoes the change. Saving that dialog then selects the question itself (see
                    // showAnswerDialog).
                    String answer = AppSettings.getUserAnswerAt(prefIndex);
                    Preference answerPreference = findPreference("user_answer_pop");

                    if (answer == null || answer.isEmpty()) {
                        showAnswerDialog(getActivity(), prefIndex);
                        return false;
                    } else
                        answerPreference.setSummary(answer);

                } else if (preference.getKey().equals("relock_timeout")) {
                    // The stored timeout is turned into a string by concatenation, so it can be
                    // compared with the entry value text. The save and the delayed broadcast
                    // happen only when the text differs.
                    String prevTimeout = AppSettings.getRelockTimeout(getActivity()) + "";
                    String currentTimeout = listPreference.getEntryValues()[prefIndex].toString();
                    if (!prevTimeout.equals(currentTimeout)) {
                        AppSettings.setRelockTimeout(getActivity(), currentTimeout);
                        new Handler().postDelayed(new RelockBroadcastRunnable(), 500);
                    }
                }

                // Reached only by branches that did not veto, so a rejected choice keeps its old
                // summary.
                preference.setSummary(summary);

            } else preference.setSummary(stringValue);
            return true;
        }

        class RelockBroadcastRunnable implements Runnable {

            @Override
            public void run() {
                getActivity().sendBroadcast(new Intent("ACTION_RELOCK_VALUE_CHANGED")
                        .setPackage(getActivity().getPackageName()));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is set from the actual admin state whatever the result code, so a cancelled
        // system dialog leaves it off.
        if (requestCode == 47) {
            SwitchPreference adminStatus = (SwitchPreference) findPreference("uninstall_protection");
            adminStatus.setChecked(devicePolicyManager.isAdminActive(adminComponent));
        } else if (requestCode == 3) {
            ListPreference passcodeLength = (ListPreference) findPreference("passcode_length");
            if (resultCode == Activity.RESULT_OK) {
                // This maps the stored length back to a list index, e.g. 6 gives 2. A negative
                // index falls back to the "4 Digit" label. If setup is cancelled,
                // AppSettings.syncPasscodeLength() runs instead.
                int passcodeLengthIndex = AppSettings.getPasscodeLength() - 4;
                passcodeLength.setValueIndex(passcodeLengthIndex);
                passcodeLength.setSummary(passcodeLengthIndex >= 0 ? passcodeLength.getEntries()[passcodeLengthIndex] : "4 Digit");
                LockService.sendReset(getActivity());
            } else AppSettings.syncPasscodeLength();

        } else if (requestCode == 2) {
            ListPreference lockType = (ListPreference) findPreference("lock_type");

            if (resultCode == Activity.RESULT_OK) {
                // setValueIndex persists the new type. The listener is then rerun with the
                // persisted string to update the change_lock summary and the enabled state of the
                // pattern and passcode options. On cancel nothing changes, because the original
                // change was vetoed.
                lockType.setValueIndex(AppSettings.getLockType());
                changeListener.onPreferenceChange(lockType, PreferenceManager.getDefaultSharedPreferences(
                        lockType.getContext()).getString(lockType.getKey(), ""));
            }
        }
    }

    /**
     * A single listener instance, shared by initPreference and onActivityResult.
     */
    private Preference.OnPreferenceChangeListener changeListener = new SettingsChangeListener();

    /**
     * The listener is registered and then invoked once with the stored string, or "" if the key is
     * missing, so summaries and side effects match saved settings when the screen opens.
     */
    private void initPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);
        changeListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(
                preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * questionId indexes both the titles array and the stored answers. The dialog is the only path
     * that sets an answer from this screen.
     */
    private void showAnswerDialog(Activity activity, final int questionId) {
        final String[] titles = activity.getResources().getStringArray(R.array.pref_questions_list_titles);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(titles[questionId]);
        final View view = activity.getLayoutInflater().inflate(R.layout.layout_edit, null);
        dialogBuilder.setView(view);

        final EditText answerField = (EditText) view.findViewById(R.id.et_answer);
        final String currentAnswer = AppSettings.getUserAnswerAt(questionId);
        answerField.setText(currentAnswer);

        dialogBuilder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String currentAnswerText = answerField.getText().toString().trim();


                AppSettings.setUserAnswer(currentAnswerText, questionId);
                // When no answer existed before, saving also makes this question the selected one,
                // updating the sequestion list value and its summary. This completes a selection
                // that SettingsChangeListener vetoed.
                if (currentAnswer.isEmpty()) {
                    AppSettings.setSecurityQuestion(questionId);
                    ((ListPreference) findPreference("sequestion")).setValueIndex(questionId);
                    findPreference("sequestion").setSummary(titles[questionId]);
                }
                findPreference("user_answer_pop").setSummary(currentAnswerText);
                dialogInterface.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.btn_cancel, null);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Save starts disabled unless an answer is already stored. After that it is
                // enabled whenever the field is non-empty.
                if(dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {

                    final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setEnabled(currentAnswer != null && !currentAnswer.isEmpty());
                    answerField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s != null) button.setEnabled(!s.toString().isEmpty());
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                }
            }
        });
        dialog.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference tree must be loaded before any findPreference call below.
        addPreferencesFromResource(R.xml.pref_general);
        initPreference(findPreference("relock_timeout"));
        initPreference(findPreference("sequestion"));
        initPreference(findPreference("alert_loudness"));
        initPreference(findPreference("alert_attempt"));
        initPreference(findPreference("alert_time"));
        initPreference(findPreference("intruder_attempt"));

        // The fingerlock preference is touched only when fingerprint hardware is present and has
        // enrolled prints. Its default and enabled state come from
        // AppSettings.isFingerprintAvailable, and any exception while setting it is swallowed.
        FingerprintUtils.init(getActivity());
         if (getActivity() instanceof Activity && FingerprintUtils.isAvailable() && FingerprintUtils.hasFingerprints()) {
            boolean fingerprintAvailable = AppSettings.isFingerprintAvailable(getActivity());
            try {
                Preference pref = findPreference("fingerlock");
                pref.setDefaultValue(fingerprintAvailable);
                pref.setEnabled(fingerprintAvailable);
            } catch (Exception e) {
            }
        }

        findPreference("applock_state").setOnPreferenceChangeListener(new AppLockStateListener());

        findPreference("suffle_passcode").setOnPreferenceChangeListener(new PasscodeShuffleListener());

        // These two are initialised last. The lock_type pass enables or disables steath_pattern,
        // passcode_length and suffle_passcode, and the passcode_length pass stores the derived
        // length.
        initPreference(findPreference("lock_type"));
        initPreference(findPreference("passcode_length"));


        findPreference("change_lock").setOnPreferenceClickListener(new ChangeLockClickListener());

        Preference answerPref = findPreference("user_answer_pop");
        // The answer row shows the current answer, and clicking it opens the dialog for the
        // currently selected question.
        answerPref.setSummary(AppSettings.getUserAnswer());
        answerPref.setOnPreferenceClickListener(new AnswerClickListener());

        // Below Android N only, the notification switch gets a vendor-specific default and
        // off-text plus LockStateChangeListener. On newer versions it gets no listener here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            SwitchPreference notificationState = (SwitchPreference) findPreference("show_notification");
            notificationState.setDefaultValue(DeviceUtils.isSpecialVendor());
            notificationState.setSwitchTextOff(DeviceUtils.isSpecialVendor() ? R.string.pref_desc_show_notification_huawei : R.string.pref_desc_show_notification_off);

            notificationState.setOnPreferenceChangeListener(new LockStateChangeListener());
        }
        // These must be set before the uninstall-protection switch is read or changed, because its
        // listener and the uninstall handler both use them.
        devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(getActivity(), DeviceAdminReceiver.class);
        final SwitchPreference uninstallProtection = (SwitchPreference) findPreference("uninstall_protection");
        uninstallProtection.setChecked(devicePolicyManager.isAdminActive(adminComponent));
        uninstallProtection.setOnPreferenceChangeListener(new AdminChangeListener());

        // An active device admin app cannot be uninstalled, so the admin is removed and the switch
        // cleared before the system uninstall screen opens for this package. Exceptions are
        // ignored, and false is returned.
        findPreference("uninstall_applock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    if (devicePolicyManager.isAdminActive(adminComponent)) {
                        devicePolicyManager.removeActiveAdmin(adminComponent);
                        uninstallProtection.setChecked(false);
                    }

                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
                    uninstallIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(uninstallIntent);
                } catch (Exception ignored) {
                }
                return false;
            }
        });
    }
}
