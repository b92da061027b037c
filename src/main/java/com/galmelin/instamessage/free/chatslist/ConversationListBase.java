/*
 * Base for a chat-list screen. It owns the conversations list shown through a PanelListAdapter of
 * ConversationItemView rows, opens a chat on tap, and keeps items in step with read state,
 * block-list and profile events. Methods change items in place and then call refreshList, which
 * only tells the adapter the data changed; changes that must persist are also saved through
 * UserDatabase. Open chats are found among the sub-panels of the parent PageStack.
 */
package com.galmelin.instamessage.free.chatslist;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.alert.PushHandler;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.base.LegacyListScreen;
import com.galmelin.instamessage.free.view.PanelListAdapter;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.Panel;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class ConversationListBase extends LegacyListScreen {

	/**
	 * Raw list of ConversationItem objects; the methods below cast it to
	 * ArrayList<ConversationItem>.
	 */
	protected ArrayList conversations = new ArrayList();
	protected ListView listView;

    private View footerView;
    public ConversationListBase(Context context, int p_layoutResId) {
		super(context, p_layoutResId);

		listView = (ListView) getRootView().findViewById(R.id.lv_chats);

		this.adapter = new PanelListAdapter(this, conversations, ConversationItemView.class);
		this.adapter.setItemHost(this.cache);

        footerView = this.getHost().getLayoutInflater().inflate(R.layout.conversation_layout_holder, null);
		// The footer is added before setAdapter, as older ListView versions require. A tap on the
		// footer passes a position equal to the list size, which openConversation ignores.
		listView.addFooterView(footerView);
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Logger.log("ihspanel", "chat click");
				openConversation(position);
			}
		});
		// Only users whose chat page is open have their conversation deleted from the database and
		// the list; the others are left as they are.
		MainApplication.eventBus.register(this, "BLOCKLIST_STATUS_CHANGED", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				List<UserProfile>users = (List<UserProfile>) data;
				for (UserProfile user : users) {
					ChatPage chatPage = findChat(user.attributes.uid);
					if (null != chatPage) {
						UserDatabase.getInstance().deleteConversation(user.attributes.uid);
						removeConversation(user.attributes.uid);
					}
				}
			}
		});
    }

    /**
     * The bounds check rejects the footer row and stale positions.
     */
    protected void openConversation(int index) {
        if (index < 0 || index >= conversations.size()) {
            return;
        }
        ConversationItem c = (ConversationItem) conversations.get(index);
		((MainActivity) getHost()).getMainTabs().getChatsTab().openChat(c, "", null);
		FlurryReporter.endEvent("ChatsTab_CoversationStart");
    }

	/**
	 * Only items whose count was non-zero are saved. It then clears the private-note bit, which
	 * saves and refreshes on its own if the bit changed, and refreshes once more.
	 */
	public void markRead(String userId) {
		for (ConversationItem item : (ArrayList<ConversationItem>) conversations) {
			if (TextUtils.equals(item.attributes.uid, userId)) {
				if (item.unreadCount > 0) {
					item.unreadCount = 0;
					UserDatabase.getInstance().saveConversation(item);
				}
			}
		}

		this.clearUnreadFlags(userId, ConversationItem.UNREAD_PAIDTYPE_PRIVATENOTE);
		this.refreshList();
	}

	/**
	 * Clears the given bits of the user's conversation.
	 *
	 * @param flagValue see {@link ConversationItem#unreadPaidType}
	 */
	public void clearUnreadFlags(String userId, int flagValue) {
		// Masks out the given bits; for example, unreadPaidType 3 with flagValue 2 becomes 1. Each
		// changed item is saved and refreshes the list; an unchanged item writes nothing.
		for (ConversationItem item : (ArrayList<ConversationItem>) conversations) {
			if (TextUtils.equals(item.attributes.uid, userId)) {
				int oldValue = item.unreadPaidType;
				item.unreadPaidType = item.unreadPaidType & ~flagValue;

				if (oldValue != item.unreadPaidType) {
					UserDatabase.getInstance().saveConversation(item);
					this.refreshList();
				}
			}
		}
	}

	public boolean removeConversation(String userId) {
		int i = 0;
		boolean flag = false;
		// Removes by index inside the for-each, so it must break right after; continuing would
		// make the iterator throw ConcurrentModificationException. Only the first matching item is
		// removed.
		for (ConversationItem item : (ArrayList<ConversationItem>) conversations) {
			if (TextUtils.equals(item.attributes.uid, userId)) {
				conversations.remove(i);
				flag = true;
				break;
			}
			i++;
		}
		if(flag) {
			refreshList();
        }
		return flag;

	}

	/**
	 * Removes an item the same way as removeConversation but skips refreshList, so the caller must
	 * refresh the list itself. Returns null when no item matches.
	 */
	protected ConversationItem takeConversation(String userId) {
		int i = 0;
		ConversationItem ret = null;
		for (ConversationItem item : (ArrayList<ConversationItem>) conversations) {
			if (TextUtils.equals(item.attributes.uid, userId)) {
				ret = item;
				conversations.remove(i);
				break;
			}
			i++;
		}
		return ret;
	}

	public ChatPage findChat(String userId) {
		// Assumes the parent panel is a PageStack; the cast fails otherwise.
		PageStack pageStack = (PageStack) this.getParentPanel();
		for (Panel panel : pageStack.getSubPanels()) {
			if (panel instanceof ChatPage) {
				ChatPage chatPage = (ChatPage) panel;
				if (chatPage.chatData.attributes.uid.equals(userId))
					return chatPage;
			}
		}
		return null;
	}

	public void refreshList() {
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Returns the first ChatPage in the stack, whichever user it belongs to.
	 */
	public ChatPage findOpenChatPage() {
        PageStack pageStack = (PageStack) this.getParentPanel();
		for (Panel panel : pageStack.getSubPanels()) {
			if (panel instanceof ChatPage) {
				ChatPage chatPage = (ChatPage) panel;
				return chatPage;
			}
		}
        return null;

	}

	@Override
	protected void onCreate() {
		super.onCreate();

		MainApplication.eventBus.register(this, "PERSONA_INFO_CHANGED", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				List<UserProfile> accounts =  (List<UserProfile>)data;
				boolean changed = false;
				// Copies four profile fields into every item with a matching uid, then notifies
				// the adapter once if any item matched.
				for (UserProfile a : accounts) {
					for (ConversationItem c: (ArrayList<ConversationItem>) conversations) {
						if (TextUtils.equals(c.attributes.uid, a.attributes.uid)) {
							c.profileBadge = a.profileBadge;
							c.audioLength = a.audioLength;
							c.audioSignatureUrl = a.audioSignatureUrl;
							c.paExpires = a.paExpires;
							changed = true;
						}
					}
				}
				if (changed)
					adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onShowing() {
		super.onShowing();
		// Rows are rebound each time the screen shows, so changes made while it was hidden appear.
		refreshList();
		PushHandler.cancelAllNotifications(this.getContext());
	}
}
