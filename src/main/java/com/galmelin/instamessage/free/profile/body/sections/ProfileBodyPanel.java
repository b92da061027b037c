/*
 * Builds the profile body row inside a new LinearLayout with 8dp left padding, choosing its
 * sub-panels by profile type in onCreate. For another user's profile it adds the chat/invite
 * button and waits for PROFILE_EVENT_USERQUERY_FINISHED. Once the queried user is a friend,
 * runPendingActions creates the like button, whose callbacks end source-specific analytics events
 * and feed the two tip tasks. For every other profile type it adds the promote button and the root
 * like button instead. The like button, when it exists, is destroyed before the panel itself.
 */
package com.galmelin.instamessage.free.profile.body.sections;

import android.content.Context;
import android.widget.LinearLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.like.LikeButton;
import com.galmelin.instamessage.free.like.LikeListener;
import com.galmelin.instamessage.free.profile.AnimationStep;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ProfileBodyPanel extends Panel {
    LikeButton likeButton;
    private ProfileChatInviteButton chatInviteButton;
    private ProfilePromoteButton promoteButton;
    private ProfileRootLikeButton rootLikeButton;

    private final UserProfile user;
    private final ProfileType profileType;
    final String fromPage;

    /**
     * Field initializers run before the constructor body, so both tasks exist, holding this panel,
     * before onCreate registers the observers that feed them.
     */
    final LikeTipTask likeTip = new LikeTipTask(this, LikeTipTask.ID_LIKE);
    final LikeTipTask likePlusTip = new LikeTipTask(this, LikeTipTask.ID_LIKEPLUS);

    public ProfileBodyPanel(Context c, UserProfile user, ProfileType profileType, String fromPage) {
        super(new LinearLayout(c));
        getRootView().setPadding(PanelActivity.dpToPx(8.0F), 0, 0, 0);
        this.user = user;
        this.profileType = profileType;
        this.fromPage = fromPage;
    }

    /**
     * The null check makes this idempotent: a second friend query result does not build or add a
     * second like button.
     */
    final void runPendingActions() {
        if (likeButton == null) {
            likeButton = new LikeButton(user, getRootView(), R.layout.like_button_for_profile, new LikeListener() {

                private void reportLikeSent() {
                    Map<String, String> param2 = new HashMap();
                    param2.put("View_Like_Send", "Profile");
                    FlurryReporter.logEvent("Other_LikeButton_Clicked", param2);
                }

                @Override
                public void onLiked() {
                    if (fromPage != null) {
                        if (fromPage.equals("Popular")) {
                            FlurryReporter.endEvent("Popular_Profile_Like");
                        } else if (fromPage.equals("Nearby")) {
                            FlurryReporter.endEvent("LBS_Profile_Like");
                        } else if (fromPage.equals("Search")) {
                            FlurryReporter.endEvent("Search_Profile_Like");
                        } else if (fromPage.equals("Chat")) {
                            FlurryReporter.endEvent("Chat_Profile_Like");
                        } else if (fromPage.equals("Friends")) {
                            FlurryReporter.endEvent("Friend_Profile_Like");
                        } else if (fromPage.equals("Profile")) {
                            FlurryReporter.endEvent("MyProfile_Profile_Like");
                        } else if (fromPage.equals("Liker_List")) {
                            FlurryReporter.endEvent("Likelsit_Profile_LikeButton_Clicked");
                        }
                    }
                    reportLikeSent();
                }

                @Override
                public void onLikePlusOpened() {
                    if (fromPage != null) {
                        if (fromPage.equals("Popular")) {
                            FlurryReporter.endEvent("Popular_Profile_LikePlus");
                        } else if (fromPage.equals("Nearby")) {
                            FlurryReporter.endEvent("LBS_Profile_LikePlus");
                        } else if (fromPage.equals("Search")) {
                            FlurryReporter.endEvent("Search_Profile_LikePlus");
                        } else if (fromPage.equals("Chat")) {
                            FlurryReporter.endEvent("Chat_Profile_LikePlus");
                        } else if (fromPage.equals("Friends")) {
                            FlurryReporter.endEvent("Friend_Profile_LikePlus");
                        } else if (fromPage.equals("Profile")) {
                            FlurryReporter.endEvent("Myprofile_Profile_LikePlus");
                        } else if (fromPage.equals("Liker_List")) {
                            FlurryReporter.endEvent("LikerList_Profile_LikePus_clicked");
                        }
                    }
                    reportLikeSent();
                }

                @Override
                public void onStateChanged(int paramInt) {
                    // State 1 feeds the like tip and state 2 the like-plus tip, matching
                    // LikeTipTask.ID_LIKE and ID_LIKEPLUS; any other state is ignored.
                    if (paramInt == 1) {
                        likeTip.add("LikeButtonCallback");
                    } else if (paramInt == 2) {
                        likePlusTip.add("LikeButtonCallback");
                    }
                }

                @Override
                public void onSlideStarted(int paramInt) {
                    // Forwards the slide value unchanged as an event on this panel.
                    sendEvent("PROFILE_EVENT_LIKEPLUS_ANIMATION_WILL_START", paramInt);
                }
            });
            addSubPanel(likeButton);
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        if (profileType == ProfileType.OTHER) {
            chatInviteButton = new ProfileChatInviteButton(getContext(), fromPage, getRootView());
            addSubPanel(chatInviteButton);
            observe("PROFILE_EVENT_USERQUERY_FINISHED", new Observer() {
                @Override
                public void update(Observable paramObservable, Object paramObject) {
                    // The event data is cast to UserProfile, so publishers of this event must send
                    // one.
                    UserProfile paramUser = (UserProfile)paramObject;
                    // isFriend is a Boolean; the null check avoids unboxing a missing value, and
                    // null or false leaves the like button uncreated.
                    if (paramUser.isFriend != null && paramUser.isFriend) {
                        runPendingActions();
                    }
                }
            });
            observe("PROFILE_EVENT_ANIMATION_DID_FINISH", new Observer() {
                public final void update(Observable observable, Object param) {
                    // Only the final animation step adds tags; earlier steps are ignored.
                    if ((AnimationStep)param == AnimationStep.LAST) {
                        likeTip.add("paAnimationDidFinish");
                        likePlusTip.add("paAnimationDidFinish");
                    }

                }
            });
        } else {
            promoteButton = new ProfilePromoteButton(getRootView());
            addSubPanel(promoteButton);
            // ME_ROOT marks the root like button as the current user's own, which enables its
            // click, badge and sync handling.
            rootLikeButton = new ProfileRootLikeButton(profileType == ProfileType.ME_ROOT, getRootView());
            addSubPanel(rootLikeButton);
        }
    }

    @Override
    public void onDestroy() {
        // likeButton stays null when the user was never reported as a friend, so it is destroyed
        // only if it was built.
        if (likeButton != null) {
            likeButton.onDestroy();
        }
        super.onDestroy();
    }

}
