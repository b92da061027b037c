/*
 * Shows one of three labels (chat, invite or invited) for another user's profile, driven by the
 * user delivered with PROFILE_EVENT_USERQUERY_FINISHED. runPendingActions recomputes which label
 * is visible and runs both on that event and each time the panel is shown. Until a user with a
 * known friendship state arrives, it hides the whole panel. onCreate binds the labels, reads the
 * ProfilePage from the store and wires the clicks. Chat ends a source-specific analytics event and
 * opens the chat with a position tag; invite opens the main tabs' invite screen.
 */
package com.galmelin.instamessage.free.profile.body.sections;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.invite.InvitationTimer;
import com.galmelin.instamessage.free.photoview.MediaList;
import com.galmelin.instamessage.free.profile.ProfilePage;
import com.eltevia.navigation.Panel;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ProfileChatInviteButton extends Panel {
    UserProfile user;
    final String fromPage;
    private TextView chatText;
    private TextView inviteText;
    private TextView invitedText;

    public ProfileChatInviteButton(Context c, String fromPage, ViewGroup parent) {
        super(parent, R.layout.profile_chat_invite_button);
        this.fromPage = fromPage;
    }

    final void runPendingActions() {
        // No user data - hide
        if (user == null || user.isFriend == null) {
            setGone();
            return;
        }
        setVisible();
        // Only the invited label is shown when the invite check passes
        if (InvitationTimer.isWithinInterval(user.attributes.uid)) {
            // Hidden labels use INVISIBLE rather than GONE, so they keep their space in the
            // layout.
            invitedText.setVisibility(View.VISIBLE);
            inviteText.setVisibility(View.INVISIBLE);
            chatText.setVisibility(View.INVISIBLE);
        } else {
            invitedText.setVisibility(View.INVISIBLE);
            // Outside the invite interval, friends see the chat label and non-friends see the
            // invite label.
            if (user.isFriend) {
                inviteText.setVisibility(View.INVISIBLE);
                chatText.setVisibility(View.VISIBLE);
            } else {
                inviteText.setVisibility(View.VISIBLE);
                chatText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        View root = getRootView();
        chatText = (TextView)root.findViewById(R.id.tv_chat);
        inviteText = (TextView)root.findViewById(R.id.tv_invite);
        invitedText = (TextView)root.findViewById(R.id.tv_invited);
        // The store must hold a ProfilePage under this key by onCreate: it is dereferenced right
        // away, and the click handler reuses it.
        final ProfilePage info = (ProfilePage) getFromStore("PROFILE_CALLABLE_PROFILEPANEL", null);
        if (info.useChatPage) {
            // With the chat page enabled, the label text and size come from remote config, falling
            // back to the chat string and 13dp.
            chatText.setText(RemoteConfigReader.getString("MiniChat", "ButtonTitleProfile", getContext().getString(R.string.chat)));
            chatText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, RemoteConfigReader.getInt("MiniChat", "TitleFontSizeProfile", 13));
        }
        chatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps for which CommonUtils.isRapidCall() returns true are ignored.
                if (!CommonUtils.isRapidCall()) {
                    // position stays empty for a null or unlisted fromPage, and openChat still
                    // runs with it.
                    String position = "";

                    if (fromPage != null) {
                        if (fromPage.equals("Popular")) {
                            // The per-source end event fires only when the chat page is off, while
                            // position is set either way. Example: fromPage "Nearby" with
                            // useChatPage false ends "LBSView_Profile_chatButton_Clicked" and
                            // passes "MiniChat_FromNearbyProfile_Message_Clicked".
                            if (!info.useChatPage) {
                                FlurryReporter.endEvent("Popular_Profile_chatButton_Clicked");
                            }
                            position = "MiniChat_FromPopularProfile_Message_Clicked";

                        }
                        else if (fromPage.equals("Nearby")) {
                            if (!info.useChatPage) {
                                FlurryReporter.endEvent("LBSView_Profile_chatButton_Clicked");
                            }
                            position = "MiniChat_FromNearbyProfile_Message_Clicked";

                        }
                        else if (fromPage.equals("Search")) {
                            if (!info.useChatPage) {
                                FlurryReporter.endEvent("Search_Profile_chatButton_Clicked");
                            }
                            position = "MiniChat_FromSearchProfile_Message_Clicked";

                        }
                        else if (fromPage.equals("Friends")) {
                            if (!info.useChatPage) {
                                FlurryReporter.endEvent("Friends_Profile_chatButton_Clicked");
                            }
                            position = "MiniChat_FromFriendsProfile_Message_Clicked";

                        }
                        else if (fromPage.equals("Profile")) {
                            if (!info.useChatPage) {
                                FlurryReporter.endEvent("MyProfile_Profile_chatButton_Clicked");
                            }
                            position = "MiniChat_FromMyProfileProfile_Message_Clicked";

                        }
                        else if (fromPage.equals("Like_List")) {
                            if (!info.useChatPage) {
                                FlurryReporter.endEvent("Like_List_Profile_chatButton_Clicked");
                            }
                            position = "MiniChat_FromLikeListProfile_Message_Clicked";

                        } else if (fromPage.equals("Liker_List")) {
                            if (!info.useChatPage) {
                                FlurryReporter.endEvent("Liker_List_Profile_chatButton_Clicked");
                            }
                            position = "MiniChat_FromLikerListProfile_Message_Clicked";

                        } else if (fromPage.equals("OwnFollowing")) {
                            if (!info.useChatPage) {
                                FlurryReporter.endEvent("OwnFollowing_Profile_chatButton_Clicked");
                            }
                            position = "MiniChat_FromOwnFollowingProfile_Message_Clicked";

                        } else if (fromPage.equals("OwnFollowers")) {
                            if (!info.useChatPage) {
                                FlurryReporter.endEvent("OwnFollowers_Profile_chatButton_Clicked");
                            }
                            position = "MiniChat_FromOwnFollowersProfile_Message_Clicked";

                        } else if (fromPage.equals("OtherFollowing")) {
                            if (!info.useChatPage) {
                                FlurryReporter.endEvent("OtherFollowing_Profile_chatButton_Clicked");
                            }
                            position = "MiniChat_FromOtherFollowingProfile_Message_Clicked";

                        } else if (fromPage.equals("OtherFollowers")) {
                            if (!info.useChatPage) {
                                FlurryReporter.endEvent("OtherFollowers_Profile_chatButton_Clicked");
                            }
                            position = "MiniChat_FromOtherFollowersProfile_Message_Clicked";

                        }
                    }
                    // The photo list is read from the store at click time rather than in onCreate,
                    // so it is whatever the store holds at that moment.
                    MediaList photosList = (MediaList) getFromStore("PROFILE_CALLABLE_PHOTOLIST", null);
                    // user is whatever the most recent query event delivered.
                    info.openChat(user, "Profile", position, photosList);
                }
            }
        });
        inviteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isRapidCall()) {
                    ((MainActivity)getHost()).getMainTabs().openInvite(user, true);
                    // Analytics are logged after the invite screen is opened, tagged with "from" =
                    // "profile".
                    FlurryReporter.endEvent("Profile_InviteButton_Clicked");
                    Map<String, String> param = new HashMap();
                    param.put("from", "profile");
                    FlurryReporter.logEvent("InviteView_isShowed", param);
                }
            }
        });
        observe("PROFILE_EVENT_USERQUERY_FINISHED", new Observer() {
            @Override
            public void update(Observable paramObservable, Object data) {
                // The field is set before runPendingActions because both the label logic and the
                // click handlers read user.
                user = (UserProfile)data;
                runPendingActions();
            }
        });
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        // Running on each showing re-checks the invite interval, so the labels follow
        // InvitationTimer and the latest user whenever the panel appears.
        runPendingActions();
    }
}
