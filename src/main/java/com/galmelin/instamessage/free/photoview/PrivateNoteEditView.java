/*
 * Drives the note-composing panel: the photo's thumbnail, a length-limited text box, a cost line
 * and a send button whose label and action depend on credits and on whether a send is running.
 * refreshSendButton sets that button state. It runs on creation, after each send click, on Fail
 * and InsufficientBalance results and on each CREDITS_CHANGED event. Sending goes through the
 * owner's PrivateNoteSender, whose result listener this panel installs in onCreate. Results close
 * the owner or show dialogs, and the add-credits button opens the credits page through
 * owner.currentPopup. Default text, length limit, cost and product name come from
 * PrivateNoteSender's static getters.
 */
package com.galmelin.instamessage.free.photoview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.ToolbarHeader;
import com.galmelin.instamessage.free.credits.CreditsPage;
import com.galmelin.instamessage.free.account.AccountManager;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.bitmap.LoadCallback;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.util.CacheManager;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.LoadStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

class PrivateNoteEditView extends Panel {
    final ChatOverPhotoController owner;
    /**
     * These initializers run after the super constructor has been given the cop_edit layout, so
     * the views are looked up from its root view.
     */
    private final ProgressBar sendingProgress = (ProgressBar) getRootView().findViewById(R.id.sendingprogressbar);
    final ProgressBar photoProgress = (ProgressBar) getRootView().findViewById(R.id.progress_photo);
    ImageView failedPhotoView;
    private final TextView sendButton = (TextView) getRootView().findViewById(R.id.sendbutton);
    public final EditText noteInput;
    private final HSIMImageView photoView = (HSIMImageView) getRootView().findViewById(R.id.iv_photo);
    private TextView costTextView;

