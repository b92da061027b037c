/*
 * Chats tab that lists the conversations held in the inherited conversations list, backed by
 * UserDatabase. reloadConversations fills and sorts the list from the database, and
 * addConversations merges updates that arrive through the CONVERSATION_DATA_CHANGED event.
 * refreshList switches between the list and the empty view, then notifies the adapter. openChat
 * brings up an existing or new ChatPage on the tab's PageStack. The context-item observer is
 * registered only while the tab is showing, while the foreground and data observers stay
 * registered from onCreate on.
 */
package com.galmelin.instamessage.free.chatslist;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTab;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.ChatConnectionManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.Panel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatsTab extends ConversationListBase {

    // Conversation whose context menu is open
    ConversationItem selectedChat;
    private ListView listView3;
    private LinearLayout emptyView;

    public ChatsTab(Context context) {
        super(context, R.layout.conversation);

        View rootView = this.getRootView();
        listView3 = (ListView) rootView.findViewById(R.id.lv_chats);
        emptyView = (LinearLayout) rootView.findViewById(R.id.ll_nomessage);

        // The invite link in the empty view opens the invite screen through InviteClickListener.
        rootView.findViewById(R.id.tv_chats_nomessage_invite).setOnClickListener(new InviteClickListener(this));

        listView3.setOnCreateContextMenuListener(new ChatContextMenuListener(this));
    }

    // Fetches the user when name or picture is missing, otherwise loads the avatar directly
    private void loadProfile(UserProfile profile) {
        // A fetch happens only when privacy is non-zero and the username or picture is empty;
        // every other profile, including privacy 0 with missing data, goes straight to addMessage
        // with whatever picture URL it holds.
        if (profile.privacy != 0
                && (TextUtils.isEmpty(profile.attributes.username)
                || TextUtils.isEmpty(profile.attributes.profilePicture))) {
            // ProfileLoadCallback fills in the profile, saves it and calls addMessage itself, so
            // this branch does not.
            InstagramApi.getUser(profile.attributes.uid,
                    new ProfileLoadCallback(this, profile)).start();
        } else {
            this.addMessage(profile.attributes.profilePicture);
        }
    }

    void addConversations(List chatList) {
        Iterator chatIterator = chatList.iterator();

        while (chatIterator.hasNext()) {
            ConversationItem chat = (ConversationItem) chatIterator.next();
            // The entry already held for this user is taken out before the insert, so the list
            // keeps one row per user.
            ConversationItem conversation = this.takeConversation(chat.attributes.uid);
            this.conversations.add(0, chat);
            // Only users not already in the list trigger a profile load.
            if (conversation == null) {
                this.loadProfile(chat);
            } else if (chat.lastMessage.getUpdateDate() < conversation.lastMessage.getUpdateDate()) {
                chat.lastMessage = conversation.lastMessage;
            }
        }

        // Items go in at the front, but the final order comes from this sort using
        // ConversationItem's natural ordering.
        Collections.sort(this.conversations);
        this.refreshList();
    }

    public void openChat(UserProfile profile, String from, String preMsg) {
        // A blocked user gets a confirm dialog instead of a chat page.
        if (!UserDatabase.getInstance().isUserBlocked(profile.attributes.uid)) {
            if (from != null && from.length() > 0) {
                Map m = new HashMap();
                m.put("from", from);
                FlurryReporter.logEvent("ChatButton_Clicked", m);
            }

            MainTabsController mainTabsController = ((MainActivity) this.getHost()).getMainTabs();
            // True when this tab's page stack is not the selected tab; the value is passed negated
            // to popToPage and pushPage below.
            boolean needToSelectTab = mainTabsController.findTabPanel().getSelectedPanel() != this.getParentPanel();
            PageStack parentPageStack = (PageStack) this.getParentPanel();
            ChatPage existingChat = null;
            Iterator panelIterator = parentPageStack.getSubPanels().iterator();

            // Stops at the first ChatPage on the stack with the same uid, so this path never opens
            // a second page for the same user.
            while (panelIterator.hasNext()) {
                Panel panel = (Panel) panelIterator.next();
                if (panel instanceof ChatPage && ((ChatPage) panel).chatData.attributes.uid.equals(profile.attributes.uid)) {
                    existingChat = (ChatPage) panel;
                    break;
                }
            }

            if (needToSelectTab) {
                mainTabsController.selectFriendsTab();
            }

            if (existingChat != null) {
                parentPageStack.popToPage(existingChat, !needToSelectTab);
            } else {
                // Pages above the list are popped before the new chat is pushed, so the chat sits
                // directly over the list.
                parentPageStack.popToPage(this, false);
                ChatPage chatPage = new ChatPage(this.getContext(), profile);
                // preMsg is stored as the new page's tag.
                chatPage.setTag(preMsg);
                parentPageStack.pushPage(chatPage, !needToSelectTab);
            }

        } else {
            AlertDialog dialog = this.getHost().showConfirmDialog(0, R.string.chatuser_blocked, R.string.ok, null);
            this.getHost().trackPersistentDialog(dialog);
        }
    }

    @Override
    public boolean removeConversation(String userId) {
        ChatConnectionManager.getInstance().cleanChatConnection(userId);
        return super.removeConversation(userId);
    }

    @Override
    public void refreshList() {
        // The badge event is posted on every refresh, before the list and empty views are
        // switched.
        MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.CHATS);
        if (this.conversations.isEmpty()) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.listView3.setVisibility(View.INVISIBLE);
        } else {
            this.emptyView.setVisibility(View.INVISIBLE);
            this.listView3.setVisibility(View.VISIBLE);
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // reloadConversations fills the list without calling refreshList, so the badge event is
        // posted right after it.
        this.findHolder().setTitle(this.getContext().getString(R.string.tab_chats));
        this.reloadConversations();
        MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.CHATS);
        // These two observers are not unregistered in onHiding, unlike the context-item observer
        // registered in onShowing.
        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND", new ForegroundObserver(this));
        MainApplication.eventBus.register(this, "CONVERSATION_DATA_CHANGED", new ConversationDataObserver(this));
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        MainApplication.eventBus.register(this, "HSIM_ACTIVITY_CONTEXT_ITEM_SELECTED", new ContextMenuItemObserver(this));
    }

    @Override
    protected void onHiding() {
        super.onHiding();
        MainApplication.eventBus.unregister(this, "HSIM_ACTIVITY_CONTEXT_ITEM_SELECTED");
    }

    public int getUnreadCount() {
        // Sums unreadCount over every listed conversation; an empty list gives 0.
        int unreadCount = 0;

        Iterator iterator = this.conversations.iterator();
        while (iterator.hasNext()) {
            ConversationItem item = (ConversationItem) iterator.next();
            unreadCount += item.unreadCount;
        }

        return unreadCount;
    }

    public void reloadConversations() {
        // The list is cleared and rebuilt from the database, sorted, and then every item goes
        // through loadProfile.
        this.conversations.clear();
        UserDatabase.getInstance().fillConversations(this.conversations);
        Collections.sort(this.conversations);
        Iterator iterator = this.conversations.iterator();

        while (iterator.hasNext()) {
            ConversationItem chat = (ConversationItem) iterator.next();
            this.loadProfile(chat);
        }

    }
}
