/*
 * Keeps one relation's local data in step with the server by fetching ranges of sequence ids that
 * are still missing locally. onSyncData compares the server's sync id with the stored one. On a
 * change it cancels any request and queues the range above the highest stored id, and
 * requestNextInterval then fetches the first queued range through connectionListener. Each
 * successful response goes through parseBatch and saveBatch, which narrow or drop the first range,
 * persist what remains and chain the next request. This goes on until no range is left, the server
 * gives no next id, or the shared request limit is reached. Progress, ranges and the "initial sync
 * done" flag live in a per-login SharedPreferences file, and state changes are posted on the event
 * bus.
 */
package com.galmelin.instamessage.free.inbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmelin.instamessage.free.persona.dao.PersonaDataSource;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeltaSync {
    /**
     * The request in flight, kept so cancelSync can cancel it; it is null when no request is
     * running.
     */
    protected ApiRequest request;
    SyncStatus syncStatus = new SyncStatus();
    protected PersonaDataSource dataStore;
    /**
     * Continuation id from the last response. Long.MIN_VALUE means nothing has been received since
     * the last reset, and 0 means the response had no usable "next_seq_id", which marks the first
     * range as fully fetched.
     */
    protected long nextSeqId;

    /**
     * Server sync id last accepted; a different id arriving in onSyncData triggers a reset.
     */
    protected long lastSyncId;
    /**
     * Highest sequence id held locally, raised by every stored batch; each new range starts from
     * here.
     */
    protected long lastMaxSeqId;

    /**
     * Used as the JSON field name read by getReturnedSeqId, and lowercased unlike the preference
     * keys below.
     */
    private String syncIdKey = (getRelation().label + "_SYNC_ID").toLowerCase();
    protected String interruptDataKey = getRelation().label + "_INTERRUPT_DATA_LIST";
    /**
     * Ordered list of missing (start, end) ranges; only the first one is requested and narrowed,
     * so index 0 is the range in progress.
     */
    protected TimestampPairList interruptList;
    protected String lastSyncIdKey = getRelation().label + "_LAST_SYNC_ID";
    private String syncInitFinishedKey = getRelation().label + "_SYNC_INIT_FINISHED";

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;

    private ResponseListener connectionListener;

    public DeltaSync() {
        // Preferences are split per logged-in persona, so each account keeps its own sync
        // progress.
        prefs = IMApplication.getInstance().getSharedPreferences("Delta_Inbox_Prefs_" + RBoxManager.getInstance().loginPersona.mid, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        syncStatus.state = SyncState.SYNC_INIT;
        syncStatus.relation = getRelation();

        dataStore = createDataStore();

        //初始化各个字段
        nextSeqId = Long.MIN_VALUE;
        lastSyncId = prefs.getLong(lastSyncIdKey, Long.MIN_VALUE);
        lastMaxSeqId = dataStore.getCurrentId();
        Logger.log("start sync :" + getRelation());
        // Restores the ranges that saveBatch wrote in its "start,end;start,end" format.
        String interruptString = prefs.getString(interruptDataKey, "");
        interruptList = new TimestampPairList(interruptString);
        initFinished = prefs.getBoolean(syncInitFinishedKey, false);
        // Shared by every request: a parsed success stores the batch and chains the next range
        // request at once, while a bad payload or a transport failure marks the sync failed and
        // drops the request.
        connectionListener = new ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                Logger.log("onConnectionSuccess ---------------");
                SyncBatch batch = parseBatch((JSONObject)response);
                if (batch != null) {
                    saveBatch(batch);
                    requestNextInterval();
                } else {
                    onConnectionFailed();
                    Logger.log(getRelation() + "--parserJson error--mSyncState:" + syncStatus.state);
                }
            }

            @Override
            public void onFail(int errorType, boolean needStop,  String msg) {
                onConnectionFailed();
                Logger.log(getRelation() + " onConnectionFailed:" + errorType + ", msg:" + msg);
            }

            // Clearing request keeps cancelSync from cancelling a request that has already ended.
            private void onConnectionFailed() {
                setSyncState(SyncState.SYNC_FAILED);
                request = null;
            }
        };
    }

    public abstract PersonaDataSource createDataStore();

    /**
     * Stores a parsed batch and updates the range bookkeeping; an empty batch, or one the data
     * store answers with null, changes nothing in memory or in preferences.
     */
    private void saveBatch(SyncBatch batch) {
        Logger.log("save data:" + batch.items.size() );
        if (batch.items.size() > 0) {
            Object returnObject = dataStore.removeAndNotify(batch.items);
            if (returnObject != null) {
                lastMaxSeqId = Math.max(lastMaxSeqId, batch.maxSeqId);
                Logger.log("last_Max_Seq_ID:" + lastMaxSeqId);
                // If the batch's lowest id falls strictly inside the first range, that range
                // shrinks down to it, so the next request covers only the older remainder.
                // Example: range (100, MAX_VALUE) and a batch with ids 480 to 520 leave (100,
                // 480).
                if (interruptList.get(0).end > batch.minSeqId && interruptList.get(0).start < batch.minSeqId) {
                    interruptList.get(0).end = batch.minSeqId;
                }

                // A zero nextSeqId set by parseBatch means the server has nothing more in this
                // range, so the range is dropped and the marker is reset for the next one.
                if (nextSeqId == 0) {
                    interruptList.removeAt(0);
                    nextSeqId = Long.MIN_VALUE;
                }

                // Tail ranges that end below the store's last id are discarded, and a non-positive
                // last id skips this step. Example: with last id 300, a tail range (50, 200) is
                // removed, and the loop stops at the first range ending at or above 300.
                long lastMessageId = dataStore.getLastId();
                if (lastMessageId > 0) {
                    while (interruptList.size() > 0 && interruptList.get(interruptList.size() - 1).end < lastMessageId) {
                        interruptList.removeAt(interruptList.size() - 1);
                    }
                }

                // Serializes the ranges as "start,end" pairs joined by ";" with the trailing
                // separator cut off, so (100,480) and (10,50) become "100,480;10,50"; an empty
                // list saves "".
                StringBuilder stringBuilder = new StringBuilder();
                for (TimestampPair tp : interruptList) {
                    stringBuilder.append(tp.start);
                    stringBuilder.append(",");
                    stringBuilder.append(tp.end);
                    stringBuilder.append(";");
                }
                String needSave = "";
                if (stringBuilder.length() > 0) {
                    needSave = stringBuilder.substring(0, stringBuilder.length() - 1);
                }
                prefsEditor.putString(interruptDataKey, needSave);
                prefsEditor.commit();
            } else {
                Logger.log("not insert, returnObject :" + returnObject);
            }
        }
    }

    private void setSyncState(SyncState state) {
        updateSyncState(state, true);
    }

    /**
     * Events are posted only when the state actually differs and postEvent is set. The first move
     * to SYNC_FINISHED also persists initFinished and posts RELATION_SYNC_INIT_FINISHED, once per
     * preferences file.
     */
    private void updateSyncState(SyncState state, boolean postEvent) {
        boolean needPost = syncStatus.state != state;
        syncStatus.state = state;
        if (postEvent && needPost) {
            MainApplication.eventBus.postWithData("RELATION_SYNC_STATUS_CHANGED", syncStatus);
            if (state == SyncState.SYNC_FINISHED && !initFinished){
                prefsEditor.putBoolean(syncInitFinishedKey, true);
                prefsEditor.commit();
                initFinished = true;
                MainApplication.eventBus.postWithData("RELATION_SYNC_INIT_FINISHED", syncStatus);
            }
        }
    }


    /**
     * Returns 0 when the field is missing or unreadable; onSyncData compares that 0 like any other
     * id, and resetFromSyncId turns it into a lastSyncId of 0.
     */
    private long getReturnedSeqId(JSONObject jsonObject) {
        long returnedSeqId = 0;
        try {
            returnedSeqId = jsonObject.getLong(syncIdKey);
        } catch (Exception e)  {
            Logger.log(e.getLocalizedMessage());
        }
        Logger.log("rbox_Returned_Seq_ID :" + returnedSeqId);
        return returnedSeqId;
    }

    /**
     * Returns null only for a response that ApiRequest does not accept as success; otherwise it
     * returns a batch, which may be empty. Items without a readable "seq_id" are still kept and
     * are only left out of the bounds, while entries that are not objects or that fail
     * dispatchPayload are skipped.
     */
    final SyncBatch parseBatch(JSONObject jsonObject) {
        Logger.log(jsonObject.toString());
        if (ApiRequest.isSuccessResponse(jsonObject)) {
            SyncBatch batch = new SyncBatch(this);
            batch.minSeqId = Long.MAX_VALUE;
            ArrayList<Object> items = new ArrayList<Object>();
            // Set to 0 before reading, so a missing "next_seq_id" ends the current range in
            // saveBatch.
            nextSeqId = 0;
            try {
                nextSeqId = jsonObject.getLong("next_seq_id");
            } catch (Exception e) {
                Logger.log(e.getLocalizedMessage());
            }
            JSONArray jsonArray = null;
            try {
                jsonArray = jsonObject.getJSONArray("data");
            } catch (Exception e) {
                Logger.log(e.getLocalizedMessage());
            }
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject itemJsonObject = jsonArray.getJSONObject(i);
                        try {
                            batch.minSeqId =  Math.min(batch.minSeqId, itemJsonObject.getLong("seq_id"));
                            batch.maxSeqId =  Math.max(batch.maxSeqId, itemJsonObject.getLong("seq_id"));
                        } catch (Exception e) {
                            Logger.log(e.getLocalizedMessage());
                        }
                        UserProfile rboxItem = new UserProfile();
                        rboxItem.dispatchPayload(itemJsonObject, getRelation());
                        items.add(rboxItem);
                    } catch (Exception e) {
                        Logger.log(e.getLocalizedMessage());
                    }
                }
            }
            batch.items = items;
            return batch;
        }
        return null;
    }

    /**
     * Starts a request for the first range when the shared pending count is under the server
     * limit, a range remains, and the last response did not end it. Otherwise a running sync ends
     * as SYNC_FINISHED when nothing is left to fetch, or as SYNC_FAILED when only the limit
     * blocked it; any other state is left as it is.
     */
    private void requestNextInterval() {
        Logger.log("interrupt_Data_List.size():" + interruptList.size());
        if (interruptList.size() > 0) {
            Logger.log("interrupt: max:" + interruptList.get(0).end + " min:" + interruptList.get(0).start);
        }
        Logger.log("next_seq_id:" + nextSeqId);
        if (RBoxManager.getInstance().pendingSyncCount < RBoxManager.getInstance().getAccessServerMaxLimit()
                && interruptList.size() > 0 && nextSeqId != 0) {
            Logger.log("start connection:from:" + interruptList.get(0).end + "  to:" + interruptList.get(0).start);
            setSyncState(SyncState.SYNC_RUNNING);
            // Asks for ids from the range's end down to its start, in the same from/to order that
            // the log line above prints.
            request = ApiRequests.getMessagesBetween(getRelationTag(),
                    Long.toString(interruptList.get(0).end),
                    Long.toString(interruptList.get(0).start),
                    RBoxManager.getInstance().loginPersona.mid,
                    connectionListener);
            request.start();
            // Counts toward the limit checked above, which every DeltaSync shares through the
            // RBoxManager singleton.
            RBoxManager.getInstance().pendingSyncCount++;
        } else {
            request = null;
            if (syncStatus.state == SyncState.SYNC_RUNNING) {
                if (interruptList.size() <= 0 || nextSeqId == 0) {
                    setSyncState(SyncState.SYNC_FINISHED);
                    onSyncFinished();
                } else {
                    setSyncState(SyncState.SYNC_FAILED);
                }
            }
            Logger.log(getRelation() + " SyncState:" + syncStatus.state);
        }
    }

    /**
     * Subclass hook, called each time a running sync ends as SYNC_FINISHED; empty by default.
     */
    protected void onSyncFinished() {
        
    }

    protected abstract String getRelationTag();

    private boolean initFinished;
    /**
     * With needCheckInitFinished set, it reports SYNC_FINISHED for good once any earlier run has
     * finished, even while a later sync runs or fails; otherwise it returns the live state.
     */
    public SyncState getSyncState(boolean needCheckInitFinished) {
        if (needCheckInitFinished && initFinished) {
            return SyncState.SYNC_FINISHED;
        } else {
            return syncStatus.state;
        }
    }

    /**
     * Queues the range from the highest stored id upward at the head of the list and keeps the
     * larger of the two sync ids, except that 0 forces lastSyncId to 0; both are then persisted.
     * Example: lastSyncId 7 with syncId 5 keeps 7, and syncId 0 gives 0. Resetting nextSeqId lets
     * requestNextInterval start again even when the last range ended on 0.
     */
    public void resetFromSyncId(Long syncId) {

        interruptList.addMerged(0, new TimestampPair(lastMaxSeqId, Long.MAX_VALUE));
        lastSyncId = Math.max(syncId, lastSyncId);
        if (syncId == 0) {
            lastSyncId = 0;
        }
        interruptList.save(prefsEditor, interruptDataKey, lastSyncIdKey, lastSyncId);
        nextSeqId = Long.MIN_VALUE;
    }


    /**
     * Entry point for a server sync notice. A changed id cancels and resets; an unchanged id is
     * ignored while a sync is running and otherwise retries the next range, for example after
     * SYNC_FAILED.
     */
    public void onSyncData(JSONObject jsonObject) {
        Logger.log(" SyncState:" + syncStatus.state + " relation:" + syncStatus.relation + " jsonData:" + jsonObject);
        long returnedSeqId = getReturnedSeqId(jsonObject);
        Logger.log("last_Sync_ID:" + lastSyncId);
        Logger.log("last_Max_Seq_ID:" + lastMaxSeqId);
        if (returnedSeqId != lastSyncId) {
            cancelSync();
            resetFromSyncId(returnedSeqId);
        } else {
            if (syncStatus.state == SyncState.SYNC_RUNNING) {
                return;
            }
        }
        Logger.log(" SyncState:" + syncStatus.state + " relation:" + syncStatus.relation.label + " ===================");

        requestNextInterval();
    }

    public abstract PayloadType getRelation();

    /**
     * Cancels quietly: the state becomes SYNC_CANCEL without an event, and request keeps its
     * reference until the next requestNextInterval replaces or clears it.
     */
    public void cancelSync() {
        if (request != null) {
            request.cancel();
        }
        updateSyncState(SyncState.SYNC_CANCEL, false);
    }
}
