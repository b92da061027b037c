/*
 * Renders one text chat message as an outgoing or incoming bubble, optionally with a mini-chat
 * photo beside the text. bindMessage stores the message and its index and, for "text" messages,
 * calls onMessageUpdated. That method hides every side-specific view and then shows one side
 * through showSendout or showReceive, which fill the text with inline emoji images, size the
 * bubble for the photo and apply the style's text color. It then loads the photo from the cache,
 * or shows a progress or failed indicator instead; the failed indicator retries the download on
 * tap. The message and position fields come from the parent cell, and every render path reads
 * message, so bindMessage must run first.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.bubble.BubbleStyle;
import com.galmelin.instamessage.free.chat.bubble.ChatBubbleConfig;
import com.galmelin.instamessage.free.chat.receive.ChatConnectionManager;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.AppContext;
import com.eltevia.bitmap.BitmapLoader;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.util.CacheManager;
import com.eltevia.view.HSIMImageView;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextItemHolder extends MessageCell {

    /**
     * Caps bubble width at the screen width minus 130dp, computed once per holder. For example, on
     * a 1080px screen where 130dp converts to 390px, the cap is 690px.
     */
    private final int maxBubbleWidth = PanelActivity.getDisplayMetrics().widthPixels - PanelActivity.dpToPx(130.0F);

    /**
     * These initializers run after the MessageCell constructor returns, so itemView is already
     * set. Text and segment views are looked up inside their side's layout; avatars, prompts and
     * status views are looked up in the whole item.
     */
    private final View receiveLayout = itemView.findViewById(R.id.layout_receive);
    private final View sendoutLayout = itemView.findViewById(R.id.layout_sendout);
    private final TextView receiveText = (TextView) receiveLayout.findViewById(R.id.tv_text_receive);
    private final TextView sendoutText = (TextView) sendoutLayout.findViewById(R.id.tv_text_sendout);
    private final ImageView receiveSegment = (ImageView) receiveLayout.findViewById(R.id.iv_segment_receive);
    private final ImageView sendoutSegment = (ImageView) sendoutLayout.findViewById(R.id.iv_segment_sendout);
    private ImageView receiveAvatar = (ImageView) itemView.findViewById(R.id.chat_text_receive_avatar);
    private ImageView sendoutAvatar = (ImageView) itemView.findViewById(R.id.chat_text_sendout_avatar);
    private ImageView receiveStatus = (ImageView) itemView.findViewById(R.id.iv_text_message_status_receive);
    private RelativeLayout sendoutPrompt = (RelativeLayout) itemView.findViewById(R.id.layout_text_sendout_prompt);
    private RelativeLayout receivePrompt = (RelativeLayout) itemView.findViewById(R.id.layout_text_receive_prompt);
    private RelativeLayout sendoutStatus = (RelativeLayout) itemView.findViewById(R.id.layout_text_message_sendout_status);


    private final HSIMImageView sendoutPhoto;
    private final HSIMImageView receivePhoto;
    private final View receivePhotoLayout;
    private final View sendoutPhotoLayout;

    private final View sendoutProgress;
    private final View receiveProgress;

    private final View sendoutPhotoFailed;
    private final View receivePhotoFailed;

    public TextItemHolder(ChatPage chatActivity, MessageCellView parent) {
        super(chatActivity, parent);

        // applyStyle finds the text view of whichever side layout it is given through this tag, so
        // both sides must carry the same tag.
        receiveText.setTag("TextView");
        sendoutText.setTag("TextView");

        sendoutPhoto = (HSIMImageView) sendoutLayout.findViewById(R.id.iv_photo_sendout);
        receivePhoto = (HSIMImageView) receiveLayout.findViewById(R.id.iv_photo_receive);

        receivePhotoLayout = receiveLayout.findViewById(R.id.photo_layout_receive);
        sendoutPhotoLayout = sendoutLayout.findViewById(R.id.photo_layout_sendout);

        sendoutProgress = sendoutLayout.findViewById(R.id.progress_photo_sendout);
        receiveProgress = receiveLayout.findViewById(R.id.progress_photo_receive);

        sendoutPhotoFailed = sendoutLayout.findViewById(R.id.iv_photo_failed_sendout);
        receivePhotoFailed = receiveLayout.findViewById(R.id.iv_photo_failed_receive);

        // Both photo views share the chats tab's request queue, reached through the host, which
        // must be a MainActivity for this cast to hold.
        MainActivity mainActivity = (MainActivity) chatActivity.getHost();
        NetworkRequestQueue mChatDisplayOptions = mainActivity.getMainTabs().getChatsTab().cache;

        receivePhoto.displayOptions = mChatDisplayOptions;
        sendoutPhoto.displayOptions = mChatDisplayOptions;

        // The own avatar opens the current account's profile, while the receive avatar opens the
        // page's chatData.
        sendoutAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(AccountManager.getProfile());
            }
        });

        receiveAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(TextItemHolder.this.chatActivity.chatData);
            }
        });

        // The send-out status view is made visible only for status 8, and tapping it resends the
        // bound message. The null check covers a tap that arrives before any message is bound.
        sendoutStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message != null) {
                    FlurryReporter.endEvent("ReSend_TextMessage");
                    resend();
                }
            }
        });

        // Both side layouts get the context menu, because either one may be the visible bubble.
        setupContextMenu(receiveLayout);
        setupContextMenu(sendoutLayout);
    }

    /**
     * Builds a drawable name from the bubble theme and resolves it by name at runtime. "b/default"
     * picks a name for each side; any other theme drops its first two characters, so "b/ocean"
     * gives "minichat_chat_segment_line_ocean" for both sides. getIdentifier returns 0 when no
     * drawable has that name, and the theme must be at least two characters long for substring.
     */
    private int segmentDrawableId(boolean isSendout) {
        String name;
        if (TextUtils.equals(message.getBubbleTheme(), "b/default")) {
            if (isSendout) {
                name = "minichat_chat_segment_line_" + "default_sendout";
            } else {
                name = "minichat_chat_segment_line_" + "default_receive";
            }
        } else {
            name = "minichat_chat_segment_line_" + message.getBubbleTheme().substring(2);
        }
        return IMApplication.getInstance().getResources().getIdentifier(name, "drawable", IMApplication.getInstance().getPackageName());

    }

    /**
     * Resets every side-specific view to GONE so a recycled holder keeps nothing from its previous
     * message. The show methods turn on only what applies, and they never hide the prompt or
     * status views, so this reset is what clears them.
     */
    private void hideBubbles() {
        sendoutLayout.setVisibility(View.GONE);
        receiveLayout.setVisibility(View.GONE);
        receiveAvatar.setVisibility(View.GONE);
        sendoutAvatar.setVisibility(View.GONE);
        sendoutStatus.setVisibility(View.GONE);
        receiveStatus.setVisibility(View.GONE);
        sendoutPrompt.setVisibility(View.GONE);
        receivePrompt.setVisibility(View.GONE);
    }

    /**
     * EmojiData holds objects with name, from and length, and each one becomes an image span over
     * characters from to from+length. For example, from 3 with length 2 on "hi :)" covers ":)".
     * Entries with missing fields or no asset are skipped, and the remaining emojis are still
     * applied.
     */
    private void showTextWithEmoji(TextView v) {
        String text = message.getText();
        JSONArray emojiArr = (JSONArray) message.getJsonValue("EmojiData");
        if (emojiArr == null || emojiArr.length() == 0) {
            v.setText(text);
            return;
        }

        SpannableString spannableString = new SpannableString(text);
        for (int i = 0; i < emojiArr.length(); i++) {
            String emojiName;
            int emojiFrom;
            int emojiLen;
            try {
                JSONObject jsonObject = (JSONObject) emojiArr.get(i);
                emojiName = jsonObject.getString("name");
                emojiFrom = jsonObject.getInt("from");
                emojiLen = jsonObject.getInt("length");
            } catch (Exception e) {
                continue;
            }

            BitmapLoader bitmapLoader = new BitmapLoader();
            // The name is lowercased for the asset path, so "Smile" loads
            // "emoticon/emoji/items/smile.png".
            Bitmap bitmap = bitmapLoader.loadFromAssets("emoticon/emoji/items/" + emojiName.toLowerCase() + ".png");
            if (bitmap == null) {
                continue;
            }
            // The bitmap is held in the shared pool against this cell. onMessageUpdated releases
            // the pool before the next render.
            EmoticonCell.bitmapPool.addRef(this, bitmap);

            BitmapDrawable drawable = new BitmapDrawable(AppContext.context.getResources(), bitmap);
            // Every emoji is drawn as a 22dp square, whatever the size of the bitmap.
            drawable.setBounds(0, 0, PanelActivity.dpToPx(22.0F), PanelActivity.dpToPx(22.0F));

            ImageSpan span = new ImageSpan(drawable);
            try {
                // setSpan throws when the range falls outside the text, for example from 5 with
                // length 3 on a 6-character text, which would end at 8. Only that emoji is
                // dropped.
                spannableString.setSpan(span, emojiFrom, emojiFrom + emojiLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                // Report emoji ranges that do not fit the message text
                String cachedEmojiData = emojiArr.toString();
                HashMap<String, String> params = new HashMap<>();
                params.put("text", text);
                params.put("emojiCacheData", cachedEmojiData);
                AnalyticsAgent.getInstance().logEvent("emojiTextException", params);
            }
        }

        v.setText(spannableString);
    }

    /**
     * Fills the outgoing side using the account's own profile. With MiniChat present, the text
     * gets a 62dp minimum height and loses 64dp from the width cap to leave room for the photo;
     * without it, the text uses the full cap and has no minimum height.
     */
    private void showSendout() {
        loadAvatar(sendoutAvatar, AccountManager.getProfile());

        showTextWithEmoji(sendoutText);

        JSONObject miniChat = (JSONObject) message.getJsonValue("MiniChat");
        if (miniChat != null) {
            sendoutSegment.setVisibility(View.VISIBLE);
            sendoutPhoto.setVisibility(View.VISIBLE);
            sendoutPhotoLayout.setVisibility(View.VISIBLE);
            sendoutText.setMinHeight(PanelActivity.dpToPx(62.0F));
            sendoutText.setMaxWidth(maxBubbleWidth - PanelActivity.dpToPx(64.0F));
            sendoutSegment.setBackgroundResource(segmentDrawableId(true));
        } else {
            sendoutSegment.setVisibility(View.GONE);
            sendoutPhoto.setVisibility(View.GONE);
            sendoutPhotoLayout.setVisibility(View.GONE);
            sendoutText.setMinHeight(0);
            sendoutText.setMaxWidth(maxBubbleWidth);
        }

        sendoutLayout.setVisibility(View.VISIBLE);
        sendoutAvatar.setVisibility(View.VISIBLE);

        // Status 7 shows the prompt and status 8 shows the resend status view. Any other status
        // leaves both hidden from hideBubbles.
        if (message.getStatus() == 7) {
            sendoutPrompt.setVisibility(View.VISIBLE);
        } else if (message.getStatus() == 8) {
            sendoutStatus.setVisibility(View.VISIBLE);
        }
        // Styling runs last, on the layout just made visible.
        applyStyle(sendoutLayout);
    }

    /**
     * Mirrors showSendout using the page's chatData. This side has no prompt or status handling,
     * so receiveStatus and receivePrompt stay hidden.
     */
    private void showReceive() {
        loadAvatar(receiveAvatar, chatActivity.chatData);

        showTextWithEmoji(receiveText);

        JSONObject miniChat = (JSONObject) message.getJsonValue("MiniChat");
        if (miniChat != null) {
            receiveSegment.setVisibility(View.VISIBLE);
            receivePhoto.setVisibility(View.VISIBLE);
            receivePhotoLayout.setVisibility(View.VISIBLE);
            receiveText.setMinHeight(PanelActivity.dpToPx(62.0F));
            receiveText.setMaxWidth(maxBubbleWidth - PanelActivity.dpToPx(64.0F));
            receiveSegment.setBackgroundResource(segmentDrawableId(false));
        } else {
            receiveSegment.setVisibility(View.GONE);
            receivePhoto.setVisibility(View.GONE);
            receivePhotoLayout.setVisibility(View.GONE);
            receiveText.setMinHeight(0);
            receiveText.setMaxWidth(maxBubbleWidth);
        }

        receiveLayout.setVisibility(View.VISIBLE);
        receiveAvatar.setVisibility(View.VISIBLE);
        applyStyle(receiveLayout);
    }

    @Override
    public void onPositionChanged(int position) {
        // Re-render only when the changed position is the one this cell shows
        if (position == this.position && message != null) {
            onMessageUpdated();
        }
    }

    /**
     * After the base styling, sets the text color from the message's bubble style.
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse, and v must
     * contain a view tagged "TextView".
     */
    @Override
    public void applyStyle(View v) {
        super.applyStyle(v);
        BubbleStyle style = ChatBubbleConfig.getBubbleStyle(message);
        TextView tv = (TextView) v.findViewWithTag("TextView");
        tv.setTextColor(Color.parseColor(style.textColor));
    }

    @Override
    public void bindMessage(ChatMessage message, int messageIndex) {
        // The message and index are stored even when the message is null or not "text", so later
        // position callbacks compare against this binding.
        this.message = message;
        this.position = messageIndex;
        if (this.message == null) {
            return;
        }

        String type = this.message.getType();
        if (!type.equals("text")) {
            return;
        }

        onMessageUpdated();

    }

    /**
     * Rebuilds the whole cell from message. This cell's emoji bitmaps are released and all views hidden before
     * one side is shown.
     */
    @Override
    protected void onMessageUpdated() {
        // Releasing first balances the addRef calls in showTextWithEmoji, so the pool holds only
        // the bitmaps of the current render.
        EmoticonCell.bitmapPool.releaseOwner(this);
        hideBubbles();

        View progress;
        View failed;
        HSIMImageView photo;
        // Picks the views of the shown side so the photo handling below runs the same way for
        // either side.
        if (message.isSendByMe()) {
            showSendout();
            progress = sendoutProgress;
            failed = sendoutPhotoFailed;
            photo = sendoutPhoto;
        } else {
            showReceive();
            progress = receiveProgress;
            failed = receivePhotoFailed;
            photo = receivePhoto;
        }

        // getString throws when MediaID or url is missing. The catch then ends the render and
        // leaves the photo view as it was.
        try {
            final JSONObject miniChat = (JSONObject) message.getJsonValue("MiniChat");
            if (miniChat == null) {
                return;
            }

            // Both indicators are cleared before this render decides which one to show, if any.
            progress.setVisibility(View.GONE);
            failed.setVisibility(View.GONE);

            String mediaId = miniChat.getString("MediaID");
            String url = miniChat.getString("url");

            // When this check returns true, the url comes from ApiRequests.getMediaReport, and
            // that url is used for both the cache lookup and the download.
            if (AppUtils.logFacebookBlockState()) {
                url = ApiRequests.getMediaReport(mediaId, url);
            }

            String imageUrl = url;
            // Loads the image only when the cached file already exists. Otherwise, status 4 shows
            // progress, and any other status shows the failed indicator with a tap-to-retry
            // download; in both cases no image key is passed.
            String cachePath = CacheManager.getCachedFilePath(url);
            File file = new File(cachePath);
            if (!file.exists()) {
                if (message.getStatus() == 4) {
                    imageUrl = null;
                    progress.setVisibility(View.VISIBLE);
                } else {
                    failed.setVisibility(View.VISIBLE);
                    // Captures the url before imageUrl is cleared below, because the listener
                    // needs an effectively final value.
                    final String finalImageUrl = imageUrl;
                    failed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            failed.setVisibility(View.GONE);
                            progress.setVisibility(View.VISIBLE);
                            ChatConnectionManager.getInstance().downloadByUrl(message, finalImageUrl);
                        }
                    });
                    imageUrl = null;
                }
            }

            photo.loadImageByKey(imageUrl, false, 0, null);

        } catch (Exception e) {
            return;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_text_item;
    }

    /**
     * Clears the photos of both sides as well as the avatars, so a recycled cell shows no stale
     * images.
     */
    @Override
    public void clearAvatarImage() {
        super.clearAvatarImage();
        receiveAvatar.setImageBitmap(null);
        sendoutAvatar.setImageBitmap(null);

        receivePhoto.setImageBitmap(null);
        sendoutPhoto.setImageBitmap(null);
    }

}
