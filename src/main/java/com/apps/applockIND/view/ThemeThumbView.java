/*
 * Image view that keeps its measured width and sets its height to 1.572 times it, truncated; for
 * example, a 200 px wide view is measured 314 px tall.
 */
package com.apps.applockIND.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ThemeThumbView extends AppCompatImageView {

    public ThemeThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 1.572f));
    }
}