    public PrivateNoteEditView(ChatOverPhotoController owner, Context context) {
        super(context, R.layout.cop_edit);
        this.owner = owner;
        photoView.setFailedImageResId(R.drawable.picture_background);

        noteInput = (EditText) getRootView().findViewById(R.id.editText);
        // Starts with the configured default text and puts the cursor at its end; the filter caps
        // input at the configured limit, 1024 characters by default.
        noteInput.setText(PrivateNoteSender.getDefaultText());
        noteInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PrivateNoteSender.getTextLengthLimit()) });
        Editable etext = noteInput.getText();
        Selection.setSelection(etext, etext.length());
        // On screens 480 pixels tall or less the input is limited to 3 lines and 84 dp, and the
        // background layout is fixed at 236 dp high.
        if(PanelActivity.getDisplayMetrics().heightPixels <= 480) {
            noteInput.setMaxLines(3);
            android.widget.RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) noteInput.getLayoutParams();
            lp.height = PanelActivity.dpToPx(84.0F);
            noteInput.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, PanelActivity.dpToPx(236.0F));
            ((RelativeLayout)getRootView().findViewById(R.id.layout_bg)).setLayoutParams(lp);
        }
    }

    /**
     * Loads the thumbnail, and also serves as the retry action of the failed-photo view. The
     * failed view is hidden first. The spinner is shown only if the load is still running when the
     * call returns, so a load that finishes during the call shows none.
     */
    final void runPendingActions(){
        // failedPhotoView is assigned in onCreate, so this must not run before it.
        failedPhotoView.setVisibility(View.GONE);
        photoView.loadImageByKey(owner.media.thumbnailUrl,false, R.drawable.picture_background, new LoadCallback() {
            @Override
            public void onSuccess(Bitmap result) {
                photoProgress.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable e) {
                photoProgress.setVisibility(View.GONE);
                failedPhotoView.setVisibility(View.VISIBLE);
            }
        });
        if(photoView.getImageLoadStatus() == LoadStatus.LOADING)
            photoProgress.setVisibility(View.VISIBLE);
    }

    final void showKeyboard(){
        AppUtils.showKeyboard(getHost(), noteInput);
    }

    final void hideKeyboard(){
        AppUtils.hideKeyboard(getHost(), noteInput);
    }

    /**
     * While sending, the whole panel is disabled and shows progress.
     */
    final void refreshSendButton(){
        if(owner.sender.isSending()){
            sendingProgress.setVisibility(View.VISIBLE);
            sendButton.setText(R.string.cop_edit_sending);
            setEnabled(false);
        }else {
            setEnabled(true);
            sendingProgress.setVisibility(View.GONE);
            // The add-credits path applies only when the balance is below the note cost and the
            // cost test is on. Otherwise sending is offered, and a shortfall comes back from the
            // server as InsufficientBalance.
            if(AccountManager.getCredits() < PrivateNoteSender.getNoteCost() && PrivateNoteSender.isCostTestEnabled()){
                String s = getContext().getResources().getString(R.string.cop_edit_sendbutton_withaddcredits_text);
                // Only the last word of the product name fills %1: "Private Note" gives "Note".
                String[] strings = PrivateNoteSender.getProductName().split(" ");
                sendButton.setText(s.replace("%1", strings[strings.length-1]));
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isRapidCall guards each click handler here against repeated taps.
                        if(CommonUtils.isRapidCall())
                            return;
                        hideKeyboard();
                        // Stays disabled while the credits popup is up; the owner's onShowing
                        // enables it again.
                        noteInput.setEnabled(false);

                        CreditsPage page = new CreditsPage(getContext(), "PrivateNode");
                        // Stored on the owner so the controller's destroy can dismiss this popup.
                        owner.currentPopup = new ToolbarHeader(getContext(), page);
                        owner.presentNoAnim(owner.currentPopup);
                        AnalyticsAgent.getInstance().logEvent("ChatOverPhoto_AddMoreCreditsButton_Clicked");
                    }
                });
            }else {
                String s = getContext().getResources().getString(R.string.cop_edit_sendbutton_text);
                sendButton.setText(s.replace("%1",PrivateNoteSender.getProductName()));
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(CommonUtils.isRapidCall())
                            return;
                        String noteText = noteInput.getText().toString();
                        // Refreshing right after starting the send switches the button to the
                        // sending state; if no running request results, it stays on send.
                        owner.sender.sendNote(noteText, owner.media.id, owner.media.imageUrl, owner.message);
                        refreshSendButton();
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("textLength",String.valueOf(noteText.length()));
                        // Logs YES or NO for whether the full image already has a cached file.
                        if(new File(CacheManager.getCachedFilePath(owner.media.imageUrl)).exists()){
                            map.put("smallPicDownloadFinished","YES");
                        }else{
                            map.put("smallPicDownloadFinished","NO");
                        }
                        AnalyticsAgent.getInstance().logEvent("ChatOverPhoto_SendNoteButton_Clicked", map);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        TextView captionView = (TextView) getRootView().findViewById(R.id.tv_caption);
        captionView.setText(PrivateNoteSender.getProductName());
        getRootView().findViewById(R.id.closebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CommonUtils.isRapidCall())
                    return;
                hideKeyboard();
                owner.dismiss();
                AnalyticsAgent.getInstance().logEvent("ChatOverPhoto_CloseButton_Clicked");
            }
        });
        getRootView().findViewById(R.id.helpbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CommonUtils.isRapidCall())
                    return;
                hideKeyboard();
                // The switch to the tip panel runs 200 ms later, after the keyboard hide has been
                // requested.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        owner.runPendingActions();
                    }
                }, 200);
                AnalyticsAgent.getInstance().logEvent("ChatOverPhoto_HelpButton_Clicked");
            }
        });
        failedPhotoView = (ImageView) getRootView().findViewById(R.id.iv_photo_failed);
        failedPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CommonUtils.isRapidCall())
                    return;
                runPendingActions();
            }
        });
        runPendingActions();

        // %1 becomes the note cost, 50 by default; the line is visible only when the cost test is
        // enabled.
        String s = getContext().getResources().getString(R.string.cop_edit_cost_text);
        s = s.replace("%1", String.valueOf(PrivateNoteSender.getNoteCost()));
        costTextView = (TextView)getRootView().findViewById(R.id.cop_edit_cost_text);
        costTextView.setText(s);
        costTextView.setVisibility(PrivateNoteSender.isCostTestEnabled() ? View.VISIBLE : View.GONE);
        Logger.debug("PrivateNoteManager.isPrivateNoteCostTest():" + PrivateNoteSender.isCostTestEnabled());

        refreshSendButton();

        // Replaces any earlier listener on the shared sender, so results reach only this panel.
        owner.sender.setResultListener(new SendResultListener() {
            @Override
            public void onSendResult(SendResult result) {
                String resultString = "";
                // Fail and InsufficientBalance keep the panel open, refresh the button and show a
                // dialog. Every other result, including SenderBlocked and RecipientBlocked, takes
                // the branch that closes the owner, calls sendListener and shows the sent toast.
                if(result == SendResult.Fail){
                    refreshSendButton();
                    AlertDialog dialog = getHost().showConfirmDialog(0, R.string.network_error, R.string.ok, null);
                    getHost().trackPersistentDialog(dialog);
                    resultString = "Fail";
                }else if(result == SendResult.InsufficientBalance){
                    refreshSendButton();
                    // %1 is the product name and %2 the cost, e.g. 50.
                    String msg = getContext().getString(R.string.cop_edit_insufficient_credits)
                            .replace("%1", PrivateNoteSender.getProductName())
                            .replace("%2", String.valueOf(PrivateNoteSender.getNoteCost()));
                    AlertDialog dialog = getHost().createMessageDialog("", msg, getContext().getString(R.string.ok), null);
                    getHost().trackPersistentDialog(dialog);
                    resultString = "InsufficientBalance";
                }else{
                    hideKeyboard();
                    owner.dismiss();
                    if(owner.sendListener != null) {
                        owner.sendListener.onNoteSent();
                    }
                    Toast.makeText(getContext(), R.string.cop_send_ok, Toast.LENGTH_SHORT).show();
                    resultString = "Success";
                }
                Map<String, String> m = new HashMap<String, String>();
                m.put("result",resultString);
                AnalyticsAgent.getInstance().logEvent("ChatOverPhoto_SendResult", m);
            }
        });
        // Keeps the button in step with the balance, which the sender updates from each server
        // reply.
        MainApplication.eventBus.register(this, "CREDITS_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                refreshSendButton();
            }
        });
    }

    @Override
    public void onDestroy() {
        photoView.clearBitmap();
        hideKeyboard();
        super.onDestroy();
    }
}
