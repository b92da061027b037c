/*
 * Hosts a two-panel flow over a photo: a tip panel and an edit panel for composing a note to the
 * user held in message about media. onCreate builds both subpanels and leaves only one visible,
 * chosen by a device preference flag, and showEditView and runPendingActions swap between them.
 * The edit panel reads message, media, sender and sendListener from this controller. It also
 * stores any credits popup in currentPopup so destroy can close it. The one sender is shared, so
 * back presses check its state and destroy cancels it.
 */
package com.galmelin.instamessage.free.photoview;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.eltevia.navigation.AnimationUtil;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PresentStyle;

public class ChatOverPhotoController extends Panel {
    public ChatOverPhotoController(Context context, UserProfile message, InstagramMedia media) {
        super(context);
        this.message = message;
        this.media = media;
    }

    private PrivateNoteEditView editView;
    private PrivateNoteTipView tipView;
    NoteSentListener sendListener;
    UserProfile message;
    InstagramMedia media;

    /**
     * One sender per controller; whether it is running decides if back presses are swallowed.
     */
    PrivateNoteSender sender = new PrivateNoteSender();

    PageStack currentPopup;

    /**
     * Hides the edit panel and shows the tip panel, with no animation.
     */
    final void runPendingActions(){
        AnimationUtil.switchPanel(editView, tipView, PresentStyle.NONE, 0, null);
    }

    final void showEditView(){
        AnimationUtil.switchPanel(tipView, editView, PresentStyle.NONE, 0, null);
        editView.showKeyboard();
    }


    public void setSendListener(NoteSentListener sendListener) {
        this.sendListener = sendListener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        editView = new PrivateNoteEditView(this, getContext());
        addSubPanel(editView);
        tipView = new PrivateNoteTipView(this, getContext());
        addSubPanel(tipView);

        SharedPreferences sp = AccountManager.getDevicePreferences();
        // The flag is written on first creation, so only the first time on this device starts on
        // the tip panel; commit writes it synchronously.
        if(!sp.getBoolean("COP_DidShow", false)){
            // Show tip view at the first time.
            sp.edit().putBoolean("COP_DidShow", true).commit();
            editView.setGone();
        }else{
            tipView.setGone();
        }
    }
    @Override
    protected void onShowing() {
        super.onShowing();
        // Re-enables the input, which the add-credits click disables before opening its popup.
        if(editView.isVisible()){
            editView.showKeyboard();
            editView.noteInput.setEnabled(true);
        }
    }

    @Override
    protected boolean handleBackPress() {
        // Back is consumed while a send is running, so the panel cannot close mid-request.
        if(sender.isSending())
            return true;
        if(!super.handleBackPress()) {
            // When the base panel did not handle back and the tip is showing, back returns to the
            // edit panel instead of leaving.
            if(tipView.isVisible()) {
                showEditView();
                return true;
            }
            return false;
        }
        return true;
    }
    @Override
    public void destroy() {
        // The send is cancelled before any panel is dismissed.
        sender.cancelSend();
        if(currentPopup != null) {
            currentPopup.dismissPanel(false);
            currentPopup = null;
        }
        dismissPanel(false);
        super.destroy();
    }
}
