/*
 * Shows a like or like-plus tip on the profile body panel, skipped once the panel is hiding or
 * hidden. run hands the tip type, a layout and a drawable to LikePlusHelper.showTip along with a
 * listener. The listener logs analytics on show and dismiss, scrolls the profile so a like-plus
 * tip fits, and places the tip relative to the like button. ProfileBodyPanel owns one task per
 * type and adds tags to each from the like button's state callback and from the end of the profile
 * animation.
 */
package com.galmelin.instamessage.free.profile.body.sections;

import android.graphics.Point;
import android.graphics.Rect;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.like.LikePlusHelper;
import com.galmelin.instamessage.free.like.TipListener;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.eltevia.events.ThresholdTask;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.navigation.PanelState;

class LikeTipTask extends ThresholdTask
{
    final ProfileBodyPanel panel;
    public static final int ID_LIKE;
    public static final int ID_LIKEPLUS;

    final int type;

    public LikeTipTask(ProfileBodyPanel panel, int type)
    {
        // ProfileBodyPanel adds two distinct tags to each task, "LikeButtonCallback" and
        // "paAnimationDidFinish"; the 2 passed to ThresholdTask is that same count.
        super(2);
        this.panel = panel;
        this.type = type;
    }

  public void run() {
    // Both HIDING and HIDDEN are excluded, so a tip never opens over a panel that is leaving the
    // screen.
    if ((this.panel.getState() != PanelState.HIDING) && (this.panel.getState() != PanelState.HIDDEN)) {
      LikePlusHelper.showTip(panel.getContext(), this.type, new int[] { R.layout.tips_profile_send_them_like_msg, R.drawable.profile_likeplus_tip }, new TipListener() {

                @Override
                public void onPrepare() {
                }

                private void scrollForTip(int type) {
                    Logger.log("LikeButtonPanel", "scrollForLikeTip");
                    panel.post(new Runnable() {
                        private final int tipType = type;

                        @Override
                        public void run() {
                            // A like tip sends offset 0. For like-plus, the offset is how far the
                            // panel's top plus 330dp runs past the main tabs' visible height.
                            // Example: panel visible top 900, root getTop 0 and 330dp as 660px
                            // give a bottom of 1560; against a tabs height of 1400 the offset is
                            // 160.
                            int offset = 0;
                            if (tipType != LikeTipTask.ID_LIKE) {
                                Rect rect = getAnchorRect();
                                Rect rect1 = new Rect();
                                panel.getRootView().getGlobalVisibleRect(rect1);
                                int bottom = rect1.top + panel.getRootView().getTop() + PanelActivity.dpToPx(330.0F);
                                if (bottom > rect.height()) {
                                    offset = bottom - rect.height();
                                }
                            }
                            panel.sendEvent("PROFILE_EVENT_SMOOTH_SCROLL", offset);
                        }
                    });
                }

                @Override
                public void onDismissed() {
                    if (type == LikeTipTask.ID_LIKE) {
                        AnalyticsAgent.getInstance().logEvent("Like_Tip_Shown_Profile_Close");
                    } else if (type == LikeTipTask.ID_LIKEPLUS) {
                        AnalyticsAgent.getInstance().logEvent("LikePlus_Tip_Shown_Profile_Close");
                    }
                }

                @Override
                public void onShown() {
                    scrollForTip(type);
                    if (type == LikeTipTask.ID_LIKE) {
                        AnalyticsAgent.getInstance().logEvent("Like_Tip_Shown_Profile");
                    } else if (type == LikeTipTask.ID_LIKEPLUS) {
                        AnalyticsAgent.getInstance().logEvent("LikePlus_Tip_Shown_Profile");
                    }
                }

                final Rect getAnchorRect() {
                    // Assumes the panel's host is a MainActivity; any other host makes this cast
                    // throw.
                    MainTabsController paramMainTabsController = ((MainActivity) panel.getHost()).getMainTabs();
                    Rect rect = new Rect();
                    paramMainTabsController.getRootView().getGlobalVisibleRect(rect);
                    return rect;
                }

                @Override
                public Point getAnchorPoint() {
                    Rect rect = getAnchorRect();
                    Rect myRect = new Rect();
                    panel.likeButton.getRootView().getGlobalVisibleRect(myRect);
                    // The y value is the like button root's top measured from the main tabs' top,
                    // raised by 22dp; x is always 0.
                    return new Point(0, myRect.top - rect.top - PanelActivity.dpToPx(22.0F));
                }
            });
        }
    }
    static
    {
        // These equal the state codes 1 and 2 that ProfileBodyPanel's like button callback maps to
        // the like and like-plus tasks.
        ID_LIKE = 1;

        ID_LIKEPLUS = 2;
    }
}
