/*
 * Numeric keypad that lays its children out in a 3-by-4 grid of square cells and turns taps into a
 * passcode string. After inflation, shuffleDigits maps the ten digit-button ids to the digits 0–9,
 * either in order or shuffled. applyConfig later styles the buttons from a theme JSON object
 * through that same mapping, as text over circle or bitmap backgrounds or as per-digit images.
 * ButtonClickListener edits the shared input string and reports each change to the
 * PadButtonListener, which also sets the maximum length.
 */
package com.apps.applockIND.widget;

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
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.apps.applockIND.R;
import com.apps.applockIND.theme.LockThemeConfig;

import androidx.collection.SparseArrayCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasscodeLayout extends ViewGroup {

    /**
     * Ids of the ten digit buttons; an id's index here is its slot, and digitMap decides which
     * digit that slot shows. Every id must resolve to a PinView child because the loops use each
     * lookup directly, while the clear and cancel buttons are optional.
     */
    private static int[] buttonIds = {
            R.id.passcode_btn0,
            R.id.passcode_btn1,
            R.id.passcode_btn2,
            R.id.passcode_btn3,
            R.id.passcode_btn4,
            R.id.passcode_btn5,
            R.id.passcode_btn6,
            R.id.passcode_btn7,
            R.id.passcode_btn8,
            R.id.passcode_btn9
    };
    /**
     * Maps a digit button's view id to the digit it shows and enters. shuffleDigits fills it, and
     * it is read when labelling buttons, choosing image patches and handling clicks.
     */
    private SparseArrayCompat<Integer> digitMap;
    private OnClickListener clickListener;
    private PadButtonListener padButtonListener;
    /**
     * Digits entered so far; the click handler stops appending once this reaches the listener's
     * getMaxLength().
     */
    private String input;

    public PasscodeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public PasscodeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        digitMap = new SparseArrayCompat<Integer>(10);
        input = "";
        clickListener = new ButtonClickListener();
    }

    /**
     * Not a scrolling container, so pressing a child shows its pressed state at once.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Only MarginLayoutParams are accepted because onLayout casts every child's params to read its
     * margins; other params are converted by generateLayoutParams(LayoutParams).
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /**
     * Styles the keypad from a theme object. Text mode, the default, labels each digit button
     * through digitMap with the configured font, size and colors, and tints the clear and cancel
     * icons. Image mode instead needs a passcode_images array of exactly twelve entries: 0–9 are
     * picked by digit, 10 is for clear and 11 for cancel. Any other length leaves the buttons
     * unchanged.
     */
    public void applyConfig(JSONObject config) {
        boolean textMode = config.optBoolean("passcode_text_mode", true);
        if (textMode) {
            Typeface typeface = LockThemeConfig.getInstance().getPasscodeFont(config);
            float textSize = 1.0f * config.optInt("passcode_text_size1", 28);
            int textColorNormal = LockThemeConfig.getInstance().parseColor(config,
                    "passcode_text_color_normal", Color.rgb(10, 189, 227));
            int textColorPress = LockThemeConfig.getInstance().parseColor(config,
                    "passcode_text_color_press", Color.rgb(10, 189, 227));

            for (int i = 0; i < buttonIds.length; i++) {
                PinView button = (PinView) findViewById(buttonIds[i]);
                button.setOnClickListener(clickListener);
                Integer number = digitMap.get(buttonIds[i]);
                // digitMap was filled by shuffleDigits during onFinishInflate, so every digit id
                // already has an entry here.
                button.setText(number + "");
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                button.setTypeface(typeface);
                button.setTextColors(textColorNormal, textColorPress);
            }

            PinView clearButton = (PinView) findViewById(R.id.passcode_btn_clear);
            if (clearButton != null) {
                clearButton.setOnClickListener(clickListener);
                clearButton.setIconDrawables(R.drawable.ic_backspace, textColorNormal, textColorPress);
            }

            PinView cancelButton = (PinView) findViewById(R.id.passcode_btn_cancel);
            if (cancelButton != null) {
                // The cancel button gets no listener here; it keeps the one set by shuffleDigits.
                cancelButton.setIconDrawables(R.drawable.ic_close, textColorNormal, textColorPress);
            }

            // Bitmap backgrounds are used only when passcode_color_bg is false and the normal
            // image loads. A missing press image falls back to the normal one, and the return
            // skips the colored circles below.
            if (!config.optBoolean("passcode_color_bg", true)) {
                String imagePathNormal = config.optString("passcode_bg_image_normal", null);
                Bitmap bgNormalBmp = imagePathNormal != null ? LockThemeConfig.getInstance().getBitmapOrDefault(imagePathNormal, null) : null;
                String imagePathPress = config.optString("passcode_bg_image_press", null);
                Bitmap bgPressBmp = imagePathPress != null ? LockThemeConfig.getInstance().getBitmapOrDefault(imagePathPress, null) : null;
                if (bgNormalBmp != null) {
                    setButtonBackgrounds(new BitmapDrawable(getResources(), bgNormalBmp), new BitmapDrawable(getResources(), bgPressBmp != null ? bgPressBmp : bgNormalBmp));
                    return;
                }
            }

            int bgColorNormal = LockThemeConfig.getInstance().parseColor(config,
                    "passcode_bg_color_normal", 0xff2c2c2c);
            int bgColorPress = LockThemeConfig.getInstance().parseColor(config,
                    "passcode_bg_color_press", 0xff787878);
            setCircleBackground(bgColorNormal, bgColorPress);
        } else {
            JSONArray patches = config.optJSONArray("passcode_images");
            if (patches == null || patches.length() != 12) {
                return;
            }
            try {
                for (int i = 0; i < buttonIds.length; i++) {
                    PinView button = (PinView) findViewById(buttonIds[i]);
                    button.setOnClickListener(clickListener);
                    // The patch is picked by the digit a button shows, not by its slot, so images
                    // follow shuffled digits; e.g. if passcode_btn0 shows 7 it gets entry 7.
                    applyButtonImage(button, patches.getJSONObject(digitMap.get(buttonIds[i])));
                }
                PinView clearButton = (PinView) findViewById(R.id.passcode_btn_clear);
                if (clearButton != null) {
                    clearButton.setOnClickListener(clickListener);
                    // The clear and cancel entries have their own try blocks, so a bad entry only
                    // skips that button. A failure among the digit entries ends the whole loop at
                    // the outer catch, leaving later buttons unstyled.
                    try {
                        applyButtonImage(clearButton, patches.getJSONObject(10));
                    } catch (JSONException ignored) {

                    }
                }
                PinView cancelButton = (PinView) findViewById(R.id.passcode_btn_cancel);
                if (cancelButton != null) {
                    cancelButton.setOnClickListener(clickListener);
                    try {
                        applyButtonImage(cancelButton, patches.getJSONObject(11));
                    } catch (JSONException ignored) {
                    }
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Assigns the digits 0–9 to the ten slots, either in order or shuffled, then relabels every
     * digit button at a fixed 28 sp and resets the clear and cancel icons and listeners. It does
     * not touch the entered input. Because it overwrites the text size and icons, applyConfig
     * styling of those is lost unless applyConfig is run again.
     */
    void shuffleDigits(boolean shuffle) {
        digitMap.clear();
        List<Integer> digits = new ArrayList<>();
        for (int i = 0; i < buttonIds.length; i++) {
            digits.add(i);
        }
        if (shuffle) {
            Collections.shuffle(digits);
        }
        // Slot i receives the i-th list entry; unshuffled, that is digit i, while a shuffled list
        // [3, 0, …] puts 3 on passcode_btn0 and 0 on passcode_btn1.
        int slot = 0;
        for (Integer digit : digits) {
            digitMap.put(buttonIds[slot], digit);
            slot++;
        }
        for (int i = 0; i < buttonIds.length; i++) {
            PinView button = (PinView) findViewById(buttonIds[i]);
            button.setOnClickListener(clickListener);
            Integer number = digitMap.get(buttonIds[i]);
            button.setText(number + "");
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        }
        PinView clearButton = (PinView) findViewById(R.id.passcode_btn_clear);
        if (clearButton != null) {
            clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            clearButton.setIconResource(R.drawable.ic_backspace);
            clearButton.setOnClickListener(clickListener);
        }
        PinView cancelButton = (PinView) findViewById(R.id.passcode_btn_cancel);
        if (cancelButton != null) {
            cancelButton.setIconResource(R.drawable.ic_close);
            cancelButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Empties the entered digits. Passing true also reports the empty string, which requires
     * setPadButtonListener to have been called first.
     */
    public void clearInput(boolean fireEvent) {
        input = "";
        if (fireEvent) {
            padButtonListener.onInputChanged(input);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Sets a button's image from one patch object. Without a loadable press image it sets the
     * normal bitmap alone, which is null if that image did not load. Otherwise a StateListDrawable
     * shows the press image while the button is pressed or focused, and the normal image at other
     * times.
     */
    public void applyButtonImage(PinView imageButton, JSONObject patch) {
        String imagePathNormal = patch.optString("passcode_image_normal", null);
        Bitmap bgNormalBmp = imagePathNormal != null ? LockThemeConfig.getInstance().getBitmapOrDefault(imagePathNormal, null) : null;
        String imagePathPress = patch.optString("passcode_image_press", null);
        Bitmap bgPressBmp = imagePathPress != null ? LockThemeConfig.getInstance().getBitmapOrDefault(imagePathPress, null) : null;
        if (bgPressBmp == null) {
            imageButton.setImageBitmap(bgNormalBmp);
        } else {

            Drawable pressed = new BitmapDrawable(getResources(), bgPressBmp);
            Drawable normal = new BitmapDrawable(getResources(), bgNormalBmp);

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressed);
            stateListDrawable.addState(new int[]{}, normal);

            imageButton.setImageDrawable(stateListDrawable);

        }
    }


    /**
     * Builds oval backgrounds in the two colors and hands them to setButtonBackgrounds. The ovals
     * are inset 5 dp on every side only when the screen density exceeds 1.5; e.g. at density 3.0
     * the inset is 15 px, and at 1.5 or below there is none.
     */
    public void setCircleBackground(int bgColorNormal, int bgColorPress) {
        float scale = getResources().getDisplayMetrics().density;
        int padding = 0;
        if (scale > 1.5f) {
            padding = (int) (scale * 5);
        }

        ShapeDrawable normalOval = new ShapeDrawable();
        normalOval.setShape(new OvalShape());
        normalOval.getPaint().setColor(bgColorNormal);
        LayerDrawable normalLayer = new LayerDrawable(new Drawable[]{normalOval});
        normalLayer.setLayerInset(0, padding, padding, padding, padding);

        ShapeDrawable pressOval = new ShapeDrawable();
        pressOval.setShape(new OvalShape());
        pressOval.getPaint().setColor(bgColorPress);
        LayerDrawable pressLayer = new LayerDrawable(new Drawable[]{pressOval});
        pressLayer.setLayerInset(0, padding, padding, padding, padding);

        setButtonBackgrounds(normalLayer, pressLayer);
    }

    /**
     * Gives each digit button, and the clear and cancel buttons when present, a background that
     * switches between the pressed and normal drawables. Each button gets its own
     * StateListDrawable, but all of them share the same two drawable instances.
     */
    public void setButtonBackgrounds(Drawable normal, Drawable pressed) {
        for (int i : buttonIds) {
            PinView imageButton = (PinView) findViewById(i);

            // States are matched in the order they are added, so the empty catch-all state must
            // come last or it would hide the pressed look.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressed);
            stateListDrawable.addState(new int[]{}, normal);

            imageButton.setPinBackground(stateListDrawable);
        }

        PinView imageButton = (PinView) findViewById(R.id.passcode_btn_clear);
        if (imageButton != null) {

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressed);
            stateListDrawable.addState(new int[]{}, normal);

            imageButton.setPinBackground(stateListDrawable);
        }

        imageButton = (PinView) findViewById(R.id.passcode_btn_cancel);
        if (imageButton != null) {

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressed);
            stateListDrawable.addState(new int[]{}, normal);

            imageButton.setPinBackground(stateListDrawable);
        }
    }

    /**
     * Runs once the child buttons exist, so the digit map and default circle backgrounds are in
     * place before applyConfig or any tap reads them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        shuffleDigits(false);
        setCircleBackground(0xff2c2c2c, 0xff787878);
    }

    /**
     * Places visible children one per cell in child order, filling each row before the next; GONE
     * children take no cell. Each cell is reduced by the child's margins, then to a centered
     * square. Example: a 300 x 480 content area gives 100 x 120 cells, and a child without margins
     * becomes a 100 x 100 square moved 10 px down.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int rtlFactor = (ViewCompat.getLayoutDirection(this) == LAYOUT_DIRECTION_RTL) ? 1 : 0;

        int wholeWidth = Math.round(right - left - paddingLeft - paddingRight);
        int wholeHeight = Math.round(bottom - top - paddingTop - paddingBottom);

        // Children fill a 3 x 4 grid, columns mirrored for right-to-left layouts
        int cellWidth = wholeWidth / 3;
        int cellHeight = wholeHeight / 4;


        int countX = 0;
        int countY = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            int cellTop = paddingTop + lp.topMargin + countY * cellHeight;
            int cellBottom = cellTop - lp.topMargin - lp.bottomMargin + cellHeight;

            int childHeight = cellBottom - cellTop;

            // In right-to-left layouts countX 0 maps to column 2, so the first child of each row
            // sits on the right.
            int cellLeft = paddingLeft + lp.leftMargin + (rtlFactor == 1 ? (2 - countX) : countX) * cellWidth;
            int cellRight = cellLeft - lp.leftMargin - lp.rightMargin + cellWidth;

            int childWidth = cellRight - cellLeft;

            // The longer side is trimmed equally on both ends so the square stays centered in its
            // cell.
            if (childWidth > childHeight) {
                int diff = (childWidth - childHeight) / 2;
                cellLeft += diff;
                cellRight -= diff;
                childWidth = childHeight;
            } else if (childWidth < childHeight) {
                int diff = (childHeight - childWidth) / 2;
                cellTop += diff;
                cellBottom -= diff;
                childHeight = childWidth;
            }

            // Forces the child to the exact square size it is laid out in, and skips measuring
            // when its last measurement already matches.
            if ((childWidth != child.getMeasuredWidth()) || (childHeight != child.getMeasuredHeight())) {
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            }
            child.layout(cellLeft, cellTop, cellRight, cellBottom);

            // Moves to the next cell: when countX reaches 3 it wraps to 0 and countY advances.
            // countY itself wraps after four rows, so a thirteenth visible child would reuse the
            // first cell.
            countX++;
            countY += (countX / 3);
            countY %= 4;
            countX %= 3;
        }
    }

    /**
     * Only the ten digit buttons follow the enabled state; the clear and cancel buttons keep
     * theirs.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for (int id : buttonIds) {
            PinView v = (PinView) findViewById(id);
            v.setEnabled(enabled);
        }
    }

    /**
     * Shared click handler for every pad button; it ignores taps until a PadButtonListener is set.
     * Clear drops the last digit and does nothing when input is empty. Cancel empties input and
     * calls onCancel without onInputChanged. A digit tap appends the mapped digit unless the
     * maximum is reached; e.g. with max 4, input "123" plus a tap on 7 gives "1237", and later
     * taps are ignored.
     */
    class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (padButtonListener != null) {
                if (v.getId() == R.id.passcode_btn_clear) {
                    int length = input.length();
                    if (length <= 0)
                        return;

                    input = input.substring(0, length - 1);
                    padButtonListener.onInputChanged(input);

                } else if (v.getId() == R.id.passcode_btn_cancel) {
                    input = "";

                    padButtonListener.onCancel();

                } else if (v instanceof PinView) {
                    // A PinView with no digitMap entry is not a digit button, so its tap is
                    // ignored.
                    if (digitMap.get(v.getId()) == null)
                        return;

                    if (input.length() >= padButtonListener.getMaxLength())
                        return;

                    input = input + digitMap.get(v.getId());
                    padButtonListener.onInputChanged(input);
                }
            }
        }

    }

    /**
     * Until this is set, taps leave the input unchanged.
     */
    public void setPadButtonListener(PadButtonListener padButtonListener) {
        this.padButtonListener = padButtonListener;
    }

    /**
     * Receives keypad events. getMaxLength is read on every digit tap, so a new limit takes effect
     * on the next tap.
     */
    public interface PadButtonListener {
        int getMaxLength();

        void onInputChanged(String input);

        void onCancel();
    }
}
