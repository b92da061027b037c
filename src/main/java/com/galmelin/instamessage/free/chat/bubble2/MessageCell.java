/*
 * Base class for the chat list cells, each of which draws one kind of message. create picks a
 * subclass from a type string, the constructor inflates that subclass's layout, and subclasses
 * fill it from bindMessage and onMessageUpdated. The shared helpers load avatars and URL images
 * through one BitmapLoader each, cancelling the previous loader first. They register every shown
 * bitmap with the owning MessageCellView's tracker, so releaseAll there lets the bitmaps go.
 * resend and dismiss change the message status, save it, redraw the cell and then hand the message
 * on for sending or receiving.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.bubble.BubbleStyle;
import com.galmelin.instamessage.free.chat.bubble.ChatBubbleConfig;
import com.galmelin.instamessage.free.chat.receive.ChatConnectionManager;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.chat.receive.ChatMessageSender;
import com.eltevia.bitmap.BitmapLoader;
import com.eltevia.util.CacheManager;
import com.eltevia.util.CommonUtils;

public abstract class MessageCell {
    protected ChatPage chatActivity;
    protected Context context;
    protected View itemView;

    protected MessageCellView cellView;
    public ChatMessage message;
    /**
     * Stays -1 until the first bind. Subclasses compare it in onPositionChanged to ignore
     * refreshes meant for other positions.
     */
    public int position = -1;

    public MessageCell(ChatPage chatActivity, MessageCellView cellView) {
        this.chatActivity = chatActivity;
        this.cellView = cellView;
        context = chatActivity.getContext();

        // getLayoutId is an overridden method called here, before the subclass's own fields are
        // set, so it must not depend on them. Inflating with a null parent gives the view no
        // layout params until MessageCellView adds it.
        itemView = LayoutInflater.from(context).inflate(getLayoutId(), null);
    }

    /**
     * Matching ignores case on both sides, so "TEXT" and "text" both give a TextItemHolder. An
     * unmatched type is reported through CommonUtils.assertDebug, and the method returns null.
     */
    public static MessageCell create(String type, ChatPage chatActivity, MessageCellView cellView) {
        MessageCell cell = null;
        if (TextUtils.equals(type.toLowerCase(), "text".toLowerCase())) {
            cell = new TextItemHolder(chatActivity, cellView);
        } else if (TextUtils.equals(type.toLowerCase(), "Time".toLowerCase())) {
            cell = new TimeItemHolder(chatActivity, cellView);
        } else if (TextUtils.equals(type.toLowerCase(), "Image".toLowerCase())) {
            cell = new ImageMessageItem(chatActivity, cellView);
        } else if (TextUtils.equals(type.toLowerCase(), "Audio".toLowerCase())) {
            cell = new AudioMessageItem(chatActivity, cellView);
        } else if (TextUtils.equals(type.toLowerCase(), "Emoticon".toLowerCase())) {
            cell = new EmoticonCell(chatActivity, cellView);
        } else if (TextUtils.equals(type.toLowerCase(), "PrivateNote".toLowerCase())) {
            cell = new PrivateNoteCell(chatActivity, cellView);
        } else if (TextUtils.equals(type.toLowerCase(), "LikePlus".toLowerCase())) {
            cell = new LikePlusMessageItem(chatActivity, cellView);
        } else if (TextUtils.equals(type.toLowerCase(), "Unknown".toLowerCase())) {
            cell = new UnknownItemHolder(chatActivity, cellView);
        } else if (TextUtils.equals(type.toLowerCase(), "UnknownTip".toLowerCase())) {
            cell = new UnknownTipCell(chatActivity, cellView);
        } else if (TextUtils.equals(type.toLowerCase(), "SystemTip".toLowerCase())) {
            cell = new SystemTipCell(chatActivity, cellView);
        } else {
            CommonUtils.assertDebug("MessageType '" + type + "' not reference.");
        }
        return cell;
    }

    public abstract void onPositionChanged(int position);

    /**
     * Background and padding both come from ChatBubbleConfig for the current message, so a message
     * must be bound before this is called.
     */
    protected void applyStyle(View view) {
        applyBubbleBackground(view);
        applyBubblePadding(view);
    }

    protected void applyBubbleBackground(View view) {
        int resId = ChatBubbleConfig.getDrawableId(message);
        view.setBackgroundResource(resId);
    }

    /**
     * Each cell has one loader per kind of image. Before a replacement is made, cancelAll is
     * called on the old loader, so loads still pending from the previous binding are cancelled.
     */
    private BitmapLoader avatarLoader;
    private BitmapLoader urlImageLoader;

    public void clearAvatarImage() {
        cellView.imageTasks.releaseAll();
    }

    protected void applyBubblePadding(View view) {
        BubbleStyle style = ChatBubbleConfig.getBubbleStyle(message);
        view.setPadding(style.left, style.top, style.right, style.bottom);

    }

    protected void loadAvatar(ImageView imageView, UserProfile profile) {
        if (avatarLoader != null) {
            avatarLoader.cancelAll();
            avatarLoader = null;
        }
        avatarLoader = new BitmapLoader();
        // The cache path derived from the profile picture key is the lookup key. A memory hit is
        // shown at once and registered with the tracker; a miss is loaded asynchronously and
        // finished by AvatarLoadCallback.
        Bitmap bitmap = avatarLoader.getMemoryBitmap(CacheManager.getCachedFilePath(profile.attributes.profilePicture));
        if (bitmap != null) {
            cellView.imageTasks.addRef(this, bitmap);
            imageView.setImageBitmap(bitmap);
        } else {
            avatarLoader.loadAsync(CacheManager.getCachedFilePath(profile.attributes.profilePicture), new AvatarLoadCallback(this, imageView));
        }
    }

    /**
     * Works like loadAvatar, but the URL itself is the key and PictureLoadCallback handles the
     * asynchronous result. releaseUrlImage cancels this loader alone.
     */
    protected void loadImage(ImageView imageView, String url) {
        if (urlImageLoader != null) {
            urlImageLoader.cancelAll();
            urlImageLoader = null;
        }
        urlImageLoader = new BitmapLoader();
        Bitmap bitmap = urlImageLoader.getMemoryBitmap(url);
        if (bitmap != null) {
            cellView.imageTasks.addRef(this, bitmap);
            imageView.setImageBitmap(bitmap);
        } else {
            urlImageLoader.loadAsync(url, new PictureLoadCallback(this, imageView));
        }
    }

    protected void onMessageUpdated() {
    }

    public abstract void bindMessage(ChatMessage msg, int position);

    protected abstract int getLayoutId();

    public View getItemView() {
        return itemView;
    }

    /**
     * Only two transitions are handled. Status 2 becomes 1 and goes through the connection
     * manager; status 8 becomes 7 and goes through ChatMessageSender. Any other status is left
     * unchanged. The status is saved and the cell redrawn before sending, so the view shows the
     * new state at once.
     */
    public void resend() {
        if (message.getStatus() == 2) {
            message.setStatus(1);
            message.save();
            onMessageUpdated();
            ChatConnectionManager.getInstance().sendMessage(message);
        } else if (message.getStatus() == 8) {
            message.setStatus(7);
            message.save();
            onMessageUpdated();
            ChatMessageSender.sendMessage(message);
        }
    }

    /**
     * Unlike resend, this sets status 4 whatever the current status is. It then saves, redraws and
     * passes the message to the connection manager's receiveMessage.
     */
    public void dismiss() {
        message.setStatus(4);
        message.save();
        onMessageUpdated();
        ChatConnectionManager.getInstance().receiveMessage(message);
    }

    protected void openProfile(UserProfile profile) {
        chatActivity.openProfile(profile, "Chat");
    }

    /**
     * Cancels only the URL image loader; avatar loads keep running. MessageCellView.releaseCurrent
     * calls this for the cell on display.
     */
    public void releaseUrlImage() {
        if (urlImageLoader != null) {
            urlImageLoader.cancelAll();
            urlImageLoader = null;
        }
    }

    protected void setupContextMenu(View view) {
        view.setOnCreateContextMenuListener(new ContextMenuListener(this));
    }
}
