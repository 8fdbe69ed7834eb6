/*
 * Runs a pattern grid as a small state machine covering two flows. In the setup flow a pattern is
 * drawn, confirmed and stored as a hash (DRAW, then CONFIRM, then CONFIRMCORRECT). In the unlock
 * flow each attempt is hashed and compared with the stored hash (UNLOCK and UnlockWrong). The grid
 * reports finished strokes to onPatternDetected, which chooses the next stage from the current
 * one. setStage then updates the title, input and display mode, and notifies the listener. One
 * shared runnable clears the grid after a delay, and a new stroke cancels it.
 */
package com.apps.applockIND.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.pattern.PatternCodec;
import com.apps.applockIND.pattern.PatternView;
import com.apps.applockIND.theme.LockThemeConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PatternLockView extends FrameLayout implements
		PatternView.OnPatternListener {
	/**
	 * Each stage holds the title shown on entering it and whether the grid takes input.
	 * UnlockWrong's text is never applied by setStage, so the title chosen by onPatternDetected
	 * stays.
	 */
	public enum Stage {
		DRAW(R.string.msg_draw_an_unlock_pattern, true), DRAWTOOSHORT(
				R.string.apmsg_connect_4_dots, true), DRAWVALID(
				R.string.msg_pattern_recorded, false), CONFIRM(
				R.string.msg_redraw_pattern_to_confirm, true), CONFIRMWRONG(
				R.string.msg_try_again, true), CONFIRMCORRECT(
				R.string.msg_your_new_unlock_pattern, false), UNLOCK(
				R.string.msg_draw_pattern_to_unlock, true), UnlockWrong(
				R.string.msg_try_again, false);

		public final int messageRes;
		public final boolean inputEnabled;

		Stage(int messageRes, boolean inputEnabled) {
			this.messageRes = messageRes;
			this.inputEnabled = inputEnabled;
		}
	}

	protected TextView titleView;
	protected PatternView patternView;
	/**
	 * Copy of the first valid drawing during setup. The confirming drawing must equal it, and at
	 * CONFIRMCORRECT it is hashed and stored.
	 */
	private List<PatternView.Cell> pattern;
	/**
	 * Set to 4 in initPatternView, so a 3-cell drawing counts as too short both in setup and at
	 * unlock.
	 */
	private int minLength;
	private Stage stage = Stage.DRAW;
	private PatternLockListener listener;

	public PatternLockView(Context context) {
		super(context);
		init(false);
	}

	public PatternLockView(Context context, boolean forLockScreen) {
		super(context);
		init(forLockScreen);
	}

	private void init(boolean forLockScreen) {
		// The modern layout is used unless forLockScreen is set and the theme style exists. Then
		// pattern_modern decides, and a missing key counts as false.
		boolean isModern = true;
		JSONObject patternStyle = null;
		if (forLockScreen) {
			patternStyle = LockThemeConfig.getInstance().getPatternStyle();
			if (patternStyle != null) {
				isModern = patternStyle.optBoolean("pattern_modern");
			}
		}
		addView(LayoutInflater.from(getContext()).inflate(
				isModern ? R.layout.layout_patternlock_modern
						: R.layout.layout_patternlock, null));
		initPatternView(Stage.DRAW);
		if (patternStyle != null) {
			applyTheme(patternStyle);
		}
	}

	private void initPatternView(Stage step) {
		minLength = 4;
		titleView = (TextView) findViewById(R.id.pattern_lock_title);
		patternView = (PatternView) findViewById(R.id.pattern_view);
		// setStage overwrites this title at once with the message of the starting stage.
		titleView.setText(R.string.msg_draw_pattern_to_unlock);
		patternView.setInStealthMode(false);
		patternView.setHapticFeedbackEnabled(isHapticEnabled());
		patternView.setOnPatternListener(this);
		setStage(step);
	}

	/**
	 * Re-reads the stealth and vibration preferences and clears the grid; call it after those
	 * settings may have changed.
	 */
	public void applySettings() {
		patternView.reset();
		patternView.setInStealthMode(AppSettings.isStealthPattern());
		patternView.setTactileFeedbackEnabled(AppSettings.isVibrationEnabled());
	}

	public void applyTheme(JSONObject patternStyle) {
		Typeface hintFont = LockThemeConfig.getInstance().getPatternHintFont(patternStyle);
		if (hintFont != null) {
			titleView.setTypeface(hintFont);
		}
		titleView.setTextColor(LockThemeConfig.getInstance().parseColor(patternStyle,
				"hint_text_color", Color.rgb(10, 189, 227)));
		patternView.restoreFromJson(patternStyle);
	}

	/**
	 * Every delayed reset posts this same instance, so one removeCallbacks drops whatever is
	 * pending and a new post replaces it instead of adding to it.
	 */
	private final Runnable clearRunnable = new ResetRunnable();

	class ResetRunnable implements Runnable {
		@Override
		public void run() {
			patternView.reset();
			patternView.setDisplayMode(PatternView.DisplayMode.Correct);
			patternView.setInputEnabled(true);
			// Only a failed unlock changes the stage here. After a successful unlock the stage
			// stays UNLOCK and input simply comes back.
			if (stage == Stage.UnlockWrong) {
				setStage(Stage.UNLOCK);
			}
		}
	}

	protected boolean isHapticEnabled() {
		return AppSettings.isVibrationEnabled();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resetAfterConfigChange();
	}

	public void resetAfterConfigChange() {
		applySettings();
		cancelPendingReset();
		patternView.reset();
		patternView.setDisplayMode(PatternView.DisplayMode.Correct);
		patternView.setInputEnabled(true);
		// The cancelled reset would have left a failed unlock; that is done here instead.
		if (stage == Stage.UnlockWrong) {
			setStage(Stage.UNLOCK);
		}
	}

	/**
	 * Some stages move on at once: DRAWVALID moves to CONFIRM and CONFIRMWRONG falls back to DRAW,
	 * so the stage field ends on the later value.
	 */
	public void setStage(Stage step) {
		stage = step;
		if (step != Stage.UnlockWrong) {
			titleView.setText(step.messageRes);
		}
		patternView.setInputEnabled(stage.inputEnabled);
		switch (stage) {
		case DRAW:
			patternView.reset();
			break;
		case DRAWTOOSHORT:
			patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
			showWrongDelayed();
			break;
		case DRAWVALID:
			// The confirm prompt replaces this stage's own title at once, so the user sees the
			// redraw message.
			setStage(Stage.CONFIRM);
			break;
		case CONFIRM:
			patternView.reset();
			break;
		case CONFIRMWRONG:
			patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
			showWrongDelayed();
			// The recursive call sets stage to DRAW, so the listener below is told DRAW, not
			// CONFIRMWRONG, and the user has to draw a new first pattern.
			setStage(Stage.DRAW);
			if (listener != null) {
				listener.onStageChanged(stage);
			}
			break;
		case CONFIRMCORRECT:
			if (pattern != null) {
				// Only the hash is saved; matchesPattern hashes each unlock attempt the same way
				// to compare.
				AppSettings.setPattern(PatternCodec.hashPattern(pattern));
			}
			if (listener != null) {
				listener.onPatternComplete(stage, pattern);
			}
			break;
		case UNLOCK:
			break;
		case UnlockWrong:
			// Input stays disabled during the one-second wait; clearRunnable then re-enables it
			// and returns to UNLOCK.
			delayReset();
			patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
			break;
		}
	}

	public void setListener(PatternLockListener listener) {
		this.listener = listener;
	}

	public void setMessage(String msg) {
		titleView.setText(msg);
	}

	@Override
	public void onPatternStarted() {
		// A new stroke cancels any pending reset so it cannot clear the drawing in progress.
		cancelPendingReset();
		patternView.setDisplayMode(PatternView.DisplayMode.Correct);
	}

	@Override
	public void onPatternDetected(List<PatternView.Cell> pattern) {
		switch (stage) {
		case DRAW:
		case DRAWTOOSHORT:
			// For example, 3 cells with minLength 4 lead to DRAWTOOSHORT, while 4 or more are
			// copied and the flow moves on to confirmation.
			if (pattern.size() < minLength) {
				setStage(Stage.DRAWTOOSHORT);
			} else {
				this.pattern = new ArrayList<>(pattern);
				setStage(Stage.DRAWVALID);
			}
			break;
		case CONFIRM:
		case CONFIRMWRONG:
			// The drawing is compared with List.equals against the copy saved at DRAW; a mismatch
			// goes back to drawing, not to another confirm attempt.
			if (pattern.equals(this.pattern)) {
				setStage(Stage.CONFIRMCORRECT);
			} else {
				setStage(Stage.CONFIRMWRONG);
			}
			break;
		case UNLOCK:
			if (matchesPattern(pattern)) {
				// Input is locked on success, and clearRunnable unlocks it a second later.
				patternView.setInputEnabled(false);
				delayReset();
				notifySuccess(pattern);
			} else {
				// A short attempt only shows the too-short hint. The listener hears of a failure
				// only for attempts of at least minLength cells.
				if (pattern.size() < minLength) {
					titleView.setText(Stage.DRAWTOOSHORT.messageRes);
				} else {
					titleView.setText(R.string.msg_try_again);
					if (listener != null) {
						listener.onStageChanged(Stage.UNLOCK);
					}
				}
				setStage(Stage.UnlockWrong);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPatternCleared() {
		cancelPendingReset();
	}

	@Override
	public void onPatternCellAdded(List<PatternView.Cell> pattern) {
	}

	protected boolean matchesPattern(List<PatternView.Cell> inputPattern) {
		return PatternCodec.hashPattern(inputPattern).equals(
				AppSettings.getPattern());
	}

	protected void notifySuccess(List<PatternView.Cell> inputPattern) {
		if (listener != null) {
			listener.onPatternComplete(stage, inputPattern);
		}
	}

	protected void showWrongDelayed() {
		cancelPendingReset();
		// Setup errors stay on screen for two seconds; unlock results stay for one second through
		// delayReset.
		patternView.postDelayed(clearRunnable, 2000);
	}

	protected void delayReset() {
		cancelPendingReset();
		patternView.postDelayed(clearRunnable, 1000);
	}

	protected void cancelPendingReset() {
		patternView.removeCallbacks(clearRunnable);
	}

	public interface PatternLockListener {
		void onStageChanged(Stage stage);

		void onPatternComplete(Stage stage, List<PatternView.Cell> pattern);
	}
}
