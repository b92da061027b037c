/*
 * Builds a page of up to 10 invite candidates. loadPage first moves users from cachedUsers into
 * loadedUsers. If the page is still short, it requests more from the API using a paging id kept in
 * login preferences, adds unseen users to the cache and calls itself again with the next
 * fetchIndex. It stops when the page is full, the remote refetch limit is reached, there is no
 * further page or the request fails. Each of those paths ends in deliver, which hands loadedUsers
 * to the listener. refresh restarts the page, while leftover cached users survive to fill the next
 * page.
 */
package com.galmelin.instamessage.free.friends;

import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.invite.InvitationTimer;
import com.tormerio.util.Logger;
import com.eltevia.network.RequestState;
import com.eltevia.network.ResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InviteLoader {
	private final InviteLoadListener listener;
	private ApiRequest request;
	/**
	 * Records whether the cache was empty at the last refresh; used only to label the short-page
	 * analytics event.
	 */
	private boolean memoryEmpty;
	private final String nextIdKey = "FriendsInviteNextID";
	private final String paramKey = "FriendsInviteParam";

	public InviteLoader(InviteLoadListener listener) {
		this.listener = listener;
	}

	final ArrayList loadedUsers = new ArrayList();
	final ArrayList cachedUsers = new ArrayList();
	final void loadPage(final int fetchIndex) {
		Logger.log("fetchIndex: " + fetchIndex);
		
		// Fill the page from the cache before requesting more users
		while(this.loadedUsers.size() < 10 && !this.cachedUsers.isEmpty()) {
			UserProfile user = (UserProfile) this.cachedUsers.remove(0);
			Logger.log("add: " + user.attributes.username);
			this.loadedUsers.add(user);
		}

		Logger.log("loadSize:" + this.loadedUsers.size() + " cacheSize:" + this.cachedUsers.size());
		if(this.loadedUsers.size() >= 10) {
			deliver();
			return;
		}
		
		// Cancels any earlier request still in flight before a new one may start.
		cancelRequest();
		
		Map<String, String> e = new HashMap<String, String>();
		// With the default limit of 1, fetchIndex 0 may fetch, and the recursive call with 1
		// delivers whatever was gathered.
		if(fetchIndex >= RemoteConfigReader.getInt("FriendsInviteSection", "RefetchTimes", 1)) {
		    deliver();
            e.put("isLimited", "YES");
            FlurryReporter.logEvent("Friend_InviteSection_Add_Refetch", e);
			return;
		}
		else {
			e.put("isLimited", "NO");
            FlurryReporter.logEvent("Friend_InviteSection_Add_Refetch", e);
		}
        
        String formerParam = AccountManager.getLoginPreferences().getString(this.paramKey, "");
        String param = RemoteConfigReader.getBoolean("FriendsInviteSection", "InviteMyFollowers", true) ? "followed-by" : "follows";
        // A changed request parameter invalidates the stored paging position
        if (!TextUtils.equals(formerParam, param)) {
            AccountManager.getLoginPreferences().edit().putString(this.paramKey, param).commit();
            if(!TextUtils.isEmpty(formerParam)) {
                AccountManager.getLoginPreferences().edit().putString(this.nextIdKey, "").commit();
            }
        }

        int count = RemoteConfigReader.getInt("FriendsInviteSection", "RequestListCountOnce", 10);

		String igmNextID = AccountManager.getLoginPreferences().getString(this.nextIdKey, "");
        // Fetches when a next page exists, or when nothing is loaded yet, even without an id; a
        // partly filled page with no next id is delivered as is.
        boolean needRequestMore = !TextUtils.isEmpty(igmNextID) || loadedUsers.size() <= 0;

        if(!needRequestMore) {
            deliver();
            return;
        }
        Logger.log("igmNextID:" + igmNextID);
		this.request = ApiRequests.getUserMedia(param, AccountManager.getInstagramId(), count, InvitationTimer.getIntervalMinutes(), igmNextID, new ResponseListener() {
			@Override
			public void onSuccess(Object _obj) {
				JSONObject rootObject = (JSONObject) _obj;

				if(!ApiRequest.isSuccessResponse(rootObject)) {
                    deliver();
					return;
				}

				String nextId = rootObject.optString("nextId", null);
				// A missing nextId is stored as null, which removes the key, so later reads return
				// "" and stop further paging.
				AccountManager.getLoginPreferences().edit().putString(InviteLoader.this.nextIdKey, nextId).commit();

				JSONArray jsonUsers = rootObject.optJSONArray("invitable_users");
				if (jsonUsers != null) {
					for (int i = 0; i < jsonUsers.length(); i++) {
						JSONObject jsonUser = jsonUsers.optJSONObject(i);
						if (jsonUser != null) {
							String id = jsonUser.optString("id");
                            if (TextUtils.isEmpty(id)) {
                                continue;
                            }
                            boolean alreadyLoaded = false;
                            // New users are checked against loadedUsers only, not against users
                            // already waiting in cachedUsers.
                            for (Object obj:loadedUsers) {
                                UserProfile loadedUser = ((UserProfile) obj);
                                if (loadedUser.attributes.uid.equals(id)) {
                                    alreadyLoaded = true;
                                    break;
                                }
                            }
                            if (!alreadyLoaded) {
                                UserProfile profile = new UserProfile();
                                profile.isFriend = false;
                                profile.parseUserObject(jsonUser);
                                cachedUsers.add(profile);
                            }
						}
					}
					Logger.log("cacheSize:" + cachedUsers.size() + " igmNextID:" + nextId);
					// Recursing moves the new cache into the page and may fetch again, bounded by
					// the refetch limit.
					loadPage(fetchIndex + 1);
				} else {
                    deliver();
				}
			}

			@Override
			public void onFail(int _errType,
					boolean _loginFail, String _errMsg) {
                deliver();
			}
		});
		this.request.start();
	}

	final void deliver() {
		// Only short pages are logged, and the type follows this order: MemoryEmpty first, then
		// FollowEmpty when no next id is stored, otherwise RefetchLimit.
		if(this.loadedUsers.size() < 10) {
            Map<String, String> e = new HashMap<String, String>();

            e.put("status", this.loadedUsers.isEmpty() ? "Hide" : "Show");
            if(this.memoryEmpty) {
                e.put("type", "MemoryEmpty");
            }
            else if(TextUtils.isEmpty(AccountManager.getLoginPreferences().getString(this.nextIdKey, ""))) {
                e.put("type", "FollowEmpty");
            }
            else {
                e.put("type", "RefetchLimit");
            }
            FlurryReporter.logEvent("Friend_InviteSection_Add_LessThan10", e);
		}
		// The listener receives the live loadedUsers list itself, which the next refresh clears.
		this.listener.onUsersLoaded(loadedUsers);
	}

	public boolean isRequesting() {
		// True only while the most recent request is running; a cancelled request is cleared to
		// null.
		return this.request != null && this.request.getState() == RequestState.Running;
	}

	public void refresh() {
		this.memoryEmpty = this.cachedUsers.isEmpty();
		this.loadedUsers.clear();
		loadPage(0);
	}

	public void cancelRequest() {
		if(this.request != null) {
			this.request.cancel();
			this.request = null;
		}
	}

}
