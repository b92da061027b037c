/*
 * A settings screen that lists blocked users and lets the user unblock them through a context
 * menu. On create, it shows the users already stored locally and then asks BlockListManager to
 * continue the server download. While that is unfinished, each page posted on
 * BLOCKLIST_STATUS_CHANGED is appended to the list. runPendingActions turns the list size and the
 * manager's status into the visibility of the list, progress, empty and failure views. Users
 * without a stored profile picture are looked up on the server, saved and redrawn. Unblocking
 * sends a request, removes the user from the local database and the list, and refreshes the view.
 */
package com.galmelin.instamessage.free.settings.blocklist;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.base.LegacyListScreen;
import com.galmelin.instamessage.free.view.IMListView;
import com.galmelin.instamessage.free.view.LoadMoreChecker;
import com.galmelin.instamessage.free.view.LoadMoreState;
import com.galmelin.instamessage.free.view.PanelListAdapter;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ResponseListener;
import com.eltevia.view.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class BlockListPanel extends LegacyListScreen {
    /**
     * Backs the adapter and is indexed by context-menu positions, so its order must match the rows
     * on screen.
     */
    ArrayList blockedUsers = new ArrayList();
    /**
     * These field initializers run after super(context, R.layout.blocklist) returns, so the
     * lookups rely on the root view being available by then.
     */
    View progressView = getRootView().findViewById(R.id.layout_wholepageprogressbar);
    private IMListView listView = (IMListView) getRootView().findViewById(R.id.lv_blocklist);
    private RelativeLayout emptyView = (RelativeLayout) getRootView().findViewById(R.id.iv_blocklist_empty);
    private RelativeLayout failView = (RelativeLayout) getRootView().findViewById(R.id.iv_blocklist_fail);
    /**
     * Holds only the current unblock request; starting a new unblock cancels the previous one.
     */
    private ApiRequest pendingRequest;

    public BlockListPanel(Context context) {
        super(context, R.layout.blocklist);

        failView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the failure view retries the download and immediately redraws, which
                // shows the progress view once the status is RUNNING.
                BlockListManager.getInstance().startFetch();
                runPendingActions();
            }
        });
        adapter = new PanelListAdapter(this, blockedUsers, BlockListItemView.class);
        adapter.setItemHost(cache);
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                if (view.getId() == R.id.lv_blocklist) {
                    try {
                        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
                        // The menu position indexes blockedUsers directly; a stale position
                        // throws, which the catch swallows, leaving the menu without a header.
                        UserProfile user = (UserProfile) blockedUsers.get(acmi.position);
                        contextMenu.setHeaderTitle(AppUtils.firstNonEmpty(user.attributes.firstName, user.attributes.username));
                        getHost().getMenuInflater().inflate(R.menu.blocklist_context, contextMenu);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        listView.setOnPullUpBeginLoadingListener(new LoadMoreChecker() {
            @Override
            public boolean canLoadMore() {
                if (BlockListManager.getInstance().getStatus() == BlockListStatus.FINISHED) {
                    return false;
                } else {
                    BlockListManager.getInstance().startFetch();
                }
                return true;
            }
        });
    }

    private void fetchUserInfo(final UserProfile user) {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        // Despite the method name, this sends an unblock request (blocked = false) for the user's
        // uid.
        pendingRequest = ApiRequests.setUserBlocked(user.attributes.uid, false, new ResponseListener() {
            @Override
            public void onFail(int i, boolean b, String s) {
                progressView.setVisibility(View.GONE);
                Toast.makeText(getContext(), R.string.unblock_user_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object response) {
                JSONObject json = (JSONObject) response;
                if (!ApiRequest.isSuccessResponse(json)) {
                    onFail(-1, true, "");
                    return;
                }

                try {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("from", "Blocklist");
                    FlurryReporter.logEvent("Unblock_User", data);

                    // Clears the local block flag; -1 is passed as the block index.
                    UserDatabase.getInstance().setBlocked(user.attributes.uid, false, -1);
                    progressView.setVisibility(View.GONE);
                    // Removes the user object taken from this same list, then redraws; an emptied
                    // list switches to the empty or status view.
                    blockedUsers.remove(user);
                    runPendingActions();
                    Toast.makeText(getContext(), R.string.unblock_user_ok, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The progress view is shown before start, and is hidden on both failure and success.
        progressView.setVisibility(View.VISIBLE);
        pendingRequest.start();
    }


    private void openUserProfile(final UserProfile user, String fn) {
        // When a picture URL is already known, it is only passed to addMessage and no network
        // lookup is made.
        if (!TextUtils.isEmpty(user.attributes.profilePicture)) {
            addMessage(user.attributes.profilePicture);
            return;
        }

        // The lookup is queued on cache rather than held in pendingRequest, so destroy does not
        // cancel it, and failures are ignored.
        cache.submit(InstagramApi.getUser(user.attributes.uid, new ResponseListener() {
            @Override
            public void onFail(int i, boolean b, String s) {

            }

            @Override
            public void onSuccess(Object response) {
                JSONObject json = (JSONObject) response;
                try {
                    JSONObject data = json.getJSONObject("data");
                    user.parseUserObject(data);
                    ContentValues values = new ContentValues();
                    values.put("userID", user.attributes.uid);
                    values.put("username", user.attributes.username);
                    // The profile's firstName is stored as the fullname column.
                    values.put("fullname", user.attributes.firstName);
                    values.put("profileURL", user.attributes.profilePicture);
                    UserDatabase.getInstance().saveUserData(values);
                    addMessage(user.attributes.profilePicture);

                    // Refresh the item views that show this user
                    ArrayList items = getItems();
                    // Every item view whose tagged user has the same uid is re-tagged, which
                    // reloads its avatar and names.
                    for (Object item : items) {
                        ViewWrapper v = (ViewWrapper) item;
                        UserProfile u = (UserProfile) v.getTag();
                        if (TextUtils.equals(u.attributes.uid, user.attributes.uid)) {
                            v.setTag(user);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }));
    }

    final void runPendingActions() {
        BlockListStatus status = BlockListManager.getInstance().getStatus();
        // With rows present, only the list is shown, and the pull-up footer mirrors the status:
        // FINISHED, LOADING while RUNNING, and FAILED for FAILED or INIT. With no rows, FINISHED
        // shows the empty view, RUNNING shows the progress view, and anything else shows the
        // failure view.
        if (blockedUsers.size() > 0) {
            progressView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            failView.setVisibility(View.GONE);

            if (status == BlockListStatus.FINISHED) {
                listView.setPullUpState(LoadMoreState.FINISHED);
            } else if (status == BlockListStatus.RUNNING) {
                listView.setPullUpState(LoadMoreState.LOADING);
            } else {
                listView.setPullUpState(LoadMoreState.FAILED);
            }
        } else {
            listView.setVisibility(View.GONE);
            if (status == BlockListStatus.FINISHED) {
                progressView.setVisibility(View.GONE);
                failView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else if (status == BlockListStatus.RUNNING) {
                progressView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                failView.setVisibility(View.GONE);
            } else {
                progressView.setVisibility(View.GONE);
                failView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }

        // The adapter is notified on every call, so callers can change blockedUsers and then call
        // this once.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        findHolder().setTitle(getContext().getString(R.string.Block_List));

        // Local rows arrive first. Each is checked for a picture, and only then does the server
        // download resume, so later pages are appended after them.
        BlockListManager.getInstance().loadBlockList(new BlockListCallback() {
            @Override
            public void onBlockListLoaded(List users) {
                blockedUsers.addAll(users);
                Map<String, String> args = new HashMap<String, String>();
                args.put("count", String.valueOf(blockedUsers.size()));
                FlurryReporter.logEvent("User_Blocklist_Count", args);
                runPendingActions();
                for (UserProfile user : (List<UserProfile>) users) {
                    openUserProfile(user, "BlockListPanel.didLoad-1");
                }
                BlockListManager.getInstance().startFetch();
            }
        });
        // The page listener is skipped when the list is already complete, because no further pages
        // will be posted.
        if (BlockListManager.getInstance().getStatus() != BlockListStatus.FINISHED) {
            MainApplication.eventBus.register(this, "BLOCKLIST_STATUS_CHANGED", new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    List users = (List) o;
                    // Every status post appends its list, including the empty ones posted when a
                    // fetch starts or fails.
                    blockedUsers.addAll(users);
                    runPendingActions();
                    for (UserProfile user : (List<UserProfile>) users) {
                        openUserProfile(user, "BlockListPanel.didLoad-2");
                    }
                }
            });
        }
    }

    @Override
    protected void onShowing() {
        super.onShowing();

        // Context-menu selections are handled only while the panel is showing; onHiding
        // unregisters this observer.
        MainApplication.eventBus.register(this, "HSIM_ACTIVITY_CONTEXT_ITEM_SELECTED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                MenuItem item = (MenuItem) o;
                if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
                    // Only the unblock item is handled; the chosen row's position selects the user
                    // in blockedUsers.
                    if (item.getItemId() == R.id.menuitem_blocklist_context_unblock) {
                        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        UserProfile user = (UserProfile) blockedUsers.get(acmi.position);
                        fetchUserInfo(user);
                    }
                }
            }
        });
    }

    @Override
    protected void onHiding() {
        super.onHiding();

        MainApplication.eventBus.unregister(this, "HSIM_ACTIVITY_CONTEXT_ITEM_SELECTED");
    }

    @Override
    protected void destroy() {
        // Only the unblock request is cancelled here; profile lookups are queued on cache
        // instead.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        // Stops receiving download pages after the panel is gone.
        MainApplication.eventBus.unregister(this, "BLOCKLIST_STATUS_CHANGED");
        super.destroy();
    }
}
