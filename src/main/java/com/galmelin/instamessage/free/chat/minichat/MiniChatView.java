/*
 * Builds a compact compose panel for messaging one user. It has a length-capped text field, a send
 * button that is enabled only for non-blank text, a strip of up to eight of the user's photos, and
 * an emoticon keyboard that takes turns with the soft keyboard. onCreate wires everything: it
 * sizes the layout, fills the strip from the given MediaList or fetches one, and sets up the
 * emoticon keyboard last. A tapped photo's position is kept in selectedPhotoIndex, which the cells
 * read to draw their mark and which sending uses to attach that photo to the text. Sending saves
 * the message, updates the conversation, hands the message to ChatMessageSender and closes the
 * panel.
 */
package com.galmelin.instamessage.free.chat.minichat;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.api.InstagramRequest;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.chat.receive.ChatMessageSender;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.photoview.InstagramMedia;
import com.galmelin.instamessage.free.photoview.MediaList;
import com.galmelin.instamessage.free.view.HorizontalListView;
import com.tormerio.util.Logger;
import com.tormerio.emoticon.EmoticonParser;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.keyboard.EmoticonPanel;
import com.tormerio.emoticon.keyboard.PanelListener;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.RepeatTimer;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.listview.GroupedAdapter;
import com.eltevia.view.listview.PanelAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MiniChatView extends Panel {
    final EditText inputEditText;
    private FrameLayout emoticonContainer;
    /**
     * The emoticon keyboard's view, created in setupEmoticonKeyboard and shown or hidden by
     * showEmoticonKeyboard and hideEmoticonKeyboard.
     */
    View keyboardView;

    private final TextView sendButton;
    final View bodyLayout;

    private final HSIMImageView profileImageView;
    final HorizontalListView photoListView;

    private int inputHeight = PanelActivity.dpToPx(40);
    private int buttonHeight = PanelActivity.dpToPx(40);
    /**
     * Package-visible because MiniChatPhotoCell sizes each cell as a square of this height.
     * onCreate may enlarge it on tall screens.
     */
    int photoListHeight = PanelActivity.dpToPx(52);
    /**
     * The height the layout loses when the photo strip is hidden. Half of it is moved into
     * bodyLayout's top margin, and that half is taken back once photos arrive.
     */
    private final int collapsedOffset = PanelActivity.dpToPx(58);

    /**
     * May be null, in which case onCreate fetches the photos. On success it is replaced by the
     * loaded list.
     */
    MediaList photoList;
    String conversationId;
    final UserProfile user;
    GroupedAdapter photoAdapter;
    InstagramRequest photoLoader;
    private ApiRequest pendingRequest;
    /**
     * Position of the tapped photo, or -1 for none. When sending, it is checked against the
     * current list size before use.
     */
    int selectedPhotoIndex = -1;

    /**
     * A value of 0 or less turns off the length check in insertText and the filters set in the
     * constructor and setupEmoticonKeyboard.
     */
    private int maxTextLength = RemoteConfigReader.getInt("TextLength", 1024);
    private EmoticonPanel emoticonKeyboard;
    private ImageView emoticonButton;
    /**
     * Holds the latest delayed show or hide of keyboardView. Each new task stops the previous one,
     * so an older step cannot undo a newer state.
     */
    private RepeatTimer pendingHideTask;
    /**
     * Re-evaluates the send button after every edit, including edits made through insertText and
     * deleteCharBeforeCursor.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSendButtonState();
        }
    };

    /**
     * Only looks up views and sets the name and the length filter. Listeners, photos and the
     * emoticon keyboard are set up in onCreate.
     */
    public MiniChatView(Context context, UserProfile user, MediaList photoList, String conversationId) {
        super(context, R.layout.minichat_edit);
        this.user = user;
        this.photoList = photoList;
        this.conversationId = conversationId;

        bodyLayout = this.getRootView().findViewById(R.id.bodyLayout);
        sendButton = (TextView)this.getRootView().findViewById(R.id.sendButton);
        inputEditText = (EditText)this.getRootView().findViewById(R.id.editText);
        // Set only when maxTextLength is positive, and setupEmoticonKeyboard then replaces it. Both
        // read the same config key.
        if (maxTextLength > 0)
            inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(RemoteConfigReader.getInt("TextLength", 1024))});
        photoListView = (HorizontalListView)this.getRootView().findViewById(R.id.photoListView);
        profileImageView = (HSIMImageView)this.getRootView().findViewById(R.id.iv_profile_picture);
        profileImageView.setFailedImageResId(R.drawable.anoymoususer);
        TextView userNameLabel = (TextView)this.getRootView().findViewById(R.id.tv_username);
        userNameLabel.setText(user.attributes.username);
        emoticonButton = (ImageView) this.getRootView().findViewById(R.id.tv_emoticonbutton);
    }

    /**
     * Backspace for the emoticon keyboard. A selection is deleted whole; a bare cursor deletes one
     * char or a whole emoticon code. For example, with "ab[x]" and the cursor at 5, the bracket is
     * at 4, '[' is at 2 and the name is "x". If "x" is an emoticon name, the range from 2 to 5
     * goes, leaving "ab"; otherwise only the bracket goes, leaving "ab[x".
     */
    final void deleteCharBeforeCursor() {
        String curText = inputEditText.getText().toString();
        int selectionStart = inputEditText.getSelectionStart();
        int selectionEnd = inputEditText.getSelectionEnd();
        if (selectionStart == selectionEnd) {
            // Nothing lies before the cursor, so there is nothing to delete.
            if (selectionStart <= 0)
                return;
            else if (curText.charAt(selectionStart - 1) == 93) {
                // remove a whole "[code]" emoticon when the cursor is right behind it
                int scIndex = curText.lastIndexOf('[', selectionStart - 1);
                String sticker = scIndex >= 0 ? curText.substring(scIndex + 1, selectionStart - 1) : null;
                if (scIndex < 0 || !EmoticonParser.isEmoticonName(sticker)) {
                    // Not an emoticon name: the pre-decrement moves both values to just before the
                    // bracket, so only the bracket is removed.
                    scIndex = --selectionStart;
                }
                selectionStart = scIndex;
            } else {
                selectionStart--;
            }
        }
        // Rebuilds the text without the range and puts the cursor where the range began. setText
        // fires the text watcher, so the send button updates.
        curText = new StringBuilder(String.valueOf(curText.substring(0, selectionStart))).append(curText.substring(selectionEnd)).toString();
        inputEditText.setText(curText);
        inputEditText.setSelection(selectionStart);
    }

    /**
     * Inserts at the cursor without replacing a selection, and refuses the whole string if it
     * would pass the cap. For example, with a cap of 1024 and 1020 chars present, a 5-char code is
     * dropped rather than cut.
     */
    private void insertText(String s) {
        Editable editable = this.inputEditText.getText();
        if (maxTextLength > 0) {
            if (editable.length() + s.length() > maxTextLength) {
                return;
            }
        }
        int start = this.inputEditText.getSelectionStart();
        editable.insert(start, s);
    }

    final void setupTextInput() {
        // The configured hint is set only when there are photos to pick; otherwise the hint is
        // left unchanged.
        if (null != photoList && !photoList.isEmpty()) {
            String hint = RemoteConfigReader.getString("MiniChat", "DefaultTipText", this.getContext().getResources().getText(R.string.minichat_hint).toString());
            inputEditText.setHint(hint);
        }
        inputEditText.addTextChangedListener(this.textWatcher);
    }

    final void updateSendButtonState() {
        // Whitespace-only text counts as empty, which matches the trim done when sending.
        if (this.inputEditText.getText().toString().trim().length() == 0) {
            sendButton.setTextColor(this.getContext().getResources().getColor(R.color.minichat_button_pressed));
            sendButton.setEnabled(false);
        } else {
            sendButton.setTextColor(this.getContext().getResources().getColorStateList(R.color.minichat_button_selector));
            sendButton.setEnabled(true);
        }
    }

    /**
     * Fills the strip with at most 8 photos, all in group 0 and each drawn by MiniChatPhotoCell.
     * photoList must be non-null here.
     */
    final void setupPhotoList() {
        photoAdapter = new GroupedAdapter(this) {

            @Override
            protected Class getPanelClass(int group, int child) {
                return MiniChatPhotoCell.class;
            }
        };
        int count = Math.min(8, photoList.size());
        for (int i = 0; i < count; i++) {
            photoAdapter.addItem(0, photoList.get(i));
        }
        photoListView.setAdapter(new PanelAdapter(photoAdapter));
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position and redraws every cell, so the old mark clears and the new
                // one is drawn.
                selectedPhotoIndex = position;
                MiniChatView.this.photoAdapter.notifyChanged();
            }
        });
    }

    private void setupEmoticonKeyboard() {
        emoticonContainer = (FrameLayout)getRootView().findViewById(R.id.layout_mini_chat);

        ArrayList<EmoticonType> emoticonTypes = new ArrayList<EmoticonType>();
        emoticonTypes.add(EmoticonType.ANIMATED_STICKER);
        emoticonTypes.add(EmoticonType.STICKER);
        emoticonTypes.add(EmoticonType.RECENT);
        this.emoticonKeyboard = new EmoticonPanel(getContext(), emoticonTypes);
        this.emoticonKeyboard.setListener(new PanelListener() {

            // Only emoji pages are left, and they hand in their text.
            public void onItemSelected(EmoticonType type, String text, Object meta) {
                if (text != null) {
                    insertText(text);
                }
            }

            // The keyboard's delete key
            public void onClosed() {
                deleteCharBeforeCursor();
            }
        });
        emoticonKeyboard.setSelectedPage(0);
        keyboardView = this.emoticonKeyboard.getView();
        // Starts 100 px tall and hidden. showEmoticonKeyboard resets its height to
        // getKeyboardHeight before it shows the view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100);
        params.gravity = Gravity.BOTTOM;
        keyboardView.setLayoutParams(params);
        emoticonContainer.addView(keyboardView);
        keyboardView.setVisibility(View.GONE);
        if (maxTextLength > 0)
            inputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxTextLength) });
        inputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        inputEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // In emoticon mode a touch hides the emoticon view and restores the soft keyboard;
                // in text mode it does nothing. Returning false leaves the touch for the EditText
                // to handle.
                hideEmoticonKeyboard(true);
                return false;
            }

        });

        emoticonButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleEmoticonKeyboard();
            }

        });

        // Starts in text mode with the plain emoticon icon.
        setEmoticonMode(false);
    }

    private boolean emoticonVisible = false;
    /**
     * Only updates the flag and the button icon. Showing or hiding keyboardView is left to the
     * callers.
     */
    public void setEmoticonMode(boolean enabled) {
        emoticonVisible = enabled;
        if (enabled) {
            emoticonButton.setImageResource(R.drawable.keyboard_emoticon_pressed);
            inputEditText.requestFocus();
        } else {
            emoticonButton.setImageResource(R.drawable.keyboard_emoticon);
        }
    }

    /**
     * Does nothing unless emoticon mode is on. With restoreKeyboard false the view goes at once.
     * With true, the soft keyboard opens first and the view is hidden 600 ms later, unless
     * emoticon mode was turned back on meanwhile; the check in run covers that case.
     */
    public void hideEmoticonKeyboard(boolean restoreKeyboard) {
        if (emoticonVisible) {
            FlurryReporter.endEvent("Keyboard_EmojiSticker_Closed");
            setEmoticonMode(false);
            if (!restoreKeyboard) {
                keyboardView.setVisibility(View.GONE);
            } else {
                showKeyboard();
                Logger.log("keyboardchange", "hideEmoticonKeyboard:"+getHost().getStableKeyboardHeight());
                // Stops an earlier delayed show so it cannot reveal the view after this hide.
                if (pendingHideTask != null)
                    pendingHideTask.stop();
                pendingHideTask = postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!emoticonVisible) {
                            keyboardView.setVisibility(View.GONE);
                            pendingHideTask = null;
                        }
                    }
                }, 600);
            }
        }
    }

    /**
     * Driven by the emoticon button. The touch listener on the field only ever hides the emoticon
     * view.
     */
    public void toggleEmoticonKeyboard() {
        if (!emoticonVisible) {
            this.showEmoticonKeyboard();
        } else {
            this.hideEmoticonKeyboard(true);
        }
    }

    /**
     * Uses the taller of the host's recorded keyboard height and the emoticon panel's own computed
     * height. For example, 500 and 620 give 620.
     */
    public int getKeyboardHeight() {
        int height = getHost().getStableKeyboardHeight();
        if(height < emoticonKeyboard.computeHeight()) {
            height = emoticonKeyboard.computeHeight();
        }
        return height;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // Change in layout height. It stays 0 while the strip is shown and becomes minus
        // collapsedOffset when the strip is hidden.
        int adjust = 0;
        View cancelButton = this.getRootView().findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPanel(true);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The trimmed text is what gets sent; blank input never reaches the code below.
                String inputString = inputEditText.getText().toString().trim();
                if (inputString.length() > 0) {
                    ArrayList<Object> data = new ArrayList<Object>();
                    data.add(user);
                    MainApplication.eventBus.postWithData(IMApplication.IM_MINI_CHAT_SENT, data);

                    ChatMessage msg = new ChatMessage(user.attributes.uid, inputString, true, true, "text", null);
                    // Starts with status 7. ChatMessageSender later sets it to 9 or 8 from the
                    // server reply.
                    msg.setStatus(7);
                    // A chosen photo goes with the text as the "MiniChat" object {MediaID, url}
                    // that the sender, the receiver and the text bubble read. The index is
                    // checked against the current list size before it is used.
                    if (selectedPhotoIndex >= 0) {
                        if (selectedPhotoIndex < photoList.size()) {
                            InstagramMedia media = photoList.get(selectedPhotoIndex);
                            JSONObject miniChat = new JSONObject();
                            try {
                                miniChat.put("MediaID", media.id);
                                miniChat.put("url", media.thumbnailUrl);
                            } catch (JSONException e) {
                            }
                            msg.putJsonValue("MiniChat", miniChat);
                        }
                    }
                    MainApplication.eventBus.post("ChatMessageSent");
                    // Saved before updateConversation and sendMessage, which both take this same
                    // object. sendMessage saves it again with its final status.
                    msg.save();
                    // the chats list gets the conversation, tagged with where the mini chat came from
                    ChatMessageSender.updateConversation(user.attributes, msg, conversationId);
                    ChatMessageSender.sendMessage(msg);
                    // The analytics event depends only on whether a photo was tapped.
                    if (selectedPhotoIndex < 0) {
                        FlurryReporter.endEvent("Send_TextMessage_Clicked");
                    } else {
                        FlurryReporter.endEvent("Send_LikeMessage_Clicked");
                    }
                    dismissPanel(true);
                }
            }
        });
        updateSendButtonState();
        setupTextInput();
        profileImageView.loadImageByKey(user.attributes.profilePicture, false, R.drawable.anoymoususer, null);
        if (null == photoList || photoList.isEmpty()) {
            photoListView.setVisibility(View.GONE);
            adjust -= this.collapsedOffset;
        } else {
            photoListView.setVisibility(View.VISIBLE);
        }
        if (adjust != 0) {
            ViewGroup.MarginLayoutParams layoutParam = (ViewGroup.MarginLayoutParams)bodyLayout.getLayoutParams();
            // Subtracting half of a negative adjust raises the top margin. For example, hiding a
            // 58 dp strip adds 29 dp of margin.
            layoutParam.topMargin -= adjust / 2;
            bodyLayout.setLayoutParams(layoutParam);
        }
        // on tall screens, grow the input and photo list into the spare space
        if (PanelActivity.getDisplayMetrics().heightPixels >= 800) {
            int currentAvailableSpace = PanelActivity.getDisplayMetrics().heightPixels / 2 - PanelActivity.dpToPx(220);
            if (currentAvailableSpace > PanelActivity.dpToPx(40)) {
                int inputMaxIncrease = PanelActivity.dpToPx(76) - this.inputHeight;
                int photoListMaxIncrease = PanelActivity.dpToPx(85) - this.photoListHeight;
                int buttonMaxIncrease = PanelActivity.dpToPx(58) - this.buttonHeight;
                int maxTotalIncrease = inputMaxIncrease + photoListMaxIncrease;
                // When space falls short, each increase is scaled by the available space over the
                // maximum total using integer division, so the sum can land a few pixels under the
                // space.
                if (currentAvailableSpace < maxTotalIncrease) {
                    inputMaxIncrease = inputMaxIncrease * currentAvailableSpace / maxTotalIncrease;
                    photoListMaxIncrease = photoListMaxIncrease * currentAvailableSpace / maxTotalIncrease;
                    buttonMaxIncrease = buttonMaxIncrease * currentAvailableSpace / maxTotalIncrease;
                    Logger.log("Adjust Layout");
                } else {
                    Logger.log("Adjust Layout to MAX");
                }
                this.inputHeight += inputMaxIncrease;
                this.photoListHeight += photoListMaxIncrease;
                this.buttonHeight += buttonMaxIncrease;
                ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams)this.inputEditText.getLayoutParams();
                layout.height = this.inputHeight;
                this.inputEditText.setLayoutParams(layout);
                layout = (ViewGroup.MarginLayoutParams)this.photoListView.getLayoutParams();
                layout.height = this.photoListHeight;
                this.photoListView.setLayoutParams(layout);
            }
        }
        // No list was given, and the strip was hidden above. Up to 8 media are fetched, matching
        // the cap in setupPhotoList. A failed fetch, or a page that appendPage rejects, leaves the
        // strip hidden and photoList null.
        if (this.photoList == null) {
            this.photoLoader = InstagramApi.getUserMedia(this.user.attributes.uid, 8, new ResponseListener() {

                @Override
                public void onFail(int errorCode, boolean isNetworkFailure, String message4Log) {
                }

                @Override
                public void onSuccess(Object result) {
                    MediaList media = new MediaList(AccountManager.getInstagramId());
                    photoList = media.appendPage((JSONObject) result) ? media : null;
                    if (photoList != null) {
                        // the list was hidden above while there were no photos yet
                        photoListView.setVisibility(photoList.isEmpty() ? View.GONE : View.VISIBLE);
                        if (!photoList.isEmpty()) {
                            ViewGroup.MarginLayoutParams layoutParam = (ViewGroup.MarginLayoutParams)bodyLayout.getLayoutParams();
                            // Takes back the half offset added above, now that the strip is shown
                            // again.
                            layoutParam.topMargin -= collapsedOffset / 2;
                            bodyLayout.setLayoutParams(layoutParam);
                        }
                        MiniChatView.this.setupPhotoList();
                    }
                }
            });
            this.photoLoader.start();
        } else {
            // A list was given, possibly empty. An empty list gives an adapter with no cells, and
            // the strip stays hidden.
            this.setupPhotoList();
        }
        // Runs last. The emoticon button and keyboardView are wired only here, so the emoticon
        // methods rely on onCreate having run.
        setupEmoticonKeyboard();
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        // Opens the soft keyboard for the text field each time the panel is shown.
        AppUtils.showKeyboard(getHost(), this.inputEditText);
    }

    void showKeyboard() {
        AppUtils.showKeyboard(getHost(), this.inputEditText);
    }

    public void hideKeyboard() {
        AppUtils.hideKeyboard(getHost(), this.inputEditText);
    }

    private static final int INNER_PANEL_SHOW_DELAY = 300;
    /**
     * If the soft keyboard is up, the emoticon view appears at the bottom after 300 ms, once the
     * keyboard has had time to close. Otherwise it is placed there immediately.
     */
    public void showEmoticonKeyboard() {
        FlurryReporter.endEvent("Keyboard_EmojiSticker_Show");
        // Already visible: nothing more is done, though the analytics event above is still logged.
        if (!emoticonVisible) {
            getHost().isKeyboardShown();
            hideKeyboard();
            setEmoticonMode(true);
            if (pendingHideTask != null)
                pendingHideTask.stop();
            // The stop above keeps an earlier delayed hide from hiding the view that this call is
            // about to reveal.
            if (getHost().isKeyboardShown()) {
                pendingHideTask = postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The height is read when the task runs, after the soft keyboard has had
                        // the delay to close.
                        keyboardView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getKeyboardHeight(), Gravity.BOTTOM));
                        keyboardView.setVisibility(View.VISIBLE);
                        pendingHideTask = null;
                    }
                }, INNER_PANEL_SHOW_DELAY);
            } else {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getKeyboardHeight(), Gravity.NO_GRAVITY);
                layoutParams.gravity = Gravity.BOTTOM;
                keyboardView.setLayoutParams(layoutParams);
                keyboardView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Calls dismissPanel with false, unlike the cancel and send buttons, which pass true, and
        // then runs the base teardown.
        dismissPanel(false);
        super.onDestroy();
    }

    @Override
    protected void destroy(){
        // Cancels outstanding requests so their callbacks do not act on a destroyed view. It then
        // recycles the cell views, frees the profile bitmap and closes the soft keyboard.
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
        if (this.photoLoader != null) {
            this.photoLoader.cancel();
            this.photoLoader = null;
        }
        if (this.photoAdapter != null) {
            this.photoAdapter.recycle();
        }
        this.profileImageView.clearBitmap();
        AppUtils.hideKeyboard(getHost(), this.inputEditText);
        super.destroy();
    }
}
