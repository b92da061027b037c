/*
 * Draws a follow toggle for one user's profile and keeps it in step with the server's relationship
 * state. A click changes status at once, redraws, disables clicking and hands the verb to
 * sendAction, which starts a setRelationship request. On success applyResponse reads the server's
 * state and redraws; on failure lastAction decides which state to restore. runPendingActions
 * fetches the current relationship through the same applyResponse path, and sendAction,
 * runPendingActions and destroy share pendingRequest so only one request is live at a time.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.api.InstagramRequest;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.navigation.Panel;
import com.eltevia.network.ResponseListener;

import java.util.HashMap;

import org.json.JSONObject;

public class FollowButton extends Panel {
    final UserProfile user;
    private TextView followText;

    /**
     * Current state the button shows; clicks change it before the server answers, and responses or
     * failures overwrite it.
     */
    FollowStatus status;

    // 0 after a follow attempt, 1 after an unfollow; decides how to revert on failure
    int lastAction = 0;

    /**
     * sendAction and runPendingActions start a request only while this is null, both callbacks
     * clear it, and destroy cancels it.
     */
    InstagramRequest pendingRequest;

    public FollowButton(final UserProfile user, final String cause , ViewGroup parent) {
        super(parent);
        this.user = user;
        followText = (TextView) getRootView().findViewById(R.id.tv_follow_button);

        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only follow and following react; a click while in requested falls to default and
                // does nothing.
                switch (status) {
                    case following:
                        lastAction = 1;
                        status = FollowStatus.follow;
                        refreshButton();
                        // Clicking is disabled after refreshButton because refreshButton makes the
                        // follow and following states clickable; swapping the two steps would
                        // leave the button tappable while the request is in flight.
                        getRootView().setClickable(false);
                        sendAction("unfollow");
                        FlurryReporter.endEvent("Profile_FollowingButton_Clicked");
                        break;
                    case follow:
                        lastAction = 0;
                        // A privacy value of 0 shows requested right away and any other value
                        // shows following; the server's reply later replaces this guess.
                        if (user.privacy == 0) {
                            status = FollowStatus.requested;
                        } else {
                            status = FollowStatus.following;
                        }
                        refreshButton();
                        getRootView().setClickable(false);
                        sendAction("follow");
                        FlurryReporter.endEvent("Profile_FollowButton_Clicked");
                        // Source analytics run only when a cause is given. For example cause
                        // Nearby logs LBSView_Profile_followButton_Clicked with senderType set to
                        // the tier derived from followedBy; an unrecognized cause logs no source
                        // event but still reaches the isFriend check.
                        if (cause != null) {
                            String followedTier = FlurryReporter.getPopularityTier(user.followedBy);
                            HashMap<String, String> followedMap = new HashMap();
                            followedMap.put("senderType", followedTier);
                            if (cause.equals("Popular")) {
                                FlurryReporter.logEvent("Popular_Profile_followButton_Clicked", followedMap);
                            } else if (cause.equals("Nearby")) {
                                FlurryReporter.logEvent("LBSView_Profile_followButton_Clicked", followedMap);
                            } else if (cause.equals("Search")) {
                                FlurryReporter.logEvent("Search_Profile_followButton_Clicked", followedMap);
                            } else if (cause.equals("Friends")) {
                                FlurryReporter.logEvent("Friends_Profile_followButton_Clicked", followedMap);
                            } else if (cause.equals("Profile")) {
                                FlurryReporter.logEvent("MyProfile_Profile_followButton_Clicked", followedMap);
                            } else if (cause.equals("Chat")) {
                                FlurryReporter.logEvent("Chat_Profile_followButton_Clicked", followedMap);
                            }

                            // isFriend is a nullable Boolean, so null skips the event instead of
                            // recording YES or NO.
                            if (user.isFriend != null) {
                                HashMap<String, String> followMap = new HashMap();
                                followMap.put("imUser", user.isFriend ? "YES" : "NO");
                                FlurryReporter.logEvent("Follow_IMUser", followMap);
                            }
                        }
                        break;
                    default:
                        break;
             }
            }
        });
    }

    /**
     * Maps data.outgoing_status values requested, follows and none, ignoring case, to the matching
     * state. Any other string keeps the current state but still redraws; a missing data object or
     * key throws, and the catch returns before redrawing, so the button keeps the look and
     * clickability the click left.
     */
    private void applyResponse(JSONObject response) {
        try {
            String state = response.getJSONObject("data").getString("outgoing_status");
            if (state == null) {
                return;
            }
            if (state.equalsIgnoreCase("requested")) {
                status = FollowStatus.requested;
            } else if (state.equalsIgnoreCase("follows")) {
                status = FollowStatus.following;
            } else if (state.equalsIgnoreCase("none")) {
                status = FollowStatus.follow;
            }
        } catch (Exception e) {
            return;
        }

        refreshButton();
    }

    /**
     * The requested case leaves clickability untouched, so a follow click that ends in requested
     * leaves the button unclickable.
     */
    final void refreshButton() {
        switch(status) {
            case following:
                getRootView().setBackgroundResource(R.drawable.selector_profile_following);
                getRootView().setClickable(true);
                followText.setText(getContext().getText(R.string.following));
                break;
            case follow:
                getRootView().setBackgroundResource(R.drawable.selector_profile_follow);
                getRootView().setClickable(true);
                followText.setText(getContext().getText(R.string.follow));
                break;
            case requested:
                getRootView().setBackgroundResource(R.drawable.profile_requested);
                followText.setText(getContext().getText(R.string.requested));
                break;
            default:
                break;
        }
        // A background drawable can bring its own padding, so padding is zeroed after the
        // background changes.
        getRootView().setPadding(0,0,0,0);
        getRootView().setVisibility(View.VISIBLE);
    }

    /**
     * action is the verb sent with the user's uid, follow or unfollow from the click handler; when
     * a request is already pending the call does nothing.
     */
    public void sendAction(final String action) {
        if (pendingRequest == null) {
            pendingRequest = InstagramApi.setRelationship(user.attributes.uid, action, new ResponseListener() {
                @Override
                public void onSuccess(Object data) {
                    // Cleared before applyResponse so a new action can start even if parsing
                    // fails.
                    pendingRequest = null;
                    applyResponse((JSONObject)data);
                    if (TextUtils.equals(action, "follow")) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("success", "YES");
                        AnalyticsAgent.getInstance().logEvent("Follow_IGMUser_Result", map);
                        if (!TextUtils.isEmpty(user.attributes.username)) {
                            // After a successful follow, a Follow_User push type is registered for
                            // the user only when a username is present.
                            ApiRequests.setPushTypeForUser("Follow_User", user.attributes.username, null).start();
                        }
                    } else {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("success", "YES");
                        AnalyticsAgent.getInstance().logEvent("UnFollow_IGMUser_Result", map);
                    }

                }

                @Override
                public void onFail(int failCode, boolean isResponseOK, String msg) {
                    // HTTP 429 means too many requests and is recorded as an overlimit event
                    // before the normal failure handling.
                    if (failCode == 429) {
                        FlurryReporter.endEvent("InstagramAPIAccess_Relationship_Overlimit");
                    }
                    pendingRequest = null;
                    // A failed follow returns to follow and a failed unfollow returns to
                    // following, whatever optimistic state the click showed.
                    if (lastAction == 0) {
                        status = FollowStatus.follow;
                        refreshButton();
                    } else {
                        status =  FollowStatus.following;
                        refreshButton();
                    }
                    getRootView().setClickable(true);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("success", "NO");
                    if (TextUtils.equals(action, "follow")) {
                        AnalyticsAgent.getInstance().logEvent("Follow_IGMUser_Result", map);
                    } else {
                        AnalyticsAgent.getInstance().logEvent("UnFollow_IGMUser_Result", map);
                    }
                }
            });
            pendingRequest.start();
        }
    }

    /**
     * Asks the server for the current relationship and applies it through applyResponse; a failure
     * only clears the pending request and leaves the button as drawn.
     */
    void runPendingActions() {
        if (pendingRequest == null) {
            pendingRequest = InstagramApi.getRelationship(user.attributes.uid, new ResponseListener() {
                @Override
                public void onSuccess(Object data) {
                    pendingRequest = null;
                    applyResponse((JSONObject)data);
                }

                @Override
                public void onFail(int failCode, boolean isResponseOK, String msg) {
                    pendingRequest = null;
             }
            });
            pendingRequest.start();
        }
    }

    @Override
    protected void destroy() {
        // Cancels any in-flight request before the panel's own teardown.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        super.destroy();
    }
}
