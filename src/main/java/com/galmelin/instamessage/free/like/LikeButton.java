/*
 * Shows a like control for one persona as three stacked layouts shown one at a time: unliked,
 * liked (during the tap animation) and like-plus. A tap on the unliked view records the like,
 * pulses the icon, then slides over to the like-plus view; a tap on like-plus opens a single popup
 * page. The animating flag blocks clicks, refreshes and persona data updates while an animation
 * runs, and each animation-end callback re-checks it, so resetAnimations can stop the chain. The
 * visible state follows LikeManager, is re-read on showing, on data changes and after animations,
 * and is reported to the optional listener.
 */
package com.galmelin.instamessage.free.like;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelState;
import com.eltevia.navigation.PresentStyle;
import com.eltevia.util.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class LikeButton extends Panel {
    private final View unlikeLayout;
    private final View likedLayout;
    private final View likePlusLayout;
    private final ImageView unlikeIcon;
    final ImageView likedIcon;

    /**
     * Last shown layout; it is null until the first refresh, so clicks before that do nothing.
     */
    LikeState state2;
    final UserProfile persona;
    final LikeListener listener;
    /**
     * True while a like pulse or a slide runs; every animation-end callback checks it, so clearing
     * it stops the chain.
     */
    boolean animating = false;
    /**
     * The open like-plus page, or null when none is open; at most one exists at a time.
     */
    LikePlusInputPage likePlusPopup;

    public LikeButton(UserProfile persona, ViewGroup parent, int layoutId, LikeListener listener) {
        super(parent, layoutId);
        this.persona = persona;
        this.listener = listener;

        unlikeLayout = getRootView().findViewById(R.id.layout_unlike);
        likedLayout = getRootView().findViewById(R.id.layout_liked);
        likePlusLayout = getRootView().findViewById(R.id.layout_likeplus);

        unlikeIcon = (ImageView) getRootView().findViewById(R.id.iv_unlike);
        likedIcon = (ImageView) getRootView().findViewById(R.id.iv_liked_animated);
    }

    /**
     * Notifies state 1 only on an actual change to UNLIKE, but always resets the visibility of all
     * three layouts.
     */
    private void showUnlike() {
        if (state2 != LikeState.UNLIKE) {
            state2 = LikeState.UNLIKE;
            notifyState(1);
        }
        unlikeLayout.setVisibility(View.VISIBLE);
        likedLayout.setVisibility(View.INVISIBLE);
        likePlusLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Transient state used during the like pulse; unlike the other two states it sends no listener
     * notification.
     */
    private void showLiked() {
        state2 = LikeState.LIKED;
        unlikeLayout.setVisibility(View.INVISIBLE);
        likedLayout.setVisibility(View.VISIBLE);
        likePlusLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Notifies state 2 only on an actual change to LIKEPLUS.
     */
    private void showLikePlus() {
        if (state2 != LikeState.LIKEPLUS) {
            state2 = LikeState.LIKEPLUS;
            notifyState(2);
        }
        unlikeLayout.setVisibility(View.INVISIBLE);
        likedLayout.setVisibility(View.INVISIBLE);
        likePlusLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing the flag makes any pending end callback do nothing.
     */
    private void resetAnimations() {
        animating = false;
        likedIcon.clearAnimation();
        likedLayout.clearAnimation();
        unlikeLayout.clearAnimation();
        likePlusLayout.clearAnimation();
    }

    /**
     * Reverse of slideToLikePlus, driven by the MODULE_EVENT_BEGIN_UNLIKE_ANIMATION event:
     * like-plus moves down out of view while the unliked layout drops in from above, and the state
     * is then refreshed from LikeManager.
     */
    private void animateSlideOut(int duration) {
        animating = true;

        int h = likePlusLayout.getHeight();
        // The layout's height plus half the spare space, enough to clear the root: with h 40 and
        // root 100, offsetY = 40 + 30 = 70.
        int offsetY = h + (getRootView().getHeight() - h) / 2;
        TranslateAnimation contract = new TranslateAnimation(0, 0, 0, offsetY);
        TranslateAnimation extend = new TranslateAnimation(0, 0, -offsetY, 0);
        contract.setDuration(duration);
        extend.setDuration(duration);
        extend.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animating) {
                    animating = false;
                    refreshState();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        likePlusLayout.startAnimation(contract);
        unlikeLayout.startAnimation(extend);
    }

    /**
     * Delivers the state code later through post, so listener code does not run inside the show
     * call.
     */
    private void notifyState(final int state) {
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    /**
     * Skipped while animating so a running animation is not cut short, since the animation's end
     * calls it again. It sends MODULE_EVENT_LIKE_STATE_CHANGED on every refresh, even when the
     * state is unchanged.
     */
    final void refreshState() {
        if (!animating) {
            if (LikeManager.getInstance().isLiked(persona.attributes.uid)) {
                showLikePlus();
            } else {
                showUnlike();
            }
            sendEvent("MODULE_EVENT_LIKE_STATE_CHANGED", persona);
        }
    }

    /**
     * The like is stored and listener.onLiked fires at once; only the visuals wait. The icon
     * scales from 0.75 to 1 and back over 100 ms each, then slides to like-plus, or refreshes to
     * the real state if LikeManager no longer reports the like.
     */
    final void onLikeClicked() {
        if (!animating) {
            showLiked();
            LikeManager.getInstance().like(persona.attributes);
            likedIcon.setVisibility(View.VISIBLE);
            animating = true;
            Animation scaleUp = new ScaleAnimation(0.75f, 1, 0.75f, 1,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleUp.setDuration(100);
            scaleUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (animating) {
                        Animation scaleDown = new ScaleAnimation(1, 0.75f, 1, 0.75f,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        scaleDown.setDuration(100);
                        scaleDown.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (animating) {
                                    animating = false;
                                    likedIcon.setVisibility(View.GONE);
                                    if (!LikeManager.getInstance().isLiked(persona.attributes.uid)) {
                                        refreshState();
                                    } else {
                                        slideToLikePlus();
                                    }
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        likedIcon.startAnimation(scaleDown);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            likedIcon.startAnimation(scaleUp);

            if (listener != null) {
                listener.onLiked();
            }
        }
    }

    /**
     * Does nothing while a popup is open; the destroy override clears the field so that the next
     * tap can open another.
     */
    final void showLikePlusPopup() {
        if (likePlusPopup == null) {
            likePlusPopup = new LikePlusInputPage(getContext(), persona) {
                @Override
                protected void destroy() {
                    likePlusPopup = null;
                    super.destroy();
                }
            };
            present(likePlusPopup, PresentStyle.ZOOM_OUT);
            if (listener != null) {
                listener.onLikePlusOpened();
            }
        }
    }

    /**
     * Animates only when the panel is neither hiding nor hidden and its root has a visible area on
     * screen; otherwise it switches to like-plus at once. The current layout (unliked or liked,
     * per state2) slides up while like-plus rises from below over 300 ms, and the listener
     * receives that same duration.
     */
    final void slideToLikePlus() {
        Rect rect = new Rect();
        if (getState() != PanelState.HIDING && getState() != PanelState.HIDDEN
                && getRootView().getGlobalVisibleRect(rect)) {
            animating = true;
            View contractView = state2 == LikeState.UNLIKE ? unlikeLayout : likedLayout;
            int h = contractView.getHeight();
            int offsetY = h + (getRootView().getHeight() - h) / 2;
            TranslateAnimation contract = new TranslateAnimation(0, 0, 0, -offsetY);
            TranslateAnimation extend = new TranslateAnimation(0, 0, offsetY, 0);
            contract.setDuration(300);
            extend.setDuration(300);
            extend.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (animating) {
                        animating = false;
                        refreshState();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            contractView.startAnimation(contract);
            likePlusLayout.startAnimation(extend);

            if (listener != null) {
                listener.onSlideStarted(300);
            }
        } else {
            showLikePlus();
        }
    }

    /**
     * Returns the visible area of the unliked icon in screen coordinates.
     */
    public Rect getUnlikeIconRect() {
        Rect result = new Rect();
        unlikeIcon.getGlobalVisibleRect(result);
        return result;
    }

    @Override
    protected void onCreate() {
        // The payload is a list of profiles; a refresh happens only if one of them matches this
        // persona's uid, and none are handled mid-animation.
        MainApplication.eventBus.register(this, "PERSONA_DATA_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if (!animating) {
                    ArrayList<com.galmelin.instamessage.free.data.sync.model.UserProfile> data = (ArrayList<com.galmelin.instamessage.free.data.sync.model.UserProfile>) o;
                    for (com.galmelin.instamessage.free.data.sync.model.UserProfile profile : data) {
                        if (TextUtils.equals(persona.attributes.uid, profile.uid)) {
                            Logger.log("PERSONA_DATA_CHANGED");
                            refreshState();
                            break;
                        }
                    }
                }
            }
        });

        observe("MODULE_EVENT_BEGIN_UNLIKE_ANIMATION", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // The payload must be an Integer duration in milliseconds.
                int duration = (Integer) o;
                animateSlideOut(duration);
            }
        });

        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeat taps and taps during an animation are dropped, and LIKED has no
                // click action.
                if (CommonUtils.isRapidCall()) {
                    return;
                }
                if (animating) {
                    return ;
                }
                if (state2 == LikeState.UNLIKE) {
                    onLikeClicked();
                } else if (state2 == LikeState.LIKEPLUS) {
                    showLikePlusPopup();
                }
            }
        });
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        // Re-reads the like state every time the panel shows.
        refreshState();
    }

    @Override
    public void onDestroy() {
        // Also destroys an open popup so that it does not outlive the button.
        LikePlusHelper.dismissTip();
        if (likePlusPopup != null) {
            likePlusPopup.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void destroy() {
        // Stops the animations and clears the flag before the panel is torn down.
        resetAnimations();
        super.destroy();
    }
}
