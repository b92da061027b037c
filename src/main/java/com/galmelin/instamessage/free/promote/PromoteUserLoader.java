/*
 * Gathers user ids for the promote feature from two sources: recommended users from a token feed,
 * and followers cached in the follow database. loadPromoteUsers starts the recommend request and
 * then, depending on whether cached promote followers exist, either asks the server which cached
 * ones are still invitable and prunes the rest, or fetches the next page of invitable followers
 * into the database. collectPromoteUsers later merges both sources into one map keyed by uid. Each
 * pending request is held in a field that its callback clears, so cancelRequests stops only the
 * requests still running.
 */
package com.galmelin.instamessage.free.promote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.CountCallback;
import com.galmelin.instamessage.free.data.cache.FollowDatabase;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.follow.FollowUserList;
import com.galmelin.instamessage.free.invite.InvitationTimer;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ResponseListener;

public class PromoteUserLoader
{
    /**
     * Recommended users by uid, filled from the token feed response and merged by
     * collectPromoteUsers; nothing here clears it, so entries accumulate across loads.
     */
    HashMap<String, String> recommendUsers = new HashMap<String, String>();
    ApiRequest followersRequest;
    ApiRequest recommendRequest;
    ApiRequest inviteRequest;
    /**
     * Sizes recorded by collectPromoteUsers: the followers loaded from the database, and the
     * recommended users.
     */
    int followerCount;
    int recommendUserCount;
    
    /**
     * Remote-config value, default 5, passed to loadPromoteFollowers by collectPromoteUsers.
     */
    final int igmUserCount = RemoteConfigReader.getInt("PromoteMeAtIGMUserCount", 5);
    
