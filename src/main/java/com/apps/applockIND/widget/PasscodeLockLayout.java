/*
 * Runs a passcode pad with a row of up to eight indicator dots through create, confirm and verify
 * flows. setupPad sets the mode, shows as many dots as the given length, and installs a
 * PasscodeLayout listener. That listener lights dots as digits arrive and, once the input reaches
 * the length, moves the flow on: create keeps the first entry and slides to confirm, confirm saves
 * through AppSettings or restarts creation on a mismatch, and verify compares against the stored
 * passcode. Slide and shake animations chain through the inner listeners, which restore the title
 * and clear input and dots. Dot looks come from theme JSON through applyTheme, or from fixed
 * colours.
 */
package com.apps.applockIND.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.applockIND.R;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.theme.LockThemeConfig;

import org.json.JSONObject;

public class PasscodeLockLayout extends LinearLayout {
    /**
     * Order matters: a passcode of length n uses the first n ids, and updateDots lights them from
     * left to right.
     */
    private static int[] dotIds = {R.id.passcode_dot1, R.id.passcode_dot2, R.id.passcode_dot3, R.id.passcode_dot4, R.id.passcode_dot5, R.id.passcode_dot6, R.id.passcode_dot7, R.id.passcode_dot8};
    private boolean inputReady;
    private PasscodeListener listener;
    private PasscodeMode mode;
    private PasscodeLayout passcodeLayout;
    private TextView titleView;
    /**
     * Holds the entry from the create step until the confirm step compares against it. It stays
     * empty until the first full-length entry.
     */
    private String firstPasscode = "";

    public enum PasscodeMode {
        MODE_CREATE(R.string.passcode_title_create),
        MODE_CONFIRM(R.string.passcode_title_confirm),
        MODE_VERIFY(R.string.passcode_title_verify);

        int titleResId;

        PasscodeMode(int titleResId) {
            this.titleResId = titleResId;
        }
    }

    public PasscodeLockLayout(Context context, boolean forLockScreen) {
        super(context);
        // MODE_VERIFY is only an initial value: setupLayout calls restartWithMode(MODE_CREATE), so
        // every new layout starts in create mode with the create title. Callers switch modes
        // through restartWithMode or reset.
        this.mode = PasscodeMode.MODE_VERIFY;
        setupLayout(forLockScreen);
    }

    public PasscodeLockLayout(Context context) {
        super(context);
        this.mode = PasscodeMode.MODE_VERIFY;
        setupLayout(false);
    }

