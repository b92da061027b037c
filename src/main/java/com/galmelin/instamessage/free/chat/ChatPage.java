/*
 * Runs one conversation screen: it keeps the ordered rows shown in the chat ListView, inserts
 * Time, SystemTip and UnknownTip rows among the real messages, and reacts to sent, received and
 * changed messages. Rows are loaded from the database by loadMessages once the user database is
 * ready, then kept current by event-center observers registered in onCreate, which update statuses
 * in place or append rows before refreshing the adapter. The screen swaps between the soft
 * keyboard and an emoticon panel by pinning and restoring chatLayout's height, auto-plays unread
 * LikePlus and audio messages, and logs analytics events. onShowing registers the copy handler and
 * onHiding removes it.
 */
package com.galmelin.instamessage.free.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.alert.PushHandler;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.api.InstagramRequest;
import com.galmelin.instamessage.free.chat.audio.VoiceMessageManager;
import com.galmelin.instamessage.free.chat.bubble.ChatBubbleExpiredBanner;
import com.galmelin.instamessage.free.chat.bubble.ExpiredBannerStatus;
import com.galmelin.instamessage.free.chat.bubble2.AudioMessageItem;
import com.galmelin.instamessage.free.chat.bubble2.MessageCell;
import com.galmelin.instamessage.free.chat.originalimage.OriginalImagePopup;
import com.galmelin.instamessage.free.chat.receive.ChatConnectionManager;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.chat.receive.ChatMessageSender;
import com.galmelin.instamessage.free.chat.receive.MessageReceiver;
import com.galmelin.instamessage.free.chat.sticker.StickerDownloadCell;
import com.galmelin.instamessage.free.contactcache.ContactLookup;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.chatslist.ConversationItem;
import com.galmelin.instamessage.free.like.LikePlusHelper;
import com.galmelin.instamessage.free.like.LikePlusPanel;
import com.galmelin.instamessage.free.base.BaseScreen;
import com.galmelin.instamessage.free.base.ClosableDialog;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.keyboard.CategoryPage;
import com.tormerio.emoticon.keyboard.EmoticonPanel;
import com.tormerio.emoticon.keyboard.PageChangeListener;
import com.tormerio.emoticon.keyboard.PanelListener;
import com.tormerio.util.Logger;
import com.eltevia.events.Event;
import com.eltevia.events.EventCenter;
import com.eltevia.events.Observer;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.PresentStyle;
import com.eltevia.navigation.PanelState;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.CommonUtils;
import com.eltevia.util.RepeatTimer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPage extends BaseScreen {
    /**
     * Formats the text of Time rows as a medium date with a short time.
     */
    private final DateFormat dateFormat;
    /**
     * Rows shown by ChatAdapter, in display order; besides real messages it holds synthetic Time,
     * SystemTip and UnknownTip rows, which the scanning methods filter by type.
     */
    final ArrayList<ChatMessage> messages;
    public UserProfile chatData;
    ListView chatList;
    public ChatControlBarView controlBar;
    /**
     * The copy handler in onShowing reads this cell's message text, so it must hold a cell with a
     * message when the copy menu item fires.
     */
    public MessageCell emoticonSwitcher;
    /**
     * Holds the login profile's premium flag and is re-read on LOGIN_USER_PROFILE_FINISHED; while
     * it is false, RECENT pages become STICKER pages and every sticker page gets a download cell.
     */
    boolean emoticonLimited;
    ChatAdapter adapter;
    /**
     * Five minutes in milliseconds, the same gap that appendMessage uses as a literal before
     * adding a Time row.
     */
    private final int timeTipInterval = 300000;
    /**
     * Latest update date appended so far; it starts at 0 and only moves forward.
     */
    private long lastMessageTime;
    /**
     * Update date of the first received message, used as the start of the time-to-first-reply
     * measure in onMessageReceived.
     */
    private long firstReceivedTime;
    private OriginalImagePopup imagePopup;
    /**
     * The one UnknownTip row currently in messages, kept so that a newer one can replace it.
     */
    private ChatMessage unknownTipMessage;
    /**
     * Set by loadMessages when a received message is loaded; onMessageReceived clears it once it
     * has logged the first reply.
     */
    private boolean receivedFirst;

    final ViewGroup contentLayout;
    private boolean emoticonShown;
    private boolean hasSent;
    private float keyboardHeightRatio;
    /**
     * When true, the next onShown runs the LikePlus auto-play; openProfile and openPhotoViewer set
     * it so that it runs on return.
     */
    boolean needAutoPlay;
    /**
     * Pending 300 ms layout restore; any running timer is stopped before a new one is scheduled,
     * so only one restore is pending at a time.
     */
    private RepeatTimer delayTimer;
    /**
     * Profile fetch started in onCreate when the name or picture is missing; destroy cancels it.
     */
    private InstagramRequest userRequest;
    private View multimediaTip;
    private View tipLayout;
    View progressLayout;
    LinearLayout chatLayout;
    EmoticonPanel emoticonKeyboard;
    View emoticonView;
    ChatMenu chatSession;
    private final ChatLikeBar likeBar;
    LikePlusPanel likePlusDialog;

    ClosableDialog multimediaPanel;

    /**
     * Builds the whole view tree up front: the partner's profile is refreshed from contacts and
     * the database, the views are found, the emoticon panel is created and attached hidden, and
     * the adapter is set. Messages are not loaded here, since onCreate does that.
     */
    public ChatPage(Context context, UserProfile chat_data) {
        super(context, R.layout.chat);
        this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        this.emoticonShown = false;
        this.lastMessageTime = 0L;
        this.messages = new ArrayList<ChatMessage>();
        this.receivedFirst = false;
        this.firstReceivedTime = 0L;
        this.hasSent = false;
        this.fromTime = -1L;
        this.keyboardHeightRatio = 0.0F;
        this.needAutoPlay = true;
        this.setKeepOnHide(true);
        this.emoticonLimited = AccountManager.getProfile().isPremium();
        this.chatData = chat_data;
        // A contact record for this uid, when one is found, replaces the attributes object as a
        // whole; the database row is then loaded on top of it, and its cursor is closed right
        // after.
        ContactLookup contact_lookup = new ContactLookup();
        com.galmelin.instamessage.free.data.sync.model.UserProfile lj_user_profile = contact_lookup.findRecord(chat_data.attributes.uid);
        if(null != lj_user_profile) {
            chat_data.attributes = lj_user_profile;
        }

        Cursor cur_user_profile = UserDatabase.getInstance().getUserCursor(chat_data.attributes.uid);
        if(null != cur_user_profile) {
            this.chatData.loadFromCursor(cur_user_profile);
            cur_user_profile.close();
        }

        View v = this.getRootView();
        this.contentLayout = (ViewGroup) v.findViewById(R.id.content_layout);
        this.chatList = (ListView) v.findViewById(R.id.lv_chats);
        this.likeBar = new ChatLikeBar(this);
        this.controlBar = (ChatControlBarView) v.findViewById(R.id.chat_control_bar_view);
        // bindChat runs after controlBar has been found; the listeners below call controlBar, so
        // it must be set by then.
        this.controlBar.bindChat(this, this.chatData.attributes.uid);

        this.multimediaTip = v.findViewById(R.id.tv_allowmultimediatips);
        this.tipLayout = v.findViewById(R.id.layout_tip);
        this.progressLayout = v.findViewById(R.id.layout_progress);
        this.chatLayout = (LinearLayout) v.findViewById(R.id.layout_chat);
        this.emoticonKeyboard = new EmoticonPanel(this.getContext());
        this.emoticonKeyboard.setListener(
                new PanelListener() {
                    @Override
                    public void onItemSelected(EmoticonType type, String text, Object data) {
                        // Emoji text is typed into the input field, while a sticker is sent at
                        // once as an "Emoticon" message. Any non-null text is inserted, whatever
                        // the type; only EMOJI also logs an event.
                        if (text != null) {
                            if (type == EmoticonType.EMOJI) {
                                Map<String, String> map = new HashMap<String, String>();
                                Logger.debug("text:" + text);
                                map.put("EmojiName", text.replace("[", "").replace("]", ""));
                                FlurryReporter.logEvent("Keyboard_EmojiSticker_Emoji_Clicked", map);
                            }
                            controlBar.insertText(text);
                        } else if (type == EmoticonType.STICKER || type == EmoticonType.ANIMATED_STICKER) {
                            // The data is a list of maps whose first map names the sticker under
                            // EmoticonName; the same list becomes the message's files.
                            ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) data;
                            if (list != null) {
                                Map<String, Object> sticker = list.get(0);
                                Logger.debug("temp:" + sticker);
                                String stickerName = sticker.get("EmoticonName").toString();
                                Logger.debug("stickerName:" + stickerName);
                                Map<String, String> stickerParams = new HashMap<String, String>();
                                stickerParams.put("EmojiName", stickerName);
                                FlurryReporter.logEvent("Keyboard_EmojiSticker_Sticker_Clicked", stickerParams);
                            }
                            // Created as sent by me, then saved and sent, then passed to
                            // onMessageReceived, which appends the row, refreshes the list and
                            // updates the conversation.
                            ChatMessage chatMessage = new ChatMessage(chatData.attributes.uid, null, true, true, "Emoticon", null);
                            chatMessage.setFiles(list);
                            chatMessage.setStatus(7);
                            chatMessage.save();
                            ChatMessageSender.sendMessage(chatMessage);
                            onMessageReceived(chatMessage);
                        }
                    }

                    // The keyboard's delete key
                    @Override
                    public void onClosed() {
                        FlurryReporter.endEvent("Keyboard_EmojiSticker_Delete_Clicked");
                        controlBar.deleteLastChar();
                    }
                }
        );

        this.emoticonKeyboard.setSelectionListener(
                new PageChangeListener() {
                    /**
                     * Logs the tab's type, reloads that page's content, then sets the control
                     * bar's current category; currentPage must not be null.
                     */
                    @Override
                    public void onPageChanged(CategoryPage currentPage, CategoryPage previousPage) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("TabName", currentPage.getType().toString());
                        FlurryReporter.logEvent("HSEmoticonLib_Tab_Clicked", map);
                        showStickerDownloadCell(currentPage);
                        controlBar.setEmoticonMode(currentPage.getType());
                    }
                }
        );
        // The panel view is added to chatLayout with weight 1 and hidden; showEmoticonKeyboard
        // later gives it the keyboard height with weight 0.
        this.emoticonKeyboard.reloadSelected();
        this.emoticonView = this.emoticonKeyboard.getView();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100);
        lp.weight = 1;
        this.emoticonView.setLayoutParams(lp);

        this.chatLayout.addView(this.emoticonView);
        this.emoticonView.setVisibility(View.GONE);
        this.adapter = new ChatAdapter(this);
        this.chatList.setAdapter(this.adapter);
        this.chatList.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {
                        // A touch that starts on the list hides both keyboards; returning false
                        // lets the list still scroll and handle taps.
                        if(arg1.getAction() == MotionEvent.ACTION_DOWN) {
                            hideEmoticonKeyboard(false);
                            controlBar.hideKeyboard();
                        }

                        return false;
                    }
                }
        );
    }

    /**
     * Retypes every RECENT page as STICKER, but only while emoticonLimited is false, so that
     * showStickerDownloadCell treats those pages as sticker pages.
     */
    final void switchRecentToSticker() {
        if(!this.emoticonLimited) {
            ArrayList<CategoryPage> pages = this.emoticonKeyboard.getPagesByType(EmoticonType.RECENT);
            Iterator<CategoryPage> iter = pages.iterator();
            while (iter.hasNext()) {
                CategoryPage page = iter.next();
                page.setType(EmoticonType.STICKER);
            }
        }
    }

    /**
     * True as soon as any row, synthetic or real, reports being sent by me.
     */
    private boolean hasSentMessage() {
        Iterator<ChatMessage> iter = this.messages.iterator();
        while (iter.hasNext()) {
            ChatMessage msg = iter.next();
            if (msg.isSendByMe()) {
                return true;
            }
        }
        return false;
    }
    private boolean hasReceivedMessage() {
        Iterator<ChatMessage> iter = this.messages.iterator();
        while(iter.hasNext()) {
            ChatMessage msg = iter.next();
            // Time and SystemTip rows do not count as received; other rows not sent by me do.
            if(!msg.isSendByMe() &&msg.getType() != "Time" && msg.getType() != "SystemTip") {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the cursor from its last row back to its first and appends each message, so
     * appendMessage adds Time rows between them. The first received message met sets
     * firstReceivedTime, and any sent one sets hasSent. An exception ends the walk, but the rows
     * already appended stay and the cursor is still closed.
     */
    final void loadMessages() {
        Cursor cur = null;
        try {
            cur = ChatMessage.queryMessages(this.chatData.attributes.uid, -1);
            if(cur != null && cur.moveToLast()) {
                do {
                    ChatMessage msg = new ChatMessage(cur);
                    this.appendMessage(msg);
                    if(!msg.isSendByMe() && !this.receivedFirst) {
                        this.receivedFirst = true;
                        this.firstReceivedTime = msg.getUpdateDate();
                    }
                    if(msg.isSendByMe()) {
                        this.hasSent = true;
                    }
                }
                while(cur.moveToPrevious());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        if(cur != null) {
            cur.close();
        }

        final ChatMessage system_tip = new ChatMessage(this.chatData.attributes.uid, this.getContext().getString(R.string.chat_system_tip_report_text), true, false, "SystemTip", null);
        // Inserted at index 0 after all loaded rows, so the report tip always heads the list.
        this.messages.add(0, system_tip);
        // Posted so that the adapter refresh runs on a later UI pass, after this method returns.
        post(
                new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }
        );
        MessageReceiver.getInstance().checkMessage(false);
    }

    /**
     * Unless a LikePlus tip is showing, it first runs onDestroy, which closes menus, recording,
     * the chat menu and the image popup. It then scans from the newest row back and plays only the
     * latest unread LikePlus. The loop stops at that row even when playLikePlus returns false
     * because a dialog is already open.
     */
    final void autoPlayLikePlus() {
        if(!LikePlusHelper.isTipShowing()) {
            this.onDestroy();
            for (int i = this.messages.size() - 1; i >= 0; --i) {
                ChatMessage msg  = this.messages.get(i);
                if(!TextUtils.equals(msg.getType(), "LikePlus") || msg.isRead()) {
                    continue;
                }

                if(this.playLikePlus(msg)) {
                    FlurryReporter.endEvent("ChatMessage_LikePlus_AutoPlay");
                }
                break;
            }

        }
    }

    /**
     * Counts the unread LikePlus rows; only when none remain is the LikePlus unread flag cleared
     * for this conversation in the chats tab. The host must be a MainActivity.
     */
    private void updateLikePlusBadge() {
        int n_unread_likeplus_count = 0;
        Iterator<ChatMessage> iter = this.messages.iterator();
        while(iter.hasNext()) {
            ChatMessage msg = iter.next();
            if(!msg.isRead() && msg.getType().equals("LikePlus")) {
                ++n_unread_likeplus_count;
            }
        }
        if(n_unread_likeplus_count == 0) {
            MainActivity activity = (MainActivity) this.getHost();
            MainTabsController tab_ctrl = activity.getMainTabs();
            tab_ctrl.getChatsTab().clearUnreadFlags(this.chatData.attributes.uid, ConversationItem.UNREAD_PAIDTYPE_LIKEPLUS);
        }

    }

    // Puts the download cell into an empty sticker category page
    private void showStickerDownloadCell(CategoryPage page) {
        // Pages of any other type are left untouched. A sticker page is always cleared; the
        // download cell is then added when emoticonLimited is false, or otherwise only when the
        // page has no emoticons.
        if(page.getType() == EmoticonType.STICKER) {
            page.clearContent();
            if(!this.emoticonLimited || page.getEmoticonCount() == 0) {
                StickerDownloadCell cell = new StickerDownloadCell(this.getContext(), "oscar_onion", page);
                page.setContentView(cell.getRootView());
                this.addSubPanel(cell);
            }
        }
    }

    private void showExpiredBanner(boolean afterSend) {
        // The banner status is shared; onMessageReceived moves it to NORMAL_SHOW before calling
        // this, and onCreate calls it to restore a banner that is already due.
        if(ChatBubbleExpiredBanner.getStatus() == ExpiredBannerStatus.NORMAL_SHOW) {
            this.addSubPanel(new ChatBubbleExpiredBanner(this.getContext()),
                    (ViewGroup) this.getRootView().findViewById(R.id.chat_bubble_expired_banner_container));
        }
    }

    private void setKeyboardTipsVisible(boolean visible) {
        if(visible) {
            this.tipLayout.setVisibility(View.VISIBLE);
            this.multimediaTip.setVisibility(View.VISIBLE);
        } else {
            this.tipLayout.setVisibility(View.GONE);
            this.multimediaTip.setVisibility(View.GONE);
        }
    }

    // Plays the next unread received audio message after the given one
    void autoPlayAudio(ChatMessage auto_msg) {
        int i = 0;
        boolean auto_flag= false;

        // Rows up to and including auto_msg only arm auto_flag; after it, the first unread
        // received Audio row decides what happens and then the loop ends. For example, with rows
        // [auto_msg, Time, unread Audio with status 6], the Time row is skipped and the Audio row
        // is played.
        while(i<this.messages.size()) {
            ChatMessage msg = this.messages.get(i);
            if(auto_flag && msg.getType()
                    .equals("Audio") && !msg.isRead() && !msg.isSendByMe()) {
                // The auto-play event is ended and the shared flag is set only on the first
                // auto-played message of a run.
                if (!AudioMessageItem.autoPlaying) {
                    FlurryReporter.endEvent("Audio_AutoPlay");
                    AudioMessageItem.autoPlaying = true;
                }
                HashMap<String, String> reasonMap = new HashMap<String, String>();

                // Looks only among created row views, so the result is null when the row has no
                // view; the cast expects an Audio row's cell to be an AudioMessageItem.
                AudioMessageItem audioMessageItem = (AudioMessageItem) this.adapter.findItemByMessageId(msg.getMessageId());
                // Status 6 starts playback. Statuses 4 and 5 log a broken auto-play, and for
                // status 5 a visible cell is dismissed, or otherwise the message is set to 4 and
                // handed to ChatConnectionManager.receiveMessage. Any other status does nothing,
                // yet still ends the loop.
                if (msg.getStatus() == 6) {
                    this.loadImageMessage(msg);
                } else if (msg.getStatus() == 4) {
                    reasonMap.put("Reason", "DowningAudio");
                    FlurryReporter.logEvent("Audio_AutoPlay_Broken", reasonMap);
                    FlurryReporter.endEvent("Audio_AutoPlay_Stop");
                } else if (msg.getStatus() == 5) {
                    reasonMap.put("Reason", "FailedAudio");
                    FlurryReporter.logEvent("Audio_AutoPlay_Broken", reasonMap);
                    FlurryReporter.endEvent("Audio_AutoPlay_Stop");
                    if (audioMessageItem != null) {
                        audioMessageItem.dismiss();
                    } else {
                        msg.setStatus(4);
                        ChatConnectionManager.getInstance().receiveMessage(msg);
                    }
                }
                break;
            } else if(msg.getMessageId() == auto_msg.getMessageId()) {
                auto_flag = true;
            }

            ++i;
        }
        
    }

    /**
     * With keep_transcript true it only notifies the adapter. With false it also turns transcript
     * mode off and posts a jump to the last row, so the jump runs after the list has taken in the
     * new count.
     */
    private void refreshList(boolean keep_transcript) {
        this.adapter.notifyDataSetChanged();
        if(!keep_transcript) {
            this.chatList.setTranscriptMode(0);
            this.chatList.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            chatList.setSelection(chatList.getCount() - 1);
                        }
                    }
            );
        }
    }

    public void setKeyboardHeightRatio(float ratio) {
        this.keyboardHeightRatio = ratio;
    }
    /**
     * Starts at -1 in the constructor; this class only stores and returns it.
     */
    private long fromTime;

    public void setFromTime(long time) {
        this.fromTime = time;
    }

    public void onMessageReceived(final ChatMessage receivedMessage) {
        // Report the first reply of this conversation
        if(this.receivedFirst && !this.hasSent || this.hasReceivedMessage() && !this.hasSentMessage()) {
            this.receivedFirst = false;
            this.hasSent = true;
            // When no loaded message supplied the start time, the conversation's last update date
            // from the database is used instead.
            if(this.firstReceivedTime <= 0L && this.hasReceivedMessage() && !this.hasSentMessage()) {
                this.firstReceivedTime = ChatMessage.getLastUpdateDate(this.chatData.attributes.uid);
            }

            HashMap<String, String> args = new HashMap<String, String>();
            // The gap in milliseconds between this message and the first received one is bucketed
            // before logging.
            args.put("cycleTime", FlurryReporter.getDurationBucket(receivedMessage.getUpdateDate() - this.firstReceivedTime));
            FlurryReporter.logEvent("First_Reply", args);

            String tier = FlurryReporter.getPopularityTier(AccountManager.getProfile().followedBy);
            HashMap<String, String> typeMap = new HashMap<String, String>();
            typeMap.put("senderType", tier);
            FlurryReporter.logEvent("First_Reply_userType", typeMap);
        }

        this.appendMessage(receivedMessage);
        this.refreshList(true);

        // The banner status moves from NORMAL_NOTSHOW to NORMAL_SHOW on my first text, Audio or
        // Image message, and the banner is shown right away.
        if(receivedMessage.isSendByMe() && (receivedMessage.getType() == "text" || receivedMessage.getType() == "Audio" || receivedMessage.getType() == "Image") &&ChatBubbleExpiredBanner.getStatus() == ExpiredBannerStatus.NORMAL_NOTSHOW) {
            ChatBubbleExpiredBanner.setStatus(ExpiredBannerStatus.NORMAL_SHOW);
            this.showExpiredBanner(true);

        }

        String s = this.getTag2();
        // tag2 is passed only when it is non-empty and the list is empty or holds no received row;
        // otherwise "OK" is passed.
        String result = (this.chatList.getCount() == 0 || !this.hasReceivedMessage()) && s != null && s.length() > 0 ? s : "OK";

        ChatMessageSender.updateConversation(this.chatData.attributes, receivedMessage, result);
    }

    @Override
    public void openProfile(UserProfile p, String title) {
        super.openProfile(p, title);
        // Ensures that returning from the profile runs the LikePlus auto-play in onShown.
        this.needAutoPlay = true;
    }

    public void appendMessage(final ChatMessage message) {
        // Adds a Time row before the message when it is at least 300000 ms after the latest date
        // seen; for example, with a last date of 1,000,000, the value 1,300,000 gets a row and
        // 1,299,999 does not. The first message gets a row once its date reaches 300000, since
        // lastMessageTime starts at 0.
        if(message.getUpdateDate() - this.lastMessageTime >= 300000L) {
            Date date = new Date(message.getUpdateDate());
            String date_text = this.dateFormat.format(date);
            ChatMessage time_tip_msg = new ChatMessage(date_text, "Time");

            this.messages.add(time_tip_msg);
        }

        // Only moves forward, so an older message never lowers the reference used for the next
        // Time row.
        if(this.lastMessageTime < message.getUpdateDate()) {
            this.lastMessageTime = message.getUpdateDate();
        }

        this.messages.add(message);

        // The previous UnknownTip row is removed and a new one is appended after this message,
        // keeping a single tip that follows the latest Unknown message.
        if(message.getType().equals("Unknown")) {
            if(this.unknownTipMessage != null) {
                int index = this.messages.indexOf(this.unknownTipMessage);
                this.messages.remove(index);
            }

            ChatMessage unknown_tips_msg = new ChatMessage(null, "UnknownTip");
            this.messages.add(unknown_tips_msg);
            this.unknownTipMessage = unknown_tips_msg;
        }

    }

    /**
     * Does nothing unless the panel is marked shown; visible means the soft keyboard takes the
     * panel's place. With false, the panel is hidden and chatLayout returns to match_parent.
     */
    public void hideEmoticonKeyboard(boolean visible) {
        if(this.emoticonShown) {
            FlurryReporter.endEvent("Keyboard_EmojiSticker_Closed");
            this.emoticonShown = false;
            this.controlBar.setEmoticonButtonState(false);
            if(!visible) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                this.chatLayout.setLayoutParams(lp);
                this.emoticonView.setVisibility(View.GONE);
            } else {
                // chatLayout is pinned to its height minus the panel height (0 when the panel is
                // not visible) while the keyboard appears, then reset to match_parent 300 ms
                // later. For example, a 1200 px layout with a 500 px panel is pinned at 700.
                controlBar.showKeyboard();
                Logger.debug("keyboardchange", "hideEmoticonKeyboard:" + this.getHost().getStableKeyboardHeight());
                int i = this.emoticonView.getHeight();
                if(this.emoticonView.getVisibility() != View.VISIBLE) {
                    i = 0;
                }

                int height = this.chatLayout.getHeight();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height - i);
                this.chatLayout.setLayoutParams(lp);
                this.emoticonView.setVisibility(View.GONE);
                // Stops an earlier restore so that it cannot reset the layout in the middle of
                // this transition.
                if(this.delayTimer != null) {
                    this.delayTimer.stop();
                }

                this.delayTimer = this.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                chatLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                delayTimer = null;
                            }
                        },
                        300
                );
            }


        }
    }

    /**
     * Stops current playback and plays the first file's LocalPath through VoiceMessageManager,
     * with AudioDownloadListener bound to this page and message. A message with no files does
     * nothing.
     */
    public void loadImageMessage(ChatMessage message) {
        ArrayList files = message.getFiles();
        if(files != null && files.size() > 0) {
            Map file = (Map)files.get(0);
            VoiceMessageManager.getInstance().stopPlaying();
            VoiceMessageManager.getInstance().startPlaying(String.valueOf(file.get("LocalPath")), message.getMessageId(), new AudioDownloadListener(this, message));
        }

    }
    public void showMultimediaTip() {
        // Runs only while multimedia is disabled in the control bar. It goes on when the
        // conversation has media messages, or else when the database allows multimedia for the
        // uid; otherwise it returns with nothing changed. It then grants authority, enables
        // multimedia, shows the tips and adds one tip dialog.
        if(!this.controlBar.isMultimediaEnabled()) {
            UserDatabase db = UserDatabase.getInstance();
            if(db.hasMediaMessages(this.chatData.attributes.uid)) {
                HashMap<String, String> map_args = new HashMap<String, String>();
                map_args.put("reasons", "multimediamsg_received");
                FlurryReporter.logEvent("Multimedia_Enbaled", map_args);
            } else {
                if(!db.isMultimediaAllowed(this.chatData.attributes.uid)) {
                    return;
                }

                HashMap<String, String> map_args = new HashMap<String, String>();
                map_args.put("reasons", "other");
                FlurryReporter.logEvent("Multimedia_Enbaled", map_args);
            }

            db.grantAuthority(this.chatData.attributes.uid);
            controlBar.dismissMenu();
            this.controlBar.enableMultimedia();
            this.setKeyboardTipsVisible(true);
            // The null check keeps at most one tip dialog; the dialog's destroy and
            // dismissMultimediaTip both reset the field.
            if(this.multimediaPanel == null) {
                this.multimediaPanel = new ClosableDialog(this.getContext(), R.layout.page_multimedia_tip) {
                    /**
                     * On close, the tips are hidden and the page drops its panel reference before
                     * the dialog tears down.
                     */
                    @Override
                    protected void destroy() {
                        setKeyboardTipsVisible(false);
                        multimediaPanel = null;
                        super.destroy();
                    }
                };
                // A tap anywhere on the tip closes it.
                this.multimediaPanel.bindCloseListener();

                MainActivity act = (MainActivity) this.getHost();
                act.getMainPanel().addSubPanel(this.multimediaPanel);

            }


        }
    }

    public void openPhotoViewer(ChatMessage s) {
        // Only viewable image rows are passed, and the tapped one is located among them; if s is
        // not in the list, index -1 is passed as it is.
        ArrayList photoMsg = getPhotoMessages();
        if(photoMsg != null && photoMsg.size() > 0) {
            if(AudioMessageItem.autoPlaying) {
                HashMap<String, String> reasonMap = new HashMap<String, String>();
                reasonMap.put("Reason", "ChatPhotoClicked");
                FlurryReporter.logEvent("Audio_AutoPlay_Broken", reasonMap);
            }

            ImageUtils.stopAudioAutoPlay();
            this.hideEmoticonKeyboard(false);
            this.controlBar.hideKeyboard();
            this.controlBar.clearInputFocus();
            int index = photoMsg.indexOf(s);
            this.imagePopup = new OriginalImagePopup(this.getContext(), photoMsg, index);
            MainActivity act = (MainActivity)this.getHost();
            MainTabsController ctrl = act.getMainTabs();
            ctrl.present(this.imagePopup, PresentStyle.ZOOM_OUT);
            // Ensures that returning from the viewer runs the LikePlus auto-play in onShown.
            this.needAutoPlay = true;
        }
    }

    void dismissMultimediaTip() {
        if(this.multimediaPanel != null) {
            this.multimediaPanel.dismiss();
            this.multimediaPanel = null;
        }

    }

    /**
     * Plays only when no LikePlus dialog is open, and returns whether it started. It marks the
     * message read and scrolls to the bottom before reading ResName and Text from the first file,
     * so the message must carry at least one file.
     */
    public boolean playLikePlus(ChatMessage message) {
        boolean playing = false;
        if(this.likePlusDialog == null) {
            message.updateRead(true);
            this.refreshList(false);
            ArrayList files = message.getFiles();
            Map file = (Map)files.get(0);
            String like_plus_path = (String)file.get("ResName");
            String like_plus_name = (String)file.get("Text");
            this.likePlusDialog = new LikePlusPanel( this.getContext(), like_plus_path, like_plus_name ) {
                @Override
                protected void destroy() {
                    // Clearing the field on destroy lets the next LikePlus message play.
                    likePlusDialog = null;
                    super.destroy();
                }
            };
            this.presentNoAnim(this.likePlusDialog);
            // Runs after the message is marked read, so this message no longer counts as unread.
            this.updateLikePlusBadge();
            playing = true;
        }
        return playing;
    }

    @Override
    public String getTag() {
        return "chat";
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        this.findHolder().setTitle(this.chatData.attributes.username);
        // The profile is fetched only when the username or the picture is missing; a failure is
        // ignored and the title stays as it was.
        if(TextUtils.isEmpty(this.chatData.attributes.username) || TextUtils.isEmpty(this.chatData.attributes.profilePicture)) {
            final UserProfile profile = new UserProfile();
            profile.attributes.uid = this.chatData.attributes.uid;
            this.userRequest = InstagramApi.getUser( profile.attributes.uid,
                new ResponseListener() {
                    @Override
                    public void onFail(int errorCode, boolean canRetry, String errorMessage) {
                    }

                    /**
                     * The fetched profile is cached in the user database, then the title and
                     * avatars are refreshed.
                     */
                    @Override
                    public void onSuccess(Object o) {
                        try {
                            JSONObject jsonObject = ((JSONObject) o).getJSONObject("data");
                            profile.parseUserObject(jsonObject);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("userID", profile.attributes.uid);
                            contentValues.put("username", profile.attributes.username);
                            contentValues.put("fullname", profile.attributes.firstName);
                            contentValues.put("profileURL", profile.attributes.profilePicture);
                            UserDatabase.getInstance().saveUserData(contentValues);
                            chatData.attributes.username = profile.attributes.username;
                            chatData.attributes.firstName = profile.attributes.firstName;
                            if (!TextUtils.isEmpty(profile.attributes.username))
                                findHolder().setTitle(profile.attributes.username);
                            // The avatars are redrawn only when the URL differs; TextUtils.equals
                            // treats two nulls as equal.
                            if (!TextUtils.equals(chatData.attributes.profilePicture, profile.attributes.profilePicture)) {
                                chatData.attributes.profilePicture = profile.attributes.profilePicture;
                                refreshList(false);
                            }
                        } catch (JSONException ex) {
                        }
                    }
                }
            );
            this.userRequest.start();
        }


        ImageView menu_btn = new ImageView(this.getContext());
        menu_btn.setImageResource(R.drawable.selector_menu);
        this.findHolder().addRightView(menu_btn);
        menu_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View param1View) {
                        if (!CommonUtils.isRapidCall()) {
                            final MainTabsController tabsController = ((MainActivity) getHost()).getMainTabs();
                            // A new ChatMenu is made on each tap and kept in chatSession so that
                            // onDestroy and destroy can close it. Its action removes the
                            // conversation from the chats tab and dismisses this page from its
                            // PageStack parent.
                            chatSession = new ChatMenu(ChatPage.this);
                            chatSession.setListener(new ChatMenuCallback() {
                                @Override
                                public void onMenuAction() {
                                    tabsController.getChatsTab().removeConversation(chatData.attributes.uid);
                                    ((PageStack) getParentPanel()).dismissPresentedPanel(true);
                                }
                            });
                            tabsController.addSubPanel(chatSession);
                        }
                    }

                }
        );

        EventCenter.instance.register(this, "HSIM_ACTIVITY_STOP",
                new Observer() {
                    @Override
                    public void onChanged(Event param1Notification) {
                        VoiceMessageManager.getInstance().stopPlaying();
                        likeBar.hideLikeTip();
                        Logger.debug("Chat Panel HSIM_ACTIVITY_STOP");
                        // An interrupted auto-play is logged with reason "Background", then
                        // auto-play is stopped whether or not it was running.
                        if (AudioMessageItem.autoPlaying) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("Reason", "Background");
                            FlurryReporter.logEvent("Audio_AutoPlay_Broken", map);
                        }
                        ImageUtils.stopAudioAutoPlay();
                    }
                }
        );

        // The event name includes the partner's uid, so only this conversation's changes arrive;
        // the payload is a List of ChatMessage.
        EventCenter.instance.register(this, this.chatData.attributes.uid + "_" + "MESSAGE_DATA_CHANGED",
                new java.util.Observer() {
                    @Override
                    public void update(Observable observable, Object o) {
                        List<ChatMessage> list = (List<ChatMessage>) o;
                        boolean hasLikePlus = false;
                        boolean changed = false;
                        for (ChatMessage chatMessage : list) {
                            // Update the status of a message already shown, otherwise append it
                            int i = messages.size() - 1;
                            boolean found = false;
                            // A message is matched by id; a match only copies the new status and
                            // redraws that row when it is visible.
                            while (i >= 0) {
                                ChatMessage shown = messages.get(i);
                                if (shown.getMessageId() == chatMessage.getMessageId()) {
                                    found = true;
                                    shown.setStatus(chatMessage.getStatus());
                                    adapter.refreshItemAt(i);
                                    break;
                                }
                                --i;
                            }
                            if (!found) {
                                appendMessage(chatMessage);
                                if (TextUtils.equals(chatMessage.getType(), "LikePlus")) {
                                    hasLikePlus = true;
                                }
                                changed = true;
                            }
                        }
                        // When rows were appended, the adapter is only notified; when only
                        // statuses changed, the list also jumps to the last row.
                        refreshList(changed);
                        // The LikePlus autoplay runs at most once per batch, and only while the
                        // page is neither hiding nor hidden.
                        if (hasLikePlus && getState() != PanelState.HIDING && getState() != PanelState.HIDDEN) {
                            autoPlayLikePlus();
                        }
                    }
                } );

        EventCenter.instance.register(this, "CONVERSATION_DATA_CHANGED",
                new java.util.Observer() {
                    @Override
                    public void update(Observable observable, Object o) {
                        // o must be a List of ConversationItem; only the first item with this
                        // chat's uid is applied.
                        Iterator<ConversationItem> iterator = ((List<ConversationItem>) o).iterator();
                        while (iterator.hasNext()) {
                            ConversationItem conversationItem = iterator.next();
                            if (TextUtils.equals(conversationItem.attributes.uid, chatData.attributes.uid)) {
                                // Title and avatars are updated only when their value differs, so
                                // an unchanged entry causes no UI update.
                                if (!TextUtils.equals(chatData.attributes.username, conversationItem.attributes.username)) {
                                    chatData.attributes.username = conversationItem.attributes.username;
                                    findHolder().setTitle(conversationItem.attributes.username);
                                }
                                if (!TextUtils.equals(chatData.attributes.profilePicture, conversationItem.attributes.profilePicture)) {
                                    chatData.attributes.profilePicture = conversationItem.attributes.profilePicture;
                                    refreshList(true);
                                }
                                break;
                            }
                        }
                    }
                } );

        EventCenter.instance.register(this, "LOGIN_USER_PROFILE_FINISHED",
                new Observer() {
                    @Override
                    public void onChanged(Event param1Notification) {
                        // Re-reads the premium flag so emoticonLimited follows the loaded login
                        // profile. When it flips, recent switches to stickers and every sticker
                        // page is reloaded.
                        if (emoticonLimited != AccountManager.getProfile().isPremium()) {
                            emoticonLimited = AccountManager.getProfile().isPremium();
                            switchRecentToSticker();
                            Iterator<CategoryPage> iterator = ((ArrayList<CategoryPage>) emoticonKeyboard.getPagesByType(EmoticonType.STICKER)).iterator();
                            while (iterator.hasNext()) {
                                showStickerDownloadCell(iterator.next());
                            }
                        }
                        // Runs on every notification, whether or not the premium flag changed.
                        refreshList(false);
                    }
                } );
        // Runs after the observers are in place, so RECENT pages are retyped and any due banner is
        // shown before the messages load.
        this.switchRecentToSticker();
        this.showExpiredBanner(false);
        UserDatabase db = UserDatabase.getInstance();
        // When the database is not ready, a progress view is shown and loadMessages waits for the
        // ready callback, which destroy sets to null.
        if(db.isReady()) {
            this.loadMessages();
        } else {
            this.progressLayout.setVisibility(View.VISIBLE);
            db.setReadyCallback(
                    new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.GONE);
                            loadMessages();
                        }
                    }
            );
        }
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        this.refreshList(false);
        this.showMultimediaTip();
        this.getHost().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        EventCenter.instance.register(this, "HSIM_ACTIVITY_CONTEXT_ITEM_SELECTED",
                new java.util.Observer() {
                    @Override
                    public void update(Observable observable, Object o) {
                        // Only the copy item is handled: it puts the text of the message whose
                        // menu was opened on the clipboard. Other items are ignored.
                        if (((MenuItem) o).getItemId() == R.id.menuitem_message_context_copy) {
                            FlurryReporter.endEvent("Conversation_Copy_Clicked");
                            ((ClipboardManager) getHost().getSystemService(Context.CLIPBOARD_SERVICE)).setText(emoticonSwitcher.message.getText());
                        }
                    }
                }
        );
        PushHandler.cancelAllNotifications(this.getContext());
    }

    @Override
    protected void onShown() {
        super.onShown();
        // The LikePlus auto-play runs once per needAutoPlay request, then the conversation is
        // marked read and transcript mode 2 keeps the list scrolled to new rows.
        if(this.needAutoPlay) {
            this.autoPlayLikePlus();
            this.needAutoPlay = false;
        }

        MainActivity activity = (MainActivity)this.getHost();
        MainTabsController tab_ctrl = activity.getMainTabs();
        tab_ctrl.getChatsTab().markRead(this.chatData.attributes.uid);
        this.chatList.setTranscriptMode(2);
    }

    @Override
    protected void onHiding() {
        super.onHiding();
        if(AudioMessageItem.autoPlaying) {
            HashMap<String, String> reasonMap = new HashMap<String, String>();
            reasonMap.put("Reason", "IntoOtherPage");
            FlurryReporter.logEvent("Audio_AutoPlay_Broken", reasonMap);
        }

        ImageUtils.stopAudioAutoPlay();
        this.hideEmoticonKeyboard(false);
        this.chatList.setTranscriptMode(0);
        this.controlBar.hideKeyboard();
        this.getHost().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        EventCenter.instance.unregister(this, "HSIM_ACTIVITY_CONTEXT_ITEM_SELECTED");
    }

    public void toggleEmoticonKeyboard() {
        if(!this.emoticonShown) {
            this.showEmoticonKeyboard();
        } else {
            this.hideEmoticonKeyboard(true);
        }
    }

    /**
     * Collects the first 10 text rows in list order, each with the sender's uid (my own or the
     * partner's) and the URI-encoded text. For example, 15 text rows give the first 10. A
     * JSONException skips that row without counting it.
     */
    public JSONArray collectTextMessagesJson() {
        JSONArray array = new JSONArray();
        int count = 0;
        for (int i = 0; i < this.messages.size(); ++i) {
            ChatMessage message = this.messages.get(i);
            if(!message.getType().equals("text"))
                continue;
            String text = message.getText();
            JSONObject object = new JSONObject();
            try {
                if(message.isSendByMe()) {
                    object.put("uid", AccountManager.getProfile().attributes.uid);
                } else {
                    object.put("uid", this.chatData.attributes.uid);
                }
                object.put("text", Uri.encode(text));
                array.put(object);
                ++count;
                if(count < 10) {
                    continue;
                }
            } catch(JSONException e) {
                e.printStackTrace();
                continue;
            }
            break;
        }
        return array;
    }

    /**
     * 获取键盘高度
     */
    public int getKeyboardHeight() {
        // Takes the larger of the stable soft-keyboard height and the height the emoticon panel
        // computes for itself; for example, 600 and 700 give 700.
        int keyboardHeight = this.getHost().getStableKeyboardHeight();
        int keyboardPanelHeight = this.emoticonKeyboard.computeHeight();
        if(keyboardHeight < keyboardPanelHeight) {
            keyboardHeight = keyboardPanelHeight;
        }

        return keyboardHeight;
    }

    public void showEmoticonKeyboard() {
        // The show event is ended even when the panel is already shown.
        FlurryReporter.endEvent("Keyboard_EmojiSticker_Show");
        if(!this.emoticonShown) {
            this.emoticonShown = true;
            this.controlBar.hideKeyboard();
            controlBar.setEmoticonButtonState(true);

            // With the soft keyboard up, chatLayout is pinned at its current height while the
            // keyboard hides. 300 ms later the panel gets the keyboard height and appears, and
            // chatLayout returns to match_parent, so the panel takes the keyboard's place without
            // a jump. Without the keyboard, the panel is shown at once.
            if(this.getHost().isKeyboardShown()) {
                FrameLayout.LayoutParams lp;
                int height = this.chatLayout.getHeight();
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
                this.chatLayout.setLayoutParams(lp);
                if(this.delayTimer != null)
                    this.delayTimer.stop();
                this.delayTimer = this.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            emoticonView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getKeyboardHeight(), 0.0F));
                            emoticonView.setVisibility(View.VISIBLE);
                            chatLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            delayTimer = null;
                        }
                    },
                    300
                );
            } else {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.getKeyboardHeight(), 0.0F);
                this.emoticonView.setLayoutParams(lp);
                this.emoticonView.setVisibility(View.VISIBLE);
            }
        }
    }

    public ArrayList getPhotoMessages() {
        ArrayList imageMessages = new ArrayList();
        if(this.messages != null) {
            Iterator iter = this.messages.iterator();
            while(iter.hasNext()) {
                ChatMessage msg = (ChatMessage)iter.next();
                int i_status = msg.getStatus();
                // Image rows count when they are mine or have status 6; the result keeps list
                // order and is empty when none match.
                if(msg.getType().equals("Image") && (i_status == 6 || msg.isSendByMe())) {
                    imageMessages.add(msg);
                }
            }
            return imageMessages;
        } else {
            return imageMessages;
        }
    }

    public long getFromTime() {
        return this.fromTime;
    }

    @Override
    public void onDestroy() {
        // Closes transient UI: the menu, recording, the like tip, the chat menu and the image
        // popup. autoPlayLikePlus also calls this while the page stays open.
        this.controlBar.dismissMenu();
        this.controlBar.stopRecording(false);
        this.likeBar.hideLikeTip();
        if(this.chatSession != null) {
            this.chatSession.onDestroy();
        }

        if(this.imagePopup != null) {
            this.imagePopup.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void destroy() {
        // Final teardown: hides the keyboard, stops the window resizing for it, closes the like
        // tip, the LikePlus dialog and the chat menu, and cancels the profile request.
        this.controlBar.hideKeyboard();
        this.getHost().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        this.likeBar.hideLikeTip();
        if(this.likePlusDialog != null) {
            this.likePlusDialog.onDestroy();
            this.likePlusDialog = null;
        }

        if(this.chatSession != null) {
            this.chatSession.destroy();
            this.chatSession = null;
        }

        if(this.userRequest != null) {
            this.userRequest.cancel();
            this.userRequest = null;
        }

        MainActivity activity = (MainActivity)this.getHost();
        MainTabsController tab_ctrl = activity.getMainTabs();
        UserDatabase db = UserDatabase.getInstance();
        if(db != null) {
            // A conversation whose user is blocked is deleted from the database and removed from
            // the chats tab when the page closes.
            if(db.isUserBlocked(this.chatData.attributes.uid)) {
                db.deleteConversation(this.chatData.attributes.uid);
                tab_ctrl.getChatsTab().removeConversation(this.chatData.attributes.uid);
            }

            // Sets the ready callback to null before every row view is released and recycled.
            db.setReadyCallback(null);
        }

        this.adapter.refreshItems();
        super.destroy();
    }

    public float getKeyboardHeightRatio() {
        return this.keyboardHeightRatio;
    }
}
