/*
 * Shows the security question for recovering a forgotten pattern or passcode and checks the typed
 * answer. initViews looks up the question title by the stored question number and wires up the
 * buttons. The reset button stays disabled until the answer field has text. A tap compares the
 * trimmed answer with the saved one and either notifies the listener or shows an error. setMode
 * chooses the lock-type wording and gives every view one theme color.
 */
package com.apps.applockIND.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.theme.LockThemeConfig;

import org.json.JSONObject;

public class RecoverView extends FrameLayout {
	private TextView questionView;
	private EditText answerInput;
	private Button resetButton;
	private Button cancelButton;
	private RecoverListener listener;

	public RecoverView(Context context) {
		super(context);
		initViews();
	}

	// Flips the brightness of the color and lowers its saturation
	public static int contrastColor(int color) {
		float[] hsv = new float[3];
		int red, green, blue;
		red = Color.red(color);
		green = Color.green(color);
		blue = Color.blue(color);
		Color.RGBToHSV(red, green, blue, hsv);
		// For example, a dark color with value 0.2 gets 0.7 and a light one with 0.9 gets 0.3. A
		// saturation of 1.0 becomes 0.2, and HSVToColor returns a fully opaque color whatever the
		// input alpha was.
		if (hsv[2] < 0.5) {
			hsv[2] = 0.7f;
		} else {
			hsv[2] = 0.3f;
		}
		hsv[1] = hsv[1] * 0.2f;
		return Color.HSVToColor(hsv);
	}

	private void initViews() {
		addView(LayoutInflater.from(getContext()).inflate(
				R.layout.layout_forget_recover, this, false));
		questionView = (TextView) findViewById(R.id.tv_question);
		// The stored question number indexes the titles array directly, so it must lie inside the
		// array's bounds.
		questionView.setText(getResources().getStringArray(
				R.array.pref_questions_list_titles)[AppSettings
				.getSecurityQuestion()]);
		answerInput = (EditText) findViewById(R.id.et_answer);
		resetButton = (Button) findViewById(R.id.fab_reset);
		cancelButton = (Button) findViewById(R.id.fab_cancel);
		// Stays disabled until AnswerWatcher sees at least one character.
		resetButton.setEnabled(false);
		cancelButton.setOnClickListener(new CancelClickListener());
		resetButton.setOnClickListener(new ResetClickListener());
		answerInput.addTextChangedListener(new AnswerWatcher());
	}

	public void setListener(RecoverListener listener) {
		this.listener = listener;
	}

	/**
	 * Mode 0 names the pattern lock type in the button, title and subtitle; any other value names
	 * the passcode.
	 */
	public void setMode(int mode) {
		TextView titleView = (TextView) findViewById(R.id.title);
		TextView subtitleView = (TextView) findViewById(R.id.subtitle);
		resetButton.setText(getResources().getString(
				R.string.title_reset,
				getResources().getString(
						mode == 0 ? R.string.locktype_pattern
								: R.string.locktype_passcode)));
		titleView.setText(getResources().getString(
				R.string.recover_title,
				mode == 0 ? getResources().getString(
						R.string.locktype_pattern) : getResources().getString(
						R.string.locktype_passcode)));
		subtitleView.setText(getResources().getString(
				R.string.recover_subtitle,
				mode == 0 ? getResources().getString(
						R.string.locktype_pattern) : getResources().getString(
						R.string.locktype_passcode)));
		JSONObject passcodeStyle = LockThemeConfig.getInstance().getPasscodeStyle();
		// The color is built in steps: a fixed default, replaced by the passcode theme's
		// hint_text_color when a passcode style exists, then passed to getLockCenterTextColor as
		// its fallback.
		int defaultColor = Color.rgb(10, 189, 227);
		if (passcodeStyle != null) {
			defaultColor = LockThemeConfig.getInstance().parseColor(passcodeStyle,
					"hint_text_color", defaultColor);
		}
		int centerTextColor = LockThemeConfig.getInstance().getLockCenterTextColor(
				defaultColor);
		titleView.setTextColor(centerTextColor);
		subtitleView.setTextColor(centerTextColor);
		questionView.setTextColor(centerTextColor);
		answerInput.setTextColor(centerTextColor);
		resetButton.setTextColor(centerTextColor);
		cancelButton.setTextColor(centerTextColor);
		// The answer field's background uses contrastColor so that text typed in the same color
		// stays readable.
		answerInput.setBackgroundColor(contrastColor(centerTextColor));
	}

	public interface RecoverListener {
		void onCancel();

		void onReset();
	}

	class ResetClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// With no listener a tap does nothing, and the answer is not even checked.
			if (listener == null)
				return;
			// Surrounding spaces and letter case are ignored, so "Blue " matches a saved "blue".
			String answer = answerInput.getText().toString().trim();
			if (answer.equalsIgnoreCase(AppSettings.getUserAnswer())) {
				listener.onReset();
			} else {
				answerInput.setError(getContext().getString(
						R.string.wrong_input));
			}
		}
	}

	class CancelClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onCancel();
			}
		}
	}

	class AnswerWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any edit removes the wrong-answer error, and emptying the field disables reset
			// again.
			answerInput.setError(null);
			resetButton.setEnabled(s.length() > 0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
