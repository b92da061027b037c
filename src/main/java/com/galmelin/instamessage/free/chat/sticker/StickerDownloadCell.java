/*
 * Panel offered for a sticker pack that is not on the device yet. onCreate picks one of two modes
 * from the account profile: non-premium users get a go-premium button that leads to PremiumGate,
 * and premium users get a download button whose look updateDownloadButton keeps in step with the
 * downloader queue. The click and result listeners read the package-visible stickerName and
 * sticker fields, so this cell is the state they share.
 */
package com.galmelin.instamessage.free.chat.sticker;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.tormerio.emoticon.keyboard.CategoryPage;
import com.eltevia.navigation.Panel;

public class StickerDownloadCell extends Panel {

    private final View buttonLayout;
    private final TextView buttonText;
    private final ImageView icon;
    private final ProgressBar progressBar;
    /**
     * The same name serves as the queue tag, the download file name and the key the emoticon is
     * added under.
     */
    final String stickerName;
    final CategoryPage sticker;

    public StickerDownloadCell(Context context, String stickerName, CategoryPage sticker) {
        super(context, R.layout.chat_sticker_download);

        this.stickerName = stickerName;
        this.sticker = sticker;
        this.buttonLayout = this.getRootView().findViewById(R.id.button_layout);
        this.buttonText = (TextView) this.getRootView().findViewById(R.id.tv_button);
        this.icon = (ImageView) this.getRootView().findViewById(R.id.icon2);
        this.progressBar = (ProgressBar) this.getRootView().findViewById(R.id.progressBar);
    }

    /**
     * Reads the queue state on each call: while a request for this name is pending it shows the
     * in-progress label and spinner and removes the click listener, so a second tap cannot queue
     * another request; otherwise it restores the icon, hides the spinner and reattaches the
     * download listener.
     */
    final void updateDownloadButton() {
        if (StickerDownloader.getInstance().isDownloaded(stickerName)) {
            buttonText.setText(R.string.conversation_sticker_downloading_button);
            buttonLayout.setOnClickListener(null);
            icon.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            buttonText.setText(R.string.conversation_sticker_download_button);
            buttonLayout.setOnClickListener(new StickerDownloadClickListener(this));
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        if (!AccountManager.getProfile().isPremium()) {
            this.buttonLayout.setBackgroundResource(R.drawable.selector_conversation_sticker_gopremium_button);
            this.icon.setBackgroundResource(R.drawable.conversation_sticker_gopremium_icon2);
            String text = this.getContext().getString(R.string.conversation_sticker_gopa_button);
            // Text size steps down with label length, e.g. a 16-character translation gets 12dip,
            // 21 or more characters get 11dip, and 14 or fewer keep 14dip.
            if (text.length() > 20)
                this.buttonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            else if (text.length() > 14)
                this.buttonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            else
                this.buttonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            this.buttonText.setText(R.string.conversation_sticker_gopa_button);
            this.progressBar.setVisibility(View.GONE);
            this.buttonLayout.setOnClickListener(new StickerDownloadGoPremiumListener(this));
        } else {
            this.buttonLayout.setBackgroundResource(R.drawable.selector_conversation_sticker_download_button);
            this.icon.setBackgroundResource(R.drawable.conversation_sticker_download_icon2);
            updateDownloadButton();
        }
    }
}
