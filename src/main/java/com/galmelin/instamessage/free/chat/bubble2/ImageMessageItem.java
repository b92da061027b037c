/*
 * Renders one picture-message row, showing either the sent or the received bubble.
 * onMessageUpdated reads the first file's LocalPath and its FileSize map of Width and Height,
 * scales them so the longer side is the dpToPx(100) size, hides every variable view and calls
 * showSendoutImage or showReceiveImage. Those size the bubble to the image plus its padding and
 * pick overlays by message status; the received side loads the picture only at status 6. The
 * constructor records the progress bar's layout size so later binds can restore it after shrinking
 * it for small images.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.eltevia.navigation.PanelActivity;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageMessageItem extends MessageCell {
	private ImageView receiveAvatar;
	private ImageView receiveImage;

	private ImageView sendoutAvatar;
	private ImageView sendoutImage;

	private RelativeLayout sendoutLayout;
	private RelativeLayout receiveLayout;

	private ImageView sendoutStatus;
	ImageView receiveStatus;
	private RelativeLayout receivePromptLayout;
	private RelativeLayout sendoutPromptLayout;
	private RelativeLayout sendoutStatusLayout;

	private ProgressBar receiveProgressBar;
	/**
	 * Width and height of the receive progress bar as inflated; showReceiveImage puts them back
	 * whenever the image is large enough.
	 */
	private int progressWidth;
	private int progressHeight;
	private ImageView receiveFailedIcon;

	private View sendoutFrame;
	private View receiveFrame;


	public ImageMessageItem(ChatPage activity, MessageCellView cellView) {
		super(activity,cellView);
		this.receiveAvatar = (ImageView) itemView.findViewById(R.id.chat_image_receive_avatar);
		this.receiveImage = (ImageView) itemView.findViewById(R.id.iv_image_receive);

		this.sendoutAvatar = (ImageView) itemView
				.findViewById(R.id.chat_image_sendout_avatar);
		this.sendoutImage = (ImageView) itemView
				.findViewById(R.id.iv_image_sendout);
		
		this.sendoutLayout = (RelativeLayout) itemView.findViewById(R.id.layout_image_sendout);
		this.receiveLayout = (RelativeLayout) itemView.findViewById(R.id.layout_image_receive);
		
		this.sendoutStatus = (ImageView) itemView.findViewById(R.id.iv_image_message_sendout_status);
		this.receiveStatus = (ImageView) itemView.findViewById(R.id.iv_image_message_receive_status);
		
		this.receivePromptLayout = (RelativeLayout) itemView.findViewById(R.id.layout_image_receive_prompt);
		this.sendoutPromptLayout = (RelativeLayout) itemView.findViewById(R.id.layout_image_sendout_prompt);
		this.sendoutStatusLayout = (RelativeLayout) itemView.findViewById(R.id.layout_image_message_sendout_status);

		this.receiveProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_image_receive_prompt);
		this.progressWidth = this.receiveProgressBar.getLayoutParams().width;
		this.progressHeight = this.receiveProgressBar.getLayoutParams().height;
		this.receiveFailedIcon = (ImageView) itemView.findViewById(R.id.iv_image_receive_failed);
		
		this.sendoutFrame = itemView.findViewById(R.id.layout_frame_sendout);
		this.receiveFrame = itemView.findViewById(R.id.layout_frame_receive);
		// Listeners are attached once and read the bound message at tap time, so they keep working
		// after the cell is rebound.
		setListener();
	}
	
	private void setListener() {
		this.sendoutAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openProfile(AccountManager.getProfile());
			}
		});
		
		this.receiveAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openProfile(chatActivity.chatData);
			}
		});
		
		this.sendoutLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(ImageMessageItem.this.message != null) {
					chatActivity.openPhotoViewer(ImageMessageItem.this.message);
				}
			}
		});
		
		this.receiveLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(ImageMessageItem.this.message != null) {
					// Status 6 hides the receive status icon at once and calls the page's
					// openPhotoViewer; status 5 calls dismiss; a tap at any other status is
					// ignored.
					if(message.getStatus() == 6) {
						ImageMessageItem.this.receiveStatus.setVisibility(View.GONE);
						chatActivity.openPhotoViewer(ImageMessageItem.this.message);
					} else if(message.getStatus() == 5) {
						dismiss();
					}
				}
			}
		});

		this.sendoutStatusLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Logger.log("ihsaudio", "resend image message");
				if (ImageMessageItem.this.message != null) {
					resend();
				}
			}
		});
	}
	
	/**
	 * The show methods only switch views on, so each bind starts from hidden to keep overlays from
	 * a previously bound message from remaining.
	 */
	private void hideAllViews() {
		this.receiveFailedIcon.setVisibility(View.GONE);
		this.receiveImage.setVisibility(View.GONE);
		this.receiveAvatar.setVisibility(View.GONE);
		this.sendoutAvatar.setVisibility(View.GONE);
		this.receiveLayout.setVisibility(View.GONE);
		this.sendoutLayout.setVisibility(View.GONE);
		this.receiveFrame.setVisibility(View.GONE);
		this.sendoutFrame.setVisibility(View.GONE);
		this.receiveStatus.setVisibility(View.GONE);
		this.sendoutStatusLayout.setVisibility(View.GONE);
		this.sendoutPromptLayout.setVisibility(View.GONE);
        this.receivePromptLayout.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("deprecation")
	private void showSendoutImage(int iWidth, int iHeight, String strPath) {
        loadAvatar(this.sendoutAvatar, AccountManager.getProfile());
		this.sendoutAvatar.setVisibility(View.VISIBLE);
		this.sendoutLayout.setVisibility(View.VISIBLE);
		this.sendoutFrame.setVisibility(View.VISIBLE);

		// The bubble is sized to the image plus its own padding on each axis: a 300 by 150 image
		// with 10 pixels of padding on every side gives a 320 by 170 bubble.
		RelativeLayout.LayoutParams params = (LayoutParams) this.sendoutLayout.getLayoutParams();
		int iDisWidth = this.sendoutLayout.getPaddingLeft() + this.sendoutLayout.getPaddingRight();
		int iDisHeight = this.sendoutLayout.getPaddingTop() + this.sendoutLayout.getPaddingBottom();
		params.width = iDisWidth + iWidth;
		params.height = iHeight + iDisHeight;
		// Status 1 or 7 show the prompt layout, status 2 or 8 show the tappable resend area, and
		// any other status shows neither.
		if(message.getStatus() == 1) {
			this.sendoutPromptLayout.setVisibility(View.VISIBLE);
		} else if(message.getStatus() == 7) {
			this.sendoutPromptLayout.setVisibility(View.VISIBLE);
		} else if(message.getStatus() == 2 || message.getStatus() == 8) {
			this.sendoutStatusLayout.setVisibility(View.VISIBLE);
		}

		// The image view gets exactly the scaled size, while the bubble above also carries its
		// padding.
		RelativeLayout.LayoutParams imageparams = (LayoutParams) this.sendoutImage.getLayoutParams();
		imageparams.width = iWidth;
		imageparams.height = iHeight;
		this.sendoutImage.setVisibility(View.VISIBLE);
		loadImage(this.sendoutImage, strPath);
		applyBubblePadding(this.sendoutLayout);
		applyStyle(this.sendoutFrame);
	}
	
	private void showReceiveImage(int iWidth, int iHeight, String strPath) {
		loadAvatar(this.receiveAvatar, chatActivity.chatData);
		this.receiveAvatar.setVisibility(View.VISIBLE);
		this.receiveLayout.setVisibility(View.VISIBLE);
		this.receiveFrame.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams params = (LayoutParams) this.receiveLayout.getLayoutParams();
		int iDisWidth = this.receiveLayout.getPaddingLeft() + this.receiveLayout.getPaddingRight();
		int iDisHeight = this.receiveLayout.getPaddingTop() + this.receiveLayout.getPaddingBottom();
		params.width = iDisWidth + iWidth;
		params.height = iHeight + iDisHeight;
		// Status 4 shows the prompt with its progress bar, status 5 shows the failure icon, and
		// status 6 loads the picture and shows the status icon if unread; any other status leaves
		// only the empty bubble.
		if(message.getStatus() == 4) {
			int iDipIcon = PanelActivity.dpToPx(30);
			// If either side of the image is below dpToPx(30), the bar becomes a square of the
			// shorter side so it fits: for 200 by 20 pixels it becomes 20 by 20. Otherwise the
			// sizes saved in the constructor are restored, undoing a shrink left by an earlier
			// message.
			if(iWidth < iDipIcon || iHeight < iDipIcon) {
				RelativeLayout.LayoutParams paramsProgress = (LayoutParams) this.receiveProgressBar.getLayoutParams();
				if(iWidth <= iHeight) {
					paramsProgress.width = iWidth;
					paramsProgress.height = iWidth;
				} else {
					paramsProgress.width = iHeight;
					paramsProgress.height = iHeight;
				}
				this.receiveProgressBar.setLayoutParams(paramsProgress);
			} else {
				RelativeLayout.LayoutParams paramsProgress = (LayoutParams) this.receiveProgressBar.getLayoutParams();
				paramsProgress.width = this.progressWidth;
				paramsProgress.height = this.progressHeight;
				this.receiveProgressBar.setLayoutParams(paramsProgress);
			}
			this.receivePromptLayout.setVisibility(View.VISIBLE);
		} else if(message.getStatus() == 5) {
			this.receiveFailedIcon.setVisibility(View.VISIBLE);
		} else if(message.getStatus() == 6) {
			if (!message.isRead())
				this.receiveStatus.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams imageparams = (LayoutParams) this.receiveImage.getLayoutParams();
			imageparams.width = iWidth;
			imageparams.height = iHeight;
			this.receiveImage.setVisibility(View.VISIBLE);
			loadImage(this.receiveImage, strPath);
		}
		applyBubblePadding(this.receiveLayout);
		applyStyle(this.receiveFrame);
	}
	
	@Override
	public void clearAvatarImage() {
		super.clearAvatarImage();
		this.sendoutImage.setImageBitmap(null);
		this.sendoutAvatar.setImageBitmap(null);
		this.receiveImage.setImageBitmap(null);
		this.receiveAvatar.setImageBitmap(null);
	}



	@Override
	public void onPositionChanged(int position) {
		// Re-renders only for the position bound last and only with a message present.
		if(position == this.position && message != null) {
			onMessageUpdated();
		}
	}

	@Override
	public void bindMessage(ChatMessage message, int position) {
		this.message = message;
		this.position = position;
		// A null message, or one whose type isn't Image, is stored without changing the views.
		if(this.message != null) {
			if(this.message.getType().equals("Image")) {
				onMessageUpdated();
			}
		}
	}

	@Override
	protected void onMessageUpdated() {

		ArrayList<Map<String, Object>> alFiles = message.getFiles();
		if(alFiles == null || alFiles.size() <= 0) return;
		else {
			Map<String, Object> mapFile = alFiles.get(0);
			String strPath = String.valueOf(mapFile.get("LocalPath"));
			// FileSize holds a map whose Width and Height values must be Integer, or the casts
			// throw.
			Map mapSize = (Map)mapFile.get("FileSize");
			int iWidth = (Integer)mapSize.get("Width");
			int iHeight = (Integer)mapSize.get("Height");
			int iDisPlaySize = PanelActivity.dpToPx(100);
			// A zero side is replaced by the dpToPx(100) size so the scaling below never divides
			// by zero, and the whole file list is logged to analytics.
			if(iWidth == 0 || iHeight == 0) {
				if(iWidth == 0)
					iWidth = iDisPlaySize;
				if(iHeight == 0)
					iHeight = iDisPlaySize;
				Map<String, String> params = new HashMap<String, String>();
				params.put("errorMessage", alFiles.toString());
				AnalyticsAgent.getInstance().logEvent("Debug_ImageItem_DevideByZero", params);
			}

			int iImageWidth = 0;
			int iImageHeight = 0;
			// The longer side becomes the dpToPx(100) size and the other keeps the aspect ratio
			// with integer division: with 300 pixels for that size, 400 by 200 gives 300 by 150,
			// and 1000 by 333 gives 300 by 99.
			if(iWidth >= iHeight) {
				iImageWidth = iDisPlaySize;
				iImageHeight = iDisPlaySize * iHeight / iWidth;
			} else {
				iImageWidth = iDisPlaySize * iWidth / iHeight;
				iImageHeight = iDisPlaySize;
			}
			// bind content
			hideAllViews();
			if(message.isSendByMe()) {
				showSendoutImage(iImageWidth, iImageHeight, strPath);
			} else {
				showReceiveImage(iImageWidth, iImageHeight, strPath);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chat_image_item;
	}


}
