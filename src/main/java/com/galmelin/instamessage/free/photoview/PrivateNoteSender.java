/*
 * Sends a note about a photo to another user as a chat message and reports the outcome. sendNote
 * builds two payloads: the JSON message for the server and a ChatMessage for the local chat
 * history. It then starts one request whose callbacks clear sendRequest and pass a SendResult to
 * resultListener. On a server reply they also update stored credits and, on success, record the
 * note in PrivateNoteDatabase. isSending and cancelSend both use the single sendRequest field, so
 * only one send is tracked at a time. The static getters read remote configuration with built-in
 * defaults.
 */
package com.galmelin.instamessage.free.photoview;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.chat.receive.ChatMessageSender;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.eltevia.events.MainApplication;
import com.eltevia.network.RequestState;
import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateNoteSender {
    /**
     * Defaults to enabled when the config has no value.
     */
    public static boolean isCostTestEnabled() {
        return RemoteConfigReader.getBoolean("PrivateNoteCostTest", true);
    }

    public static String getProductName() {
        return RemoteConfigReader.getString("PrivateNote", "ProductName", "Private Note");
    }

    public static String getDefaultText() {
        return RemoteConfigReader.getString("PrivateNote", "DefaultText", "");
    }

    public static int getTextLengthLimit() {
        return RemoteConfigReader.getInt("PrivateNote", "TextLengthLimit", 1024);
    }

    public static int getNoteCost() {
        return RemoteConfigReader.getInt("ProductsPricesList", "privateNote", 50);
    }

    ApiRequest sendRequest;

    SendResultListener resultListener;
    public void setResultListener(SendResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public PrivateNoteSender() {

    }

    public void sendNote(String text, final String mediaId, final String mediaUrl, final UserProfile user){
        final String oid = user.attributes.uid;
        // Starting a new send cancels and forgets any request still tracked.
        cancelSend();
        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("username",AccountManager.getProfile().attributes.username);
            userInfo.put("profile", AccountManager.getProfile().attributes.profilePicture);

            // The note text and media id travel inside msg under PrivateNote, while text holds a
            // localized summary using the lowercased product name.
            JSONObject pn = new JSONObject();
            pn.put("Text",text);
            pn.put("MediaID",mediaId);

            JSONObject msg = new JSONObject();
            msg.put("UserInfo",userInfo);
            msg.put("MsgType","PrivateNote");
            msg.put("text", MainApplication.getInstance().getResources().getString(R.string.chat_privatnote_send_text).replace("%1",getProductName().toLowerCase()));
            msg.put("PrivateNote",pn);


            // The same text, id and image URL form the single data entry of the local ChatMessage.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Text",text);
            map.put("MediaID", mediaId);
            map.put("MediaURL", mediaUrl);
            ArrayList<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();
            datalist.add(map);

            final ChatMessage chatmessage = new ChatMessage(oid, "",true, true, "PrivateNote", datalist);

            sendRequest = ApiRequests.sendMessageToUser(
                    "ChatOverPhoto",
                    oid,
                    msg,
                    ChatMessageSender.buildPushPayload(chatmessage),
                    2,
                    true,
                    new ResponseListener() {
                        @Override
                        public void onFail(int status, boolean needRetry, String errMsg) {
                            // Clearing the field first makes isSending false before the listener
                            // refreshes the UI.
                            sendRequest = null;
                            if(resultListener != null)
                                resultListener.onSendResult(SendResult.Fail);
                        }

                        @Override
                        public void onSuccess(Object resultObj) {
                            sendRequest = null;
                            JSONObject jsonObject = (JSONObject)resultObj;
                            int code = ApiRequest.getStatusCode(jsonObject);
                            // Credits are read from data.credits whatever the status code; a reply
                            // without them only prints the exception.
                            try {
                                JSONObject data = jsonObject.getJSONObject("data");
                                AccountManager.setCredits(data.getInt("credits"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            boolean sendmsg = false;
                            SendResult result = SendResult.Fail;

                            // Status mapping: 200 is Success and adds one to this media's note
                            // count; 1003 is SenderBlocked; 1004 RecipientBlocked; 601
                            // InsufficientBalance; any other code stays Fail.
                            if (code == 200) {
                                sendmsg = true;
                                result = SendResult.Success;
                                PrivateNoteDatabase.getInstance().addNote(mediaId);
                            }else if (code == 1003) {
                                sendmsg = true;
                                result = SendResult.SenderBlocked;
                            }  else if(code == 1004){
                                result = SendResult.RecipientBlocked;
                            } else if (code == 601) {
                                result = SendResult.InsufficientBalance;
                            }

                            // Only 200 and 1003 save the message locally, post it on the
                            // recipient's event (uid 42 gives 42_MESSAGE_DATA_CHANGED) and update
                            // the conversation.
                            if(sendmsg) {
                                chatmessage.setStatus(9);
                                chatmessage.save();
                                List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
                                chatMessages.add(chatmessage);
                                MainApplication.eventBus.postWithData(oid + "_MESSAGE_DATA_CHANGED", chatMessages);
                                ChatMessageSender.updateConversation(user.attributes, chatmessage, "");
                            }
                            if(resultListener != null)
                                resultListener.onSendResult(result);
                        }
                    });
            sendRequest.setDelay(15000);
            sendRequest.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only while a request exists and reports Running; each callback also clears the field.
     */
    public boolean isSending(){
        return sendRequest != null && sendRequest.getState() == RequestState.Running;
    }

    public void cancelSend(){
        if(sendRequest != null) {
            sendRequest.cancel();
            sendRequest = null;
        }
    }
}
