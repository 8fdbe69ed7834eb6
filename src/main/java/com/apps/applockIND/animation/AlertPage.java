/*
 * Animates the alert image's scale from whatever it currently is to 1.0 over 300 ms, starting half
 * a second after start(). The overshoot interpolator makes the image briefly grow past full size
 * before it settles. The constructor builds the animation from views under root, so start() needs
 * no other setup.
 */
package com.apps.applockIND.animation;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.apps.applockIND.R;

public class AlertPage {

    private final AnimatorSet animatorSet;

    public AlertPage(View root) {

        this.animatorSet = new AnimatorSet();

        AnimatorSet imageSet = createAnimator(root.findViewById(R.id.image_alert));

        animatorSet.setStartDelay(500);
        animatorSet.play(imageSet);
    }

    private AnimatorSet createAnimator(View image) {
        AnimatorSet imageSet = new AnimatorSet();
        imageSet.setDuration(300);
        imageSet.setInterpolator(new OvershootInterpolator());
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(image, "scaleX", 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(image, "scaleY", 1.0f);
        imageSet.playTogether(scaleX, scaleY);
        return imageSet;
    }

    public void start() {
        animatorSet.start();
    }


}
