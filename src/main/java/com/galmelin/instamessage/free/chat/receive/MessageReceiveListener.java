/*
 * Processes one batch of fetched messages. It stores the server's left count, turns each entry
 * into a ChatMessage through MessageReceiver.handleMessage, saves it, and merges it into one
 * ConversationItem per sender. It then posts change events for the conversation list and for each
 * sender's chat. The lowest and highest msgid seen are stored as a "delete" operation, and
 * checkMessage is called again so the owner removes that range from the server. On a connection
 * failure, a bad status or a missing field, it only frees the owner's request slot and leaves the
 * stored operation as it was.
 */
package com.galmelin.instamessage.free.chat.receive;

import android.content.ContentValues;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.chatslist.ConversationItem;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ResponseListener;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * recheck is passed unchanged to the follow-up checkMessage call, so the delete step keeps the
 * flag of the fetch that started it.
 */
class MessageReceiveListener implements ResponseListener {
	
	final MessageReceiver owner;
	boolean recheck = false;
	public MessageReceiveListener(MessageReceiver owner,boolean recheck)
	{
		this.owner = owner;
		this.recheck = recheck;
	}
	
	/**
	 * This listener only serves "receive" or empty actions, and those stay stored, so the next
	 * check fetches again.
	 */
	@Override
	public void onFail(int statusCode, boolean isFailure, String strMsg) {
		Logger.log("MessageReceiver", "MessageReceiveListener connection failed");
		clearRequest();
	}
	
