/*
 * Singleton that keeps a new-friend count shared by all callers and mirrors it into
 * AccountManager. It runs work on one background HandlerThread that starts on first use, and
 * answers uid lookups from the relation store's sync managers. The static block reads the record
 * limit and then builds the single instance, whose constructor subscribes a LogoutObserver to
 * USER_WILL_LOGOUT on the event bus. refreshAsync sends a recount to the worker thread;
 * decreaseCount and that recount write pendingCount under the instance lock.
 */
package com.galmelin.instamessage.free.contactcache;

import android.os.Handler;
import android.os.HandlerThread;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.galmelin.instamessage.free.persona.dao.FriendApi;
import com.galmelin.instamessage.free.relationsync.ContactStore;
import com.galmelin.instamessage.free.relationsync.RelationStore;
import com.eltevia.events.MainApplication;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

public class ContactManager {

    static final int recordLimit;
    private static final ContactManager instance;
    private static HandlerThread workerThread;
    private static Handler workerHandler;
    public static int pendingCount;
    private final ReentrantLock lock;
    ContactStore contactStore;
    RelationStore friendStore;

    static {
        recordLimit = ContactManager.readRecordLimit();
        instance = new ContactManager();
    }

    // constructor
    private ContactManager() {
        this.lock = new ReentrantLock();
        this.contactStore = new ContactStore();
        this.friendStore = new RelationStore();
        ContactManager.pendingCount = 0;
        MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new LogoutObserver(this));
    }


    public static ContactManager getInstance() {
        return ContactManager.instance;
    }


    /**
     * Reads the setting, passing 300 alongside the key, and caps it at 5000. A value of 8000
     * becomes 5000 and 250 stays 250; nothing raises low or negative values.
     */
    public static int readRecordLimit() {
        int i = RemoteConfigReader.getInt("DBFriendRecordMaxLimit", 300);
        if (i > 5000) i = 5000;
        return i;
    }


    /**
     * When both sync managers hold the uid, the friend record is returned carrying the contact
     * record's contactItem. With only one of them, that record comes back as it is; with neither,
     * null.
     */
    UserProfile findRecord(String uid) {
        UserProfile contactRecord = this.friendStore.findContactRecord(uid);
        UserProfile friendRecord = this.friendStore.findFriendRecord(uid);
        UserProfile record = null;

        if (contactRecord != null) {
            record = contactRecord;
        }

        if (friendRecord != null) {
            record = friendRecord;
        }

        if (contactRecord != null && contactRecord.contactItem != null) {
            record.contactItem = contactRecord.contactItem;
        }

        if (friendRecord != null && friendRecord.friendItem != null) {
            record.friendItem = friendRecord.friendItem;
        }

        return record;
    }


    /**
     * Subtraction stops at zero: 5 minus 2 leaves 3, while 3 minus 5 leaves 0 rather than -2. The
     * result is pushed to AccountManager while the lock is still held.
     */
    public void decreaseCount(int count) {
        try {
            this.lock.lock();
            if (ContactManager.pendingCount - count >= 0) {
                ContactManager.pendingCount -= count;
            } else {
                ContactManager.pendingCount = 0;
            }
            AccountManager.setFriendsCount(ContactManager.pendingCount);
        } finally {
            this.lock.unlock();
        }
    }


    /**
     * Creates the thread and its Handler on first use and posts the runnable to it. A call made
     * from the worker thread itself runs inline instead of queuing behind the current task.
     */
    public void runOnWorkerThread(Runnable runnable) {
        if (ContactManager.workerThread == null) {
            ContactManager.workerThread = new HandlerThread("Contact Manager Thread");
            ContactManager.workerThread.start();
        }
        if (ContactManager.workerHandler == null) {
            // HandlerThread.getLooper waits until the started thread has prepared its looper, so
            // the Handler always gets a live one.
            ContactManager.workerHandler = new Handler(ContactManager.workerThread.getLooper());
        }
        if (Thread.currentThread() != ContactManager.workerThread) {
            ContactManager.workerHandler.post(runnable);
        } else {
            runnable.run();
        }
    }


    /**
     * Adds to the count AccountManager currently reports, without taking the lock and without
     * touching pendingCount. A negative count subtracts, which is how FriendSyncManager handles
     * deletions.
     */
    public void increaseCount(int count) {
        AccountManager.setFriendsCount(AccountManager.getFriendsCount() + count);
    }


    public void refreshAsync() {
        runOnWorkerThread(new RefreshTask(this));
    }


    /**
     * Logging out empties both stores and the shared pending count.
     */
    static final class LogoutObserver implements Observer {
        final ContactManager manager;

        LogoutObserver(ContactManager manager) {
            this.manager = manager;
        }

        @Override
        public void update(Observable observable, Object data) {
            // Each clear cancels its store's queued requests before emptying the record map.
            this.manager.contactStore.clear();
            this.manager.friendStore.clear();
            ContactManager.pendingCount = 0;
        }
    }

    /**
     * Recounts the new friends (active FriendData rows marked friend_is_new) and stores the count
     * as the pending count, under the lock like decreaseCount.
     */
    static final class RefreshTask implements Runnable {
        final ContactManager manager;

        RefreshTask(ContactManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            int count = 0;
            try {
                // A failed query or an unparsable result returns early, leaving pendingCount and
                // the account count as they were.
                count = Integer.parseInt(new FriendApi().queryValue(PersonaDatabase.getInstance().friendTable.friendIsNew.equalTo(1)));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                this.manager.lock.lock();
                ContactManager.pendingCount = count;
                AccountManager.setFriendsCount(ContactManager.pendingCount);
            } finally {
                this.manager.lock.unlock();
            }
        }
    }

}
