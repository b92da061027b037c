/*
 * Renders one voice-message row in the chat list, showing either the sent or the received bubble
 * depending on who sent the bound message. bindMessage stores the message and position, then
 * onMessageUpdated builds a label from the first file's FileSize, hides every variable view and
 * hands off to bindSendout or bindReceive, which set visibility by message status and draw the
 * play bar. Taps on a bubble compare the page's getFromTime value with the message id to choose
 * between clearPlayState and stopPlay, and stopPlay resets that value to -1 so no row matches it.
 * The static autoPlaying flag is shared by every row.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.audio.VoiceMessageManager;
import com.galmelin.instamessage.free.chat.bubble.BubbleStyle;
import com.galmelin.instamessage.free.chat.bubble.ChatBubbleConfig;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.view.ControlState;
import com.galmelin.instamessage.free.view.PlayWithCircularProgressBar;
import com.tormerio.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AudioMessageItem extends MessageCell {
	private ImageView receiveAvatar;
	private ImageView sendoutAvatar;

    private LinearLayout receiveLayout;
    private LinearLayout sendoutLayout;

    private TextView receiveTime;
	private TextView sendoutTime;

	private ImageView receiveStatus;

	private RelativeLayout sendoutProgressLayout;
	private RelativeLayout sendoutStatusLayout;
	private View receiveProgressView;


		
	/**
	 * One circular play bar per side; both get the same colors and a bar width of 2 in the
	 * constructor, and updateProgress later drives their state and sweep.
	 */
	private PlayWithCircularProgressBar sendoutProgress;
	
    private PlayWithCircularProgressBar receiveProgress;

	public AudioMessageItem(ChatPage activity, MessageCellView cellView) {
        super(activity,cellView);

		this.receiveAvatar = (ImageView) itemView.findViewById(R.id.chat_audio_receive_avatar);
		this.sendoutAvatar = (ImageView) itemView.findViewById(R.id.chat_audio_sendout_avatar);

		this.receiveLayout = (LinearLayout) itemView.findViewById(R.id.layout_audio_receive);
		this.sendoutLayout = (LinearLayout) itemView.findViewById(R.id.layout_audio_sendout);

		this.receiveTime = (TextView) itemView.findViewById(R.id.tv_audio_time_receive);
		this.sendoutTime = (TextView) itemView.findViewById(R.id.tv_audio_time_sendout);

		this.receiveStatus = (ImageView) itemView.findViewById(R.id.iv_audio_message_receive_status);

		this.sendoutProgress = (PlayWithCircularProgressBar) this.itemView.findViewById(R.id.view_audio_sector_time_sendout);
		this.sendoutProgress.setBarForeColor(0xFF528DE4);
		this.sendoutProgress.setViewBackColor(0xFFFFFFFF);
		this.sendoutProgress.setBarWidth(2);
		this.sendoutProgress.setVisibility(View.VISIBLE);

		this.receiveProgress = (PlayWithCircularProgressBar) this.itemView.findViewById(R.id.view_audio_sector_time_receive);
		this.receiveProgress.setBarForeColor(0xFF528DE4);
		this.receiveProgress.setViewBackColor(0xFFFFFFFF);
		this.receiveProgress.setBarWidth(2);
		this.receiveProgress.setVisibility(View.VISIBLE);

        this.sendoutProgressLayout = (RelativeLayout) this.itemView.findViewById(R.id.layout_audio_sendout_progress);
		this.receiveProgressView = this.itemView
				.findViewById(R.id.layout_audio_receive_progress);
		this.sendoutStatusLayout = (RelativeLayout) this.itemView.findViewById(R.id.layout_audio_message_sendout_status);
		
		// Listeners are attached once per cell and read this.message at tap time, so they act on
		// whatever message is bound later rather than the one present now.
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
				// A tap with no bound message does nothing; otherwise a row whose id differs from
				// the page's getFromTime value goes to clearPlayState, and the matching row stops
				// playback.
				if(AudioMessageItem.this.message != null) {
					if (chatActivity.getFromTime() != message.getMessageId()) {
						FlurryReporter.endEvent("AudioMessage_PlayedButton_Clicked");
						clearPlayState();
					} else {
						FlurryReporter.endEvent("AudioMessage_StoppedButton_Clicked");
						stopPlay();
					}
				}
			}
		});

		this.receiveLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(AudioMessageItem.this.message != null) {
					long lFromTime = chatActivity.getFromTime();
					long lMessageId = message.getMessageId();
					// Only status 6 toggles playback here; status 5 calls dismiss, and a tap at
					// any other status is ignored.
					if(message.getStatus() == 6) {
						if(lFromTime != lMessageId) {
							FlurryReporter.endEvent("AudioMessage_PlayedButton_Clicked");
                            clearPlayState();
						} else {
							FlurryReporter.endEvent("AudioMessage_StoppedButton_Clicked");
                            stopPlay();
						}
					} else if(message.getStatus() == 5) {
						dismiss();
					}
				}
			}
		});

		this.sendoutStatusLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Logger.log("ihsaudio", "resend audio message");
				// The status layout is made visible only for status 2 or 8 in bindSendout, and a
				// tap on it resends the bound message.
				if (AudioMessageItem.this.message != null) {
					resend();
				}
			}
		});
	}


	/**
	 * Ignores any id other than the bound message's id. Picks the sendout or receive bar by
	 * isSendByMe, shows SHOW_STOP while playing and SHOW_PLAY otherwise, and passes fpercent
	 * straight to setSweepAngle; every caller here passes 0 when not playing.
	 */
	private void updateProgress(long msg_id, boolean bPlaying, float fpercent) {
		if(AudioMessageItem.this.message != null && AudioMessageItem.this.message.getMessageId() == msg_id) {
			if(AudioMessageItem.this.message.isSendByMe()) {
				if(bPlaying)
					this.sendoutProgress.setState(ControlState.SHOW_STOP);
				else
					this.sendoutProgress.setState(ControlState.SHOW_PLAY);
                Logger.log("ihstest","sweepAngle="+fpercent);
                this.sendoutProgress.setSweepAngle(fpercent);
			} else {
				if(bPlaying)
					this.receiveProgress.setState(ControlState.SHOW_STOP);
				else
					this.receiveProgress.setState(ControlState.SHOW_PLAY);
                this.receiveProgress.setSweepAngle(fpercent);
			}
		}
	}

	private void bindSendout(String strTime) {
        loadAvatar(this.sendoutAvatar, AccountManager.getProfile());
		this.sendoutAvatar.setVisibility(View.VISIBLE);
		this.sendoutTime.setText(strTime);
        this.sendoutLayout.setVisibility(View.VISIBLE);
        this.sendoutProgress.setState(ControlState.SHOW_PLAY);
		long lFromTime = chatActivity.getFromTime();
		long lMessageId = this.message.getMessageId();
		// Status 1 or 7 show the progress layout, status 2 or 8 hide it and show the tappable
		// status layout, and any other status hides it. The status layout is only ever switched on
		// here; hideAllViews, run before this, switches it off for the other statuses.
		if(this.message.getStatus() == 1) {
			this.sendoutProgressLayout.setVisibility(View.VISIBLE);
		} else if(this.message.getStatus() == 7) {
			this.sendoutProgressLayout.setVisibility(View.VISIBLE);
		} else if(this.message.getStatus() == 2 || this.message.getStatus() == 8 ) {
			this.sendoutProgressLayout.setVisibility(View.GONE);
			this.sendoutStatusLayout.setVisibility(View.VISIBLE);
		} else {
			this.sendoutProgressLayout.setVisibility(View.GONE);
		}
		// The row whose id equals the page's getFromTime value is drawn as playing, with the
		// page's getKeyboardHeightRatio value as its sweep; every other row is reset to the play
		// state with a zero sweep.
		if(lFromTime == lMessageId) {
			updateProgress(lMessageId, true, chatActivity.getKeyboardHeightRatio());
		} else {
			updateProgress(lMessageId, false, 0);
		}
		applyStyle(sendoutLayout);
	}

	private void bindReceive(String strTime) {
		loadAvatar(this.receiveAvatar, chatActivity.chatData);
        this.receiveAvatar.setVisibility(View.VISIBLE);
        this.receiveLayout.setVisibility(View.VISIBLE);
        this.receiveTime.setText(strTime);

		long lFromTime = chatActivity.getFromTime();
		long lMessageId = this.message.getMessageId();
		// Same playing check as bindSendout; it runs before the status branch below, so the states
		// set for status 4 and 5 replace the one set here.
		if(lFromTime == lMessageId) {
			updateProgress(lMessageId, true, chatActivity.getKeyboardHeightRatio());
		} else {
			updateProgress(lMessageId, false, 0);
		}
		// Status 4 hides the bar's control and shows the progress view, status 5 shows the refresh
		// control, and status 6 shows the receive status icon only while the message is unread.
		if(this.message.getStatus() == 4) {
			this.receiveProgress.setState(ControlState.SHOW_NONE);
			this.receiveProgressView.setVisibility(View.VISIBLE);
		} else if(this.message.getStatus() == 5) {
			this.receiveProgress.setState(ControlState.SHOW_REFRESH);
		} else if(this.message.getStatus() == 6) {
			if (!this.message.isRead())
				this.receiveStatus.setVisibility(View.VISIBLE);
		}
		applyStyle(this.receiveLayout);
	}


    /**
     * Static, so a single flag is shared by all audio rows; stopPlay and clearPlayState both clear
     * it.
     */
    public static boolean autoPlaying = false;
    /**
     * Stops the voice player, logs a broken auto play only if the flag was set, ends the stop
     * event, then sets the page's from-time to -1 so no row matches it and redraws this row as not
     * playing. It reads the bound message's id, so a message must be bound.
     */
    final void stopPlay() {
        VoiceMessageManager.getInstance().stopPlaying();
        if (autoPlaying == true) {
            autoPlaying = false;
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("Reason", "Stop");
            FlurryReporter.logEvent("Audio_AutoPlay_Broken", flurryParams);
        }
        FlurryReporter.endEvent("Audio_AutoPlay_Stop");
        chatActivity.setFromTime(-1);
        updateProgress(message.getMessageId(), false, 0);
    }
	
	/**
	 * The bind methods only switch views on, so each bind starts from hidden to stop visibility
	 * set for a previously bound message from carrying over.
	 */
	private void hideAllViews() {
		this.receiveAvatar.setVisibility(View.GONE);
		this.sendoutAvatar.setVisibility(View.GONE);
        this.receiveLayout.setVisibility(View.GONE);
        this.sendoutLayout.setVisibility(View.GONE);
		this.sendoutStatusLayout.setVisibility(View.GONE);
		this.receiveStatus.setVisibility(View.GONE);
		this.receiveProgressView
				.setVisibility(View.GONE);
	}
	
	@Override
	public void clearAvatarImage() {
		super.clearAvatarImage();
        this.receiveAvatar.setImageBitmap(null);
        this.sendoutAvatar.setImageBitmap(null);
	}


	public void clearPlayState() {
		autoPlaying = false;
		chatActivity.loadImageMessage(this.message);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chat_audio_item;
	}


	/**
	 * Re-renders only when the position matches the one bound last and a message is present; any
	 * other position is ignored.
	 */
	@Override
	public void onPositionChanged(int position) {
		if(position == this.position && this.message != null) {
			onMessageUpdated();
		}
	}

	@Override
	public void applyStyle(View view ) {
		super.applyStyle(view);
		BubbleStyle bubbleStyle = ChatBubbleConfig.getBubbleStyle(message);
		LinearLayout audioMessageLayout = (LinearLayout) view;

		TextView audioTime ;
		if(message.isSendByMe()){
			audioTime = (TextView)audioMessageLayout.findViewById(R.id.tv_audio_time_sendout) ;
		} else {
			audioTime = (TextView)audioMessageLayout.findViewById(R.id.tv_audio_time_receive);
		}
		audioTime.setTextColor(Color.parseColor(bubbleStyle.textColor));
	}
	@Override
	public void bindMessage(ChatMessage message, int position) {
		this.message = message;
		this.position = position;
		// A null message, or one whose type isn't Audio, is stored but leaves the views as they
		// were.
		if(this.message != null)
			if(this.message.getType().equals("Audio")) {
				onMessageUpdated();
		}
	}


	@Override
	protected void onMessageUpdated() {

		ArrayList<Map<String, Object>> alFiles = message.getFiles();
		// Without a first file entry the row is not rebound and keeps whatever it showed before.
		if(alFiles == null || alFiles.size() <= 0) return;
		else {
			StringBuilder strMessageText = new StringBuilder();
			// FileSize is read through its string form as a double and rounded, then capped at 60
			// and followed by a quote mark: 12.6 gives 13" and 75 gives 60".
			int iLength = (int)Math.round(Double.valueOf(String.valueOf(alFiles.get(0).get("FileSize"))));
			if(iLength > 60)
				iLength = 60;
			strMessageText.append(iLength).append("\"");
			// bind content
			hideAllViews();
			if(message.isSendByMe()) {
				bindSendout(strMessageText.toString());
			} else {
				bindReceive(strMessageText.toString());
			}
		}
	}
}
