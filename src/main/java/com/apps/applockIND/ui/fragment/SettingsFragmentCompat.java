/*
 * Builds the app-lock settings screen from a preference XML and keeps summaries, dependent options
 * and stored settings in step with the user's choices. One shared change listener serves the list
 * preferences: initPreference runs it once with the stored value to fill summaries, and it runs
 * again on each change. When a chosen lock type, passcode length or security question has no
 * stored secret or answer yet, the listener rejects the change and opens SetLockActivity or an
 * answer dialog; onActivityResult then applies the outcome by request code. Device-admin state
 * backs the uninstall-protection switch and is removed before an uninstall request is sent.
 */
package com.apps.applockIND.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.receiver.DeviceAdminReceiver;
import com.apps.applockIND.service.LockService;
import com.apps.applockIND.service.OverlayService;
import com.apps.applockIND.ui.activity.SetLockActivity;

public class SettingsFragmentCompat extends PreferenceFragmentCompat {

	/**
	 * One instance is shared by every preference set up through initPreference, and
	 * onActivityResult also calls it directly to re-apply a lock type after setup finishes.
	 */
	private Preference.OnPreferenceChangeListener changeListener = new PreferenceChangeListener();
	/**
	 * Set in onCreatePreferences together with adminComponent; every admin check in the listeners
	 * below depends on both being set first.
	 */
	private DevicePolicyManager devicePolicyManager;
	private ComponentName adminComponent;

