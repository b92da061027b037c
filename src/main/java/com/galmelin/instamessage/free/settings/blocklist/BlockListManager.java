/*
 * Keeps the account's block list in step with the server: it downloads blocked users page by page,
 * saves them to the local user database and posts each page on the event bus. Progress lives in
 * the login preferences as a status ordinal and a next-page cursor, so it survives restarts. Login
 * events reset the state and then start the download. A logout event cancels the request in
 * flight. At most one page request runs at a time, and the next page is only asked for after the
 * current one has been stored.
 */
package com.galmelin.instamessage.free.settings.blocklist;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Handler;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DatabaseThread;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single instance is created when the class loads, so its event-bus observers are registered
 * once for the process.
 */
public class BlockListManager {
    /**
     * Non-null only while a page request is in flight; startFetch uses it to refuse a second
     * concurrent fetch.
     */
    ApiRequest pendingRequest;
    private final static BlockListManager instance = new BlockListManager();

    public static BlockListManager getInstance() {
        return instance;
    }

    private BlockListManager() {
        // At a new login environment, local blocks are cleared and the status and cursor go back
        // to INIT and 0, so the next fetch starts again from the first page.
        MainApplication.eventBus.register(this, "LOGIN_ENV_FINISHED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                UserDatabase.getInstance().unblockAll();
                saveStatus(BlockListStatus.INIT);
                saveNextId(0);
            }});
        MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                startFetch();
            }});

        MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if (pendingRequest != null) {
                    pendingRequest.cancel();
                    pendingRequest = null;
                }
            }
        });

        // A fetch cannot survive a restart, so a stored RUNNING state means it was interrupted
        if (getStatus() == BlockListStatus.RUNNING) {
            saveStatus(BlockListStatus.FAILED);
        }
    }

    /**
     * The cursor is the nextUid returned by the server; 0 both starts the first page and marks the
     * end.
     */
    private void saveNextId(int nextId) {
        SharedPreferences loginPreferences = AccountManager.getLoginPreferences();
        loginPreferences.edit().putInt("block_nextId", nextId).commit();
    }

    private void saveStatus(BlockListStatus status) {
        SharedPreferences loginPreferences = AccountManager.getLoginPreferences();
        // The status is stored by enum ordinal, so reordering BlockListStatus constants would
        // change the meaning of values already saved.
        loginPreferences.edit().putInt("block_status", status.ordinal()).commit();
    }

    private int loadNextId() {
        SharedPreferences loginPreferences = AccountManager.getLoginPreferences();
        return loginPreferences.getInt("block_nextId", 0);
    }

    public void loadBlockList(final BlockListCallback callback) {
        // The Handler binds to the calling thread's looper, so the callback runs back on the
        // caller's thread while the query runs on DatabaseThread.
        final Handler handler = new Handler();
        DatabaseThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                final List users = UserDatabase.getInstance().listBlockedUsers();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBlockListLoaded(users);
                    }
                });
            }
        });
    }

    public BlockListStatus getStatus() {
        // With no stored value, the ordinal 0 gives INIT.
        return BlockListStatus.values()[AccountManager.getLoginPreferences().getInt("block_status", 0)];
    }

    // Fetches the next page of blocked users from the server, stores it and continues until nextUid is 0
    public void startFetch() {
        // A fetch already in flight, or a list already complete, makes this a no-op.
        if (pendingRequest != null || getStatus() == BlockListStatus.FINISHED) {
            return;
        }

        // A single list collects this page's users and is the payload of every
        // BLOCKLIST_STATUS_CHANGED post from this call, including the failure post, where it is
        // still empty.
        final ArrayList list = new ArrayList();
        if (getStatus() != BlockListStatus.RUNNING) {
            saveStatus(BlockListStatus.RUNNING);
            MainApplication.eventBus.postWithData("BLOCKLIST_STATUS_CHANGED", list);
        }
        // Requests up to 200 users starting at the saved cursor; for example, cursor 0 fetches the
        // first page, and a reply with nextUid 350 makes the next call start at 350.
        pendingRequest = ApiRequests.getNextUserPage(200, loadNextId(), new ResponseListener() {
            @Override
            public void onFail(int code, boolean isTimeoutOrSocketError, String errorStr) {
                pendingRequest = null;
                saveStatus(BlockListStatus.FAILED);
                MainApplication.eventBus.postWithData("BLOCKLIST_STATUS_CHANGED", list);
            }

            @Override
            public void onSuccess(Object o) {
                pendingRequest = null;
                final JSONObject json = (JSONObject) o;
                if (!ApiRequest.isSuccessResponse(json)) {
                    // A reply that is not a success response is handled exactly like a network
                    // failure.
                    onFail(-1, true, "");
                    return;
                }

                final JSONArray jsonArray;
                final int nextUid;
                try {
                    jsonArray = json.getJSONArray("blockedUsers");
                    nextUid = json.getInt("nextUid");
                    // The cursor is saved before the rows are written, so a later restart asks for
                    // the following page.
                    saveNextId(nextUid);
                } catch (Exception e) {
                    onFail(-1, true, "");
                    return;
                }

                final Handler handler = new Handler();
                DatabaseThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        UserDatabase db = UserDatabase.getInstance();
                        // New rows continue numbering from the highest stored blockIndex, so rows
                        // from later pages sort after earlier ones.
                        int i, blockIndex = db.getMaxBlockIndex();
                        for (i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject entry = jsonArray.getJSONObject(i);
                                String uid = entry.getString("uid");
                                String name = entry.getString("userName");
                                blockIndex++;
                                ContentValues values = new ContentValues();
                                values.put("userID", uid);
                                values.put("username", name);
                                values.put("isBlocked", true);
                                values.put("blockIndex", blockIndex);
                                db.saveUserData(values);

                                UserProfile p = new UserProfile();
                                p.isBlocked = true;
                                p.attributes.uid = uid;
                                p.attributes.username = name;
                                list.add(p);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A nextUid of 0 means this was the last page. The status is set
                                // before the post, so listeners already see FINISHED.
                                if (nextUid == 0) {
                                    saveStatus(BlockListStatus.FINISHED);
                                }
                                MainApplication.eventBus.postWithData("BLOCKLIST_STATUS_CHANGED", list);
                                if (nextUid != 0) {
                                    // Chains the next page; pendingRequest is already null, so the
                                    // guard lets it through.
                                    startFetch();
                                }
                            }
                        });
                    }
                });
            }
        });
        pendingRequest.start();
    }
}
