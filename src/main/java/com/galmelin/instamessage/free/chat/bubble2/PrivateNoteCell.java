/*
 * Draws a private-note message as a title, a photo and a body text that folds to three lines, in a
 * received or sent layout chosen by the sender. bindMessage, or an onPositionChanged call with a
 * matching position, leads to onMessageUpdated. That method loads the avatar and photo, sets the
 * photo's progress or retry state and finally calls updateText. The fold flag lives in the
 * message's extras under "Fold", so it stays with the message rather than with this reused cell.
 * Tapping either layout toggles the flag through ToggleFoldListener.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.photoview.PrivateNoteSender;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.util.CacheManager;
import com.eltevia.view.HSIMImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PrivateNoteCell extends MessageCell {

    private final ImageView receiveAvatar;
    private final ImageView sendoutAvatar;
    private final RelativeLayout receiveLayout;
    private final RelativeLayout sendoutLayout;
    private final TextView receiveTitle;
    private final TextView sendoutTitle;
    private final TextView receiveBody;
    private final TextView sendoutBody;
    private final TextView sendoutSeeMore;
    private final TextView receiveSeeMore;

    private final ProgressBar receiveProgress;
    private final ProgressBar sendoutProgress;
    private final ImageView receiveFailedIcon;
    private final ImageView sendoutFailedIcon;
    private final HSIMImageView receivePhoto;
    private final HSIMImageView sendoutPhoto;

    public PrivateNoteCell(ChatPage chatActivity, MessageCellView cellView) {
        super(chatActivity, cellView);
        receiveAvatar = (ImageView) itemView.findViewById(R.id.chat_receive_avatar);
        sendoutAvatar = (ImageView) itemView.findViewById(R.id.chat_sendout_avatar);
        receiveLayout = (RelativeLayout) itemView.findViewById(R.id.layout_receive);
        sendoutLayout = (RelativeLayout) itemView.findViewById(R.id.layout_sendout);
        receiveTitle = (TextView) receiveLayout.findViewById(R.id.tv_title);
        sendoutTitle = (TextView) sendoutLayout.findViewById(R.id.tv_title);
        receiveBody = (TextView) receiveLayout.findViewById(R.id.tv_body);
        sendoutBody = (TextView) sendoutLayout.findViewById(R.id.tv_body);
        receiveSeeMore = (TextView) receiveLayout.findViewById(R.id.tv_seemore);
        sendoutSeeMore = (TextView) sendoutLayout.findViewById(R.id.tv_seemore);

        receiveProgress = (ProgressBar) receiveLayout.findViewById(R.id.progress_photo);
        sendoutProgress = (ProgressBar) sendoutLayout.findViewById(R.id.progress_photo);
        receiveFailedIcon = (ImageView) receiveLayout.findViewById(R.id.iv_photo_failed);
        sendoutFailedIcon = (ImageView) sendoutLayout.findViewById(R.id.iv_photo_failed);
        receivePhoto = (HSIMImageView) receiveLayout.findViewById(R.id.iv_photo);
        sendoutPhoto = (HSIMImageView) sendoutLayout.findViewById(R.id.iv_photo);
        // Both photo views fall back to picture_background when a load fails.
        receivePhoto.setFailedImageResId(R.drawable.picture_background);
        sendoutPhoto.setFailedImageResId(R.drawable.picture_background);

        sendoutAvatar.setOnClickListener(new SelfAvatarClickListener(this));
        receiveAvatar.setOnClickListener(new ReceiveAvatarClickListener(this));

        // The whole note layout is the tap target for folding, on both sides.
        final ToggleFoldListener toggleFoldListener = new ToggleFoldListener(this);
        sendoutLayout.setOnClickListener(toggleFoldListener);
        receiveLayout.setOnClickListener(toggleFoldListener);
    }

    /**
     * A message with no "Fold" extra counts as folded, so long notes start collapsed.
     */
    private boolean isFolded() {
        final Boolean fold = (Boolean) message.getExtra("Fold");
        return fold == null ? true : fold;
    }

    /**
     * Flips and stores the flag, lays out the text again, then logs an event. Because the check
     * runs after updateText, "seemore" is logged when the see-more view is now visible, and
     * "collapse" when it is hidden and the text has more than three lines. Notes of three lines or
     * fewer log nothing.
     */
    final void toggleFold() {
        message.putExtra("Fold", !isFolded());
        updateText();

        final TextView seeMoreView = message.isSendByMe() ? sendoutSeeMore : receiveSeeMore;
        final HashMap<String, String> map = new HashMap<String, String>();
        if (seeMoreView.getVisibility() == View.VISIBLE) {
            map.put("key", "seemore");
        } else if (contentLayout.getLineCount() > 3) {
            map.put("key", "collapse");
        } else {
            return;
        }
        AnalyticsAgent.getInstance().logEvent("ChatView_PrivateNote_SeeMoreOrCollapse_Clicked", map);
    }

    /**
     * Holds the layout of the current note text and is rebuilt on each updateText call. toggleFold
     * reads its line count, so updateText must run first.
     */
    private StaticLayout contentLayout;

    private void updateText() {
        final TextView body = message.isSendByMe() ? sendoutBody : receiveBody;
        // The text is the "Text" entry of the first file map, and a missing entry becomes an empty
        // string. The message must have at least one file.
        String content = (String) ((Map) message.getFiles().get(0)).get("Text");
        if (content == null) {
            content = "";
        }

        // Wraps the text as the body paint would draw it, at the screen width minus 200 dp, with a
        // spacing multiplier of 1 and no extra spacing.
        contentLayout = new StaticLayout(content, body.getPaint(), PanelActivity.getDisplayMetrics().widthPixels - PanelActivity.dpToPx(200.0F), Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, true);
        final int lineCount = contentLayout.getLineCount();

        // start offsets of the first four lines, -1 where the text has fewer lines
        final int[] offsets = new int[4];
        for (int i = 0; i <= 3; ++i) {
            offsets[i] = (i < lineCount) ? contentLayout.getLineStart(i) : -1;
        }

        if (offsets[1] > 0) {
            // at least two lines: break the first three lines explicitly where they wrap
            final StringBuilder sb = new StringBuilder();
            // For example, a five-line text with line starts 0, 12, 25 and 40 gives three lines,
            // each ending in a newline, followed by the rest from offset 40 unchanged. The first
            // three lines therefore break where the measurement put them.
            for (int i = 0; i < 3; ++i) {
                // With exactly two or three lines, the last line has no following offset, so it is
                // appended whole and the loop ends.
                if (offsets[i + 1] < 0) {
                    sb.append(content.substring(offsets[i]));
                    break;
                }
                final String sublin = content.substring(offsets[i], offsets[i + 1]);
                sb.append(sublin);
                // A line that already ends at a hard newline is not given a second one.
                if (!sublin.endsWith("\n")) {
                    sb.append("\n");
                }
            }
            // Text after the third line is appended unchanged. offsets[3] is -1 when the text has
            // fewer than four lines, so nothing is appended then.
            if (offsets[3] > 0) {
                sb.append(content.substring(offsets[3]));
            }

            body.setText(sb.toString());
        } else {
            // A single line, or empty text, is set unchanged.
            body.setText(content);
        }

        final TextView seeMore = message.isSendByMe() ? sendoutSeeMore : receiveSeeMore;
        // With more than three measured lines and the note folded, the body is clamped to three
        // lines and see-more is shown. Otherwise the full text shows and see-more is hidden.
        if (lineCount > 3 && isFolded()) {
            seeMore.setVisibility(View.VISIBLE);
            body.setMaxLines(3);
        } else {
            seeMore.setVisibility(View.GONE);
            body.setMaxLines(Integer.MAX_VALUE);
        }
    }

    @Override
    public void onPositionChanged(int position) {
        // Ignores refreshes for any position other than the one last bound.
        if (position != this.position) {
            return;
        }
        if (message != null) {
            onMessageUpdated();
        }
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        Logger.log("loadContent");
        this.message = msg;
        this.position = position;
        // Unlike EmoticonCell, this cell redraws at once without checking the message type.
        onMessageUpdated();
    }

    @Override
    protected void onMessageUpdated() {
        // Tracked bitmaps from the previous binding are released before loadAvatar registers the
        // new one.
        cellView.imageTasks.releaseAll();

        final ProgressBar progressBar;
        final ImageView failedIcon;
        final HSIMImageView photo;
        if (message.isSendByMe()) {
            loadAvatar(sendoutAvatar, AccountManager.getProfile());

            receiveAvatar.setVisibility(View.GONE);
            receiveLayout.setVisibility(View.GONE);
            sendoutAvatar.setVisibility(View.VISIBLE);
            sendoutLayout.setVisibility(View.VISIBLE);

            sendoutTitle.setText(PrivateNoteSender.getProductName());

            progressBar = sendoutProgress;
            failedIcon = sendoutFailedIcon;
            photo = sendoutPhoto;
        } else {
            loadAvatar(receiveAvatar, chatActivity.chatData);

            sendoutAvatar.setVisibility(View.GONE);
            sendoutLayout.setVisibility(View.GONE);
            receiveAvatar.setVisibility(View.VISIBLE);
            receiveLayout.setVisibility(View.VISIBLE);

            receiveTitle.setText(PrivateNoteSender.getProductName());

            progressBar = receiveProgress;
            failedIcon = receiveFailedIcon;
            photo = receivePhoto;
        }

        // The photo key is the "MediaURL" entry of the first file map. It is passed to the image
        // view and also used below to look for the cached file.
        final String imageKey = (String) ((Map) message.getFiles().get(0)).get("MediaURL");
        photo.loadImageByKey(imageKey, false, R.drawable.picture_background, null);

        progressBar.setVisibility(View.GONE);
        failedIcon.setVisibility(View.GONE);

        // If the key is empty or its cached file isn't on disk, the photo is hidden but keeps its
        // space. Status 4 then shows the progress bar; any other status shows the failed icon, and
        // tapping that icon starts a new download through RetryDownloadListener.
        if (TextUtils.isEmpty(imageKey) || !new File(CacheManager.getCachedFilePath(imageKey)).exists()) {
            photo.setVisibility(View.INVISIBLE);

            if (message.getStatus() == 4) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                failedIcon.setVisibility(View.VISIBLE);
                failedIcon.setOnClickListener(new RetryDownloadListener(this, failedIcon, progressBar));
            }
        } else {
            photo.setVisibility(View.VISIBLE);
        }

        // The text is laid out last, once the chosen side's views are visible.
        updateText();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_privatenote_item;
    }

    /**
     * Clears the avatars and photos on both sides, so a recycled cell shows none of the previous
     * note's images.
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