    /**
     * Fetches the configured number of recommended users, default 5, and a count of 0 or less
     * skips the request. Entries lacking a uid or username are skipped, and a response without
     * data is ignored.
     */
    private void loadRecommendUsers() {
        final int count = RemoteConfigReader.getInt("PromoteMeAtIhsRecommendCount", 5);
        if (count > 0) {
            this.recommendRequest = ApiRequests.getTokenFeed(count, new ResponseListener() {
                @Override
                public void onFail(final int n, final boolean b, final String s) {
                    PromoteUserLoader.this.recommendRequest = null;
                }
                
                @Override
                public void onSuccess(final Object o) {
                    PromoteUserLoader.this.recommendRequest = null;
                    final JSONObject jsonObject = (JSONObject)o;
                    if (ApiRequest.isSuccessResponse(jsonObject)) {
                        JSONArray jsonArray;
                        try {
                            jsonArray = jsonObject.getJSONArray("data");
                        }
                        catch (JSONException ex) {
                            return;
                        }
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            try {
                                final JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                final String string = jsonObject2.getString("uid");
                                final String string2 = jsonObject2.getString("username");
                                PromoteUserLoader.this.recommendUsers.put(string, string2);
                            }
                            catch (JSONException ex2) {
                                continue;
                            }
                        }
                    }
                }
            });
            this.recommendRequest.start();
        }
    }
    
    /**
     * The follower paging cursor is kept in preferences named after the current Instagram id, so
     * each account pages separately; when unset it reads as "".
     */
    public String getNextId() {
        return MainApplication.getInstance().getSharedPreferences(AccountManager.getInstagramId(), 0).getString("PromoteAtFollowersNextId", "");
    }
    
    public void setNextId(final String s) {
        MainApplication.getInstance().getSharedPreferences(AccountManager.getInstagramId(), 0).edit().putString("PromoteAtFollowersNextId", s).commit();
    }
    
    /**
     * Starts the recommend request, then one of two follower requests depending on whether the
     * database already holds promote followers; without a database only the recommend request
     * runs.
     */
    void loadPromoteUsers() {
        this.loadRecommendUsers();
        final FollowDatabase instance = FollowDatabase.getInstance();
        if (instance == null) {
            return;
        }
        // Cached followers exist, so all their ids go to the invite endpoint. The server returns
        // the ids still invitable; removing those from map leaves the rest, which are then deleted
        // from the database. Example: cached {a, b, c} with invitable [a, c] deletes only b.
        if (instance.getCount("FollowersPromoteData") != 0) {
            final ArrayList<String> list = new ArrayList<String>();
            final HashMap<String, String> map = new HashMap<String, String>();
            instance.loadPromoteFollowers(map, -1, null);
            for (final Map.Entry<String, String> entry : map.entrySet()) {
                list.add(entry.getKey());
            }
            this.inviteRequest = ApiRequests.inviteUsers(list, InvitationTimer.getIntervalMinutes(), new ResponseListener() {
                @Override
                public void onFail(final int n, final boolean b, final String s) {
                    PromoteUserLoader.this.inviteRequest = null;
                }
                
                @Override
                public void onSuccess(final Object o) {
                    PromoteUserLoader.this.inviteRequest = null;
                    final JSONObject jsonObject = (JSONObject)o;
                    if (ApiRequest.isSuccessResponse(jsonObject)) {
                        try {
                            final JSONArray jsonArray = jsonObject.getJSONArray("invitable_uids");
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                map.remove(jsonArray.getString(i));
                            }
                        }
                        catch (JSONException ex) {}
                        instance.removePromoteFollowers(map, null, null);
                    }
                }
            });
            this.inviteRequest.start();
        }
        else {
            // No cached followers, so this requests followers with 100 and the stored cursor,
            // keeps the invitable ones in the database and advances the cursor.
            this.followersRequest = ApiRequests.getFollowedByFeedWithInterval(AccountManager.getInstagramId(), 100, InvitationTimer.getIntervalMinutes(), this.getNextId(), new ResponseListener() {
                @Override
                public void onFail(final int n, final boolean b, final String s) {
                    PromoteUserLoader.this.followersRequest = null;
                }
                
                @Override
                public void onSuccess(final Object o) {
                    final JSONObject jsonObject = (JSONObject)o;
                    if (!ApiRequest.isSuccessResponse(jsonObject)) {
                        PromoteUserLoader.this.followersRequest = null;
                        return;
                    }
                    final FollowUserList followUserList = new FollowUserList();
                    try {
                        followUserList.nextId = jsonObject.getString("nextId");
                    }
                    catch (Exception ex) {
                        // With no nextId in the response it stays null, and setNextId then stores
                        // null, which SharedPreferences treats as removal, so getNextId returns ""
                        // next time.
                        followUserList.nextId = null;
                    }
                    try {
                        final JSONArray jsonArray = jsonObject.getJSONArray("invitable_users");
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            final JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                            final UserProfile userProfile = new UserProfile();
                            userProfile.isFriend = false;
                            userProfile.parseUserObject(jsonObject2);
                            followUserList.add(userProfile);
                        }
                        // The request field stays set until the database save completes, so
                        // cancelRequests can still reach it, and the cursor advances only once the
                        // page is stored.
                        instance.savePromoteFollowers(followUserList, new CountCallback() {
                            @Override
                            public void onComplete(final long n) {
                                PromoteUserLoader.this.followersRequest = null;
                                PromoteUserLoader.this.setNextId(followUserList.nextId);
                                followUserList.clear();
                            }
                        });
                    }
                    catch (JSONException ex2) {
                        // A malformed user list drops the whole page without moving the cursor.
                        PromoteUserLoader.this.followersRequest = null;
                    }
                }
            });
            this.followersRequest.start();
        }
    }
    
    /**
     * Cancels whichever requests are still pending; callbacks clear their fields on completion, so
     * finished requests are skipped.
     */
    void cancelRequests() {
        if (this.followersRequest != null) {
            this.followersRequest.cancel();
            this.followersRequest = null;
        }
        if (this.inviteRequest != null) {
            this.inviteRequest.cancel();
            this.inviteRequest = null;
        }
        if (this.recommendRequest != null) {
            this.recommendRequest.cancel();
            this.recommendRequest = null;
        }
    }
    
    /**
     * Loads cached followers with igmUserCount and recommendUsers as arguments and records both
     * counts before merging. It then adds the recommended users, which replace a follower under
     * the same uid. Example: 3 followers and 2 recommended, one sharing a uid, give followerCount
     * 3, recommendUserCount 2 and a map of 4.
     */
    Map collectPromoteUsers() {
        final HashMap<String, String> users = new HashMap<String, String>();
        final FollowDatabase instance = FollowDatabase.getInstance();
        if (instance != null) {
            instance.loadPromoteFollowers(users, this.igmUserCount, this.recommendUsers);
        }
        this.followerCount = users.size();
        this.recommendUserCount = this.recommendUsers.size();
        for (final Map.Entry<String, String> entry : this.recommendUsers.entrySet()) {
            users.put(entry.getKey(), entry.getValue());
        }
        return users;
    }
}
