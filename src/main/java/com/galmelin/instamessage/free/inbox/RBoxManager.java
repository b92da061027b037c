/*
 * Singleton that owns the five relation sync tasks for the signed-in user and drives them from
 * event-bus notifications. A finished login refreshes and saves the identity, resumes the worker
 * and requests a status check; the status response and matching push messages create missing tasks
 * and post JSON to them on syncThread, and a pending logout cancels and drops them there. State
 * queries go to the same worker as callables and are combined in getOverallSyncState. The identity
 * lives in the private Delta_Inbox_Prefs file and the first sync time in a per-mid file.
 */
package com.galmelin.instamessage.free.inbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserSyncManager;
import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.util.CommonUtils;
import com.eltevia.util.WorkerThread;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

public class RBoxManager {

    /**
     * Signed-in identity; its mid must match a push's mid and names the per-user prefs file. The
     * logout reset sets it to null, and it is loaded from prefs with empty strings when none were
     * saved.
     */
    public UserProfile loginPersona;
    /**
     * Server time at login, saved as Login_Time; 0 after logout or when never saved.
     */
    public Long loginTime;
    /**
     * Set back to 0 each time ensureSyncTasks finds a valid login.
     */
    public int pendingSyncCount;
    /**
     * The five tasks are created lazily by ensureSyncTasks and set to null by resetSyncTasks, so
     * every use of them here null-checks first.
     */
    LikePassiveSync likePassiveSync;
    ContactPassiveSync contactPassiveSync;
    LikeActiveSync likeActiveSync;
    ContactActiveSync contactActiveSync;
    FriendActiveSync friendActiveSync;

    /**
     * Built eagerly at class initialization, so the constructor's observers are registered the
     * first time RBoxManager is used.
     */
    private static final RBoxManager instance = new RBoxManager();
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Worker to which task state queries, pushed payloads and the logout reset are handed.
     */
    WorkerThread syncThread = new WorkerThread("DeltaInbox Thread");

