/*
 * Hides a visible view by sliding it left across its own width over 300 ms, then marks it gone and
 * dismisses the bottom sheet. When there is no view, a showing sheet is dismissed at once.
 * hideIfVisible returns true when it acted or an animation is already running, and false when
 * nothing is showing, so a caller can tell whether the event was consumed.
 */
package com.apps.applockIND.helper;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.apps.applockIND.ui.activity.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class SlideHider {
    private boolean animating = false;
    private BottomSheetDialog bottomSheet;
    private View view;

    public SlideHider(MainActivity activity) {
    }

    private void slideOut(View view) {
        if (view != null) {
            // Relative-to-self X runs from 0 to -1.0, moving the view left by its full width while
            // Y stays at 0.
            Animation slideout = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            slideout.setDuration(300);
            final View slidingView = view;
            slideout.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // The view, the flag, the sheet and the reference are cleared only once the
                    // animation ends.
                    slidingView.setVisibility(View.GONE);
                    SlideHider.this.animating = false;
                    if (SlideHider.this.bottomSheet != null) {
                        SlideHider.this.bottomSheet.dismiss();
                    }
                    SlideHider.this.view = null;
                }
            });
            this.animating = true;
            view.startAnimation(slideout);
        } else if (this.bottomSheet != null) {
            // Nothing to slide, so the sheet is dismissed at once.
            this.bottomSheet.dismiss();
        }
    }

    public boolean hideIfVisible() {
        // While a slide is running, further calls report the event as handled without starting a
        // second animation.
        if (this.animating) {
            return true;
        }
        if ((this.bottomSheet == null || !this.bottomSheet.isShowing()) && (this.view == null || this.view.getVisibility() != View.VISIBLE)) {
            return false;
        }
        slideOut(this.view);
        return true;
    }
}
