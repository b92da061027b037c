/*
 * Shows the user's friends as an expandable list with an invite-suggestions header, and keeps that
 * list in step with the server and the local user database. The list adapter shows group 1 rows
 * from friendList (registered friends, first loaded from the database) and group 2 rows from
 * pageFriends (follows not on the app, fetched a page at a time). onReady drives a reload:
 * disableAddFriends restarts the contact sync that fills inviteSuggestions, loadFriendsPage
 * fetches the follows feed, and startRefresh re-reads cached users. Each request field is null
 * when idle, and updateLoadingState turns those fields into the refresh spinner. Premium or badge
 * changes arrive as PERSONA_INFO_CHANGED bus events, which move the affected friends within
 * friendList. onCreate must run before anything reaches showRefreshing, because the refresh views
 * are only looked up there.
 */
package com.galmelin.instamessage.free.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTab;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.invite.AddFriendsInviteView;
import com.galmelin.instamessage.free.base.BaseScreen;
import com.galmelin.instamessage.free.view.HorizontalListView;
import com.galmelin.instamessage.free.view.PanelListAdapter;
import com.eltevia.events.MainApplication;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.network.FileDownloadRequest;
import com.eltevia.network.RequestState;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.ViewWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Screen object that owns the friend lists, the list views built around them and the in-flight
 * network requests that fill them.
 */
public class FriendsTab extends BaseScreen {
    /**
     * Number of group 1 rows shown before the "see all" row; comes from remote config with a
     * default of 10, and is fixed for the screen's lifetime.
     */
    final int seeAllLimit;
    /**
     * Registered friends backing group 1; filled from the database, merged in place by page loads
     * and reordered by PERSONA_INFO_CHANGED events.
     */
    public InviteUserList friendList;
    ExpandableListView friendsListView;
    HorizontalListView inviteList;
    public ArrayList inviteSuggestions;
    public FriendsListAdapter listAdapter;
    /**
     * Follows who are not registered, backing group 2; replaced by a first-page load and appended
     * to by each load-more.
     */
    public ArrayList pageFriends;
    /**
     * View wrappers released in destroy, together with the views the invite adapter created.
     */
    ArrayList cachedInvites;
    View loadMoreFooter;
    /**
     * While non-null, this request blocks load-more and keeps the refresh spinner showing;
     * cancelTasks cancels it and sets it back to null.
     */
    ApiRequest contactsTask;
    RelativeLayout addFriendsButton;
    View inviteHeader;
    PanelListAdapter inviteAdapter;
    /**
     * While true, group 1 is cut off at seeAllLimit with a "see all" row; tapping that row clears
     * it, and onReady sets it again.
     */
    boolean showSeeAll;
    /**
     * Non-null exactly while a follows-feed page request is in flight; loadFriendsPage starts
     * nothing while it is set, and both response paths clear it.
     */
    ApiRequest pageLoadTask;
    ApiRequest initTask;
    boolean inviteLoaded;
    /**
     * Cursor for the next follows page, taken from the unregistered list's nextId; while it is
     * empty, scrolling never asks for more.
     */
    String nextCursor;
    private NetworkRequestQueue imageLoader;
    private ProgressBar loadMoreProgress;
    private ApiRequest suggestTask;
    private TextView addInviteText;
    /**
     * True when the current page request is a load-more; updateLoadingState then leaves the nav
     * spinner alone because the footer progress bar shows instead.
     */
    private boolean loadingMore;
    /**
     * elapsedRealtime of the last onReady; 0 means the screen has never loaded, which
     * refreshIfStale treats as stale.
     */
    private long lastRefreshTime;
    private ApiRequest refreshTask;
    private ProgressBar refreshProgress;
    private ImageView refreshIcon;
    /**
     * Loads invite suggestions; its listener copies them into inviteSuggestions and re-enables the
     * add-friends button.
     */
    private final InviteLoader contactSync;

