/*
 * Shows a sticker message in one of two mirrored layouts, one for received and one for sent
 * messages, each with an avatar and a sticker view. bindMessage, or an onPositionChanged call with
 * a matching position, leads to onMessageUpdated. That method releases tracked bitmaps, hides
 * every view and then shows only the half that matches the sender. Sticker, avatar and status taps
 * go to small listener classes that call back into this cell and read its current message at click
 * time.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eltevia.bitmap.BitmapRefTracker;
import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.tormerio.emoticon.view.EmoticonProperties;
import com.tormerio.emoticon.keyboard.StickerView;

import java.util.Map;

public class EmoticonCell extends MessageCell {

    /** Emoji bitmaps drawn into text bubbles, held per owning cell. */
    static final BitmapRefTracker bitmapPool = new BitmapRefTracker();

    private ImageView receiveAvatar;
    private ImageView sendoutAvatar;
    private StickerView receiveSticker;
    private StickerView sendoutSticker;
    private RelativeLayout sendoutPrompt;
    private RelativeLayout sendoutStatus;

    public EmoticonCell(ChatPage chatActivity, MessageCellView cellView) {
        super(chatActivity, cellView);

        receiveAvatar = (ImageView) itemView.findViewById(R.id.chat_emoticon_receive_avatar);
        sendoutAvatar = (ImageView) itemView.findViewById(R.id.chat_emoticon_sendout_avatar);
        receiveSticker = (StickerView) itemView.findViewById(R.id.chat_emoticon_content_receive);
        sendoutSticker = (StickerView) itemView.findViewById(R.id.chat_emoticon_content_sendout);
        sendoutPrompt = (RelativeLayout) itemView.findViewById(R.id.chat_emoticon_sendout_prompt);
        sendoutStatus = (RelativeLayout) itemView.findViewById(R.id.chat_emoticon_message_sendout_status);

        // One listener serves both sticker views. It casts the clicked view back to StickerView,
        // so it may only be attached to sticker views.
        final StickerClickListener stickerListener = new StickerClickListener(this);
        receiveSticker.setOnClickListener(stickerListener);
        sendoutSticker.setOnClickListener(stickerListener);
        receiveAvatar.setOnClickListener(new EmoticonReceiveAvatarClickListener(this));
        sendoutAvatar.setOnClickListener(new EmoticonSelfAvatarClickListener(this));
        sendoutStatus.setOnClickListener(new StatusClickListener(this));
    }

    /**
     * Sets every optional view to GONE, so a reused cell carries no visibility over from the
     * previous message.
     */
    private void hideAll() {
        receiveAvatar.setVisibility(View.GONE);
        sendoutAvatar.setVisibility(View.GONE);
        receiveSticker.setVisibility(View.GONE);
        sendoutSticker.setVisibility(View.GONE);
        sendoutStatus.setVisibility(View.GONE);
        sendoutPrompt.setVisibility(View.GONE);
    }

    @Override
    public void onPositionChanged(int position) {
        // The cell refreshes only when the reported position matches the one last bound; any other
        // position is ignored.
        if (position != this.position) {
            return;
        }
        if (message != null) {
            onMessageUpdated();
        }
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        message = msg;
        this.position = position;
        String type = msg.getType();
        // Only messages of type "Emoticon" are drawn. For any other type the message and position
        // are still stored, but the views keep their previous state.
        if (message != null && type.equals("Emoticon")) {
            onMessageUpdated();
        }
    }

    @Override
    protected void onMessageUpdated() {
        // Drops the bitmaps tracked for the previous binding before loadAvatar adds a reference
        // for the new one.
        cellView.imageTasks.releaseAll();
        hideAll();
        ImageView avatar;
        StickerView sticker;
        UserProfile profile;
        // A sent message pairs the sendout views with the account's own profile. A received one
        // pairs the receive views with the chat's profile.
        if (message.isSendByMe()) {
            avatar = sendoutAvatar;
            sticker = sendoutSticker;
            profile = AccountManager.getProfile();
        } else {
            avatar = receiveAvatar;
            sticker = receiveSticker;
            profile = chatActivity.chatData;
        }
        avatar.setVisibility(View.VISIBLE);
        sticker.setVisibility(View.VISIBLE);
        loadAvatar(avatar, profile);
        // The sticker data comes from the first entry of the message's file list, read as a map.
        // With no files, the sticker view keeps whatever data it was last given.
        if (message.getFiles() != null && message.getFiles().size() > 0) {
            EmoticonProperties data = new EmoticonProperties((Map) message.getFiles().get(0));
            sticker.setData(data);
        }
        // Status 7 shows the prompt. Status 8 shows the status view, and StatusClickListener turns
        // a tap on it into resend, which moves 8 to 7.
        if (message.getStatus() == 7) {
            sendoutPrompt.setVisibility(View.VISIBLE);
        } else if (message.getStatus() == 8) {
            sendoutStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_emoticon_item;
    }

    /**
     * Also clears both avatar views, so a recycled cell shows no stale picture while a new avatar
     * loads.
     */
    @Override
    public void clearAvatarImage() {
        super.clearAvatarImage();
        receiveAvatar.setImageBitmap(null);
        sendoutAvatar.setImageBitmap(null);
    }
}
