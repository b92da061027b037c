/*
 * Shows a user's profile picture as one row of an invite list, loading it when a UserProfile is
 * bound and freeing it on release.
 */
package com.galmelin.instamessage.free.friends;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.eltevia.navigation.Panel;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

public class FriendsInviteItemView extends ViewWrapper {

	protected HSIMImageView imageView;

	public FriendsInviteItemView(Panel host) {
		super(host, R.layout.friends_invite_new_item);
		this.imageView = (HSIMImageView) this.getView().findViewById(R.id.imageview);

		// Falls back to the anonymous-user drawable when a picture cannot be loaded.
		this.imageView.setFailedImageResId(R.drawable.anoymoususer);
	}

	@Override
	public void release() {
		// The bitmap is cleared before the parent releases the wrapped view.
		this.imageView.clearBitmap();
		super.release();
	}

	@Override
	public void setTag(Object data) {
		super.setTag(data);
		UserProfile u = (UserProfile) data;
		// The cast assumes every tag is a UserProfile; any other type throws ClassCastException.
		imageView.loadImageByKey(u.attributes.profilePicture, false, R.drawable.anoymoususer, null);
	}
}
