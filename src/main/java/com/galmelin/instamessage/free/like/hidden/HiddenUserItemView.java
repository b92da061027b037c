/*
 * A list row that shows a hidden user's avatar, username and display name. setTag takes a
 * UserProfile and fills the row from its attributes, and release clears the avatar bitmap before
 * the base release.
 */
package com.galmelin.instamessage.free.like.hidden;

import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.media.AppUtils;
import com.eltevia.navigation.Panel;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

public class HiddenUserItemView extends ViewWrapper {

	/**
	 * This initializer runs after the super constructor returns, so getView already holds the
	 * inflated row layout.
	 */
	private HSIMImageView avatarView = (HSIMImageView) getView().findViewById(R.id.buddyitem_icon);
	private TextView nameView;
	private TextView fullNameView;

	public HiddenUserItemView(Panel owner) {
		super(owner, R.layout.liker_hidden_users_list_item);
		this.avatarView.setFailedImageResId(R.drawable.anoymoususer);
		nameView = (TextView) getView().findViewById(R.id.buddyitem_username);
		fullNameView = (TextView) getView().findViewById(R.id.buddyitem_fullname);

	}
	@Override
	public void release() {
		avatarView.clearBitmap();
		super.release();
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		UserProfile user = (UserProfile) tag;
		this.avatarView.loadImageByKey(user.attributes.profilePicture, false, R.drawable.anoymoususer, null);
		nameView.setText(user.attributes.username);
		fullNameView.setText(user.attributes.firstName);
		// This second setText replaces the one above, so the full-name field shows whatever
		// firstNonEmpty picks from the first name and username.
		fullNameView.setText(AppUtils.firstNonEmpty(user.attributes.firstName, user.attributes.username));
	}
}