    public PasscodeLockLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mode = PasscodeMode.MODE_VERIFY;
        setupLayout(false);
    }

    private void slideInDots() {
        // All dots are cleared before the row slides in from one parent width to the right.
        updateDots(0);
        Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(400);
        // When the slide finishes, the listener restores the mode title and clears the pad input.
        translateAnimation.setAnimationListener(new SlideInAnimationListener());
        findViewById(R.id.passcode_dot_parent).clearAnimation();
        findViewById(R.id.passcode_dot_parent).startAnimation(translateAnimation);
    }

    private void slideOutDots() {
        // Moves the row one parent width to the left over 400 ms. The end listener then calls
        // slideInDots, so a full out-and-in transition takes 800 ms.
        Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(400);
        translateAnimation.setAnimationListener(new SlideOutAnimationListener());
        findViewById(R.id.passcode_dot_parent).clearAnimation();
        findViewById(R.id.passcode_dot_parent).startAnimation(translateAnimation);
    }

    private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        // Sizes are truncated to int, for example 45 × 45 at 0.6 gives 27 × 27.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
        // The source bitmap is recycled, so callers must use only the returned bitmap afterwards.
        bitmap.recycle();
        return scaled;
    }

    private void setupLayout(boolean forLockScreen) {
        // Inflated without attaching and then added, so the findViewById calls below find the
        // inflated children.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_passcodelock, this, false));
        this.passcodeLayout = (PasscodeLayout) findViewById(R.id.passcode_layout);
        this.titleView = (TextView) findViewById(R.id.passcode_lock_title);
        restartWithMode(PasscodeMode.MODE_CREATE);
        // Shuffling and theming apply only to the lock-screen variant.
        if (forLockScreen) {
            boolean isShufflePasscode = AppSettings.isShufflePasscode();
            if (isShufflePasscode) {
                this.passcodeLayout.shuffleDigits(isShufflePasscode);
            }
            JSONObject passcodeStyle = LockThemeConfig.getInstance().getPasscodeStyle();
            if (passcodeStyle != null) {
                this.passcodeLayout.applyConfig(passcodeStyle);
                applyTheme(passcodeStyle);
                // applyTheme already set the dot look, so returning here skips the default dot
                // colours below.
                return;
            }
            if (isShufflePasscode) {
                this.passcodeLayout.setCircleBackground(-13882324, -8882056);
            }
        }
        setDotColors(-8882056, Color.rgb(10, 189, 227));
    }

    private void performKeyHaptic() {
        if (AppSettings.isVibrationEnabled()) {
            // These flags make the haptic ignore both view and system settings, so only the app's
            // own vibration setting decides.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    // Selects the next dot when the count grows, clears dots past the count
    private void updateDots(int count) {
        // Walks the dots in order and stops at the first unlit dot below count. Example: with dots
        // 0 and 1 lit, count 3 skips them and lights dot 2. With count 0, every lit dot is turned
        // off and its animation cleared. Because the walk stops at the first newly lit dot, a jump
        // of more than one lights only one dot per call.
        int index = 0;
        while (true) {
            if (index >= dotIds.length) {
                break;
            }
            View dotView = findViewById(dotIds[index]);
            if (!dotView.isSelected() && index < count) {
                dotView.setSelected(true);
                break;
            }
            if (dotView.isSelected() && index >= count) {
                dotView.setSelected(false);
                dotView.clearAnimation();
            }
            index++;
        }
        // Haptics fire on any non-zero count, deletions included, but not on a full clear.
        if (count > 0) {
            performKeyHaptic();
        }
    }

    private void shakeDots() {
        // Offsets are in pixels and shrink toward 0 over 800 ms. The listener resets the title,
        // input and dots on end or cancel.
        ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.passcode_dot_parent), "translationX", new float[]{0.0f, 30.0f, -28.0f, 25.0f, -25.0f, 15.0f, -15.0f, 6.0f, -6.0f, 0.0f}).setDuration(800);
        animator.addListener(new ShakeAnimatorListener());
        animator.start();
    }

    public void applyTheme(JSONObject passcodeStyle) {
        Typeface passcodeHintFont = LockThemeConfig.getInstance().getPasscodeHintFont(passcodeStyle);
        if (passcodeHintFont != null) {
            this.titleView.setTypeface(passcodeHintFont);
        }
        // The rgb(10, 189, 227) fallback is passed as the default when the style lacks
        // hint_text_color.
        this.titleView.setTextColor(LockThemeConfig.getInstance().parseColor(passcodeStyle, "hint_text_color", Color.rgb(10, 189, 227)));
        JSONObject dotStyle = passcodeStyle.optJSONObject("passcode_dot");
        if (dotStyle != null) {
            // Image mode is used when passcode_dot_color_mode is false or absent. It needs both
            // bitmaps; if either is missing, it falls through to colour mode below.
            if (!dotStyle.optBoolean("passcode_dot_color_mode")) {
                Bitmap normalBitmap = LockThemeConfig.getInstance().getBitmap(dotStyle.optString("passcode_dot_image_normal", null));
                Bitmap selectedBitmap = LockThemeConfig.getInstance().getBitmap(dotStyle.optString("passcode_dot_image_press", null));
                // For passcode lengths of 7 or 8, both bitmaps are scaled to 60%.
                if (AppSettings.getPasscodeLength() > 6 && normalBitmap != null && selectedBitmap != null) {
                    normalBitmap = scaleBitmap(normalBitmap, 0.6f);
                    selectedBitmap = scaleBitmap(selectedBitmap, 0.6f);
                }
                if (!(normalBitmap == null || selectedBitmap == null)) {
                    setDotBitmaps(normalBitmap, selectedBitmap);
                    return;
                }
            }
            setDotColors(LockThemeConfig.getInstance().parseColor(dotStyle, "passcode_dot_color_normal", -8882056), LockThemeConfig.getInstance().parseColor(dotStyle, "passcode_dot_color_press", Color.rgb(10, 189, 227)));
        }
    }

    public void restartWithMode(PasscodeMode passcodeMode) {
        // The dot count always comes from the stored passcode length.
        setupPad(passcodeMode, AppSettings.getPasscodeLength());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @SuppressLint("WrongConstant")
    public void setupPad(PasscodeMode passcodeMode, final int length) {
        setNewMode(passcodeMode);
        // Read once per setupPad, so verify mode compares against the passcode stored at setup
        // time. A newly saved passcode needs another setupPad before it is checked.
        final String passcode = AppSettings.getPasscode();
        // Example: for length 4, dots 1–4 are shown and dots 5–8 are hidden. Length 8 takes the
        // branch below and shows all eight.
        if (length < dotIds.length) {
            int index = 0;
            while (true) {
                if (index >= dotIds.length) {
                    break;
                }
                if (index >= length) {
                    findViewById(dotIds[index]).setVisibility(View.GONE);
                } else {
                    findViewById(dotIds[index]).setVisibility(View.VISIBLE);
                }
                index++;
            }
        }
        if (length == 8) {
            for (int dotId : dotIds) {
                findViewById(dotId).setVisibility(View.VISIBLE);
            }
        }
        this.passcodeLayout.setPadButtonListener(new PasscodeLayout.PadButtonListener() {
            @Override
            public void onCancel() {
                PasscodeLockLayout.this.updateDots(0);
                if (PasscodeLockLayout.this.listener != null) {
                    PasscodeLockLayout.this.listener.onCancel();
                }
            }

            @Override
            public void onInputChanged(String input) {
                // With no listener set, input is ignored entirely: no dots light and no check
                // runs.
                if (PasscodeLockLayout.this.listener != null) {
                    PasscodeLockLayout.this.updateDots(input.length());
                    // The flow moves on only when the input reaches exactly the configured length.
                    if (length != input.length()) {
                        return;
                    }
                    if (PasscodeLockLayout.this.mode == PasscodeMode.MODE_CREATE) {
                        PasscodeLockLayout.this.firstPasscode = input;
                        // setNewMode switches the title to the confirm prompt. The slide that
                        // follows clears the input for the second entry.
                        PasscodeLockLayout.this.setNewMode(PasscodeMode.MODE_CONFIRM);
                        PasscodeLockLayout.this.slideOutDots();
                    } else if (PasscodeLockLayout.this.mode == PasscodeMode.MODE_CONFIRM) {
                        if (!PasscodeLockLayout.this.firstPasscode.equals(input)) {
                            // On a mismatch, creation restarts: the mode returns to create, input
                            // is cleared and the dots slide. The wrong-confirm title set next
                            // stays only until the slide-in ends and restores the mode title.
                            PasscodeLockLayout.this.restartCreateMode(length);
                            PasscodeLockLayout.this.titleView.setText(R.string.passcode_title_confirm_wrong);
                            return;
                        }
                        AppSettings.savePasscode(input, length);
                        PasscodeLockLayout.this.listener.onSuccess(PasscodeLockLayout.this.mode);
                    } else if (PasscodeLockLayout.this.mode == PasscodeMode.MODE_VERIFY && passcode != null) {
                        if (passcode.equals(input)) {
                            PasscodeLockLayout.this.listener.onSuccess(PasscodeLockLayout.this.mode);
                        } else {
                            PasscodeLockLayout.this.titleView.setText(R.string.passcode_title_verify_wrong);
                            PasscodeLockLayout.this.listener.onWrongPasscode(PasscodeLockLayout.this.mode);
                            // When the shake ends, the input and dots are cleared and the mode
                            // title returns in place of the wrong-passcode text.
                            PasscodeLockLayout.this.shakeDots();
                        }
                    }
                }
            }

            @Override
            public int getMaxLength() {
                // Tells PasscodeLayout the longest input to accept.
                return length;
            }
        });
    }

    public void setEnable(boolean enabled) {
        this.passcodeLayout.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the pad is enabled or disabled. super is not called, so this layout's own enabled
        // flag never changes.
        this.passcodeLayout.setEnabled(enabled);
    }

    public void setListener(PasscodeListener passcodeListener) {
        this.listener = passcodeListener;
    }

    public void setMessage(String message) {
        this.titleView.setText(message);
    }

    public void setNewMode(PasscodeMode passcodeMode) {
        // The title is rewritten only when the mode changes, which is why reset sets it
        // explicitly.
        if (this.mode != passcodeMode) {
            this.mode = passcodeMode;
            if (findViewById(R.id.passcode_lock_title) != null) {
                this.titleView.setText(passcodeMode.titleResId);
            }
        }
    }

    @SuppressLint("WrongConstant")
    public void setTextView(TextView textView) {
        // The built-in title is hidden but keeps its space. All later title updates go to the
        // given view.
        this.titleView.setVisibility(View.INVISIBLE);
        this.titleView = textView;
    }

    public void reset() {
        // Shows the current mode's title first. restartWithMode then switches to verify, and
        // setNewMode updates the title again only if the mode was different.
        this.titleView.setText(this.mode.titleResId);
        this.passcodeLayout.clearInput(false);
        updateDots(0);
        restartWithMode(PasscodeMode.MODE_VERIFY);
    }

    public void setDotColors(int normalColor, int selectedColor) {
        // 2 dp in pixels, for example 6 px at density 3. The unlit oval is inset by this on every
        // side, so it draws smaller than the lit one.
        int inset = (int) (getResources().getDisplayMetrics().density * 2.0f);
        ShapeDrawable normalOval = new ShapeDrawable();
        normalOval.setShape(new OvalShape());
        normalOval.getPaint().setColor(normalColor);
        LayerDrawable normalLayer = new LayerDrawable(new Drawable[]{normalOval});
        normalLayer.setLayerInset(0, inset, inset, inset, inset);
        ShapeDrawable selectedOval = new ShapeDrawable();
        selectedOval.setShape(new OvalShape());
        selectedOval.getPaint().setColor(selectedColor);
        setDotDrawables(normalLayer, selectedOval);
    }

    public void setDotBitmaps(Bitmap normalBitmap, Bitmap selectedBitmap) {
        Drawable normalDrawable = new BitmapDrawable(getResources(), normalBitmap);
        Drawable selectedDrawable = new BitmapDrawable(getResources(), selectedBitmap);
        // Each dot is sized to the larger bitmap in each dimension; for example, 30 × 30 and 40 ×
        // 36 give 40 × 36.
        int width = Math.max(normalBitmap.getWidth(), selectedBitmap.getWidth());
        int height = Math.max(normalBitmap.getHeight(), selectedBitmap.getHeight());
        for (int dotId : dotIds) {
            StateListDrawable stateListDrawable = new StateListDrawable();
            // The selected state must come first, because StateListDrawable uses the first match
            // and the empty state set matches any state. The two drawables are shared by all dots.
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            stateListDrawable.addState(new int[0], normalDrawable);
            View dotView = findViewById(dotId);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dotView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            dotView.setLayoutParams(layoutParams);
            PinView.setViewBackground(dotView, stateListDrawable);
        }
    }

    public void setDotDrawables(Drawable normal, Drawable selected) {
        for (int dotId : dotIds) {
            StateListDrawable stateListDrawable = new StateListDrawable();
            // Same ordering rule as in setDotBitmaps: the selected entry first, the catch-all
            // empty state last.
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
            stateListDrawable.addState(new int[0], normal);
            PinView.setViewBackground(findViewById(dotId), stateListDrawable);
        }
    }

    public void restartCreateMode(int length) {
        // Resets to create mode with the given length, clears the pad and slides the dots out,
        // which also starts the slide back in.
        setupPad(PasscodeMode.MODE_CREATE, length);
        this.passcodeLayout.clearInput(false);
        slideOutDots();
    }

    public interface PasscodeListener {
        void onWrongPasscode(PasscodeMode passcodeMode);

        void onCancel();

        void onSuccess(PasscodeMode passcodeMode);
    }

    class SlideInAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        SlideInAnimationListener() {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs after a slide-in finishes, so the mode title replaces any message shown during
            // the transition.
            PasscodeLockLayout.this.titleView.setText(PasscodeLockLayout.this.mode.titleResId);
            PasscodeLockLayout.this.passcodeLayout.clearInput(false);
            PasscodeLockLayout.this.inputReady = true;
        }
    }

    class SlideOutAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        SlideOutAnimationListener() {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            PasscodeLockLayout.this.slideInDots();
        }
    }

    class ShakeAnimatorListener implements Animator.AnimatorListener {
        ShakeAnimatorListener() {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Cancel does the same reset as end, so a cancelled shake still leaves the pad empty
            // and ready.
            PasscodeLockLayout.this.titleView.setText(PasscodeLockLayout.this.mode.titleResId);
            PasscodeLockLayout.this.passcodeLayout.clearInput(false);
            PasscodeLockLayout.this.updateDots(0);
            PasscodeLockLayout.this.inputReady = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            PasscodeLockLayout.this.titleView.setText(PasscodeLockLayout.this.mode.titleResId);
            PasscodeLockLayout.this.passcodeLayout.clearInput(false);
            PasscodeLockLayout.this.updateDots(0);
            PasscodeLockLayout.this.inputReady = true;
        }
    }
}
