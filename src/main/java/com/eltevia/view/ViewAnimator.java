/*
 * Collects one animation's settings for a view and runs them as a shared-interpolator
 * AnimationSet. The set holds a ResizeAnimation when a target size or offset is set, plus an
 * AlphaAnimation when the alpha range changes. startAnimation builds and starts the set from a
 * one-shot RepeatTimer task, so setters called before that task runs still take effect. When the
 * set ends, or showImmediately jumps to the end, finish runs once. It clears the animation,
 * applies the final visibility and alpha, commits the ResizeAnimation end layout and notifies the
 * FinishListener.
 */
package com.eltevia.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Interpolator;
import com.eltevia.util.RepeatTimer;

public class ViewAnimator {

    final View view;
    final AnimationSet animationSet = new AnimationSet(true);
    final long duration;
    float fromAlpha = 1, toAlpha = 1;
    /**
     * A target of 0 or less keeps that dimension's current size.
     */
    int targetWidth = 0, targetHeight = 0;
    /**
     * Integer.MIN_VALUE marks an axis with no offset.
     */
    int offsetX = Integer.MIN_VALUE, offsetY = Integer.MIN_VALUE;
    OffsetType offsetXType = OffsetType.RELATIVE;
    OffsetType offsetYType = OffsetType.RELATIVE;
    Gravity gravityX = Gravity.CENTER;
    Gravity gravityY = Gravity.CENTER;
    AnimationMode mode = AnimationMode.MATRIX;
    /**
     * prepared keeps the ResizeAnimation from being added twice, and finished makes finish run
     * only once.
     */
    private boolean prepared = false;
    private boolean finished = false;
    private FinishListener listener;
    private RepeatTimer pendingTask;

    public ViewAnimator(View view, long duration) {
        this.view = view;
        this.duration = duration;
    }

    /**
     * The flag is set first so nothing inside can re-enter. cancel then clears the animation
     * before the final visibility and layout are written.
     */
    private void finish(boolean invokeListener) {
        if (!finished) {
            finished = true;
            cancel();
            applyVisibility();
            resetAnimations();
            if (listener != null) {
                listener.onFinished(invokeListener);
            }
        }
    }

    final void prepareAnimation() {
        if (!prepared) {
            prepared = true;
            // When neither a target size nor an offset is set, no ResizeAnimation is added and
            // size and position are left alone.
            if (targetWidth > 0 || targetHeight > 0 || offsetX > Integer.MIN_VALUE
                    || offsetY > Integer.MIN_VALUE) {
                animationSet.addAnimation(new ResizeAnimation(this));
            }
        }
    }

    @SuppressLint("NewApi")
    private void applyVisibility() {
        // A fully transparent end makes the view INVISIBLE. From API 11 a partial alpha is set on
        // the view so the end opacity stays after the AlphaAnimation is gone.
        if (toAlpha == 0) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (toAlpha < 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setAlpha(toAlpha);
            }
        }
    }

    private void resetAnimations() {
        // Only ResizeAnimation members need their end state committed.
        for (Animation animation : animationSet.getAnimations()) {
            if (animation instanceof ResizeAnimation) {
                ((ResizeAnimation) animation).applyFinalState();
            }
        }
    }

    public void startAnimation() {
        // A task is scheduled only while none is held.
        if (pendingTask == null) {
            pendingTask = RepeatTimer.scheduleOnce(new Runnable() {
                @Override
                public void run() {
                    prepareAnimation();
                    // The view is made visible at full view alpha so that the AlphaAnimation alone
                    // sets the opacity, starting from fromAlpha.
                    if (fromAlpha != toAlpha) {
                        AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
                        animationSet.addAnimation(alpha);
                        view.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            view.setAlpha(1);
                        }
                    }
                    // The duration is set on the whole set, so every child runs for the same time.
                    animationSet.setDuration(duration);
                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            finish(true);
                        }

                    });
                    view.startAnimation(animationSet);
                }
            });
        }
    }

    public void setAlphaRange(float fromAlpha, float toAlpha) {
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public void setOffsetX(int offsetX, Gravity base, OffsetType offsetType) {
        this.offsetX = offsetX;
        this.gravityX = base;
        this.offsetXType = offsetType;
    }

    public void setInterpolator(Interpolator interpolator) {
        animationSet.setInterpolator(interpolator);
    }

    public void setListener(FinishListener listener) {
        this.listener = listener;
    }

    public void setMode(AnimationMode mode) {
        this.mode = mode;
    }

    public void cancel() {
        if (pendingTask != null) {
            pendingTask.stop();
        }
        // The listener is removed before clearAnimation so that an end callback raised while
        // clearing cannot reach finish.
        animationSet.setAnimationListener(null);
        view.clearAnimation();
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public void setOffsetY(int offsetY, Gravity base, OffsetType offsetType) {
        this.offsetY = offsetY;
        this.gravityY = base;
        this.offsetYType = offsetType;
    }

    /**
     * Skips the animation itself. prepareAnimation still builds any ResizeAnimation so finish can
     * commit its end state, and the listener receives false.
     */
    public void showImmediately() {
        cancel();
        pendingTask = RepeatTimer.scheduleOnce(new Runnable() {
            @Override
            public void run() {
                prepareAnimation();
                finish(false);
            }
        });
    }
}
