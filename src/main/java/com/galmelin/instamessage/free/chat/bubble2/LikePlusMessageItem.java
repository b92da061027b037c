/*
 * Renders one like-plus row, showing a thumbnail built from the resource name in the first file
 * entry on the sent or received side. bindMessage always re-renders, and each render rebuilds the
 * pressed and normal thumbnail drawable and reattaches tap listeners that play the message through
 * the page. Avatar and play taps are skipped when CommonUtils.isRapidCall returns true.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.like.LikePlusHelper;
import com.eltevia.util.CommonUtils;
import com.tormerio.analytics.AnalyticsAgent;

import java.util.ArrayList;
import java.util.Map;

public class LikePlusMessageItem extends MessageCell {

	private ImageView receiveAvatar;
	private ImageView sendoutAvatar;

	private ImageView receiveStatus;
	private RelativeLayout receiveLayout;
	private RelativeLayout sendoutLayout;

	private ImageView receiveThumbnail;
	private ImageView sendoutThumbnail;
	
	public LikePlusMessageItem(ChatPage activity , MessageCellView cellView) {
        super(activity,cellView);
		this.receiveAvatar = (ImageView) itemView.findViewById(R.id.chat_receive_avatar);
		this.sendoutAvatar = (ImageView) itemView.findViewById(R.id.chat_sendout_avatar);
		this.receiveStatus = (ImageView) itemView.findViewById(R.id.iv_receive_status);

		this.receiveLayout = (RelativeLayout) itemView.findViewById(R.id.layout_receive);
		this.sendoutLayout = (RelativeLayout) itemView.findViewById(R.id.layout_sendout);

		// Both thumbnails share one view id, so each is looked up inside its own side's layout to
		// get the right one.
		this.receiveThumbnail = (ImageView)receiveLayout.findViewById(R.id.iv_thumbnail);
		this.sendoutThumbnail = (ImageView)sendoutLayout.findViewById(R.id.iv_thumbnail);
		setListener();
	}


	private void setListener() {
		this.sendoutAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!CommonUtils.isRapidCall())
					openProfile(AccountManager.getProfile());
			}
		});
		
		this.receiveAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!CommonUtils.isRapidCall())
					openProfile(chatActivity.chatData);
			}
		});
	}
	/**
	 * Asks the page to play the bound message and logs a play event, unless
	 * CommonUtils.isRapidCall returns true.
	 */
	final void playLike() {
		if(!CommonUtils.isRapidCall()) {
			chatActivity.playLikePlus(message);
			AnalyticsAgent.getInstance().logEvent("ChatMessage_LikePlus_Play");
		}
	}

	@Override
	public void onPositionChanged(int position) {
		if(position == this.position && message != null) {
			onMessageUpdated();
		}
	}
	@Override
	public void bindMessage(ChatMessage message, int position) {
		this.message = message;
		this.position = position;
		// There is no type check here, so the bound message must be non-null and carry at least
		// one file, since onMessageUpdated reads the first entry directly.
		onMessageUpdated();
	}

	@Override
	protected void onMessageUpdated() {

		ArrayList<Map<String, Object>> alFiles = this.message.getFiles();
		Map<String, Object> mapFile = alFiles.get(0);
		String strResName = (String) mapFile.get("ResName");
		Drawable dPressedlikedrawable = LikePlusHelper.loadThumbnail(strResName, true);
		Drawable dNormallikedrawable = LikePlusHelper.loadThumbnail(strResName, false);
		// StateListDrawable uses the first entry whose states match, so the pressed drawable is
		// added first and the entry with -state_pressed, meaning not pressed, covers every other
		// case.
		StateListDrawable stateListDrawablelike = new StateListDrawable();
		stateListDrawablelike.addState(new int[] { android.R.attr.state_pressed }, dPressedlikedrawable);
		stateListDrawablelike.addState(new int[] { -android.R.attr.state_pressed }, dNormallikedrawable);

		if(this.message.isSendByMe()) {
			loadAvatar(this.sendoutAvatar, AccountManager.getProfile());
			this.receiveAvatar.setVisibility(View.GONE);
			this.receiveLayout.setVisibility(View.GONE);

			this.sendoutAvatar.setVisibility(View.VISIBLE);
			this.sendoutLayout.setVisibility(View.VISIBLE);

			// The hidden side's background is cleared so a thumbnail from a previously bound
			// message is not left on it.
			this.receiveThumbnail.setBackgroundDrawable(null);
			this.sendoutThumbnail.setBackgroundDrawable(stateListDrawablelike);

			this.receiveStatus.setVisibility(View.GONE);

		} else {
			loadAvatar(this.receiveAvatar, chatActivity.chatData);
			this.sendoutAvatar.setVisibility(View.GONE);
			this.sendoutLayout.setVisibility(View.GONE);

			this.receiveAvatar.setVisibility(View.VISIBLE);
			this.receiveLayout.setVisibility(View.VISIBLE);

			this.receiveThumbnail.setBackgroundDrawable(stateListDrawablelike);
			this.sendoutThumbnail.setBackgroundDrawable(null);
			// The received side shows its status icon only while the message is unread; the sent
			// side always hides it.
			if (message.isRead()){
				this.receiveStatus.setVisibility(View.GONE);
			}  else {
				this.receiveStatus.setVisibility(View.VISIBLE);
			}
		}
		// Listeners are replaced on each render; both call playLike, which reads the message bound
		// at tap time.
		this.receiveThumbnail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				playLike();
			}
		});

		this.sendoutThumbnail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				playLike();
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chat_likeplus_item;
	}


	@Override
	public void clearAvatarImage() {
		super.clearAvatarImage();
        this.receiveAvatar.setImageBitmap(null);
        this.sendoutAvatar.setImageBitmap(null);

		this.receiveThumbnail.setImageBitmap(null);
        this.sendoutThumbnail.setImageBitmap(null);
	}
}
