/*
 * Friend list row that adds a new-friend badge and friends-tab actions to the shared
 * FriendListItem. The host must be a FriendsTab, and its useChatPage flag decides whether the
 * constructor restyles the chat button. setTag shows or hides the badge, and getReservedWidth
 * leaves room for it. The chat and invite handlers open their screens and log analytics events.
 */
package com.galmelin.instamessage.free.friends;

import android.content.ContentValues;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTab;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.base.FriendListItem;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;

import java.util.HashMap;
import java.util.Map;

public class FriendsItemView extends FriendListItem {

	int position;
	int childPosition;
	ImageView newFriendBadge;

	public FriendsItemView(Panel host) {
		super(host);
		newFriendBadge = (ImageView) this.getView().findViewById(R.id.newfriend);
		// The cast throws unless the host is a FriendsTab; with its chat page on, the button title
		// and size come from remote config, defaulting to the local chat string and 13 dip.
		if (((FriendsTab) host).useChatPage) {
			chatView.setText(RemoteConfigReader.getString("MiniChat", "ButtonTitleBuddy", getContext().getString(R.string.chat)));
			chatView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, RemoteConfigReader.getInt("MiniChat", "TitleFontSizeBuddy", 13));
		}
	}

	@Override
	protected void onChatClicked(UserProfile user) {
		((FriendsTab) host).openChat(user, "Friends", "", null);
		FlurryReporter.endEvent("Friends_chatButton_Clicked");

		// Only the first chat with a new friend clears the flag, tells the main tabs to update the
		// Friends badge, and saves the flag to the user database; later chats skip this.
		if (user.isNewFriend) {
			user.isNewFriend = false;
			MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.FRIENDS);

			ContentValues values = new ContentValues();
			values.put("userID", user.attributes.uid);
			values.put("isNewFriend", user.isNewFriend);
			UserDatabase.getInstance().saveUserData(values);
		}
	}

	@Override
	public void setTag(Object data) {
		super.setTag(data);
		if (((UserProfile) data).isNewFriend)
			this.newFriendBadge.setVisibility(View.VISIBLE);
		else
			this.newFriendBadge.setVisibility(View.GONE);
	}

	@Override
	protected int getReservedWidth() {
		int reserved = super.getReservedWidth();
		// Relies on setTag having bound a UserProfile first; a null tag would throw on the field
		// access below.
		UserProfile user = (UserProfile) this.getTag();
		// room for the "new friend" badge
		if (user.isFriend != null && user.isFriend && user.isNewFriend)
			reserved += PanelActivity.dpToPx(38.0F);
		return reserved;
	}

	@Override
	protected void onInviteClicked(UserProfile userd) {
		MainActivity ma = (MainActivity) this.getActivity();
		ma.getMainTabs().openInvite(userd, false);

		// The "from" parameter records which screen opened the invite view.
		Map<String, String> params = new HashMap<String, String>();
		params.put("from", "friends");
		FlurryReporter.logEvent("InviteView_isShowed", params);
		FlurryReporter.endEvent("FriendsTab_InviteButton_Clicked");
	}
}
