/*
 * Sends a chat message to another user as a push request and tracks the outcome. sendMessage skips
 * users blocked in the local database and picks a message-type code from the buddy status and
 * message counts. It builds two JSON objects: the message payload, with per-type content, bubble
 * theme and the sender's name and picture, and a notification payload from buildPushPayload. The
 * request is started through ApiRequests.sendPush, kept in ChatConnectionManager under user and
 * message id, and removed when a callback runs. The reply decides whether the message is saved as
 * sent or failed, and each change is posted on the event bus.
 */
package com.galmelin.instamessage.free.chat.receive;

import android.net.Uri;

import com.ZALLANEX.DataEngine.HSIMDataEngine;
import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.chatslist.ConversationItem;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.galmelin.instamessage.free.photoview.PrivateNoteSender;
import com.galmelin.instamessage.free.settings.blocklist.BlockListManager;
import com.galmelin.instamessage.free.settings.blocklist.BlockListStatus;
import com.tormerio.util.AppContext;
import com.tormerio.util.Logger;
import com.tormerio.emoticon.view.EmoticonProperties;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessageSender {



    /**
     * Looks up the sound in the "SoundTest" config group by the default locale string, such as
     * "en_US". It falls back to that group's "default" key and then to "default".
     */
    private static String getSoundName() {
        String defaultSound = "default";
        String countryCode = Locale.getDefault().toString();
        String sound = RemoteConfigReader.getString("SoundTest", countryCode, RemoteConfigReader.getString("SoundTest", "default", defaultSound));
        return sound;
    }

    /**
     * The distance is fetched only when the remote flag is on. It comes from the callback
     * registered under CALLABLE_NEARBY_DISTANCE and may be null.
     */
    private static String getNearbyDistance(String user_id) {
        if (RemoteConfigReader.getBoolean("RemoteMessageWithDistance", false)) {
            String nearby_distance = (String) MainApplication.callbackRegistry.invokeFirst("CALLABLE_NEARBY_DISTANCE", user_id);
            return nearby_distance;
        }
        return null;
    }

    private static String buildPushAlert(boolean isText, String text, String distance, boolean hasMiniChat) {
        StringBuilder alert = new StringBuilder();
        alert.append("@").append(AccountManager.getProfile().attributes.username);
        if (isText) {
            if (distance != null && distance.length() > 0) {
                alert.append("[" + distance + "]");
            }
            alert.append(": ");
            if (hasMiniChat) {
                alert.insert(0, AppContext.context.getResources().getText(R.string.mini_chat_photo_push_prefix));
            }
        } else {
            alert.append(" ");
        }
        alert.append(text);
        String alert_s = Uri.encode(alert.toString());
        return alert_s;
    }

    public static void sendMessage(final ChatMessage message) {
        final UserDatabase user_database = UserDatabase.getInstance();
        // A user blocked locally gets nothing sent, and the message status is left unchanged.
        if (user_database.isUserBlocked(message.getUserId())) {
            return;
        }
        // msg_type stays 2 when the unread count is 0. Otherwise a buddy gets 0, and a stranger
        // gets 1 if countMessages is exactly 2, or 3 for any other count.
        int messages_to_user_count = ChatMessage.countUnreadMessages(message.getUserId());
        ResponseListener response_listener = null;
        int msg_type = 2;
        if (user_database.isBuddy(message.getUserId())) {
            //for buddy
            if (messages_to_user_count != 0) {
                msg_type = 0;
            }
        } else {
            //for stranger
            if (messages_to_user_count != 0) {
                msg_type = ChatMessage.countMessages(message.getUserId()) == 2 ? 1 : 3;
            }
        }
        try {
            Map<String, String> flurryMap = new HashMap<String, String>();
            // The distance is looked up here only to tag the analytics event; buildPushPayload
            // looks it up again.
            if(ChatMessageSender.getNearbyDistance(message.getUserId()) != null)
            {
                flurryMap.put("withDistance", "YES");
            }
            else
            {
                flurryMap.put("withDistance", "NO");
            }
            FlurryReporter.logEvent("ChatView_SendButton_Clicked", flurryMap);
            boolean checkBlock = false;
            // checkBlock is passed to sendPush as true whenever the block list status is anything
            // but FINISHED.
            if (BlockListManager.getInstance().getStatus() != BlockListStatus.FINISHED) {
                checkBlock = true;
                FlurryReporter.endEvent("isBlocked_Checked");
            } else {
                checkBlock = false;
            }
            HSIMDataEngine.setUidTokenSessionBundle(AccountManager.getInstagramId(), AccountManager.getDeviceToken(), AccountManager.getSessionAccessToken(), IMApplication.getInstance().getPackageName());
            JSONObject push_payload = ChatMessageSender.buildPushPayload(message);
            JSONObject payload = new JSONObject();
            // MsgType carries the raw type, except for text, which is replaced by "Text" just
            // below.
            payload.put("MsgType", message.getType());
            if (message.getType().equals("text")) {
                payload.put("MsgType", "Text");
                payload.put("text", Uri.encode(message.getText()));//Uri.encode will encode the emoji
                try {
                    // The photo attached by the mini chat goes under "Text" with a capital T,
                    // separate from "text". A missing or unreadable value is skipped.
                    JSONObject mini_chat = (JSONObject)message.getJsonValue("MiniChat");
                    if(mini_chat != null)
                    {
                        payload.put("Text", mini_chat);
                    }
                }catch (Exception e){
                }
            } else if (message.getType().equals("Image")) {
                ChatMessageSender.addImageInfo(payload, message);
            } else if (message.getType().equals("Audio")) {
                ChatMessageSender.addAudioInfo(payload, message);
            } else if (message.getType().equals("Emoticon")) {
                ChatMessageSender.addEmoticonInfo(payload, message);
            }
            payload.put("Bubble", message.getBubbleTheme());
            JSONObject user_info = new JSONObject();
            user_info.put("username", AccountManager.getProfile().attributes.username);
            user_info.put("profile", AccountManager.getProfile().attributes.profilePicture);

            payload.put("UserInfo", user_info);
            // Both callbacks remove the request from ChatConnectionManager and end in
            // updateStatusAndNotify. If the success body cannot be parsed, the exception is
            // printed and the status is left as it was.
            response_listener = new ResponseListener() {
                @Override
                public void onFail(int errorCode, boolean isNetworkFailure, String message4Log) {

                    if("text".equalsIgnoreCase(message.getType())){
                        FlurryReporter.endEvent("Send_TextMessage_Failed");
                    }else if("Audio".equalsIgnoreCase(message.getType())) {
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        flurryParams.put("fail", "sendMsgFailed");
                        FlurryReporter.logEvent("Send_AudioMessage_Failed", flurryParams);
                    }else if("Image".equalsIgnoreCase(message.getType())){
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        flurryParams.put("fail", "sendMsgFailed");
                        FlurryReporter.logEvent("Send_ImageMessage_Failed", flurryParams);
                    }
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("ErrorMessage", message4Log);
                    FlurryReporter.logEvent("MessageSend_Failed", flurryParams);

                    ChatConnectionManager.getInstance().removeMediaRequest(message.getUserId(), message.getMessageId());
                    ChatMessageSender.updateStatusAndNotify(message, false);
                }

                @Override
                public void onSuccess(Object result) {
                    try {
                        ChatConnectionManager.getInstance().removeMediaRequest(message.getUserId(), message.getMessageId());
                        JSONObject obj = new JSONObject(String.valueOf(result));
                        Logger.log("impanelchat", "onConnectionSuccess result=" + obj.toString());
                        // 1003 fails the message. 1004 fails it and marks the user blocked. 200
                        // marks it sent. Any other code fails it.
                        int resultStatusCode = obj.getJSONObject("result").getInt("statusCode");
                        if (resultStatusCode == 1003) {
                            if("text".equalsIgnoreCase(message.getType())){
                                FlurryReporter.endEvent("Send_TextMessage_Failed_Blocked");
                            }else if("Audio".equalsIgnoreCase(message.getType())) {
                                FlurryReporter.endEvent("Send_AudioMessage_Failed_Blocked");
                            }else if("Image".equalsIgnoreCase(message.getType())){
                                FlurryReporter.endEvent("Send_ImageMessage_Failed_Blocked");
                            }
                            ChatMessageSender.updateStatusAndNotify(message, false);
                        } else if (resultStatusCode == 1004) {
                            // After this, later sendMessage calls for this user return early.
                            // BLOCKLIST_STATUS_CHANGED is posted with a profile that holds only
                            // the uid.
                            user_database.setBlocked(message.getUserId(), true, -1);
                            ChatMessageSender.updateStatusAndNotify(message, false);
                            ArrayList<Object> data = new ArrayList<Object>();
                            com.galmelin.instamessage.free.account.UserProfile blockedUser = new com.galmelin.instamessage.free.account.UserProfile();
                            blockedUser.attributes.uid = message.getUserId();
                            data.add(blockedUser);
                            MainApplication.eventBus.postWithData("BLOCKLIST_STATUS_CHANGED", data);
                        } else if (resultStatusCode == 200) {

                            if("text".equalsIgnoreCase(message.getType())){
                                FlurryReporter.endEvent("Send_TextMessage_Success");
                            }else if("Audio".equalsIgnoreCase(message.getType())) {
                                FlurryReporter.endEvent("Send_AudioMessage_Success");
                            }else if("Image".equalsIgnoreCase(message.getType())){
                                FlurryReporter.endEvent("Send_ImageMessage_Success");
                            }
                            ChatMessageSender.updateStatusAndNotify(message, true);

                        } else {

                            ChatMessageSender.updateStatusAndNotify(message, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            // Started first and then stored, so the request can be found by user and message id
            // until a callback removes it.
            ApiRequest request = ApiRequests.sendPush(message.getUserId(), payload, push_payload, msg_type, checkBlock, response_listener);
            request.start();
            ChatConnectionManager.getInstance().putMediaRequest(message.getUserId(), message.getMessageId(), request);
        } catch (Exception e) {
            // A failure while building the payloads is only printed, so no request is sent and the
            // message keeps its current status.
            e.printStackTrace();
        }
    }

    /**
     * Reuses the stored conversation for the uid or starts a new one. It sets this message as the
     * last one and param as flurryParameter, saves the conversation and posts
     * CONVERSATION_DATA_CHANGED with it.
     */
    public static void updateConversation(UserProfile userProfile, ChatMessage message,String param) {
        ConversationItem conversation = UserDatabase.getInstance().getConversation(userProfile.uid);
        if (conversation == null) {
            conversation = new ConversationItem();
            conversation.attributes = userProfile;
        }
        conversation.lastMessage = message;
        conversation.flurryParameter=param;
        UserDatabase.getInstance().saveConversation(conversation);

        ArrayList<Object> data = new ArrayList<Object>();
        data.add(conversation);
        MainApplication.eventBus.postWithData("CONVERSATION_DATA_CHANGED", data);
    }

    /**
     * Adds an "Image" array with one entry per file: Width and Height from the file's FileSize
     * map, RemoteURL, and only the name part of LocalPath. For example, "/a/b/pic.jpg" gives
     * "pic.jpg", and a path with no slash is kept whole because lastIndexOf returns -1. No files
     * give an empty array, and an exception leaves the key out.
     */
    private static void addImageInfo(JSONObject payload, ChatMessage msg) {
        try {
            @SuppressWarnings("unchecked")
            ArrayList<Map> files = (ArrayList<Map>) msg.getFiles();
            JSONArray images = new JSONArray();
            if (files != null && files.size() > 0) {
                for (int i = 0; i < files.size(); i++) {
                    Map launch_file = files.get(i);
                    Map file_size = (Map) launch_file.get("FileSize");
                    JSONObject photo_info = new JSONObject();
                    JSONObject file_size_image = new JSONObject();
                    file_size_image.put("Width", file_size.get("Width"));
                    file_size_image.put("Height", file_size.get("Height"));
                    photo_info.put("FileSize", file_size_image);
                    photo_info.put("RemoteURL", launch_file.get("RemoteURL"));
                    String filename = String.valueOf(launch_file.get("LocalPath"));
                    photo_info.put("LocalPath", filename.substring(filename.lastIndexOf("/") + 1));
                    images.put(i, photo_info);
                }
            }
            payload.put("Image", images);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Text messages show their own text. The five listed types show a localized notice instead and
     * turn off the text form of the alert. Any other type falls back to getText.
     */
    public static JSONObject buildPushPayload(ChatMessage message) {
        JSONObject payload = new JSONObject();
        try {
            boolean enable_message_display = true;
            String alert_source = message.getText();
            if ("Audio".equals(message.getType())) {
                enable_message_display = false;
                alert_source = MainApplication.getInstance().getResources().getString(R.string.chat_audio_push_text);
            }else if("Image".equals(message.getType())) {
                enable_message_display = false;
                alert_source = MainApplication.getInstance().getResources().getString(R.string.chat_image_push_text);
            } else if("Emoticon".equals(message.getType())) {
                enable_message_display = false;
                alert_source = MainApplication.getInstance().getResources().getString(R.string.chat_emoticon_push_text);
            }else if("PrivateNote".equals(message.getType())) {
                enable_message_display = false;
                // "%1" in the note notice is replaced with the lowercased product name.
                alert_source = MainApplication.getInstance().getResources().getString(R.string.chat_privatnote_push_text).replace("%1", PrivateNoteSender.getProductName().toLowerCase());
            }else if("LikePlus".equals(message.getType())) {
                enable_message_display = false;
                alert_source = MainApplication.getInstance().getResources().getString(R.string.chat_likeplus_push_text);
            }

            String distance = getNearbyDistance(message.getUserId());
            JSONObject aps = new JSONObject();
            aps.put("alert", buildPushAlert(enable_message_display, alert_source, distance,  message.getJsonValue("MiniChat") != null));
            aps.put("sound", getSoundName());
            payload.put("aps", aps);
            payload.put("InstameAction", "message");
            payload.put("Invitee_Uid", AccountManager.getInstagramId());
            payload.put("From_Uid", AccountManager.getInstagramId());
            // If the serialized payload reaches 256 chars, the alert source is cut to its first 28
            // chars and the alert is rebuilt. For example, a 100-char text keeps 28. aps is
            // already inside payload, so replacing its alert updates payload in place.
            if (payload.toString().length() >= 256) {
                alert_source = alert_source.substring(0, Math.min(28, alert_source.length()));
                aps.put("alert", buildPushAlert(enable_message_display, alert_source, distance, (message.getJsonValue("MiniChat")== null)?false:true));
            }

        } catch (Exception e) {
            // Any failure is printed, and the payload is returned as far as it was filled.
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Sets status 9 on success and 8 on failure, saves the message, and posts it to the per-user
     * event "<uid>_MESSAGE_DATA_CHANGED", such as "123_MESSAGE_DATA_CHANGED".
     */
    private static void updateStatusAndNotify(ChatMessage message, boolean succeed) {
        if (succeed) {
            message.setStatus(9);
        } else {
            message.setStatus(8);
        }
        message.save();
        ArrayList<Object> data = new ArrayList<Object>();
        data.add(message);
        MainApplication.eventBus.postWithData(message.getUserId() + "_MESSAGE_DATA_CHANGED", data);
    }

    /**
     * Only the first file is sent, as a one-entry "Audio" array. FileSize is copied as it is, and
     * LocalPath is cut to its name as for images. No files give an empty array.
     */
    private static void addAudioInfo(JSONObject payload, ChatMessage msg) {
        try {
            @SuppressWarnings("unchecked")
            ArrayList<Map> files = (ArrayList<Map>) msg.getFiles();
            JSONArray audios = new JSONArray();
            JSONObject audio_info = new JSONObject();
            if (files != null && files.size() > 0) {
                Map launch_file = files.get(0);
                audio_info.put("FileSize", launch_file.get("FileSize"));
                audio_info.put("RemoteURL", launch_file.get("RemoteURL"));
                String filename = String.valueOf(launch_file.get("LocalPath"));
                audio_info.put("LocalPath", filename.substring(filename.lastIndexOf("/") + 1));
                audios.put(0, audio_info);
            }
            payload.put("Audio", audios);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the first file's emoticon properties as JSON under "Emoticon", plus a fixed notice
     * under "text" in place of message text.
     */
    private static void addEmoticonInfo(JSONObject payload, ChatMessage msg) {
        try {
            @SuppressWarnings("unchecked")
            ArrayList<Map> files = (ArrayList<Map>) msg.getFiles();
            JSONArray emoticons = new JSONArray();
            if (files != null && files.size() > 0) {
                EmoticonProperties props = new EmoticonProperties(files.get(0));
                emoticons.put(props.toJson());
            }
            payload.put("Emoticon", emoticons);
            payload.put("text", "[sticker message received, UPGRADE InstaMessage to latest version to view it.]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
