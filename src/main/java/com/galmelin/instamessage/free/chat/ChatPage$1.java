package com.galmelin.instamessage.free.chat;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.chat.receive.ChatMessageSender;
import com.tormerio.util.Logger;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.keyboard.PanelListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Emoticon keyboard listener. Emoji text is typed into the input field, while a sticker is sent at
 * once as an "Emoticon" message.
 */
class ChatPage$1 implements PanelListener {
    final ChatPage panel;

    ChatPage$1(final ChatPage chatPage) {
        this.panel = chatPage;
    }
    
    public void onEmoticonSelected(final EmoticonType type, final String text, final Object data) {
        // Any non-null text is inserted, whatever the type; only EMOJI also logs an event.
        if (text != null) {
            if (type == EmoticonType.EMOJI) {
                final Map<String, String> map = new HashMap<String, String>();
                Logger.debug("text:" + text);
                // The square brackets are stripped for the event, so "[smile]" is logged as
                // "smile".
                map.put("EmojiName", text.replace("[", "").replace("]", ""));
                FlurryReporter.logEvent("Keyboard_EmojiSticker_Emoji_Clicked", map);
            }
            panel.controlBar.insertText(text);
        } else if (type == EmoticonType.STICKER || type == EmoticonType.ANIMATED_STICKER) {
            final ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) data;
            if (list != null) {
                // Only the first entry is read for the event. An empty list throws here, and so
                // does a missing "EmoticonName" on toString.
                final Map<String, Object> sticker = list.get(0);
                Logger.debug("temp:" + sticker);
                final String stickerName = sticker.get("EmoticonName").toString();
                Logger.debug("stickerName:" + stickerName);
                final Map<String, String> stickerParams = new HashMap<String, String>();
                stickerParams.put("EmojiName", stickerName);
                FlurryReporter.logEvent("Keyboard_EmojiSticker_Sticker_Clicked", stickerParams);
            }
            // The message is saved, sent, then passed to the page the same way a received message
            // is.
            final ChatMessage chatMessage = new ChatMessage(panel.chatData.attributes.userId, null, true, true, "Emoticon", null);
            chatMessage.setFiles(list);
            chatMessage.setStatus(7);
            chatMessage.save();
            ChatMessageSender.send(chatMessage);
            panel.onMessageReceived(chatMessage);
        }
    }
    
    @Override
    public void onDeleteClicked() {
        FlurryReporter.logEvent("Keyboard_EmojiSticker_Delete_Clicked");
        panel.controlBar.deleteText();
    }
}
