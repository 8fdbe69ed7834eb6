/*
 * Moves a float from a start value to an end value over a duration in milliseconds, ticking
 * through an Android Handler. start records the wall-clock time and posts AnimationTicker. Each
 * tick computes the elapsed fraction, updates currentValue and notifies listeners, then reposts
 * itself about 1 ms later. Once the duration has passed, it sets the end value, clears the handler
 * and notifies the end. Listeners observe the value through getCurrentValue during the callbacks.
 */
package com.apps.applockIND.pattern;

import android.os.Handler;

import java.util.List;

public class ProgressAnimator {
    public interface AnimationListener {
        void onAnimationStart(ProgressAnimator progressAnimator);
        void onAnimationEnd(ProgressAnimator progressAnimator);
        void onAnimationUpdate(ProgressAnimator progressAnimator);
    }
    class AnimationTicker implements Runnable {
        public void run() {
            long millis;
            // A null handler means the animation is not running, so a ticker still posted after
            // the end does nothing.
            Handler handler = ProgressAnimator.this.handler;
            if (handler != null) {
                millis = System.currentTimeMillis() - startTime;
                // Snaps to the exact end value. Interpolation alone could stop short of it.
                if (millis > duration) {
                    currentValue = endValue;
                    ProgressAnimator.this.handler = null;
                    notifyEnd();
                    return;
                }
                // A zero or negative duration counts as complete. For example, start 0, end 100,
                // duration 200 and 50 ms elapsed give 0.25, so currentValue is 25.
                float animationPercentage = duration > 0 ? ((float) millis) / ((float) duration) : 1.0f;
                currentValue = startValue + ((endValue - startValue) * animationPercentage);

                notifyUpdate();
                // Reposts on the same Handler, so every tick runs on the Looper thread that called
                // start.
                handler.postDelayed(this, 1);
            }
        }
    }

    public static class NoOpAnimationListener implements AnimationListener {
        public void onAnimationStart(ProgressAnimator progressAnimator){
        }

        public void onAnimationEnd(ProgressAnimator progressAnimator) {
        }

        public void onAnimationUpdate(ProgressAnimator progressAnimator) {
        }

    }
    private float currentValue;
    private final long duration;
    private final float endValue;
    private Handler handler;
    /**
     * Created on the first addListener call. A null listener is ignored.
     */
    private List<AnimationListener> listeners;
    private long startTime;
    private float startValue;

    public ProgressAnimator(float start, float end, long duration) {
        this.currentValue = start;
        this.startValue = start;
        this.endValue = end;
        this.duration = duration;
    }

    public void addListener(AnimationListener listener) {
        if (listener != null) {
            if (this.listeners == null) {
                this.listeners = ListFactory.newArrayList();
            }
            this.listeners.add(listener);
        }
    }

    public float getCurrentValue() {
        return this.currentValue;
    }

    protected void notifyEnd() {
        if (this.listeners != null) {
            for (AnimationListener listener : this.listeners) {
                listener.onAnimationEnd(this);
            }
        }
    }

    protected void notifyStart() {
        if (this.listeners != null) {
            for (AnimationListener listener : this.listeners) {
                listener.onAnimationStart(this);
            }
        }
    }

    protected void notifyUpdate() {
        if (this.listeners != null) {
            for (AnimationListener listener : this.listeners) {
                listener.onAnimationUpdate(this);
            }
        }
    }
    /**
     * Does nothing while a run is active. Because new Handler() binds to the calling thread's
     * Looper, start must be called on a thread that has one. After the end, the handler is null
     * again, so calling start restarts the run from startValue.
     */
    public void start() {
        if (this.handler == null) {
            notifyStart();
            this.startTime = System.currentTimeMillis();
            this.handler = new Handler();
            this.handler.post(new AnimationTicker());
        }
    }
}
