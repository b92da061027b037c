/*
 * Presents a panel as a modal overlay above its root panel. show wraps the view in a dimmed,
 * touch-absorbing container, registers it with the host activity and plays a three-step scale-in.
 * Lifecycle hooks run in a fixed order across the two panels: the parent's onHiding and this
 * panel's onShowing come first, and the parent's onHidden and this panel's onShown come after the
 * animation. Dismissal reverses this with a fade-out, after which destroy removes the container
 * from the host.
 */
package com.eltevia.navigation;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.eltevia.view.FinishListener;
import com.eltevia.view.ViewAnimator;

public class AnimatedPanel extends Panel {
    FrameLayout container;
    /**
     * Fade-out that runs during dismissal; it is kept so destroy can cancel it, and cleared when
     * it finishes.
     */
    ViewAnimator overlayAnimation;
    
    public AnimatedPanel(Context context, int viewId) {
        super(context, viewId);
    }

    /**
     * Back presses and dismiss always take the animated path.
     */
    @Override
    public void dismiss() {
        dismissPanel(true);
    }

    @Override
    protected void destroy() {
        getRootView().clearAnimation();
        if (overlayAnimation != null) {
            overlayAnimation.cancel();
        }
        getHost().removeOverlayPanel(this);
        super.destroy();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling lays a clickable frame over the container so touches stop there, and enabling
        // removes it; checking mask first makes repeated calls with the same value do nothing.
        // container must already exist, so show must have run.
        if (!enabled) {
            if (null == mask) {
                mask = new FrameLayout(getContext());
                mask.setClickable(true);
                container.addView(mask, -1, -1);
            }
        } else {
            if (null != mask) {
                container.removeView(mask);
                mask = null;
            }
        }
    }

    public void show() {
        // Only the first call from INIT builds the overlay; later calls do nothing.
        if (getState() == PanelState.INIT) {
            container = new FrameLayout(getContext());
            container.setBackgroundColor(Color.argb(179, 0, 0, 0));
            container.setClickable(true); // Ensure all touches don't take effect on parent panes
            Panel parent = getRoot();
            container.addView(getRootView());
            this.parent = parent;
            // Must come after the container holds the root view, since the host adds the container
            // itself to its overlay layer.
            getHost().addOverlayPanel(this);
            onCreate();

            parent.onHiding();
            onShowing();

            // Each step scales from rates[i] to rates[i+1] about the centre, so rates needs one
            // more entry than delays: 0.1 to 1.05 in 170 ms, 1.05 to 0.95 in 120 ms, 0.95 to 1 in
            // 100 ms, 390 ms in all.
            float[] rates = { 0.1f, 1.05f, 0.95f, 1f };
            long[] delays = { 170, 120, 100 };
            final Animation[] animations = new Animation[delays.length];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = new ScaleAnimation(rates[i], rates[i + 1], rates[i], rates[i + 1], Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animations[i].setDuration(delays[i]);
            }

            // chain the animations so they play one after another
            for (int i = 0; i < animations.length; i++) {
                final int index = i;
                animations[i].setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Each step's end starts the next one; only the last step reports onHidden
                        // to the root and onShown for this panel.
                        if (index < animations.length - 1) {
                            getRootView().startAnimation(animations[index + 1]);
                        } else {
                            getRoot().onHidden();
                            onShown();
                        }
                    }
                });
            }

            getRootView().startAnimation(animations[0]);
        }
    }

    @Override
    public void dismissPanel(boolean animated) {
        final Panel parent = getRoot();
        // The flag and the host check make repeated calls, or calls on a panel that was never
        // shown, do nothing.
        if (!dismissing && getHost().containsOverlayPanel(this)) {
            dismissing = true;
            onHiding();
            parent.onShowing();

            // Fades the whole container, dim backdrop included, from opaque to transparent over
            // 200 ms.
            overlayAnimation = new ViewAnimator(container, 200L);
            overlayAnimation.setAlphaRange(1f, 0f);
            overlayAnimation.setInterpolator(new DecelerateInterpolator());
            overlayAnimation.setListener(new FinishListener() {

                @Override
                public void onFinished(boolean completed) {
                    onHidden();
                    overlayAnimation = null;
                    destroy();
                    // Posted to the root view, so the root's onShown runs on a later pass, after
                    // destroy has taken this panel's container out of the host.
                    getRoot().getRootView().post(new Runnable() {
                        
                        @Override
                        public void run() {
                            getRoot().onShown();
                        }
                    });
                    
                }
            });
            if (animated) {
                overlayAnimation.startAnimation();
            } else {
                overlayAnimation.showImmediately();
            }
        }
    }
}
