/*
 * Image view that keeps its measured height and sets its width to 63.6% of it, truncated; for
 * example, a 500 px tall view is measured 318 px wide.
 */
package com.apps.applockIND.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ThemeImageView extends AppCompatImageView{
    public ThemeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int) (getMeasuredHeight() * 0.636f), getMeasuredHeight());
    }
}
