/*
 * Plays the lock-type guide: the passcode guide slides in, then the pattern guide, then a star
 * pops up, and each view becomes visible as its own animation begins. The constructor looks up the
 * three views and chains their sets. It also starts the pattern guide's frame-by-frame background,
 * which runs on its own. start() only plays the chained set. ListenerAdapter supplies empty
 * callbacks, so each set overrides onAnimationStart alone.
 */
package com.apps.applockIND.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.apps.applockIND.R;

public class LockTypePage {

    private AnimatorSet animatorSet;

    private AnimationDrawable drawable;

    private final View root;

    public LockTypePage(View root) {
        this.root = root;
        initAnimations();
    }

    /**
     * Slides the passcode guide from its current horizontal offset back to 0 over 600 ms, twice as
     * long as the other steps. Because the view becomes visible only when this set starts, it can
     * stay hidden while it waits in the chain.
     */
    private AnimatorSet createPasscodeAnimator(View passcodeGuide) {
        AnimatorSet passcodeSet = new AnimatorSet();
        passcodeSet.setDuration(600);
        ObjectAnimator translationX = ObjectAnimator.ofFloat(passcodeGuide, "translationX", 0f);
        passcodeSet.addListener(new ListenerAdapter() {
            @Override
            @SuppressLint("WrongConstant")
            public void onAnimationStart(Animator animation) {
                passcodeGuide.setVisibility(View.VISIBLE);
            }
        });
        passcodeSet.play(translationX);
        return passcodeSet;
    }

    private AnimatorSet createPatternAnimator(View patternGuide) {
        AnimatorSet patternSet = new AnimatorSet();
        patternSet.setDuration(300);
        ObjectAnimator translationX = ObjectAnimator.ofFloat(patternGuide, "translationX", 0f);
        patternSet.addListener(new ListenerAdapter() {
            @Override
            @SuppressLint("WrongConstant")
            public void onAnimationStart(Animator animation) {
                patternGuide.setVisibility(View.VISIBLE);
            }
        });
        patternSet.play(translationX);
        return patternSet;
    }

    private AnimatorSet createStarAnimator(View star) {
        AnimatorSet starSet = new AnimatorSet();
        starSet.setDuration(300);
        starSet.setInterpolator(new OvershootInterpolator());
        // The star's scale is given both ends, so it always grows from 0, whatever its size in the
        // layout.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(star, "scaleX", 0.0f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(star, "scaleY", 0.0f, 1.0f);
        starSet.playTogether(scaleX, scaleY);

        starSet.addListener(new ListenerAdapter() {
            @SuppressLint("WrongConstant")
            @Override
            public void onAnimationStart(Animator animation) {
                star.setVisibility(View.VISIBLE);
            }
        });

        return starSet;
    }

    private void initAnimations() {

        View passcodeGuide = root.findViewById(R.id.passcode_guide);
        View patternGuide = root.findViewById(R.id.pattern_guide);
        View star = root.findViewById(R.id.star);

        AnimatorSet passcodeSet = createPasscodeAnimator(passcodeGuide);
        AnimatorSet patternSet = createPatternAnimator(patternGuide);
        AnimatorSet starSet = createStarAnimator(star);

        this.animatorSet = new AnimatorSet();

        // The order is passcode, then pattern, then star: 600 + 300 + 300 ms, so the star is fully
        // shown 1200 ms after start(). This set has no start delay.
        animatorSet.play(starSet).after(patternSet);
        animatorSet.play(patternSet).after(passcodeSet);

        // The frame animation starts here at construction, not in start(), and runs on its own
        // apart from the animator set.
        patternGuide.setBackgroundResource(R.drawable.pattern_draw_anim);
        drawable = (AnimationDrawable) patternGuide.getBackground();
        drawable.start();

    }

    public void start() {
        animatorSet.start();
    }

    /**
     * Gives empty end, cancel and repeat callbacks. onAnimationStart stays abstract, so each
     * subclass must supply it.
     */
    public abstract class ListenerAdapter implements Animator.AnimatorListener {

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

}
