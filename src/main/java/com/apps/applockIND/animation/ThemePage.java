/*
 * Pops three theme previews to full scale in turn after a half-second delay, each with a 300 ms
 * overshoot. The constructor builds the chain from views under root, and start() plays it.
 */
package com.apps.applockIND.animation;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.apps.applockIND.R;

public class ThemePage {

    private final AnimatorSet animatorSet;

    public ThemePage(View root) {
        View theme1 = root.findViewById(R.id.theme_1);
        View theme2 = root.findViewById(R.id.theme_2);
        View theme3 = root.findViewById(R.id.theme_3);

        AnimatorSet theme1Set = createThemeAnimator(theme1);
        AnimatorSet theme2Set = createThemeAnimator(theme2);
        AnimatorSet theme3Set = createThemeAnimator(theme3);

        this.animatorSet = new AnimatorSet();
        animatorSet.setStartDelay(500);
        // The links order the previews as theme2, theme3, then theme1, not by their numbers. The
        // last one settles 500 + 3 × 300 = 1400 ms after start().
        animatorSet.play(theme1Set).after(theme3Set);
        animatorSet.play(theme3Set).after(theme2Set);
    }

    private AnimatorSet createThemeAnimator(View theme) {
        AnimatorSet themeSet = new AnimatorSet();
        themeSet.setDuration(300);
        themeSet.setInterpolator(new OvershootInterpolator());
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(theme, "scaleX", 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(theme, "scaleY", 1.0f);
        themeSet.playTogether(scaleX, scaleY);
        return themeSet;
    }

    public void start() {
        animatorSet.start();
    }


}
