/*
 * A list row that shows one blocked user's avatar, username and display name from the UserProfile
 * set as its tag. It works with PanelListAdapter, which creates it for each row, and with release,
 * which frees the avatar bitmap.
 */
package com.galmelin.instamessage.free.settings.blocklist;

import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.media.AppUtils;
import com.eltevia.navigation.Panel;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

public class BlockListItemView extends ViewWrapper {
    private HSIMImageView avatarView;
    private TextView usernameView;
    private TextView fullnameView;

    public BlockListItemView(Panel panel) {
        super(panel, R.layout.blocklist_item);
        avatarView = (HSIMImageView) getView().findViewById(R.id.buddyitem_icon);
        avatarView.setFailedImageResId(R.drawable.anoymoususer);
        usernameView = (TextView) getView().findViewById(R.id.buddyitem_username);
        fullnameView = (TextView) getView().findViewById(R.id.buddyitem_fullname);
    }

    @Override
    public void release() {
        // The avatar bitmap is cleared before the base release so the row does not hold onto
        // decoded image memory.
        avatarView.clearBitmap();
        super.release();
    }

    @Override
    public void setTag(Object o) {
        super.setTag(o);
        // The tag must be a UserProfile; any other type throws ClassCastException here.
        UserProfile user = (UserProfile) o;
        // A missing or failed picture shows the anonymous-user drawable.
        avatarView.loadImageByKey(user.attributes.profilePicture, false, R.drawable.anoymoususer, null);
        usernameView.setText(user.attributes.username);
        fullnameView.setText(user.attributes.firstName);
        // This call sets the text again, so it decides what the name line finally shows.
        fullnameView.setText(AppUtils.firstNonEmpty(user.attributes.firstName, user.attributes.username));
    }
}
