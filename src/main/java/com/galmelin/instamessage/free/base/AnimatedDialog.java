/*
 * Wraps a dismissible panel in a short zoom-and-fade. When the panel is created, the content
 * container scales from 90% to full size while fading in. Every dismiss() call runs the reverse
 * animation before the real dismissal happens. Both animations pivot at 40% of the container's
 * width and on its top edge. A click anywhere on the root view goes through the same animated
 * dismiss, and teardown clears any animation still running on the container.
 */
package com.galmelin.instamessage.free.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

public abstract class AnimatedDialog extends ClosableDialog {
    protected ViewGroup container;
    /**
     * Length in milliseconds used by the scale and fade parts of both the enter and the exit
     * animation.
     */
    private int animDuration = 80;

    public AnimatedDialog(Context context, int layoutResourceId, int containerResourceId) {
        super(context, layoutResourceId);
        // The container view must be a LinearLayout, or this cast throws ClassCastException during
        // construction.
        container = (LinearLayout) getRootView().findViewById(containerResourceId);
        bindCloseListener();
    }


    private void runPendingActions() {
        AnimationSet enterAnim = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.4f, Animation.RELATIVE_TO_SELF, 0.0f);
        scaleAnimation.setDuration(animDuration);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(animDuration);
        enterAnim.addAnimation(scaleAnimation);
        enterAnim.addAnimation(alphaAnimation);
        enterAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                container.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        container.startAnimation(enterAnim);
    }

    private void playExitAnimation() {
        AnimationSet exitAnim = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.4f, Animation.RELATIVE_TO_SELF, 0.0f);
        scaleAnimation.setDuration(animDuration);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
        alphaAnimation.setDuration(animDuration);
        exitAnim.addAnimation(scaleAnimation);
        exitAnim.addAnimation(alphaAnimation);
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting lets the animation finish its end callback before the panel is removed.
                // clearAnimation drops the shrunken, faded state, and super.dismiss() performs the
                // base dismissal that this class overrides.
                post(new Runnable() {
                    @Override
                    public void run() {
                        container.clearAnimation();
                        AnimatedDialog.super.dismiss();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        container.startAnimation(exitAnim);
    }

    @Override
    protected void onCreate() {
        runPendingActions();
    }

    @Override
    public void bindCloseListener() {
        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // Only starts the exit animation; the panel is dismissed later, from that animation's end
        // listener.
        playExitAnimation();
    }

    @Override
    public void onDestroy() {
        // Goes through dismissPanel(false) rather than this class's animated dismiss() before the
        // base teardown.
        dismissPanel(false);
        super.onDestroy();
    }

    @Override
    protected void destroy() {
        // Stops any enter or exit animation still attached to the container before the base
        // cleanup.
        container.clearAnimation();
        super.destroy();
    }
}