	@SuppressLint("WrongConstant")


	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.pref_generalcompat);

		// initPreference attaches the shared listener and runs it at once with the stored string,
		// so each summary is filled before the screen shows.
		initPreference(findPreference("relock_timeout"));
		initPreference(findPreference("sequestion"));

		initPreference(findPreference("alert_loudness"));
		initPreference(findPreference("alert_attempt"));
		initPreference(findPreference("alert_time"));
		initPreference(findPreference("intruder_attempt"));
		// These two switches get their own listeners and are not run at creation, so nothing is
		// broadcast just by opening the screen.
		findPreference("applock_state").setOnPreferenceChangeListener(new LockStateChangeListener());
		findPreference("suffle_passcode").setOnPreferenceChangeListener(new PasscodeShuffleListener());
		// Because the listener runs here, a stored lock type with no saved pattern or passcode
		// starts SetLockActivity as soon as the screen is created.
		initPreference(findPreference("lock_type"));
		initPreference(findPreference("passcode_length"));

		findPreference("change_lock").setOnPreferenceClickListener(new ChangeLockClickListener());

		final Preference userAnswerPref = findPreference("user_answer_pop");
		userAnswerPref.setSummary(AppSettings.getUserAnswer());
		userAnswerPref.setOnPreferenceClickListener(new AnswerPopupClickListener());

		devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(getActivity(), DeviceAdminReceiver.class);

		final SwitchPreferenceCompat uninstallSwitch = findPreference("uninstall_protection");
		// The switch mirrors the real device-admin state rather than a stored value, so it stays
		// correct if admin was granted or revoked elsewhere.
		uninstallSwitch.setChecked(devicePolicyManager.isAdminActive(adminComponent));
		uninstallSwitch.setOnPreferenceChangeListener(new AdminToggleListener());

		findPreference("uninstall_applock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Android does not allow an app with an active device admin to be uninstalled,
					// so admin is removed and the switch cleared before the delete request is
					// sent.
					if (devicePolicyManager.isAdminActive(adminComponent)) {
						devicePolicyManager.removeActiveAdmin(adminComponent);
						uninstallSwitch.setChecked(false);
					}
					Intent intent = new Intent(Intent.ACTION_DELETE);
					intent.setData(Uri.parse("package:"+ getActivity().getPackageName()));
					startActivity(intent);
				} catch (Exception e) {
				}
				return false;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 47 comes from AdminToggleListener; the switch is re-read from the actual admin
		// state whether the user granted or refused.
		if (requestCode == 47) {
			((SwitchPreferenceCompat) findPreference("uninstall_protection")).setChecked(devicePolicyManager.isAdminActive(adminComponent));
		} else if (requestCode == 3) {
			// Request 3 comes from passcode-length setup. On success the stored length minus 4
			// gives the list index, for example length 6 gives index 2; a negative index falls
			// back to the "4 Digit" summary.
			ListPreference preference = findPreference("passcode_length");
			if (resultCode == Activity.RESULT_OK) {
				int lengthIndex = AppSettings.getPasscodeLength() - 4;
				preference.setValueIndex(lengthIndex);
				preference.setSummary(lengthIndex >= 0 ? preference.getEntries()[lengthIndex] : "4 Digit");
			} else {
				// When setup is cancelled, the stored length is synced again so it does not keep a
				// length that has no passcode.
				AppSettings.syncPasscodeLength();
			}
		} else if (requestCode == 2) {
			// Request 2 comes from lock-type setup. setValueIndex persists the new value first, so
			// the listener call below reads the new type and updates the dependent options.
			ListPreference preference = findPreference("lock_type");
			if (resultCode == Activity.RESULT_OK) {
				preference.setValueIndex(AppSettings.getLockType());
				changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The preference must exist in the XML, and its stored value is read as a string.
	 */
	private void initPreference(Preference preference) {
		preference.setOnPreferenceChangeListener(changeListener);
		changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	class LockStateChangeListener implements Preference.OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			try {
				// The switch sends a Boolean; toString followed by Boolean.valueOf turns it back
				// into true or false. Any exception is swallowed and the change is still accepted.
				OverlayService.setLockEnabled(getActivity(), Boolean.valueOf(newValue.toString()));
				AppSettings.setAppLockState(getActivity(), Boolean.valueOf(newValue.toString()));
				// The broadcast waits 500 ms and reads AppSettings.isAppLockEnabled() when it
				// runs, so it reports the saved state rather than newValue.
				new Handler().postDelayed(new LockStateBroadcastRunnable(), 500);
			} catch (Exception e) {
			}
			return true;
		}

		class LockStateBroadcastRunnable implements Runnable {

			@Override
			public void run() {
				getActivity().sendBroadcast(new Intent("ACTION_ENABLE_LOCK_STATE_CHANGED")
					.putExtra("state", AppSettings.isAppLockEnabled()));
			}
		}
	}

	class PasscodeShuffleListener implements Preference.OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Returning true lets the framework save the shuffle setting; LockService is reset 500
			// ms later.
			new Handler().postDelayed(new LockRestartRunnable(), 500);
			return true;
		}

		class LockRestartRunnable implements Runnable {

			@Override
			public void run() {
				LockService.sendReset(getActivity());
			}
		}
	}

	class ChangeLockClickListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			startActivityForResult(SetLockActivity.createIntent(getActivity()), 1);
			return false;
		}
	}

	class AnswerPopupClickListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The dialog opens for the currently stored question index, so the answer edited is
			// the one shown in the summary.
			showAnswerDialog(getActivity(), AppSettings.getSecurityQuestion());
			return false;
		}
	}

	class AdminToggleListener implements Preference.OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			// Turning on without admin asks the system and returns false, so the switch stays off
			// until onActivityResult(47) re-reads it. Turning off while admin is active removes it
			// and accepts. Both other cases return false and leave the switch unchanged.
			boolean value = Boolean.valueOf(newValue.toString());
			if (value && !devicePolicyManager.isAdminActive(adminComponent)) {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);

				SettingsFragmentCompat.this.startActivityForResult(intent, 47);
				return false;
			} else if (devicePolicyManager.isAdminActive(adminComponent) && !value) {
				devicePolicyManager.removeActiveAdmin(adminComponent);
				return true;
			}
			return false;
		}
	}

	class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 for a value not in the entries, and the summary then
				// becomes "None".
				int prefIndex = listPreference.findIndexOfValue(stringValue);

				CharSequence summary = prefIndex >= 0
					? listPreference.getEntries()[prefIndex] : "None";

				// Update scene to reflect changes of type
				if (preference.getKey().equals("lock_type")) {
					// Index 1 is passcode and 0 is pattern. If no secret is stored for the chosen
					// type, the change is rejected and setup starts with request code 2.
					if (prefIndex == 1
						&& AppSettings.getPasscode() == null) { // Passcode lock
						// Open set lock activity
						Intent intent = SetLockActivity.createIntentWithMode(
							getActivity(), 1);
						startActivityForResult(intent, 2);
						return false;
					} else if (prefIndex == 0
						&& AppSettings.getPattern() == null) { // Pattern lock
						// Open set lock activity
						Intent intent = SetLockActivity.createIntentWithMode(
							getActivity(), 0);
						startActivityForResult(intent, 2);
						return false;
					}
					// Update Change lock description
					findPreference("change_lock").setSummary(getString(
						R.string.pref_description_change_lock,
						summary.toString()));
					// Update stealth option
					findPreference("steath_pattern")
						.setEnabled(prefIndex == 0);
					// Update passcode options
					findPreference("passcode_length")
						.setEnabled(prefIndex == 1);
					findPreference("suffle_passcode")
						.setEnabled(prefIndex == 1);
					// A reset is sent only when the chosen index differs from the stored lock
					// type.
					if (prefIndex != AppSettings.getLockType()) {
						LockService.sendReset(getActivity());
					}
				}
				// Update passcode length
				else if (preference.getKey().equals("passcode_length")) {
					// The list index becomes a digit count: index 0 gives 4 and index 2 gives 6.
					// Setup with request code 3 is needed only under passcode lock when no
					// passcode of that length exists.
					prefIndex = 4 + prefIndex;
					if (AppSettings.getPasscodeForLength(prefIndex) == null
						&& AppSettings.getLockType() == 1) {
						Intent intent = SetLockActivity.createIntentWithNumber(
							getActivity(), prefIndex);
						startActivityForResult(intent, 3);
						return false;
					} else {
						if (prefIndex != AppSettings.getPasscodeLength()) {
							LockService.sendReset(getActivity());
						}
						AppSettings.setPasscodeLength(prefIndex);
					}
				}
				// Update security question
				else if (preference.getKey().equals("sequestion")) {
					// An empty answer means the question has no answer yet, so the change is
					// rejected and the dialog's Save selects the question instead.
					String answer = AppSettings.getUserAnswerAt(prefIndex);
					Preference answerPref = findPreference("user_answer_pop");
					if (answer.isEmpty()) {
						showAnswerDialog(getActivity(), prefIndex);
						return false;
					} else {
						answerPref.setSummary(answer);
					}
				}
				// Update relock period
				else if (preference.getKey().equals("relock_timeout")) {
					// The stored timeout is turned into a string so it can be compared with the
					// entry value. Only a different value is saved and then announced 500 ms
					// later.
					final String currentTimeout = "" + AppSettings
						.getRelockTimeout(getActivity());
					String timeout = listPreference.getEntryValues()[prefIndex].toString();
					if (!currentTimeout.equals(timeout)) {
						AppSettings.setRelockTimeout(getActivity(), timeout);
						// Announce the new timeout
						new Handler().postDelayed(new RelockBroadcastRunnable(), 500);
					}
				}
				// Set the summary to reflect the new value.
				preference.setSummary(summary);
			} else {
				// Preferences that are not lists show their raw string value.
				preference.setSummary(stringValue);
			}
			return true;
		}

		class RelockBroadcastRunnable implements Runnable {

			@Override
			public void run() {
				// setPackage limits delivery to receivers in this app.
				getActivity().sendBroadcast(new Intent("ACTION_RELOCK_VALUE_CHANGED")
					.setPackage(getActivity().getPackageName()));
			}
		}
	}

	/**
	 * position indexes both the question titles array and the stored answers. Save trims the text,
	 * and if no answer existed before, it also selects that question.
	 */
	private void showAnswerDialog(Activity activity,
							   final int position) {
		final String[] questions = activity.getResources().getStringArray(
			R.array.pref_questions_list_titles);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(questions[position]);

		View view = activity.getLayoutInflater().inflate(
			R.layout.layout_edit, null);
		builder.setView(view);

		final EditText editText = (EditText) view.findViewById(
			R.id.et_answer);

		final String answer = AppSettings.getUserAnswerAt(position);
		editText.setText(answer);

		builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = editText.getText().toString().trim();
				AppSettings.setUserAnswer(value, position);
				// answer was captured when the dialog was built; empty means this dialog came from
				// a rejected question change.
				if (answer.isEmpty()) {
					AppSettings.setSecurityQuestion(position);
					((ListPreference) findPreference("sequestion")).setValueIndex(position);
					findPreference("sequestion").setSummary(questions[position]);
				}
				findPreference("user_answer_pop").setSummary(value);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
		final AlertDialog dialog = builder.create();
		// Dialog buttons exist only once the dialog is shown, so the Save button is enabled here.
		// It starts enabled only when an answer is already stored and then follows whether the
		// text is empty.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				if(dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null){
					final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					button.setEnabled(answer != null && !answer.isEmpty());

					editText.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
							if(charSequence != null){
								button.setEnabled(!charSequence.toString().isEmpty());
							}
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

}
