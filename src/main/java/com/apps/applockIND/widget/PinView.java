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

    public PinView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    /**
     * Text is shown by default and the image is hidden. Child views are not clickable, so touches
     * go to this frame.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_pin, this, true);
        this.textView = (TextView) findViewById(R.id.pin_textview);
        this.imageView = (ImageView) findViewById(R.id.pin_imageview);
        this.imageView.setVisibility(View.GONE);
        int i = Color.rgb(10, 189, 227);
        setTextColor(i);
        setClickable(true);
        this.imageView.setClickable(false);
        this.textView.setClickable(false);
        this.textView.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "Roboto-Medium.ttf"));
    }

    /**
     * Exactly one of text or image is visible at any time.
     */
    private void updateVisibility() {
        this.textView.setVisibility(this.showingText ? View.VISIBLE : View.GONE);
        this.imageView.setVisibility(this.showingText ? View.GONE : View.VISIBLE);
    }

    @SuppressLint("NewApi")
    public static void setViewBackground(View view, Drawable drawable) {
        // View.setBackground exists from API 16. Older versions need the deprecated setter.
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * i2 colors the normal state and i3 colors the pressed and focused states.
     */
    public void setIconDrawables(int i, int i2, int i3) {
        Drawable pressedDrawable = VectorDrawableCompat.create(getResources(), i, null);
        if (pressedDrawable != null) {
            pressedDrawable.setColorFilter(i3, PorterDuff.Mode.SRC_ATOP);
        }
        Drawable normalDrawable = VectorDrawableCompat.create(getResources(), i, null);
        if (normalDrawable != null) {
            normalDrawable.setColorFilter(i2, PorterDuff.Mode.SRC_ATOP);
        }
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{16842919}, pressedDrawable);
        stateListDrawable.addState(new int[]{16842908}, pressedDrawable);
        // The fallback with no states is added last, since the first matching entry wins.
        stateListDrawable.addState(new int[0], normalDrawable);
        setImageDrawable(stateListDrawable);
        // Must follow setImageDrawable, which sets FIT_XY.
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void setTextColors(int i, int i2) {
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{16842919}, new int[]{-android.R.attr.state_activated}}, new int[]{i2, i});
        this.textView.setTextColor(colorStateList);
        this.showingText = true;
        updateVisibility();
    }

    public void setTextSize(int i, float f) {
        this.textView.setTextSize(i, f);
        this.showingText = true;
        updateVisibility();
    }

    @Override
    public void setBackgroundResource(int i) {
        if (this.showingText) {
            this.textView.setBackgroundResource(i);
        } else {
            this.imageView.setBackgroundResource(i);
        }
    }

    public void setButtonBackgroundColor(int i) {
        this.textView.setBackgroundColor(i);
        this.showingText = true;
        updateVisibility();
    }

    public void setButtonBackgroundRes(int i) {
        this.textView.setBackgroundResource(i);
        this.showingText = true;
        updateVisibility();
    }

    public void setButtonBitmap(Bitmap bitmap) {
        // All button setters draw on the text child and switch to text mode.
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
        // Clears this frame's own background while showing an image.
        setViewBackground(this, null);
        updateVisibility();
    }

    public void setImageDrawable(Drawable drawable) {
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.imageView.setImageDrawable(drawable);
        this.showingText = false;
        // The image view's background is cleared only for a non-null drawable.
        if (drawable != null) {
            setViewBackground(this.imageView, null);
        }
        updateVisibility();
    }

    public void setLeftDrawa(int i) {
        setImageDrawable(VectorDrawableCompat.create(getResources(), i, null));
        // Runs after setImageDrawable so that CENTER_INSIDE replaces its FIT_XY.
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void setPinBackground(Drawable drawable) {
        setViewBackground(this.showingText ? this.textView : this.imageView, drawable);
    }

    public void setText(int i) {
        this.textView.setText(i);
        this.showingText = true;
        updateVisibility();
    }

    public void setText(String str) {
        this.textView.setText(str);
        this.showingText = true;
        updateVisibility();
    }

    public void setTextColor(int i) {
        this.textView.setTextColor(i);
        this.showingText = true;
        updateVisibility();
    }

    public void setTypeface(Typeface typeface) {
        // A null typeface keeps the current font.
        if (typeface != null) {
            this.textView.setTypeface(typeface);
        }
    }
}
