/*
 * Runs one contact-add, friend-add or friend-delete operation for the profiles in records. start
 * compares each profile with its stored relation and drops from pending those that need no server
 * call. The rest go to a ContactAddTask, FriendAddTask or FriendDeleteTask; when nothing remains,
 * a one-shot timer commits instead. A success flows through onResults, which marks statuses, saves
 * locally and fills missing names before commitResults posts PERSONA_DATA_CHANGED and adjusts the
 * friend count. An error flows through checkTimeout, which reverts statuses; resultDelivered
 * decides whether cancel and commitResults touch the count.
 */
package com.galmelin.instamessage.free.relationsync;

import android.text.TextUtils;

import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.galmelin.instamessage.free.data.sync.model.ContactSource;
import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.data.sync.model.RelationType;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.galmelin.instamessage.free.contactcache.ContactManager;
import com.galmelin.instamessage.free.inbox.RBoxManager;
import com.galmelin.instamessage.free.inbox.SyncState;
import com.galmelin.instamessage.free.persona.dao.FriendApi;
import com.galmelin.instamessage.free.persona.dao.RelationApi;
import com.galmelin.instamessage.free.persona.dao.RelationLookup;
import com.galmelin.instamessage.free.persona.dao.UserRelationType;
import com.eltevia.events.MainApplication;
import com.eltevia.network.NetworkRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class FriendSyncManager extends NetworkRequest {
    public RelationKind relationKind;
    public SyncListener listener;
    /**
     * The requested profiles. Because this is a RecordList, uids are unique ignoring case, and
     * findRecord serves ContactManager lookups.
     */
    public RecordList records;
    public SyncAction action;

    /**
     * Profiles still awaiting a server answer. start removes the ones that need no request, and
     * the count adjustments use its size.
     */
    ArrayList pending;
    Timer timer2;
    private SyncTask syncTask;
    /**
     * Set by commitResults and cleared by checkTimeout; while it is false, cancelling a friend add
     * lowers the pending count.
     */
    private boolean resultDelivered;
    /**
     * Set in onResults for a single-profile BI_CHAT contact add whose relation is stranger or
     * unknown.
     */
    private boolean needsRelationCheck;
    private ContactSource chatType;
    private boolean markRelation;

    /**
     * records, pending and action must all be set before start, which reads each of them.
     */
    protected FriendSyncManager() {
        super(null, null);
    }

    public UserProfile findRecord(String uid) {
        return this.records.findRecord(uid);
    }

    @Override
    public void cancel() {
        // A friend add that never delivered lowers the pending count by the profiles still in
        // pending; 3 unsent profiles lower it by 3.
        if (!this.resultDelivered && this.action == SyncAction.ADD_FRIEND) {
            ContactManager.getInstance().decreaseCount(this.pending.size());
        }

        // The timer exists only when start found nothing to send, and syncTask only when it did.
        if (this.timer2 != null) {
            this.timer2.purge();
            this.timer2.cancel();
        }

        this.listener = null;
        if (this.syncTask != null) {
            this.syncTask.stop();
        }
    }

    public void onResults(ArrayList results) {
        Iterator resultIterator;
        for (resultIterator = results.iterator(); resultIterator.hasNext(); ) {
            UserProfile profile = (UserProfile) resultIterator.next();
            // markRelation marks the item that matches relationKind as CREATE. A DELETE_FRIEND
            // result also gets its contactItem reset to a created CONTACT relation.
            if (this.markRelation) {
                if (this.relationKind == RelationKind.CONTACT) {
                    profile.contactItem.status = ContactAction.CREATE;
                }

                if (this.relationKind == RelationKind.FRIEND) {
                    profile.friendItem.status = ContactAction.CREATE;
                }
            }

            if (this.action == SyncAction.DELETE_FRIEND) {
                profile.contactItem.status = ContactAction.CREATE;
                profile.contactItem.contactAction = ContactAction.CREATE;
                profile.contactItem.relation = RelationType.CONTACT;
            }
        }

        // Applies only to a non-empty answer for one BI_CHAT contact add. A stranger always sets
        // needsRelationCheck; an unknown relation sets it only when both contact sync directions
        // return SYNC_FINISHED.
        if ((results.size() > 0) && (this.chatType == ContactSource.BI_CHAT) && (this.action == SyncAction.ADD_CONTACT) && (this.records.size() == 1)) {
            UserRelationType userRelationType = new RelationApi().getRelationType(((UserProfile) this.records.get(0)).uid);
            if (userRelationType == UserRelationType.UserRelationType_Stranger) {
                this.needsRelationCheck = true;
            } else if (userRelationType == UserRelationType.UserRelationType_UnKnow) {
                SyncState activeState = RBoxManager.getInstance().sync(PayloadType.CONTACT_ACTIVE);
                SyncState passiveState = RBoxManager.getInstance().sync(PayloadType.CONTACT_PASSIVE);
                if ((activeState == SyncState.SYNC_FINISHED) && (passiveState == SyncState.SYNC_FINISHED)) {
                    this.needsRelationCheck = true;
                }
            }
        }


        // Persists the answered profiles according to action; an empty answer writes nothing.
        if (results.size() > 0) {
            switch (this.action) {
                case ADD_CONTACT:
                    new RelationApi().saveContacts(results);
                    break;
                case ADD_FRIEND:
                    new FriendApi().saveFriends(results);
                    break;
                case DELETE_FRIEND:
                    new FriendApi().removeFriends(results);
                    break;
            }
        }


        // fill empty profile fields of each result from the matching requested record
        ArrayList merged = new ArrayList();
        Iterator mergeIterator = results.iterator();
        while (mergeIterator.hasNext()) {
            UserProfile result = (UserProfile) mergeIterator.next();
            Iterator recordIterator = this.records.iterator();
            while (recordIterator.hasNext()) {
                UserProfile record = (UserProfile) recordIterator.next();
                // uids match ignoring case. Only the first matching requested record is used, and
                // a result with no match is kept unchanged.
                if (!result.uid.equalsIgnoreCase(record.uid)) {
                    continue;
                }
                if ((TextUtils.isEmpty(result.username)) && (!TextUtils.isEmpty(record.username))) {
                    result.username = record.username;
                }
                if ((TextUtils.isEmpty(result.profilePicture)) && (!TextUtils.isEmpty(record.profilePicture))) {
                    result.profilePicture = record.profilePicture;
                }
                if ((TextUtils.isEmpty(result.firstName)) && (!TextUtils.isEmpty(record.firstName))) {
                    result.firstName = record.firstName;
                }
                break;
            }
            merged.add(result);
        }

        commitResults(merged);
    }

    @Override
    public void start() {
        // Collects the profiles whose stored state makes a server call unnecessary; they are
        // dropped from pending further down.
        final ArrayList validPayload = new ArrayList();
        RelationLookup relationLookup = new RelationLookup();

        // Stays true unless some friend-add target has no contact item or a removed one.
        // FriendAddTask receives the negation, so one such target sets requireApproval for the
        // whole request.
        boolean approval = true;
        for (UserProfile profile : (Iterable<UserProfile>) this.records) {
            // storedRecord is dereferenced without a null check, so every uid must already be
            // known to the relation lookup.
            UserProfile storedRecord = relationLookup.findUser(profile.uid);
            switch (this.action) {
                case ADD_CONTACT:
                    // A contact add is skipped when the requested source code is at most the
                    // stored one: code 1 against a stored 2 needs no call. A null chatType never
                    // skips.
                    if ((this.chatType != null) && (this.chatType.code <= storedRecord.contactItem.contactSource.code)) {
                        validPayload.add(profile);
                    }
                    break;
                case ADD_FRIEND:
                    // Only profiles whose stored friend item already has status CREATE are
                    // skipped; every other profile stays in pending.
                    if ((storedRecord.friendItem == null) ||
                            (storedRecord.friendItem.status != ContactAction.CREATE)) {
                        if ((storedRecord.contactItem == null) ||
                                ((storedRecord.contactItem != null) && (storedRecord.contactItem.contactAction == ContactAction.REMOVE))) {
                            approval = false;
                        }
                        break;
                    }
                    validPayload.add(profile);
                    break;
                case DELETE_FRIEND:
                    // A delete needs no call when no stored friend item exists.
                    if (storedRecord.friendItem == null) {
                        validPayload.add(profile);
                    }
                    break;
            }
        }

        // removeAll matches by equals, so skipped profiles leave pending only when pending holds
        // elements equal to them.
        this.pending.removeAll(validPayload);
        if (validPayload.size() > 0 && this.action == SyncAction.ADD_FRIEND) {
            // Skipped friend adds lower the pending count at once; 2 skipped profiles lower it by
            // 2.
            ContactManager.getInstance().decreaseCount(validPayload.size());
        }

        if (this.pending.size() > 0) {
            SyncTask task = null;
            switch (this.action) {
                case ADD_CONTACT:
                    task = new ContactAddTask();
                    break;
                case ADD_FRIEND:
                    task = new FriendAddTask(approval == false);
                    break;
                case DELETE_FRIEND:
                    task = new FriendDeleteTask();
            }
            this.syncTask = task;
            // An error goes to checkTimeout and the parsed matches go to onResults; both arrive
            // through the listener SyncTask creates.
            this.syncTask.start(this.pending, new SyncCallback() {
                @Override
                public void onError(int statusCode, String responseString) {
                    checkTimeout();
                }

                @Override
                public void onSuccess(ArrayList payload) {
                    onResults(payload);
                }
            });
        } else {
            // With nothing to send, commitResults still runs, on the timer's thread and without
            // delay. The task cancels the timer on its first run, so the 10 ms period never
            // repeats it.
            timer2 = new Timer();
            timer2.schedule(new TimerTask() {
                @Override
                public void run() {
                    commitResults(pending);
                    timer2.purge();
                    timer2.cancel();
                }
            }, 0L, 10L);
        }

    }


    /**
     * Marks each given profile with the final status for action. On the first delivery it then
     * posts what collectChanges returns and settles the count; a later call just posts committed.
     */
    public void commitResults(ArrayList results) {
        // nothing is added to this list, so collectChanges re-checks every pending record
        ArrayList committed = new ArrayList();
        Iterator iterator = results.iterator();
        while (true) {
            if (!iterator.hasNext()) break;
            UserProfile profile = (UserProfile) iterator.next();
            switch (action) {
                case ADD_CONTACT:
                    profile.contactItem.contactAction = ContactAction.CREATE;
                    break;
                case DELETE_FRIEND:
                    profile.friendItem.status = ContactAction.REMOVE;
                    break;
                case ADD_FRIEND:
                    profile.friendItem.status = ContactAction.CREATE;
            }
        }

        if (!resultDelivered) {
            ArrayList changes = collectChanges(committed);
            if (changes.size() > 0) {
                MainApplication.eventBus.postWithData("PERSONA_DATA_CHANGED", changes);
            }

            // For a friend add, increaseCount adds the committed number to the account count.
            // decreaseCount then lowers pendingCount by the pending size and writes it back, so 2
            // pending lower it by 2. A delete subtracts the committed number.
            if (this.action == SyncAction.ADD_FRIEND) {
                ContactManager.getInstance().increaseCount(committed.size());
                ContactManager.getInstance().decreaseCount(this.pending.size());
            } else if (this.action == SyncAction.DELETE_FRIEND) {
                ContactManager.getInstance().increaseCount(-committed.size());
            }

        } else {
            MainApplication.eventBus.postWithData("PERSONA_DATA_CHANGED", committed);
        }

        resultDelivered = true;
        if (this.needsRelationCheck) {
            committed.size();
        }
    }

    /**
     * Reached from a failed request. It clears resultDelivered so a later cancel still lowers the
     * count, then reverts every requested profile.
     */
    public void checkTimeout() {
        resultDelivered = false;
        releaseConnection();
    }

    /**
     * Starts from a copy of pending and drops results whose uid appears there, ignoring case. Each
     * remaining profile's stored relation is then re-read: CREATE when it is Contact for a contact
     * add, or Friend for a friend add or delete, and REMOVE otherwise.
     */
    public ArrayList collectChanges(ArrayList results) {
        ArrayList changes = new ArrayList<UserProfile>(this.pending);

        Iterator resultIterator = results.iterator();
        while (resultIterator.hasNext()) {
            UserProfile result = ((UserProfile) resultIterator.next());

            Iterator pendingIterator = this.pending.iterator();
            while (true) {
                if (pendingIterator.hasNext()) {
                    UserProfile pendingProfile = (UserProfile) pendingIterator.next();
                    // On the first uid match the scan stops, and remove(Object) deletes the first
                    // element equal to the result, not the pending profile that matched.
                    if (!pendingProfile.uid.equalsIgnoreCase(result.uid)) {
                        continue;
                    }
                    ((ArrayList<UserProfile>) changes).remove(result);
                }
                break;
            }
        }

        Iterator changeIterator;
        UserProfile profile;
        for (changeIterator = ((ArrayList<UserProfile>) changes).iterator(); changeIterator.hasNext(); ) {
            profile = (UserProfile) changeIterator.next();
            UserRelationType userRelationType = new RelationApi().getRelationType(profile.uid);
            switch (this.action) {
                case ADD_CONTACT:
                    if (userRelationType == UserRelationType.UserRelationType_Contact) {
                        profile.contactItem.contactAction = ContactAction.CREATE;
                    } else {
                        profile.contactItem.contactAction = ContactAction.REMOVE;
                    }
                    break;
                case DELETE_FRIEND:
                    if (userRelationType == UserRelationType.UserRelationType_Friend) {
                        profile.friendItem.status = ContactAction.CREATE;
                    } else {
                        profile.friendItem.status = ContactAction.REMOVE;
                    }
                    break;
                case ADD_FRIEND:
                    if (userRelationType == UserRelationType.UserRelationType_Friend) {
                        profile.friendItem.status = ContactAction.CREATE;
                    } else {
                        profile.friendItem.status = ContactAction.REMOVE;
                    }
            }
        }
        return ((ArrayList<UserProfile>) changes);
    }


    /**
     * Contact adds get contactAction REMOVE, friend deletes get friend status CREATE, and friend
     * adds get friend status REMOVE. The whole requested list is then posted when it is non-empty.
     */
    public void releaseConnection() {
        Iterator recordIterator = this.records.iterator();
        while (recordIterator.hasNext()) {
            UserProfile profile = (UserProfile) recordIterator.next();
            switch (this.action) {
                case ADD_CONTACT:
                    profile.contactItem.contactAction = ContactAction.REMOVE;
                    break;
                case DELETE_FRIEND:
                    profile.friendItem.status = ContactAction.CREATE;
                    break;
                case ADD_FRIEND:
                    profile.friendItem.status = ContactAction.REMOVE;
            }

        }
        if (this.records.size() > 0)
            MainApplication.eventBus.postWithData("PERSONA_DATA_CHANGED", this.records);
    }

}
