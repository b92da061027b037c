/*
 * Process-wide singleton that sends like, unlike and like-plus requests and answers whether a user
 * is liked. Like and unlike requests go through the requestQueue pool, tagged per user, and write
 * the server's data back into the profile and the profile store. When they fail, they post
 * PERSONA_DATA_CHANGED so views refresh that profile. Like-plus uses a single tracked
 * pendingRequest, which a new send cancels, both callbacks clear, and isRequestRunning reports.
 * The pool is cleared when the USER_WILL_LOGOUT event fires.
 */
package com.galmelin.instamessage.free.like;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.chat.receive.ChatMessageSender;
import com.galmelin.instamessage.free.contactcache.ContactLookup;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.galmelin.instamessage.free.storage.db.ProfileStore;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.network.RequestState;
import com.eltevia.network.ResponseListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LikeManager {

	private static final LikeManager instance = new LikeManager();
	/**
	 * Holds the queued like and unlike requests. Its getLikeState answer takes precedence in
	 * isLiked.
	 */
	final LikePool requestQueue = new LikePool();
	/**
	 * The in-flight like-plus request, or null once it has finished, failed or been cancelled.
	 */
	ApiRequest pendingRequest;

	private LikeManager() {
		MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new Observer() {

			@Override
			public void update(Observable arg0, Object arg1) {
				requestQueue.clear();
			}
		});
	}

	public static LikeManager getInstance() {
		return instance;
	}

	/**
	 * Wraps the single profile in a list, which is the data shape that PERSONA_DATA_CHANGED
	 * listeners receive.
	 */
	final void postPersonaChanged(UserProfile userProfile) {
		ArrayList<UserProfile> list = new ArrayList<UserProfile>();
		list.add(userProfile);
		MainApplication.eventBus.postWithData("PERSONA_DATA_CHANGED", list);
	}

	public void like(final UserProfile userProfile) {
		// Skipped when isLiked already reports true, so repeating a like sends nothing.
		if (!isLiked(userProfile.uid)) {
			Logger.log("like");
			ApiRequest req = ApiRequests.checkMessageTarget(userProfile, new ResponseListener() {

				private void notifyLikeFailed() {
					postPersonaChanged(userProfile);
					Logger.log("like failed");
				}

				private void reportResult(String name) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Result", name);
					AnalyticsAgent.getInstance().logEvent("Like_GetServerFeedback", map);
				}

				@Override
				public void onSuccess(Object obj) {
					JSONObject checkData = ((JSONObject) obj).optJSONObject("data");
					// Success needs a data object that dispatchPayload accepts. Anything else is
					// reported as Fail and re-posts the profile.
					if (checkData != null && userProfile.dispatchPayload(checkData, PayloadType.LIKE_ACTIVE)) {
						new ProfileStore().saveProfile(userProfile);
						reportResult("Success");
						Logger.log("like success");
					} else {
						notifyLikeFailed();
						reportResult("Fail");
					}
				}

				@Override
				public void onFail(int server_code, boolean isLocal, String errno) {
					notifyLikeFailed();
					// Timeouts are told apart only for HTTP 408; every other failure is logged as
					// Fail.
					if (server_code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
						reportResult("Timeout");
					} else {
						reportResult("Fail");
					}
				}
			});
			// The tag is the uid plus _like, e.g. 42_like, which keeps it distinct from the same
			// user's _unlike tag.
			req.setTag(String.valueOf(userProfile.uid) + "_like");
			requestQueue.submit(req);
		} else {
			Logger.log("already like");
		}
	}

	public void sendLikePlus(final UserProfile userProfile, final String animResName, String text, final LikeCallback callback) {
		// Only one like-plus send is tracked, so any earlier one is cancelled first.
		cancelPendingRequest();

		JSONObject payload = null;
		try {
			final JSONObject obj_info = new JSONObject();
	        obj_info.put("username", AccountManager.getProfile().attributes.username);
	        obj_info.put("profile", AccountManager.getProfile().attributes.profilePicture);
	        
			final JSONObject obj_likeplus = new JSONObject();
			obj_likeplus.put("Text", text);
			obj_likeplus.put("ResName", animResName);
			
			payload = new JSONObject();
			payload.put("UserInfo", obj_info);
			payload.put("MsgType", "LikePlus");
			payload.put("text", MainApplication.getInstance().getResources().getString(R.string.chat_likeplus_send_text));
			payload.put("LikePlus", obj_likeplus);
			
		} catch (Exception e) {
			// On a JSON error it returns before any request exists and without calling callback.
			return;
		}

		Map<String, String> info_map = new HashMap<String, String>();
		info_map.put("Text", text);
		info_map.put("ResName", animResName);
		
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(info_map);
		// Local copy of the outgoing message. It builds the push payload and is saved only when
		// the server returns 200.
		final ChatMessage msg = new ChatMessage(userProfile.uid, "", true, true, "LikePlus", list);
		
		pendingRequest = ApiRequests.sendMessage(userProfile, payload, ChatMessageSender.buildPushPayload(msg), true, new ResponseListener() {

			private void reportResult(String name) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Result", name);
				AnalyticsAgent.getInstance().logEvent("LikePlus_GetServerFeedback", map);
			}

			@Override
			public void onSuccess(Object obj) {
				// Cleared first so that isRequestRunning is already false when the callback
				// refreshes the page.
				pendingRequest = null;

				int status = ApiRequest.getStatusCode((JSONObject) obj);
				JSONObject dataJson = ((JSONObject) obj).optJSONObject("data");
				try {
                    // Credits are updated from any response that carries data.credits. A missing
                    // field or missing data object is caught and only printed.
                    AccountManager.setCredits(dataJson.getInt("credits"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
				
				// Statuses 200, 1003 and 1004 are all reported as Success and update the profile.
				// Only 200 saves the message with status 9, posts <uid>_MESSAGE_DATA_CHANGED and
				// updates the conversation. Status 601 is reported as InsufficientBalance.
				if (status == 200 || status == 1003 || status == 1004) {
					if (dataJson != null && userProfile.dispatchPayload(dataJson, PayloadType.LIKE_ACTIVE)) {
						new ProfileStore().saveProfile(userProfile);
					}
					if (status == 200) { //save DB
						msg.setStatus(9);
						msg.save();
						
						ArrayList<ChatMessage> msglist = new ArrayList<ChatMessage>();
						msglist.add(msg);
						MainApplication.eventBus.postWithData(msg.getUserId() + "_MESSAGE_DATA_CHANGED", msglist);
						
						ChatMessageSender.updateConversation(userProfile, msg, "");
					}
					reportResult("Success");

				} else if (status == 601) {
					reportResult("InsufficientBalance");
				} else {
					reportResult("Fail");
				}
				// The callback receives every status, including failing ones, after the analytics
				// event has been logged.
				if (callback != null) {
					callback.onResult(status);
				}
			}

			@Override
			public void onFail(int server_code, boolean isLocal, String errno) {
				// Cleared before the callback runs, for the same reason as in onSuccess.
				pendingRequest = null;
				if (callback != null) {
					callback.onFailure();
				}
				if (server_code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
					reportResult("Timeout");
				} else {
					reportResult("Fail");
				}
			}
		});
		// Configured and started only after the field is assigned, so the callbacks always find it
		// set before they clear it.
		pendingRequest.setDelay(15000);
		pendingRequest.start();
	}

	public boolean isLiked(String userid) {
		Boolean b = requestQueue.getLikeState(userid);
		if (b != null) {
			return b;
		} else {
			ContactLookup lookup = new ContactLookup();
			UserProfile user = lookup.findRecord(userid);
			// Without a pool answer, a user counts as liked only if the stored contact record has
			// a contributeItem with status CREATE. An unknown user is not liked.
			return user != null && user.contributeItem != null && user.contributeItem.status == ContactAction.CREATE;
		}
	}

	public void cancelPendingRequest() {
		if (pendingRequest != null) {
			pendingRequest.cancel();
			pendingRequest = null;
		}
	}

	public void unlike(final UserProfile userProfile) {
		// The request is only sent when isLiked is true; otherwise the call is just logged.
		if (isLiked(userProfile.uid)) {
			Logger.log("unlike");
			ApiRequest req = ApiRequests.revokeMessage(userProfile, new ResponseListener() {

				private void notifyUnlikeFailed() {
					postPersonaChanged(userProfile);
					Logger.log("unlike failed");
				}

				private void reportResult(String name) {
				}

				@Override
				public void onSuccess(Object obj) {
					JSONObject checkData = ((JSONObject) obj).optJSONObject("data");
					if (checkData != null && userProfile.dispatchPayload(checkData, PayloadType.LIKE_ACTIVE)) {
						new ProfileStore().saveProfile(userProfile);
						reportResult("Success");
						Logger.log("unlike success");
					} else {
						notifyUnlikeFailed();
						reportResult("Fail");
					}
				}

				@Override
				public void onFail(int server_code, boolean isLocal, String errno) {
					notifyUnlikeFailed();
					if (server_code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
						reportResult("Timeout");
					} else {
						reportResult("Fail");
					}
				}
			});
			req.setTag(String.valueOf(userProfile.uid) + "_unlike");
			requestQueue.submit(req);
		} else {
			Logger.log("already unlike");
		}
	}
	
	public boolean isRequestRunning() {
		// Covers only the like-plus request; queued like and unlike requests are not checked.
		return (pendingRequest != null && pendingRequest.getState() == RequestState.Running);
	}
}
