/*
 * Binds one user profile to a reusable friend-list row. setTag fills the avatar, the names and the
 * action controls, and the subclass decides what chat and invite taps do through the two abstract
 * hooks. A friend gets a chat button and, if premium, a badge. A non-friend gets either an invite
 * button or an already-invited label, chosen by InvitationTimer. The username width is capped
 * using getReservedWidth, which reads the same tag, so it only works after setTag has stored a
 * profile.
 */
package com.galmelin.instamessage.free.base;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.invite.InvitationTimer;
import com.galmelin.instamessage.free.media.AppUtils;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

public abstract class FriendListItem extends ViewWrapper {
	protected HSIMImageView iconView;
	protected TextView usernameView;
	protected TextView fullNameView;
	protected TextView chatView;
	protected TextView inviteView;
	protected TextView invitedView;
	protected ImageView premiumView;

	/**
	 * Looks up every child view once from the friends_item layout. An avatar that fails to load
	 * falls back to the anonymous-user drawable.
	 */
	public FriendListItem(Panel p) {
		super(p, R.layout.friends_item);
		iconView = ((HSIMImageView) getView().findViewById(R.id.buddyitem_icon));
		this.iconView.setFailedImageResId(R.drawable.anoymoususer);
		usernameView = ((TextView) getView().findViewById(R.id.buddyitem_username));
		fullNameView = ((TextView) getView().findViewById(R.id.buddyitem_fullname));
		chatView = (TextView) getView().findViewById(R.id.buddyitem_chat);
		inviteView = (TextView) getView().findViewById(R.id.buddyitem_invite);
		invitedView = (TextView) getView().findViewById(R.id.buddyitem_invited);
		premiumView = (ImageView) getView().findViewById(R.id.buddyitem_premium);
	}

	/**
	 * Clears the avatar bitmap first, then lets the base class release the row.
	 */
	@Override
	public void release() {
		iconView.clearBitmap();
		super.release();
	}

	protected abstract void onChatClicked(UserProfile profile);

	/**
	 * The tag must be a UserProfile, or the cast fails. Both branches set chat, invite, invited
	 * and premium visibility, so each call fully replaces the previous profile's state.
	 */
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		final UserProfile profile = (UserProfile) tag;
		iconView.loadImageByKey(profile.attributes.profilePicture, false, R.drawable.anoymoususer, null);

		usernameView.setText(profile.attributes.username);
		fullNameView.setText(AppUtils.firstNonEmpty(profile.attributes.firstName, profile.attributes.username));
		// A null isFriend counts as not a friend, so an unknown relationship takes the invite
		// branch.
		if (profile.isFriend != null && profile.isFriend.booleanValue()) {
			inviteView.setVisibility(View.GONE);
			invitedView.setVisibility(View.GONE);
			// For the signed-in account's own row, chat is INVISIBLE rather than GONE, so the
			// button's space stays in the layout.
			if (TextUtils.equals(AccountManager.getInstagramId(), profile.attributes.uid)) {
				chatView.setVisibility(View.INVISIBLE);
			} else {
				chatView.setVisibility(View.VISIBLE);
				chatView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tap is dropped whenever CommonUtils.isRapidCall returns true;
						// otherwise the subclass hook runs.
						if (CommonUtils.isRapidCall()) {
							return;
						}
						onChatClicked(profile);
					}
				});
			}
			if (profile.isPremium()) {
				premiumView.setVisibility(View.VISIBLE);
			} else {
				premiumView.setVisibility(View.GONE);
			}
		} else {
			chatView.setVisibility(View.GONE);
			// While this uid is within InvitationTimer's interval, the row shows the invited label
			// instead of the invite button. The listener below is attached either way.
			if (InvitationTimer.isWithinInterval(profile.attributes.uid)) {
				inviteView.setVisibility(View.GONE);
				invitedView.setVisibility(View.VISIBLE);
			} else {
				inviteView.setVisibility(View.VISIBLE);
				invitedView.setVisibility(View.GONE);
			}
			inviteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CommonUtils.isRapidCall()) {
						return;
					}
					onInviteClicked(profile);
				}
			});
			premiumView.setVisibility(View.GONE);
		}
		// Example, assuming dpToPx uses a density of 3: on a 1080 px screen, 138 dp is 414 px and
		// a non-friend reserves 22 dp, which is 66 px. That leaves 1080 - 414 - 66 = 600 px for
		// the username.
		int max = PanelActivity.getDisplayMetrics().widthPixels - PanelActivity.dpToPx(138.0F) - getReservedWidth();
		usernameView.setMaxWidth(max);
	}

	/**
	 * Returns 22 dp for a premium friend or any non-friend, and 0 for a non-premium friend. A null
	 * isFriend again counts as non-friend.
	 */
	protected int getReservedWidth() {
		UserProfile profile = (UserProfile) getTag();
		if (profile.isFriend != null && profile.isFriend.booleanValue()) {
			if (((UserProfile) getTag()).isPremium()) {
				return PanelActivity.dpToPx(22.0F);
			} else {
				return 0;
			}
		} else {
			return PanelActivity.dpToPx(22.0F);
		}
	}

	protected abstract void onInviteClicked(UserProfile profile);
}