    public FriendsTab(Context context) {
        super(context, R.layout.friends);
        this.imageLoader = new NetworkRequestQueue(10);
        this.friendList = new InviteUserList();
        this.pageFriends = new ArrayList();
        this.inviteSuggestions = new ArrayList();
        this.cachedInvites = new ArrayList();
        this.seeAllLimit = RemoteConfigReader.getInt("FriendContactSeeAllLimit", 10);
        this.showSeeAll = true;
        this.inviteLoaded = false;
        View view = getRootView();
        setTag("FriendChat");
        imageLoader = new NetworkRequestQueue(10);
        listAdapter = new FriendsListAdapter(this);
        friendsListView = (ExpandableListView) view.findViewById(R.id.lv_friends);
        LayoutInflater inflater = getHost().getLayoutInflater();
        loadMoreFooter = inflater.inflate(R.layout.friends_loadmore, null);
        loadMoreProgress = (ProgressBar) loadMoreFooter.findViewById(R.id.progress_loadmore);
        inviteHeader = inflater.inflate(R.layout.friends_invite_new, null);
        inviteList = (HorizontalListView) inviteHeader.findViewById(R.id.lv_invite_friends);
        addFriendsButton = (RelativeLayout) inviteHeader.findViewById(R.id.rl_add_friends);
        addInviteText = (TextView) inviteHeader.findViewById(R.id.tv_friend_list_addInvite);
        // German and French get 12dip text and every other language 14dip.
        String language = Locale.getDefault().getLanguage();
        if (TextUtils.equals(language, "de") || TextUtils.equals(language, "fr")) {
            addInviteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);
        } else {
            addInviteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F);
        }

        inviteAdapter = new PanelListAdapter(this, inviteSuggestions, FriendsInviteItemView.class);
        inviteList.setAdapter(inviteAdapter);
        // Tapping any suggestion opens the same add-friends screen as the button.
        inviteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                openAddFriendsInvite();
            }
        });

        addFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddFriendsInvite();
            }
        });

        // On older Android versions a footer must be added before setAdapter, so this order
        // matters.
        friendsListView.addFooterView(loadMoreFooter);
        friendsListView.setAdapter(listAdapter);
        // All three groups start expanded and the expand/collapse arrow is hidden.
        friendsListView.setGroupIndicator(null);
        friendsListView.expandGroup(0);
        friendsListView.expandGroup(1);
        friendsListView.expandGroup(2);
        friendsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Taps that come too quickly after the last one are consumed and ignored.
                if (CommonUtils.isRapidCall()) {
                    return true;
                }
                // Only group 1 and group 2 children react to taps; group 0 taps are consumed with
                // no action.
                if (groupPosition == 1 || groupPosition == 2) {
                    // The see-all row turns off the cap, and the adapter refresh then shows the
                    // whole friend list.
                    if (isSeeAllRow(groupPosition, childPosition)) {
                        showSeeAll = false;
                        FlurryReporter.endEvent("FriendList_SeeAll_Clicked");
                        listAdapter.notifyDataSetChanged();
                    } else {
                        final UserProfile profile = getFriendAt(groupPosition, childPosition);
                        // Opening a new friend clears the flag, asks the tab bar to recount its
                        // badge (see getNewFriendCount) and writes the cleared flag to the
                        // database so it survives a reload.
                        if (profile.isNewFriend) {
                            profile.isNewFriend = false;
                            MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.FRIENDS);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("userID", profile.attributes.uid);
                            contentValues.put("isNewFriend", profile.isNewFriend);
                            UserDatabase.getInstance().saveUserData(contentValues);
                        }
                        openProfile(profile, "Friends");
                    }
                }
                return true;
            }
        });
        // Runs before the default toggle, so an expanded group 1 is about to collapse: the footer
        // is hidden then and shown again on expand. Returning false lets the list perform the
        // toggle.
        friendsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (groupPosition == 1) {
                    if (parent.isGroupExpanded(1)) {
                        loadMoreFooter.setVisibility(View.GONE);
                    } else {
                        loadMoreFooter.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });
        friendsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state except idle also checks whether more should be loaded.
                if (scrollState != SCROLL_STATE_IDLE)
                    maybeLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                maybeLoadMore();
            }

            // Loads the next page only when no request is running, a cursor exists and the last
            // row is visible. For example, with 51 list items (footer included), a last visible
            // position of 50 triggers loadFriendsPage(true).
            private void maybeLoadMore() {
                if (initTask == null &&
                        contactsTask == null &&
                        pageLoadTask == null &&
                        !TextUtils.isEmpty(nextCursor) &&
                        friendsListView.getLastVisiblePosition() >= friendsListView.getCount() - 1) {
                    FlurryReporter.endEvent("FriendsTab_SeeMore_Clicked");
                    loadFriendsPage(true);
                }
            }
        });

        // Runs when the contact sync delivers suggestions; it undoes the disabled state set by
        // disableAddFriends and replaces the suggestions.
        contactSync = new InviteLoader(new InviteLoadListener() {
            @Override
            public void onUsersLoaded(ArrayList invites) {
                updateLoadingState();
                addFriendsButton.setFocusable(true);
                addFriendsButton.setClickable(true);
                // The background is cleared first and then set to the selector, replacing the
                // friends_add_disabled drawable.
                addFriendsButton.setBackgroundResource(0);
                addFriendsButton.setBackgroundResource(R.drawable.selector_invite_friends);
                inviteLoaded = true;
                inviteSuggestions.clear();
                inviteSuggestions.addAll(invites);

                // Starts picture downloads for the suggestions before the adapter refresh draws
                // them.
                Iterator iterator = inviteSuggestions.iterator();
                while (iterator.hasNext()) {
                    UserProfile freind2 = (UserProfile) iterator.next();
                    preloadImage(freind2.attributes.profilePicture);
                }
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only one refresh runs at a time; a request that has ended in any state other than Running is
     * replaced. The request asks for the ids returned by listUserIdsToRefresh.
     */
    private void startRefresh() {
        if (refreshTask == null || refreshTask.getState() != RequestState.Running) {
            refreshTask = ApiRequests.getUsersInfo(UserDatabase.getInstance().listUserIdsToRefresh(), new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    // A non-success body goes through onFail, so the spinner state is still
                    // updated.
                    if (!ApiRequest.isSuccessResponse((JSONObject) response)) {
                        onFail(-1, true, null);
                        return;
                    }

                    JSONArray users;
                    try {
                        // A response without a users array is handled like an empty one.
                        users = ((JSONObject) response).getJSONArray("users");
                    } catch (JSONException e) {
                        users = new JSONArray();
                        e.printStackTrace();
                    }

                    List<UserProfile> changedProfiles = new ArrayList<UserProfile>();
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject jUser;
                        String userId;
                        try {
                            jUser = users.getJSONObject(i);
                            userId = jUser.getString("uid");
                        } catch (JSONException e) {
                            // Entries without a readable uid are skipped.
                            continue;
                        }
                        final Cursor userCursor = UserDatabase.getInstance().getUserCursor(userId);
                        // A null cursor stops the loop, so later users in the response are not
                        // saved, while rows saved earlier stay saved.
                        if (userCursor == null) {
                            break;
                        }

                        // The stored row is loaded and the JSON laid over it, so fields missing
                        // from the response keep their cached values; premium status is compared
                        // before and after to spot changes.
                        UserProfile oldUser = new UserProfile();
                        oldUser.loadFromCursor(userCursor);
                        userCursor.close();

                        boolean alreadyPremium = oldUser.isPremium();
                        oldUser.parseFromJson(jUser);
                        if (alreadyPremium != oldUser.isPremium()) {
                            changedProfiles.add(oldUser);
                        }

                        // Writes the merged profile back, keyed by userID.
                        ContentValues values = new ContentValues();
                        values.put("userID", oldUser.attributes.uid);
                        values.put("username", oldUser.attributes.username);
                        values.put("fullname", oldUser.attributes.firstName);
                        values.put("profileURL", oldUser.attributes.profilePicture);
                        values.put("profileBadge", Integer.valueOf(oldUser.profileBadge));
                        values.put("audioLength", Float.valueOf(oldUser.audioLength));
                        values.put("audioURL", oldUser.audioSignatureUrl);
                        UserDatabase.getInstance().saveUserData(values);
                    }

                    // Listeners are told only when at least one user's premium status flipped.
                    if (changedProfiles.size() > 0) {
                        MainApplication.eventBus.postWithData("PERSONA_INFO_CHANGED", changedProfiles);
                    }
                    updateLoadingState();
                }

                @Override
                public void onFail(int errorCode, boolean hasError, String errorMessage) {
                    updateLoadingState();
                }
            });
            refreshTask.start();
            updateLoadingState();
        }
    }

    /**
     * Called after pageLoadTask has been cleared, so updateLoadingState sees the page request as
     * finished.
     */
    final void onLoadFinished() {
        loadMoreProgress.setVisibility(View.GONE);
        updateLoadingState();
        listAdapter.notifyDataSetChanged();
    }

    final void onLoadFailed() {
        loadMoreProgress.setVisibility(View.GONE);
        updateLoadingState();
    }

    /**
     * Gathers every view wrapper this screen must release: cachedInvites plus the views the invite
     * adapter created.
     */
    private ArrayList collectInvites() {
        ArrayList invites = new ArrayList();
        invites.addAll(cachedInvites);
        invites.addAll(inviteAdapter.getCreatedItems());
        return invites;
    }

    /**
     * Cancels the contact sync and the three list requests, setting each field back to null so the
     * load gates open again; refreshTask is not touched here.
     */
    final void cancelTasks() {
        contactSync.cancelRequest();
        if (initTask != null) {
            initTask.cancel();
            initTask = null;
        }
        if (contactsTask != null) {
            contactsTask.cancel();
            contactsTask = null;
        }
        if (pageLoadTask != null) {
            pageLoadTask.cancel();
            pageLoadTask = null;
        }
    }

    /**
     * A page request only counts as loading when it is not a load-more, and refreshTask counts
     * only while its state is Running.
     */
    final void updateLoadingState() {
        boolean loading = initTask != null ||
                contactsTask != null ||
                contactSync.isRequesting() ||
                (pageLoadTask != null && !loadingMore);
        loading = loading || (refreshTask != null && refreshTask.getState() == RequestState.Running);
        showRefreshing(loading);
    }

    /**
     * Queues a download of the picture on this screen's shared image queue; the result is not read
     * here.
     */
    private void preloadImage(String url) {
        imageLoader.submit(FileDownloadRequest.create(url, null));
    }

    /**
     * Maps an adapter position to a profile: group 1 reads friendList, group 2 reads pageFriends,
     * and any other group gives null. pos must be within that list.
     */
    UserProfile getFriendAt(int section, int pos) {
        if (section == 1) {
            return (UserProfile) friendList.get(pos);
        }
        if (section == 2) {
            return (UserProfile) pageFriends.get(pos);
        }
        return null;
    }

    /**
     * With the default limit of 10, the row at index 10 (the eleventh) is the see-all row while
     * showSeeAll is true.
     */
    boolean isSeeAllRow(int section, int pos) {
        return showSeeAll && section == 1 && pos == seeAllLimit;
    }

    /**
     * Does nothing while a page request is in flight. A first-page load sends no cursor and a
     * load-more sends nextCursor; each page asks for 100 entries.
     */
    private void loadFriendsPage(final boolean isLoadingMore) {
        if (pageLoadTask == null) {
            loadingMore = isLoadingMore;
            pageLoadTask = ApiRequests.getFollowsFeed(AccountManager.getInstagramId(), 100, isLoadingMore ? nextCursor : null, new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    if (!ApiRequest.isSuccessResponse((JSONObject) response)) {
                        onFail(-1, true, null);
                        return;
                    }
                    UserDatabase database = UserDatabase.getInstance();
                    if (database == null) {
                        return;
                    }
                    InviteUserList friends = new InviteUserList();
                    InviteUserList moreFriends = new InviteUserList();
                    // The same response is parsed twice: registered users into friends and
                    // unregistered ones into moreFriends, whose nextId becomes the next cursor.
                    friends.loadRegistered((JSONObject) response);
                    moreFriends.loadUnregistered((JSONObject) response);
                    nextCursor = moreFriends.nextId;
                    for (UserProfile user : (Iterable<UserProfile>) friends) {
                        preloadImage(user.attributes.profilePicture);
                    }
                    for (UserProfile user : (Iterable<UserProfile>) moreFriends) {
                        preloadImage(user.attributes.profilePicture);
                    }
                    // The size is read once, so incoming friends are compared only with friends
                    // that were in the list before this page.
                    int size = friendList.size();
                    List<UserProfile> changedFriends = new ArrayList<UserProfile>();

                    Iterator iterator = friends.iterator();
                    while (iterator.hasNext()) {
                        boolean needRefresh = true;
                        UserProfile friend = (UserProfile) iterator.next();
                        // Friends from this feed are marked as friends and as belonging to the
                        // app's group; that flag is also stored below.
                        friend.isFriend = true;
                        friend.isInstaMsgGroup = true;
                        int i = 0;
                        for (; i < size; i++) {
                            UserProfile oldFriend = (UserProfile) friendList.get(i);
                            if (TextUtils.equals(oldFriend.attributes.uid, friend.attributes.uid)) {
                                needRefresh = false;
                                // A matching uid with a changed username, name, picture or badge
                                // updates the existing object in place, so adapter rows keep the
                                // same instance; unchanged matches are neither saved nor reported.
                                if (!TextUtils.equals(friend.attributes.username, oldFriend.attributes.username)
                                        || !TextUtils.equals(friend.attributes.firstName, oldFriend.attributes.firstName)
                                        || !TextUtils.equals(friend.attributes.profilePicture, oldFriend.attributes.profilePicture)
                                        || friend.profileBadge != oldFriend.profileBadge) {
                                    oldFriend.attributes.username = friend.attributes.username;
                                    oldFriend.attributes.firstName = friend.attributes.firstName;
                                    oldFriend.attributes.profilePicture = friend.attributes.profilePicture;
                                    oldFriend.profileBadge = friend.profileBadge;
                                    needRefresh = true;
                                }
                                break;
                            }
                        }
                        // Not yet in the list: append it as a new friend
                        if (i == size) {
                            friendList.add(friend);
                            needRefresh = true;
                        }

                        // Both newly added and updated friends are reported to the
                        // PERSONA_INFO_CHANGED handler.
                        if (needRefresh) {
                            changedFriends.add(friend);
                        }
                        if (needRefresh) {
                            ContentValues values = new ContentValues();
                            values.put("userID", friend.attributes.uid);
                            values.put("username", friend.attributes.username);
                            values.put("fullname", friend.attributes.firstName);
                            values.put("profileURL", friend.attributes.profilePicture);
                            values.put("instaMsgGroup", friend.isInstaMsgGroup);
                            values.put("profileBadge", Integer.valueOf(friend.profileBadge));
                            database.saveUserData(values);
                        }
                    }

                    // Posted even when the list is empty. The handler takes a newly appended
                    // friend out of the list and puts it back at its sorted position.
                    MainApplication.eventBus.postWithData("PERSONA_INFO_CHANGED", changedFriends);
                    // A first-page load replaces the unregistered list and a load-more appends to
                    // it.
                    if (!isLoadingMore) {
                        pageFriends.clear();
                    }
                    pageFriends.addAll(moreFriends);
                    // Cleared before onLoadFinished so the spinner and the load-more gate see that
                    // no request is running.
                    pageLoadTask = null;
                    onLoadFinished();
                }

                @Override
                public void onFail(int errorCode, boolean hasError, String errorMessage) {
                    pageLoadTask = null;
                    onLoadFailed();
                }
            });
            pageLoadTask.start();
            // Only a load-more shows the footer progress bar; a first-page load uses the nav
            // spinner.
            if (isLoadingMore) {
                loadMoreProgress.setVisibility(View.VISIBLE);
            }
            updateLoadingState();
        }
    }

    /**
     * Shows either the spinner or the refresh icon, never both; INVISIBLE keeps the space the
     * hidden view takes up.
     */
    private void showRefreshing(boolean isRefreshing) {
        refreshProgress.setVisibility(isRefreshing ? View.VISIBLE : View.INVISIBLE);
        refreshIcon.setVisibility(!isRefreshing ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The interval is in seconds and converted to milliseconds: a value of 300 reloads once 300000
     * ms have passed, and the default 0 reloads on every check.
     */
    final void refreshIfStale() {
        if (lastRefreshTime <= 0L ||
                SystemClock.elapsedRealtime() - lastRefreshTime >= RemoteConfigReader.getInt("FriendsInviteSection", "AppOpenRefreshTimeInterval", 0) * 1000)
            onReady();
    }

    /**
     * The context must be the MainActivity. The logged count comes from the friends page held by
     * the tab controller.
     */
    void openAddFriendsInvite() {
        MainActivity mainActivity = (MainActivity) getContext();
        MainTabsController tabControl = mainActivity.getMainTabs();
        AddFriendsInviteView view = new AddFriendsInviteView(getContext());
        tabControl.presentOnTopNoAnim(view);
        Map value = new HashMap();
        value.put("count", String.valueOf(tabControl.getFriendsPage().inviteSuggestions.size()));
        FlurryReporter.logEvent("Friend_InviteSection_Add_Clicked", value);
    }

    @Override
    public String getTag() {
        return "friend";
    }

    /**
     * Adds the refresh button to the title bar, shows the database copy of the friend list, starts
     * a full reload and subscribes to bus events.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        findHolder().setTitle(getContext().getString(R.string.tab_friends));
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.friends_nav_refresh, null);
        findHolder().addRightView(view);
        refreshIcon = (ImageView) view.findViewById(R.id.iv_refresh_friends);
        refreshProgress = (ProgressBar) view.findViewById(R.id.progressbar_refresh_friends);
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            // Cancelling first clears pageLoadTask, so the following onReady can start a fresh
            // page load instead of being skipped.
            public void onClick(View v) {
                FriendsTab.this.cancelTasks();
                FriendsTab.this.onReady();
                FlurryReporter.endEvent("FriendsTab_UpdateButton_Clicked");
            }
        });
        reloadFriendList();
        onReady();
        // Returning to the foreground reloads only when the remote-config interval has passed.
        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND", new Observer() {
            public void update(Observable observable, Object data) {
                refreshIfStale();
            }
        });
        // After an invite is sent, the add-friends button is disabled again and the suggestions
        // are reloaded.
        MainApplication.eventBus.register(this, "INVITE_DONE".toString(), new Observer() {
            public void update(Observable observable, Object data) {
                disableAddFriends();
            }
        });
        // For each changed profile, the friend with the same uid takes its badge and is pulled
        // out. It is then put back before the first friend it should precede: premium before
        // non-premium, then by username ascending. For example, premium "bob" goes into [premium
        // "carl", "al"] at index 0.
        MainApplication.eventBus.register(this, "PERSONA_INFO_CHANGED", new Observer() {
            public void update(Observable observable, Object data) {
                List<UserProfile> changedProfiles = (List<UserProfile>) data;
                List<UserProfile> regroupedFriends = new ArrayList<UserProfile>();
                for (UserProfile changedProfile : changedProfiles) {
                    for (UserProfile oldFriend : (Iterable<UserProfile>) friendList) {
                        if (oldFriend.attributes.uid.equals(changedProfile.attributes.uid)) {
                            oldFriend.profileBadge = changedProfile.profileBadge;
                            regroupedFriends.add(oldFriend);
                            break;
                        }
                    }
                }
                friendList.removeAll(regroupedFriends);
                for (UserProfile userProfile : regroupedFriends) {
                    int insertPos = 0;
                    for (; insertPos < friendList.size(); ++insertPos) {
                        UserProfile user2 = (UserProfile) friendList.get(insertPos);
                        if ((userProfile.isPremium() && !user2.isPremium()) || (userProfile.isPremium() == user2.isPremium() && userProfile.attributes.username.compareTo(user2.attributes.username) < 0)) {
                            friendList.add(insertPos, userProfile);
                            break;
                        }
                    }
                    // The loop ran to the end without inserting, so the friend belongs at the end
                    // of the list.
                    if (insertPos == friendList.size()) {
                        friendList.add(userProfile);
                    }
                }
                // The adapter is refreshed only when at least one friend was moved.
                if (regroupedFriends.size() > 0) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void onHidden2() {
    }

    /**
     * Refreshes the rows on each showing so that changes made while the screen was hidden, such as
     * cleared new-friend flags, appear.
     */
    @Override
    protected void onShowing() {
        super.onShowing();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onHidden() {
        super.onHidden();
    }

    /**
     * Records the reload time, restores the see-all cap, restarts the contact sync through
     * disableAddFriends, then starts a first-page load and a user refresh; requests already
     * running are not started again.
     */
    @Override
    public void onReady() {
        lastRefreshTime = SystemClock.elapsedRealtime();
        showSeeAll = true;
        listAdapter.notifyDataSetChanged();
        disableAddFriends();
        loadFriendsPage(false);
        startRefresh();
    }

    /**
     * Counts friends still flagged as new; this is the number the tab badge shows after
     * MAIN_TAB_BADGE_CHANGED.
     */
    public int getNewFriendCount() {
        int count = 0;
        for (UserProfile friend : (Iterable<UserProfile>) friendList) {
            if (friend.isNewFriend) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Fills friendList from the database copy, queues picture downloads and asks the tab bar to
     * recount its badge.
     */
    public void reloadFriendList() {
        UserDatabase.getInstance().fillBuddyList(friendList);
        for (UserProfile friend : (Iterable<UserProfile>) friendList) {
            preloadImage(friend.attributes.profilePicture);
        }
        listAdapter.notifyDataSetChanged();
        MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.FRIENDS);
    }

    /**
     * Releases views, cancels every request (refreshTask separately, because cancelTasks does not
     * cover it) and empties both friend lists.
     */
    @Override
    protected void destroy() {
        for (ViewWrapper view : (ArrayList<ViewWrapper>) cachedInvites) {
            view.release();
        }
        if (suggestTask != null) {
            suggestTask.cancel();
            suggestTask = null;
        }
        cancelTasks();
        friendList.clear();
        pageFriends.clear();
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        for (ViewWrapper view : (ArrayList<ViewWrapper>) collectInvites()) {
            view.release();
        }
        super.destroy();
    }

    /**
     * Turns the button off until the contact sync's listener turns it back on. The spinner is
     * forced on, and updateLoadingState then keeps it only while some request is still running.
     */
    public void disableAddFriends() {
        loadMoreProgress.setVisibility(View.GONE);
        showRefreshing(true);
        addFriendsButton.setFocusable(false);
        addFriendsButton.setClickable(false);
        addFriendsButton.setBackgroundResource(R.drawable.friends_add_disabled);
        contactSync.refresh();
        updateLoadingState();
    }
}
