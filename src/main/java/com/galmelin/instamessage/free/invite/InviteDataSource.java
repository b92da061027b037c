/*
 * Builds the list of people the current user can invite and hands it to the controller's session.
 * There are two paths. The first is loadUids, which asks the server which friends from the host's
 * friend list can be invited, one window at a time. The second is loadStatus plus loadPage, which
 * checks whether the current user can send an invite and then fetches pages of invitable users
 * from the follows feed. Results gather in items until both the status and page flags are set,
 * then move to view.session. Every callback writes the controller's shared loading, pendingLoad,
 * offset and noMore state.
 */
package com.galmelin.instamessage.free.invite;

import android.text.TextUtils;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.eltevia.network.ResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InviteDataSource {
    /**
     * Both flags must be true before selectDefaults or showItems act, so the status reply and the
     * page reply can finish in either order.
     */
    boolean pageLoaded;
    boolean statusLoaded;
    /**
     * Holds the states loaded on the status and page path until showItems hands them to the
     * session. The uid path builds its own list instead.
     */
    ArrayList<InvitationState> items;
    InviteListController view;
    /**
     * uidRequest holds the sendInvite call from loadStatus, statusRequest the follows-feed call
     * from loadPage, and pageRequest the inviteUsers call from loadUids. While one is non-null,
     * its load method returns at once.
     */
    ApiRequest uidRequest;
    ApiRequest statusRequest;
    ApiRequest pageRequest;
    /**
     * Paging cursor for the follows feed. It is null before the first page and after a reply that
     * has no cursor.
     */
    String nextId;
    
    public InviteDataSource(InviteView session, InviteListController view) {
        this.pageLoaded = false;
        this.statusLoaded = false;
        this.items = new ArrayList<InvitationState>();
        this.view = view;
    }

    /**
     * Turns the server's invitable ids for the friends at indexes from to to into invitation
     * states. The current user's own entry starts selected, and its index becomes the position the
     * list scrolls to.
     */
    final void onUidsLoaded(ArrayList<String> ids, int from, int to) {
        ArrayList<UserProfile> friends = ((MainActivity) view.session.getHost()).getMainTabs().getFriendsPage().friendList;
        // An empty result means every friend in the window is already covered. The controller
        // shows the all-invited prompt and does not add rows.
        if (ids.isEmpty() && !friends.isEmpty()) {
            view.offset = to;
            view.loading = view.pendingLoad = false;
            view.showPrompt(R.string.invite_prompt_all_invited);
            return;
        }
        view.offset = to;
        int i = 0;
        int newSelected = -1;
        ArrayList<InvitationState> items = new ArrayList<InvitationState>();
        while (i < to - from) {
            int friend_index = from + i;
            InvitationState state = new InvitationState();
            state.profile = friends.get(friend_index);
            if (ids.contains(state.profile.attributes.uid)) {
                if (view.currentUser.attributes.uid.equals(state.profile.attributes.uid)) {
                    state.sent = true;
                    view.session.invitedCount++;
                    newSelected = items.size();
                } else {
                    state.sent = false;
                }
                items.add(state);
            } else {
                // Friends the server did not return get the current time as their sent time, so
                // InvitationTimer.isWithinInterval filters them out of the next loadUids window.
                InvitationTimer.recordSentTime(state.profile.attributes.uid, System.currentTimeMillis());
            }
            i++;
        }
        // On the first load, it selects a window of up to the select limit, centred on the current
        // user. With a limit of 10 and newSelected 3, start is -2, clamped to 0, and end is 10. If
        // only 6 items exist, end becomes 6 and start stays 0. With no match, newSelected is -1
        // and the window starts at 0.
        if (view.pendingLoad) {
            int selectCount = getSelectLimit();
            int start = newSelected - (selectCount / 2);
            if (start < 0) {
                start = 0;
            }
            int end = start + selectCount;
            if (end > items.size()) {
                end = items.size();
                start = end - selectCount;
                if (start < 0) {
                    start = 0;
                }
            }
            for (int j = start; j < end; j++) {
                if (!items.get(j).sent) {
                    items.get(j).sent = true;
                    view.session.invitedCount++;
                }
            }
        }
        view.loading = view.pendingLoad = false;
        boolean noMore = true;
        // More can be loaded only while friends remain past offset and the list is under maxItems.
        // For example, 60 shown plus 45 new reaches 105, which is over 100, so the footer hides.
        if (view.offset < friends.size() && view.session.items.size() + items.size() < view.maxItems) {
            noMore = false;
        }
        view.setNoMore(noMore);
        view.session.addItems(items);
        view.onDataLoaded(newSelected, true);
    }

    /**
     * Clears the guard so that a tap on the more button, shown here, can retry loadUids.
     */
    final void onUidsFailed() {
        pageRequest = null;
        view.loading = view.pendingLoad = false;
        view.showPrompt(R.string.invite_prompt_network);
        view.showMoreButton();
    }

    final void onStatusFailed() {
        uidRequest = null;
        // A failed or negative status still counts as loaded, so the page path is not blocked. The
        // no-friends prompt appears only for a user whose privacy or follows value is 0.
        statusLoaded = true;
        if (view.currentUser.privacy == 0 || view.currentUser.follows == 0) {
            view.showPrompt(R.string.invite_prompt_no_friends);
        }
        selectDefaults();
        showItems();
    }

    final void onPageFailed() {
        // Marks the page as loaded and stops paging. The network prompt replaces the list only
        // when nothing has been shown yet.
        pageLoaded = true;
        statusRequest = null;
        view.loading = view.pendingLoad = false;
        view.setNoMore(true);
        view.showMoreButton();
        if (view.session.items.isEmpty()) {
            view.showPrompt(R.string.invite_prompt_network);
        }
    }

    private int getSelectLimit() {
        // Number of rows selected by default, read from remote config with 10 as the fallback.
        return RemoteConfigReader.getInt("inviteCountSelectedDefault", 10);
    }

    final void selectDefaults() {
        if (!pageLoaded || !statusLoaded) {
            return;
        }
        int count = getSelectLimit();
        // Clamps to the rows present, so with a limit of 10 and 4 items, only indexes 0 to 3 are
        // selected. Rows already sent are not counted twice.
        if (count > items.size()) {
            count = items.size();
        }
        for (int i = 0; i < count; i++) {
            if (!items.get(i).sent) {
                items.get(i).sent = true;
                view.session.invitedCount++;
            }
        }
    }

    /**
     * Moves the buffered rows into the session and refreshes the list without scrolling. It does
     * nothing until both the status and page replies are in.
     */
    final void showItems() {
        if (!pageLoaded || !statusLoaded) {
            return;
        }
        view.session.addItems(items);
        // The shown items are handed over, so a later page adds only its own items.
        items.clear();
        view.onDataLoaded(-1, true);
    }

    void cancelRequests() {
        // Each field is nulled after cancel so that the matching load method's guard lets a new
        // request start.
        if (uidRequest != null) {
            uidRequest.cancel();
            uidRequest = null;
        }
        if (statusRequest != null) {
            statusRequest.cancel();
            statusRequest = null;
        }
        if (pageRequest != null) {
            pageRequest.cancel();
            pageRequest = null;
        }
    }

    public void loadUids() {
        // Only one uid request runs at a time. A second loadMore during the request does nothing.
        if (pageRequest != null) {
            return;
        }
        ArrayList<UserProfile> friends = ((MainActivity) view.session.getHost()).getMainTabs().getFriendsPage().friendList;
        if (friends.isEmpty()) {
            view.showPrompt(R.string.invite_prompt_no_friends);
            return;
        }
        int start;
        int end;
        
        // Finds the current user's position in the friend list, so the first window can be centred
        // on it.
        int index = 0;
        while (index < friends.size()) {
            if (view.currentUser.attributes.uid.equals(friends.get(index).attributes.uid)) {
                break;
            }
            index++;
        }
        // current user not among the friends: start from the beginning
        if (index >= friends.size()) {
            index = 0;
        }
        
        // The first window spans 50 friends on each side of the current user. For example, index
        // 120 of 300 gives 70 to 170. Later windows take the next 100 friends after offset, capped
        // at the list size.
        if (view.offset == 0) {
            start = Math.max(index - 50, 0);
            end = Math.min(index + 50, friends.size());
        } else {
            start = view.offset;
            end = Math.min(view.offset + 100, friends.size());
        }
        ArrayList<String> list = new ArrayList();
        int i = start;
        while (i < end) {
            String uid = friends.get(i).attributes.uid;
            // Friends invited within InvitationTimer's interval are skipped without a request.
            if (!InvitationTimer.isWithinInterval(uid)) {
                list.add(uid);
            }
            i++;
        }
        // If every friend in the window was recently invited, there is nothing to ask the server.
        // The empty list leads onUidsLoaded to the all-invited prompt.
        if (list.isEmpty()) {
            onUidsLoaded(list, start, end);
        } else {
            // The same list object is reused: the callback clears it and refills it with the uids
            // the server reports as invitable.
            final ArrayList<String> tempList = list;
            final int tempstart = start;
            final int tempend = end;
            pageRequest = ApiRequests.inviteUsers(list, InvitationTimer.getIntervalMinutes(), new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    pageRequest = null;
                    JSONObject json = (JSONObject) response;
                    if (!ApiRequest.isSuccessResponse(json)) {
                        onUidsFailed();
                    } else {
                        tempList.clear();
                        try {
                            JSONArray uids = json.getJSONArray("invitable_uids");
                            for (int i = 0; i < uids.length(); i += 1) {
                                tempList.add(uids.getString(i));
                            }
                        } catch (JSONException e) {
                            // keep the ids parsed so far
                        }
                        onUidsLoaded(tempList, tempstart, tempend);
                    }
                }

                @Override
                public void onFail(int code, boolean isNetworkProblem, String message) {
                    onUidsFailed();
                }

            });
            pageRequest.start();
        }
    }

    public void loadStatus() {
        if (uidRequest != null) {
            return;
        }
        // A current user who sent an invite within the interval skips the request and is treated
        // as unable to send.
        if (InvitationTimer.isWithinInterval(view.currentUser.attributes.uid)) {
            onStatusFailed();
        } else {
            statusLoaded = false;
            uidRequest = ApiRequests.sendInvite(view.currentUser.attributes.uid, InvitationTimer.getIntervalMinutes(), new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    boolean canSend;
                    uidRequest = null;
                    JSONObject json = (JSONObject) response;
                    if (!ApiRequest.isSuccessResponse(json)) {
                        onStatusFailed();
                    } else {
                        statusLoaded = true;
                        try {
                            canSend = json.getInt("inviteAvaliable") != 0;
                        } catch (JSONException e) {
                            onStatusFailed();
                            return;
                        }
                        if (canSend) {
                            InvitationState state = new InvitationState();
                            state.profile = view.currentUser;
                            state.sent = true;
                            // Placed first and already marked sent, so the selectDefaults window
                            // covers it without counting it a second time.
                            items.add(0, state);
                            view.session.invitedCount++;
                            selectDefaults();
                            showItems();
                        } else {
                            // When the server refuses, its lastInvitedTime, or now if that field
                            // is missing, is recorded so the next loadStatus call skips the
                            // request.
                            onStatusFailed();
                            long time;
                            try {
                                time = json.getLong("lastInvitedTime");
                            } catch (Exception e2) {
                                time = System.currentTimeMillis();
                            }
                            InvitationTimer.recordSentTime(view.currentUser.attributes.uid, time);
                        }
                    }
                }

                @Override
                public void onFail(int code, boolean isNetworkProblem, String message) {
                    onStatusFailed();
                }

            });
            uidRequest.start();
        }
    }

    public void loadPage() {
        if (statusRequest != null) {
            return;
        } else if (view.currentUser.follows == 0) {
            pageLoaded = true;
        } else if (view.currentUser.privacy == 0) {
            onPageFailed();
        } else {
            pageLoaded = false;
            statusRequest = ApiRequests.getFollowsFeedWithInterval(view.currentUser.attributes.uid, 50, InvitationTimer.getIntervalMinutes(), nextId, new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    statusRequest = null;
                    JSONObject json = (JSONObject) response;
                    if (!ApiRequest.isSuccessResponse(json)) {
                        onPageFailed();
                    } else {
                        try {
                            // If the reply has no nextId, the cursor becomes null, and setNoMore
                            // below receives true through TextUtils.isEmpty.
                            nextId = json.getString("nextId");
                        } catch (Exception e) {
                            nextId = null;
                        }
                        try {
                            JSONArray users = json.getJSONArray("invitable_users");
                            for (int i = 0; i < users.length(); i += 1) {
                                JSONObject object = users.getJSONObject(i);
                                UserProfile profile = new UserProfile();
                                profile.isFriend = false;
                                profile.parseUserObject(object);
                                InvitationState state = new InvitationState();
                                state.profile = profile;
                                state.sent = false;
                                items.add(state);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pageLoaded = true;
                        // Rows are selected by default only on the first page. Later pages arrive
                        // unselected.
                        if (view.pendingLoad) {
                            selectDefaults();
                        }
                        view.loading = view.pendingLoad = false;
                        view.setNoMore(TextUtils.isEmpty(nextId));
                        if (items.isEmpty()) {
                            view.showPrompt(R.string.invite_prompt_all_invited);
                        } else {
                            showItems();
                        }
                        
                    }
                }

                @Override
                public void onFail(int code, boolean isNetworkProblem, String message) {
                    onPageFailed();
                }

            });
            statusRequest.start();
        }
    }
}