	@Override
	public void onSuccess(Object response) {
		JSONObject json = (JSONObject) response;
		boolean ok = ApiRequest.isSuccessResponse(json);
		if( !ok )
		{
			Logger.log("MessageReceiver", "MessageReceiveListener status failed");
			reportError("JsonStatusError");
			clearRequest();
		}
		else
		{
			final JSONArray messages;
			try {
				// Both fields are required. If either is missing, the batch ends before any
				// message is handled or any range is saved.
				messages = json.getJSONArray("messages");
				int leftCount = json.getInt("left_count");
				MessageReceiver.setMessageLeftCount(leftCount);
			} catch (JSONException e) {
				Logger.log("MessageReceiver", "MessageReceiveListener json failed");
				e.printStackTrace();
				clearRequest();
				reportError("LeftCountError: "+e);
				return;
			}
			
			Logger.log("MessageReceiver", "MessageReceiveListener success "+json.toString());
			Map<String, String> flurryMap = new HashMap<String,String>();
			flurryMap.put("messageCount", "" + messages.length());
			FlurryReporter.logEvent("Receive_MessageCount", flurryMap);
			// A value of 0 means no msgid has been recorded yet, and while it stays 0 no delete
			// step is stored.
			long msgidFrom = 0;
			long msgidTo = 0;
			if( messages.length() > 0 ) {
				
				// conversationMap holds one item per sender for the whole batch. Three messages
				// from one sender load the conversation once and add 3 to its unread count.
				Map<String, ConversationItem> conversationMap = new HashMap<String,ConversationItem>();
				Map<String, ArrayList<ChatMessage>> chatMessages = new HashMap<String, ArrayList<ChatMessage>>();
				UserDatabase userDatabase = UserDatabase.getInstance();
				for (int i =0; i < messages.length(); i++) {
					try {
						JSONObject jom = messages.getJSONObject(i);
						long msgid = jom.getLong("msgid");
						String uid = jom.getString("fromuid");
						// Tracks the lowest and highest msgid. Ids 7, 5, 9 give the range 5 to 9.
						// Every fetched msgid joins the range, including blocked senders' and ones
						// that fail below, so the server deletes them and they are not fetched
						// again.
						if( msgidFrom == 0 )
						{
							msgidFrom = msgid;
							msgidTo = msgid;
						}
						else if( msgidFrom > msgid )
							msgidFrom = msgid;
						else if( msgidTo < msgid )
							msgidTo = msgid;
						if( userDatabase.isUserBlocked(uid) ) {
							//skip blocked users
							reportError("block");
							continue;
						}
						String username = jom.getString("from_name");
						String msg = jom.getString("msg");
						// msg is URL-decoded before JSON parsing. A failure here is caught per
						// message; its msgid is already recorded.
						msg = URLDecoder.decode(msg, "UTF-8");
						JSONObject msgObj = new JSONObject(msg);
						
						String bubbleTheme = msgObj.optString("Bubble", "b/default");
						
						ChatMessage message = new ChatMessage();
						message.setBubbleTheme(bubbleTheme);
						// A false result drops the message: nothing is saved and no conversation
						// changes, but its msgid is already in the range.
						if( owner.handleMessage(msgObj, uid, message) ) {
							long time= jom.getLong("time");
							message.setUpdateDate(time);
							
							// Read before this message is saved, so it is the sender's previous
							// message. A received message that follows the user's own PrivateNote
							// or LikePlus ends that timed event.
							ChatMessage lastMessage = UserDatabase.getInstance().getLastMessage(uid);
							if (lastMessage != null && lastMessage != null && !message.isSendByMe() && lastMessage.isSendByMe()) {
								if (TextUtils.equals(lastMessage.getType(), "PrivateNote")) {
									FlurryReporter.endEvent("PrivateNote_Chat_Success");
								} else if (TextUtils.equals(lastMessage.getType(), "LikePlus")) {
									FlurryReporter.endEvent("LikePlus_Chat_Success");
								}
							}
							
							// Stays empty when UserInfo or its profile field is missing; that
							// exception is caught here so the message is still saved.
							String profileUrl = "";
							try {
								JSONObject joUserInfo = new JSONObject();
								joUserInfo = msgObj.getJSONObject("UserInfo");
								if (joUserInfo != null) {
									profileUrl = joUserInfo.getString("profile");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Saved after the update date is set. handleMessage saves a MiniChat
							// text message once before the date is set.
							message.save();
							ArrayList<ChatMessage> messageList = chatMessages.get(message.getUserId());
							if (messageList == null) {
								messageList = new ArrayList<ChatMessage>();
								chatMessages.put(message.getUserId(), messageList);
							}
							messageList.add(message);
							// Runs for each saved message, with that message's sender name and
							// profile URL.
							saveUser(uid, username, profileUrl);
							updateConversation(conversationMap, uid, username, message);
						}
					} catch (Exception e) {
						// A failure skips only this entry, and the loop goes on with the next one.
						e.printStackTrace();
						reportError(""+e);
					}
				}
				// Each conversation is written once, after all entries are handled.
				ArrayList<ConversationItem> changedList = new ArrayList<ConversationItem>();
				for (String userId : conversationMap.keySet()) {
					ConversationItem conversationItem = conversationMap.get(userId);
					userDatabase.saveConversation(conversationItem);
					changedList.add(conversationItem);
				}
				
				// Posted even when every entry was blocked or dropped; the list is then empty.
				MainApplication.eventBus.postWithData("CONVERSATION_DATA_CHANGED", changedList);
				for (Map.Entry<String, ArrayList<ChatMessage>> entry: chatMessages.entrySet()) {
					String userId = entry.getKey();
					ArrayList<ChatMessage> messages2 = entry.getValue();
					// The event name is per sender: uid "42" gives "42_MESSAGE_DATA_CHANGED",
					// which carries only that sender's new messages.
					MainApplication.eventBus.postWithData(userId + "_MESSAGE_DATA_CHANGED", messages2);
				}
			}
			// Cleared before checkMessage below, which does nothing while a request is set.
			owner.request = null;
			
			// msgidFrom stays 0 when no entry yielded a msgid, as in an empty batch. The stored
			// action is then left as it is and no further check starts.
			if( msgidFrom > 0 )
			{
				// The range is committed before the check, so checkMessage starts the delete
				// request for it. If that request fails, later checks still delete this range
				// before fetching again.
				MessageReceiver.saveMessageOperation("delete", "" + msgidFrom, "" + msgidTo);
				owner.checkMessage(recheck);
			}
		}
	}
	
	
	private void clearRequest()
	{
		owner.request = null;
	}
	
	/**
	 * Logs a MessageReceiveError event with the given reason. It is used both for failures and for
	 * skipped blocked senders.
	 */
	private void reportError(String errString)
	{
		Map<String,String> map = new HashMap<String, String>();
		map.put("Reason",errString );
		FlurryReporter.logEvent("MessageReceiveError",map);
	}
	
	private void saveUser(String userID, String username, String profileUrl) {
		ContentValues values = new ContentValues();
		values.put("userID", userID);
		values.put("username", username);
		values.put("profileURL", profileUrl);
		UserDatabase.getInstance().saveUserData(values);
	}
	
	/**
	 * Merges one saved message into the batch item for its sender. The sender's first message
	 * loads the stored conversation or creates one, fills an empty username and may log one
	 * attribution event; later messages only replace lastMessage when they are newer. Each call
	 * adds one unread and may raise the unread paid type.
	 */
	private void updateConversation(Map<String,ConversationItem> conversationMap, String userId, String username, ChatMessage message) {
		ConversationItem conversationItem = conversationMap.get(userId);
		if (conversationItem == null) {
			conversationItem = UserDatabase.getInstance().getConversation(userId);
			if (conversationItem == null) {
				conversationItem = new ConversationItem();
				conversationItem.attributes.uid = userId;
			}
			if (TextUtils.isEmpty(conversationItem.attributes.username)) {
				conversationItem.attributes.username = username;
			}
			conversationItem.lastMessage = message;
			conversationMap.put(userId, conversationItem);
			
			// A value other than null or "OK" picks one success event from the chain below; a
			// value that matches none of them logs nothing.
			String flurryEvent = conversationItem.flurryParameter;
			if (flurryEvent != null && !flurryEvent.equals("OK")) {
				String fbtType = FlurryReporter.getPopularityTier(AccountManager.getProfile().followedBy);
				long lastUpdate = ChatMessage.getLastUpdateDate(userId);
				// cycleTime buckets the gap between this message's update date and
				// ChatMessage.getLastUpdateDate for the sender.
				String durationType = FlurryReporter.getDurationBucket(message.getUpdateDate() - lastUpdate);
				Logger.log("ihsflurry", message.getUpdateDate() + "  " + lastUpdate + "  " + (message.getUpdateDate() - lastUpdate));
				Map<String, String> params = new HashMap<String, String>();
				params.put("cycleTime", durationType);
				params.put("senderType", fbtType);
				if (flurryEvent.equals("Popular")) {
					FlurryReporter.logEvent("Popular_Profile_chatSuccess", params);
				} else if (flurryEvent.equals("Nearby")) {
					FlurryReporter.logEvent("LBSView_Profile_chatSuccess", params);
				} else if(flurryEvent.equals("Search")){
					FlurryReporter.logEvent("Search_Profile_chatSuccess", params);
				} else if(flurryEvent.equals("Friends")){
					FlurryReporter.logEvent("Friends_Profile_chatSuccess", params);
				} else if(flurryEvent.equals("Profile")){
					FlurryReporter.logEvent("MyProfile_Profile_chatSuccess", params);
				} else if(flurryEvent.equals("FriendChat")){
					FlurryReporter.logEvent("Friends_chatSuccess", params);
				} else if(flurryEvent.equals("SearchChat")){
					FlurryReporter.logEvent("Search_chatSuccess", params);
				}else if (flurryEvent.equals("MiniChat_FromPopularProfile_Message_Clicked")) {
					FlurryReporter.logEvent("Popular_Profile_miniChatSuccess", params);
				}else if (flurryEvent.equals("MiniChat_FromNearbyProfile_Message_Clicked")) {
					FlurryReporter.logEvent("LBSView_Profile_miniChatSuccess", params);
				}else if (flurryEvent.equals("MiniChat_FromSearchProfile_Message_Clicked")) {
					FlurryReporter.logEvent("Search_Profile_miniChatSuccess", params);
				}else if (flurryEvent.equals("MiniChat_FromFriendsProfile_Message_Clicked")) {
					FlurryReporter.logEvent("Friends_Profile_miniChatSuccess", params);
				}else if (flurryEvent.equals("MiniChat_FromMyProfileProfile_Message_Clicked")) {
					FlurryReporter.logEvent("MyProfile_Profile_miniChatSuccess", params);
				}else if (flurryEvent.equals("MiniChat_FromLikeListProfile_Message_Clicked")) {
					FlurryReporter.logEvent("LikeList_Profile_miniChatSuccess", params);
				}else if (flurryEvent.equals("MiniChat_FromLikerListProfile_Message_Clicked")) {
					FlurryReporter.logEvent("LikerList_Profile_miniChatSuccess", params);
				}else if (flurryEvent.equals("MiniChat_FromOwnFollowingProfile_Message_Clicked")) {
					FlurryReporter.logEvent("OwnFollowing_Profile_miniChatSuccess", params);
				}else if (flurryEvent.equals("MiniChat_FromOwnFollowersProfile_Message_Clicked")) {
					FlurryReporter.logEvent("OwnFollowers_Profile_miniChatSuccess", params);
				}else if (flurryEvent.equals("MiniChat_FromOtherFollowingProfile_Message_Clicked")) {
					FlurryReporter.logEvent("OtherFollowing_Profile_miniChatSuccess", params);
				}else if (flurryEvent.equals("MiniChat_FromOtherFollowersProfile_Message_Clicked")) {
					FlurryReporter.logEvent("OtherFollowers_Profile_miniChatSuccess", params);
				}
			}
		} else if (conversationItem.lastMessage.getUpdateDate() < message.getUpdateDate() ){
			// Only items already put in the map during this batch reach this branch, and that path
			// set lastMessage.
			conversationItem.lastMessage = message;
		}
		
		// The prices default to 50 and 100 when the remote config gives no value.
		int privatePrice = RemoteConfigReader.getInt("ProductsPricesList", "privateNote", 50);
		int likePlusPrice = RemoteConfigReader.getInt("ProductsPricesList", "likePlus", 100);
		
		int currentPrice = 0;
		// currentPrice is the price of the conversation's current unread paid type, and 0 for any
		// other type.
		switch (conversationItem.unreadPaidType) {
		case ConversationItem.UNREAD_PAIDTYPE_PRIVATENOTE:
			currentPrice = privatePrice;
			break;
		case ConversationItem.UNREAD_PAIDTYPE_LIKEPLUS:
			currentPrice = likePlusPrice;
			break;
		default:
			break;
		}
		// A paid message replaces the type only when its price is at least the current one. With
		// the defaults, a PrivateNote (50) on a LikePlus conversation (100) keeps LikePlus, and a
		// LikePlus on a PrivateNote conversation switches to LikePlus.
		if (message.getType().equals("PrivateNote")) {
			if (privatePrice >= currentPrice) {
				conversationItem.unreadPaidType = ConversationItem.UNREAD_PAIDTYPE_PRIVATENOTE;
			}
		} else if (message.getType().equals("LikePlus")) {
			if (likePlusPrice >= currentPrice) {
				conversationItem.unreadPaidType = ConversationItem.UNREAD_PAIDTYPE_LIKEPLUS;
			}
		}
		// One unread is added per saved message, including the message that created the item.
		conversationItem.unreadCount ++;
		// Marks attribution as done, since the event block above runs only while flurryParameter
		// is neither null nor "OK".
		conversationItem.flurryParameter = "OK";
	}
	
}
