package com.apps.applockIND.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A corner label on a theme card: shows the tag it is given on a triangle, and nothing when the
 * tag is empty.
 */
public class TriangleLabelView extends AppCompatTextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();

    public TriangleLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(229, 57, 53));
        setTextColor(Color.WHITE);
        setGravity(Gravity.TOP | Gravity.END);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        String label = tag == null ? "" : tag.toString();
        setText(label);
        setVisibility(label.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The triangle fills the top right half of the view, the text sits in its corner.
        triangle.reset();
        triangle.moveTo(0, 0);
        triangle.lineTo(getWidth(), 0);
        triangle.lineTo(getWidth(), getHeight());
        triangle.close();
        canvas.drawPath(triangle, paint);
        super.onDraw(canvas);
    }
}
