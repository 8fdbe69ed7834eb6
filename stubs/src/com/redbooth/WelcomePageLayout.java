package com.redbooth;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Part of the WelcomeCoordinator stand-in (see WelcomeCoordinatorLayout): the root of each page
 * layout, a plain RelativeLayout.
 */
public class WelcomePageLayout extends RelativeLayout {
    public WelcomePageLayout(Context context) {
        super(context);
    }

    public WelcomePageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
