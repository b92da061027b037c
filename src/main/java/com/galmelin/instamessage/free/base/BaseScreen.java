/*
 * Base for app screens that decides once, in onCreate, whether chats open as an in-place mini chat
 * or in the chats tab, based on the remote config list "NonMiniChat". openChat reads that stored
 * decision, so the decision only takes effect after onCreate. For blocked users, openChat shows a
 * confirm dialog instead. The screen's own tag string is set by setTag and read by getTag2; it is
 * separate from the getTag() used when matching the config.
 */
package com.galmelin.instamessage.free.base;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.chat.minichat.MiniChatView;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.photoview.MediaList;
import com.galmelin.instamessage.free.profile.ProfilePage;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PresentStyle;

import java.util.ArrayList;

public abstract class BaseScreen extends Panel {
    private String tag;
    public boolean useChatPage;

    public BaseScreen(Context context, int layoutId) {
        super(context, layoutId);
    }

    /**
     * Returns true unless the config list contains "all", this panel's getTag(), or the getTag()
     * of the panel directly below this one in the presenting stack. An empty list returns true.
     * Example: list ["x"] with stack [A tagged "x", this] gives index 1, the second check matches,
     * and the method returns false, so chats go to the chats tab.
     */
    private boolean shouldUseMiniChat() {
        boolean newChatPage = true;
        PageStack stacks = this.findPresentingPanel();
        ArrayList list = RemoteConfigReader.getList("NonMiniChat");
        if (!list.isEmpty()) {
            boolean flag = list.isEmpty();
            // Every entry must be a String, or this unchecked cast fails with ClassCastException
            // while iterating.
            for (String key : (ArrayList<String>) list) {
                if (TextUtils.equals(key, "all")) {
                    flag = true;
                    break;
                }
                if (stacks != null) {
                    //this在father中的下标
                    int index = stacks.getSubPanels().size() - 1;
                    while (index >= 0) {
                        if (stacks.getSubPanels().get(index) == this) {
                            break;
                        }
                        index -= 1;
                    }
                    //当前page(this)在列表中 && tag等于列表中的某一项
                    if (index >= 0 && TextUtils.equals(key, this.getTag())) {
                        flag = true;
                        break;
                    }

                    if (index >= 1 && TextUtils.equals(key, stacks.getSubPanels().get(index - 1).getTag())) {
                        flag = true;
                        break;
                    }
                } else if (TextUtils.equals(key, this.getTag())) {
                    flag = true;
                    break;
                }

            }
            newChatPage = !flag;
        }
        return newChatPage;
    }

    public void openProfile(UserProfile userProfile, String tag) {
        // The parent panel must be a PageStack; the profile page is pushed onto it.
        ProfilePage profilePage = new ProfilePage(this.getContext(), userProfile, tag);
        ((PageStack) getParentPanel()).pushPage(profilePage, true);
    }

    public void openChat(UserProfile userProfile, String tag, String e, MediaList list) {
        if (UserDatabase.getInstance().isUserBlocked(userProfile.attributes.uid)) {
            AlertDialog alertDialog = getHost().showConfirmDialog(0, R.string.chatuser_blocked, R.string.ok, null);
            getHost().trackPersistentDialog(alertDialog);
        } else {
            // The host must be a MainActivity for this cast to succeed.
            MainTabsController mainTabs = ((MainActivity) getHost()).getMainTabs();
            if (this.useChatPage) {
                // The event name e is logged only on the mini chat path, and only when it is
                // non-empty.
                if (!TextUtils.isEmpty(e)) {
                    AnalyticsAgent.getInstance().logEvent(e);
                }
                MiniChatView chatView1 = new MiniChatView(getContext(), userProfile, list, e);
                mainTabs.presentInternal(chatView1, PresentStyle.ZOOM_OUT, true);
            } else {
                mainTabs.getChatsTab().openChat(userProfile, tag, this.getTag2());
            }
        }
    }

    public void setTag(String str) {
        this.tag = str;
    }

    public void onReady() {
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        useChatPage = this.shouldUseMiniChat();
    }

    public String getTag2() {
        return tag;
    }


}
