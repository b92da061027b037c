/*
 * List row for one InvitationState on the invite screen. setTag loads the profile picture into the
 * avatar, sets the username and shows the check mark while state.sent is set.
 */
package com.galmelin.instamessage.free.invite;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.eltevia.navigation.Panel;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

/**
 * One person in the invite list: avatar, username and a check mark that shows while the person is
 * selected for the invitation. The tag is an InvitationState.
 */
public class InviteItemView extends ViewWrapper {

    protected HSIMImageView imageView;
    private final TextView nameView;
    private final ImageView checkView;

    public InviteItemView(Panel host) {
        super(host, R.layout.invite_item);
        this.imageView = (HSIMImageView) this.getView().findViewById(R.id.iv_invite_item_avatar);
        this.nameView = (TextView) this.getView().findViewById(R.id.tv_invite_item_name);
        this.checkView = (ImageView) this.getView().findViewById(R.id.iv_invite_item_check);
        // An avatar that fails to load shows the anonymous-user drawable, which is also the
        // placeholder passed in setTag.
        this.imageView.setFailedImageResId(R.drawable.anoymoususer);
    }

    @Override
    public void release() {
        this.imageView.clearBitmap();
        super.release();
    }

    @Override
    public void setTag(Object data) {
        super.setTag(data);
        InvitationState state = (InvitationState) data;
        imageView.loadImageByKey(state.profile.attributes.profilePicture, false, R.drawable.anoymoususer, null);
        nameView.setText(state.profile.attributes.username);
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not the person is
        // selected.
        checkView.setVisibility(state.sent ? View.VISIBLE : View.INVISIBLE);
    }
}