    /**
     * Registers four event-bus observers, then loads the last saved identity so a persona exists
     * before any login event arrives.
     */
    private RBoxManager() {
        Logger.log("RBoxManager init");
        MainApplication.eventBus.register(this, "LOGIN_ENV_FINISHED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                Logger.log("LOGIN_ENV_FINISHED:");
                // The persona is set before the status check is requested, since the status
                // success observer leads to handleRBoxInfo, whose ensureSyncTasks refuses to
                // create tasks without a login mid.
                refreshLoginPersona();
                syncThread.runAndResume(null);
                UserSyncManager.getInstance().checkUserStatus();
            }
        });

        MainApplication.eventBus.register(this, "CHECK_USER_STATUS_SUCCESS", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                Logger.log("CHECK_USER_STATUS_SUCCESS");
                // Only a JSONObject payload with an object under r_box_info is used; getJSONObject
                // throws on a non-object value, leaving jsonRBoxes null and the event ignored.
                if (data != null) {
                    JSONObject jsonResponse = (JSONObject) data;
                    Logger.log("jsonResponse:" + jsonResponse.toString());
                    if (jsonResponse.has("r_box_info")) {
                        JSONObject jsonRBoxes = null;
                        try {
                            jsonRBoxes = jsonResponse.getJSONObject("r_box_info");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Logger.log("jsonRBoxes:" + jsonRBoxes);
                        if (jsonRBoxes != null) {
                            handleRBoxInfo(jsonRBoxes);
                        }
                    }
                }
            }
        });
        MainApplication.eventBus.register(this, "APP_REMOTE_NOTIFICATION_RECEIVED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                Bundle bundle = (Bundle) data;
                handlePushBundle(bundle);
            }
        });
        MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                Logger.log("USER_WILL_LOGOUT ....");
                resetSyncTasks();
            }
        });
        loadLoginPrefs();
    }


    public static RBoxManager getInstance() {
        return instance;
    }

    /**
     * Runs the state lookup for one relation on syncThread and casts the result to SyncState.
     * SYNC_INIT comes back when the task for the type is not created, when the type has no task
     * here, such as FRIEND_PASSIVE or BLOCK_PASSIVE, or when submit returns null.
     */
    private SyncState syncInternal(final PayloadType type, final boolean force) {
        Callable<SyncState> task = new Callable<SyncState>() {
            private SyncState syncByType() {
                SyncState state = SyncState.SYNC_INIT;
                switch (type) {
                    case LIKE_PASSIVE:
                        if (likePassiveSync != null) {
                            state = likePassiveSync.getSyncState(force);
                        }
                        break;
                    case LIKE_ACTIVE:
                        if (likeActiveSync != null) {
                            state = likeActiveSync.getSyncState(force);
                        }
                        break;
                    case CONTACT_PASSIVE:
                        if (contactPassiveSync != null) {
                            state = (contactPassiveSync.getSyncState(force));
                        }
                        break;
                    case CONTACT_ACTIVE:
                        if (contactActiveSync != null) {
                            state = (contactActiveSync.getSyncState(force));
                        }
                        break;
                    case FRIEND_ACTIVE:
                        if (friendActiveSync != null) {
                            state = (friendActiveSync.getSyncState(force));
                        }
                    default:
                        break;
                }
                return state;
            }

            @Override
            public SyncState call() throws Exception {
                return syncByType();
            }
        };
        SyncState state = SyncState.SYNC_INIT;
        Object syncState = syncThread.submit(task);

        if (syncState != null) {
            state = (SyncState) syncState;
        }
        return state;
    }

    /**
     * Returns a request only when InstameAction, mid and sync_id are all present and mid matches
     * the login mid ignoring case; otherwise null.
     */
    private SyncRequest parsePushBundle(Bundle bundle) {
        SyncRequest syncRequest = null;
        String type = bundle.getString("InstameAction");
        String mid = bundle.getString("mid");
        String sync_id = bundle.getString("sync_id");
        if (sync_id != null && type != null && mid != null && loginPersona != null
                && mid.equalsIgnoreCase(loginPersona.mid)) {
            JSONObject jsonObject = new JSONObject();
            syncRequest = new SyncRequest(this);
            syncRequest.payload = null;

            // A breakable block: the first action matching contact, like, friend or block sets its
            // PASSIVE type and leaves; any other action leaves with type still null, which makes
            // the method return null.
            do {
                if (type.equalsIgnoreCase("contact")) {
                    syncRequest.type = PayloadType.CONTACT_PASSIVE;
                    break;
                }
                if (type.equalsIgnoreCase("like")) {
                    syncRequest.type = PayloadType.LIKE_PASSIVE;
                    break;
                }
                if (type.equalsIgnoreCase("friend")) {
                    syncRequest.type = PayloadType.FRIEND_PASSIVE;
                    break;
                }
                if (!type.equalsIgnoreCase("block")) {
                    break;
                }
                syncRequest.type = PayloadType.BLOCK_PASSIVE;
            }
            while (false);
            if (syncRequest.type == null) {
                syncRequest = null;
            } else {
                try {
                    // The key uses the action text as received: action like with sync_id 42 gives
                    // {"like_passive_sync_id":"42"}, while action Like gives the key
                    // Like_passive_sync_id.
                    jsonObject.put(type + "_passive_sync_id", sync_id);
                } catch (Exception e) {
                    Logger.log(e.getLocalizedMessage());
                }
                syncRequest.payload = jsonObject;
            }
        }
        return syncRequest;
    }

    /**
     * Returns false and creates nothing unless a persona with a non-empty mid exists; otherwise
     * creates only the missing tasks, keeping existing ones with their state. It runs on the
     * caller's thread, not on syncThread.
     */
    private boolean ensureSyncTasks() {
        boolean result = true;
        CommonUtils.assertDebugIf(loginPersona != null && !TextUtils.isEmpty(loginPersona.mid), "loginPersonaData is null,or loginPersonaData.mid is null");
        if (loginPersona == null || TextUtils.isEmpty(loginPersona.mid)) {
            result = false;
        } else {
            pendingSyncCount = 0;
            if (likeActiveSync == null) {
                likeActiveSync = new LikeActiveSync();
            }
            if (likePassiveSync == null) {
                likePassiveSync = new LikePassiveSync();
            }
            if (contactActiveSync == null) {
                contactActiveSync = new ContactActiveSync();
            }
            if (contactPassiveSync == null) {
                contactPassiveSync = new ContactPassiveSync();
            }
            if (friendActiveSync == null) {
                friendActiveSync = new FriendActiveSync();
            }
        }
        return result;
    }

    /**
     * With nothing saved, uid and mid read as empty strings and loginTime as 0, which
     * ensureSyncTasks treats as not logged in.
     */
    private void loadLoginPrefs() {
        prefs = IMApplication.getInstance().getSharedPreferences("Delta_Inbox_Prefs", Context.MODE_PRIVATE);
        loginPersona = new UserProfile();
        loginPersona.uid = prefs.getString("Login_User_ID", "");
        loginPersona.mid = prefs.getString("Login_Main_ID", "");
        loginTime = prefs.getLong("Login_Time", 0L);
        Logger.log("loginPersonaData.uid:" + loginPersona.uid + " mid:" + loginPersona.mid);
    }

    /**
     * Reopens the private prefs and replaces the shared editor on each call, then commits
     * synchronously; loginPersona and loginTime must be non-null, since loginTime is unboxed.
     */
    final void saveLoginPrefs() {
        prefs = IMApplication.getInstance().getSharedPreferences("Delta_Inbox_Prefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putString("Login_User_ID", loginPersona.uid);
        prefsEditor.putString("Login_Main_ID", loginPersona.mid);
        prefsEditor.putLong("Login_Time", loginTime);
        prefsEditor.commit();
    }

    /**
     * Takes the ids and server time from AccountManager and saves them at once, so the next
     * construction restores this login through loadLoginPrefs.
     */
    final void refreshLoginPersona() {
        loginPersona = new UserProfile();
        loginPersona.uid = AccountManager.getInstagramId();
        loginPersona.mid = AccountManager.getSessionUid();
        loginTime = AccountManager.getServerTime();
        Logger.log("loginPersonaData.uid:" + loginPersona.uid + " mid:" + loginPersona.mid);
        saveLoginPrefs();
    }

    /**
     * Handed to syncThread through cancelAndRun. There the three active tasks are cancelled,
     * cleared with requestNextInterval and dropped, while the two passive tasks, which extend
     * DeltaSync directly, are only cancelled and dropped. Finally the saved identity is blanked
     * and loginPersona set to null, so handlers see no login until the next refreshLoginPersona.
     */
    final void resetSyncTasks() {
        Runnable task = new Runnable() {
            public void run() {
                if (likeActiveSync != null) {
                    likeActiveSync.cancelSync();
                    likeActiveSync.requestNextInterval();
                    likeActiveSync = null;
                }
                if (friendActiveSync != null) {
                    friendActiveSync.cancelSync();
                    friendActiveSync.requestNextInterval();
                    friendActiveSync = null;
                }
                if (contactActiveSync != null) {
                    contactActiveSync.cancelSync();
                    contactActiveSync.requestNextInterval();
                    contactActiveSync = null;
                }

                if (likePassiveSync != null) {
                    likePassiveSync.cancelSync();
                }
                if (contactPassiveSync != null) {
                    contactPassiveSync.cancelSync();
                }
                likePassiveSync = null;
                contactPassiveSync = null;

                // reset login related info
                if (loginPersona != null) {
                    // This blanking must precede setting loginPersona to null, because
                    // saveLoginPrefs reads its uid and mid; the file ends with empty ids and time
                    // 0.
                    loginPersona.uid = "";
                    loginPersona.mid = "";
                    loginTime = 0L;
                    saveLoginPrefs();
                }
                loginPersona = null;
            }
        };
        syncThread.cancelAndRun(task);
    }

    /**
     * Non-forced query; every call from this class passes false as the force flag.
     */
    public SyncState sync(PayloadType type) {
        return syncInternal(type, false);
    }

    /**
     * Posts the parsed payload to a passive task on syncThread when the push is for the logged-in
     * user and tasks exist. Only LIKE_PASSIVE and CONTACT_PASSIVE reach a task; friend and block
     * requests are parsed and then dropped by the default branch.
     */
    void handlePushBundle(Bundle bundle) {
        CommonUtils.assertDebugIf(bundle != null, "bundle is null");
        if (bundle != null) {
            final SyncRequest request = parsePushBundle(bundle);
            if (request == null) {
                return;
            }
            Logger.log("json from push:" + request.payload);
            if (ensureSyncTasks()) {
                syncThread.post(new Runnable() {
                    public void run() {
                        // A logout's reset may have run first and cleared the tasks.
                        if (likePassiveSync == null || contactPassiveSync == null) {
                            return;
                        }
                        switch (request.type) {
                            case LIKE_PASSIVE:
                                likePassiveSync.onSyncData(request.payload);
                                break;
                            case CONTACT_PASSIVE:
                                contactPassiveSync.onSyncData(request.payload);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Hands the r_box_info object to both like tasks on syncThread, passive first; the runnable
     * rechecks the persona and tasks because a logout reset may have cleared them before it runs.
     */
    void handleRBoxInfo(final JSONObject jsonRBoxes) {
        if ((jsonRBoxes != null) && ensureSyncTasks()) {
            syncThread.post(new Runnable() {
                public void run() {
                    if (loginPersona == null || likePassiveSync == null || likeActiveSync == null) {
                        return;
                    }
                    // The first sync time is written once per user, only while the per-mid file
                    // still reads 0, using the current server time.
                    if (getFirstSyncTime() == 0) {
                        SharedPreferences prefs = IMApplication.getInstance().getSharedPreferences("Delta_Inbox_Prefs_" + loginPersona.mid, Context.MODE_PRIVATE);
                        prefs.edit().putLong("FirstSyncTime", AccountManager.getServerTime()).commit();
                    }
                    likePassiveSync.onSyncData(jsonRBoxes);
                    likeActiveSync.onSyncData(jsonRBoxes);
                }
            });
        }
    }

    /**
     * Remote value with default 2000 and an upper cap of 5000: a remote 8000 yields 5000, a remote
     * 3000 is returned unchanged; no lower bound is applied.
     */
    public int getDbRecordMaxLimit() {
        int remoteValue = RemoteConfigReader.getInt("DBRecordMaxLimit", 2000);
        if (remoteValue > 5000) {
            return 5000;
        }
        return remoteValue;
    }

    /**
     * Same pattern with default 100 and cap 200, so a remote 500 yields 200.
     */
    public int getAccessServerMaxLimit() {
        int remoteValue = RemoteConfigReader.getInt("AccessIHSServerMaxLimit", 100);
        if (remoteValue > 200) {
            return 200;
        }
        return remoteValue;
    }

    /**
     * Returns 0 when there is no login mid or the per-mid file has no FirstSyncTime;
     * handleRBoxInfo treats 0 as not yet recorded.
     */
    public long getFirstSyncTime() {
        if (loginPersona != null && !TextUtils.isEmpty(loginPersona.mid)) {
            SharedPreferences prefs = IMApplication.getInstance().getSharedPreferences("Delta_Inbox_Prefs_" + loginPersona.mid, Context.MODE_PRIVATE);
            return prefs.getLong("FirstSyncTime", 0);
        }
        return 0;
    }

    /**
     * Combines the five task states in priority order: all SYNC_INIT gives SYNC_INIT, else any
     * SYNC_FAILED gives SYNC_FAILED, else all SYNC_FINISHED gives SYNC_FINISHED, else
     * SYNC_RUNNING. Each comparison submits its own query, up to fifteen in all, so branches may
     * see different snapshots. Example: four finished and one init gives SYNC_RUNNING; with no
     * tasks created every query returns SYNC_INIT.
     */
    public SyncState getOverallSyncState() {
        SyncState state;
        // check if all are init
        if (syncInternal(PayloadType.CONTACT_PASSIVE, false) == SyncState.SYNC_INIT
                && syncInternal(PayloadType.LIKE_PASSIVE, false) == SyncState.SYNC_INIT
                && syncInternal(PayloadType.FRIEND_ACTIVE, false) == SyncState.SYNC_INIT
                && syncInternal(PayloadType.CONTACT_ACTIVE, false) == SyncState.SYNC_INIT
                && syncInternal(PayloadType.LIKE_ACTIVE, false) == SyncState.SYNC_INIT) {
            state = SyncState.SYNC_INIT;
        } else if (syncInternal(PayloadType.CONTACT_PASSIVE, false) == SyncState.SYNC_FAILED
                || syncInternal(PayloadType.LIKE_PASSIVE, false) == SyncState.SYNC_FAILED
                || syncInternal(PayloadType.FRIEND_ACTIVE, false) == SyncState.SYNC_FAILED
                || syncInternal(PayloadType.CONTACT_ACTIVE, false) == SyncState.SYNC_FAILED
                || syncInternal(PayloadType.LIKE_ACTIVE, false) == SyncState.SYNC_FAILED) {
            state = SyncState.SYNC_FAILED;
        } else if (syncInternal(PayloadType.CONTACT_PASSIVE, false) == SyncState.SYNC_FINISHED
                && syncInternal(PayloadType.LIKE_PASSIVE, false) == SyncState.SYNC_FINISHED
                && syncInternal(PayloadType.FRIEND_ACTIVE, false) == SyncState.SYNC_FINISHED
                && syncInternal(PayloadType.CONTACT_ACTIVE, false) == SyncState.SYNC_FINISHED
                && syncInternal(PayloadType.LIKE_ACTIVE, false) == SyncState.SYNC_FINISHED) {
            state = SyncState.SYNC_FINISHED;
        } else {
            state = SyncState.SYNC_RUNNING;
        }

        return state;
    }
}
