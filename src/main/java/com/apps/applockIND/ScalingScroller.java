/*
 * Scroller whose startScroll durations are multiplied by a settable factor, 1.0 by default.
 */
package com.apps.applockIND;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScalingScroller extends Scroller {
    private double scrollFactor = 1.0d;

    public ScalingScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollFactor(double scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // A factor of 2.0 turns 250 ms into 500. The cast truncates, so 0.5 applied to 251 gives
        // 125.
        super.startScroll(startX, startY, dx, dy, (int) (((double) duration) * this.scrollFactor));
    }
}
