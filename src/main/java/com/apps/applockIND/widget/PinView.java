/*
 * A pad key that shows either a text label or an image, never both. showingText picks which child
 * is visible and updateVisibility applies it. Text setters switch to text mode and image setters
 * switch to image mode, so the last kind of call wins. By default the label uses colour rgb(10,
 * 189, 227) and the Roboto-Medium asset, and only the outer frame takes clicks.
 */
package com.apps.applockIND.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.applockIND.R;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class PinView extends FrameLayout {
    private ImageView imageView;
    private boolean showingText = true;
    private TextView textView;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_pin, this, true);
        this.textView = (TextView) findViewById(R.id.pin_textview);
        this.imageView = (ImageView) findViewById(R.id.pin_imageview);
        // Starts in text mode, matching the initial value of showingText.
        this.imageView.setVisibility(View.GONE);
        setTextColor(Color.rgb(10, 189, 227));
        setClickable(true);
        // The children are made non-clickable so touches reach the frame itself.
        this.imageView.setClickable(false);
        this.textView.setClickable(false);
        this.textView.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "Roboto-Medium.ttf"));
    }

    private void updateVisibility() {
        this.textView.setVisibility(this.showingText ? View.VISIBLE : View.GONE);
        this.imageView.setVisibility(this.showingText ? View.GONE : View.VISIBLE);
    }

    @SuppressLint("NewApi")
    public static void setViewBackground(View view, Drawable drawable) {
        // Static helper, also used by PasscodeLockLayout for its dots. setBackground exists from
        // API 16; older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * normalColor colors the normal state and pressedColor colors the pressed and focused states.
     */
    public void setIconDrawables(int iconRes, int normalColor, int pressedColor) {
        // Two separate drawables are created because a colour filter applies to one drawable
        // instance; tinting a shared one would give both states the same colour.
        Drawable pressedDrawable = VectorDrawableCompat.create(getResources(), iconRes, null);
        if (pressedDrawable != null) {
            pressedDrawable.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
        }
        Drawable normalDrawable = VectorDrawableCompat.create(getResources(), iconRes, null);
        if (normalDrawable != null) {
            normalDrawable.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
        }
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Pressed and focused share the pressed tint. The empty state set comes last because it
        // matches any state.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
        stateListDrawable.addState(new int[0], normalDrawable);
        // setImageDrawable switches to image mode and sets FIT_XY, so CENTER_INSIDE is set again
        // afterwards.
        setImageDrawable(stateListDrawable);
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void setTextColors(int normalColor, int pressedColor) {
        // The first matching row wins: a pressed key gets pressedColor, and a key that is not
        // activated gets normalColor.
        this.textView.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{-android.R.attr.state_activated}}, new int[]{pressedColor, normalColor}));
        this.showingText = true;
        updateVisibility();
    }

    public void setTextSize(int unit, float size) {
        this.textView.setTextSize(unit, size);
        this.showingText = true;
        updateVisibility();
    }

    @Override
    public void setBackgroundResource(int resId) {
        // Applies to whichever child is currently shown, without changing the mode.
        if (this.showingText) {
            this.textView.setBackgroundResource(resId);
        } else {
            this.imageView.setBackgroundResource(resId);
        }
    }

    public void setButtonBackgroundColor(int color) {
        this.textView.setBackgroundColor(color);
        this.showingText = true;
        updateVisibility();
    }

    public void setButtonBackgroundRes(int resId) {
        this.textView.setBackgroundResource(resId);
        this.showingText = true;
        updateVisibility();
    }

    public void setButtonBitmap(Bitmap bitmap) {
        setViewBackground(this.textView, new BitmapDrawable(getResources(), bitmap));
        this.showingText = true;
        updateVisibility();
    }

    public void setButtonDrawable(Drawable drawable) {
        setViewBackground(this.textView, drawable);
        this.showingText = true;
        updateVisibility();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.imageView.setImageBitmap(bitmap);
        this.showingText = false;
        // A bitmap clears the frame's own background. setImageDrawable instead clears only the
        // image view's background, and only when the drawable is non-null.
        setViewBackground(this, null);
        updateVisibility();
    }

    public void setImageDrawable(Drawable drawable) {
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.imageView.setImageDrawable(drawable);
        this.showingText = false;
        if (drawable != null) {
            setViewBackground(this.imageView, null);
        }
        updateVisibility();
    }

    public void setIconResource(int iconRes) {
        setImageDrawable(VectorDrawableCompat.create(getResources(), iconRes, null));
        // Runs after setImageDrawable, which set FIT_XY, so icons are centred without stretching.
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void setPinBackground(Drawable drawable) {
        // Like setBackgroundResource, this targets the child that is currently shown.
        setViewBackground(this.showingText ? this.textView : this.imageView, drawable);
    }

    public void setText(int resId) {
        this.textView.setText(resId);
        this.showingText = true;
        updateVisibility();
    }

    public void setText(String text) {
        this.textView.setText(text);
        this.showingText = true;
        updateVisibility();
    }

    public void setTextColor(int color) {
        this.textView.setTextColor(color);
        this.showingText = true;
        updateVisibility();
    }

    public void setTypeface(Typeface typeface) {
        // A null typeface is ignored and the current one is kept.
        if (typeface != null) {
            this.textView.setTypeface(typeface);
        }
    }
}
