package com.galmelin.instamessage.free.persona.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.galmelin.instamessage.free.account.DatabaseThread;
import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.galmelin.instamessage.free.data.sync.model.TimedContributeSyncItem;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.eltevia.db.DbTable;
import com.eltevia.db.query.DbExecutor;
import com.eltevia.db.query.DbOperation;
import com.eltevia.db.query.OrderBy;
import com.eltevia.db.query.QueryResult;
import com.eltevia.db.query.ResultCallback;
import com.eltevia.db.query.WhereClause;
import com.eltevia.events.MainApplication;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads personas as whole records: the PersonaData row of each user joined by mid with its like,
 * contact, friend and block rows, so every sync item of the profile is filled. Asynchronous calls
 * answer on the main thread; flush drops the answers still pending.
 */
public class RelationLookup {

    private final PersonaDatabase database;
    private final DbTable records;
    private final ArrayList<DbOperation> pending = new ArrayList<DbOperation>();
    /**
     * Raised by flush, so lookups started before it do not call back.
     */
    private volatile int generation = 0;

    public RelationLookup() {
        database = PersonaDatabase.getInstance();
        records = new RecordTable(database);
    }

    /**
     * A null result (a failed query) gives an empty list.
     */
    public static ArrayList toItems(QueryResult result) {
        if (result == null || result.rows == null) {
            return new ArrayList();
        }
        return result.rows;
    }

    /**
     * The stored record of the user with this Instagram id, or null when none is stored. Runs on
     * the calling thread.
     */
    public UserProfile findUser(String uid) {
        WhereClause where = database.personaTable.userId.equalTo(uid);
        ArrayList items = toItems(DbExecutor.execute(DbOperation.query(records, where, new OrderBy().limit(1), null)));
        return items.isEmpty() ? null : (UserProfile) items.get(0);
    }

    public void query(WhereClause where, OrderBy options, final ListCallback callback) {
        submit(DbOperation.query(records, where, options, new ResultCallback() {
            @Override
            public void onResult(QueryResult result) {
                if (callback != null) {
                    callback.onLoaded(toItems(result), null);
                }
            }
        }));
    }

    /**
     * Stores the profile part (PersonaData row) of each item, then calls back.
     */
    public void prepare(ArrayList items, ResultCallback callback) {
        submit(DbOperation.replaceItems(database.personaTable, items, callback));
    }

    /**
     * Reloads the whole stored record of each item, matched by mid. Items without a stored record
     * are left out.
     */
    public void lookup(final ArrayList items, final ListCallback callback) {
        final int started = generation;
        DatabaseThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                final ArrayList loaded = new ArrayList();
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    UserProfile item = (UserProfile) iterator.next();
                    WhereClause where = database.personaTable.profileId.equalTo(item.mid);
                    ArrayList rows = toItems(DbExecutor.execute(DbOperation.query(records, where, new OrderBy(), null)));
                    if (!rows.isEmpty()) {
                        loaded.add(rows.get(0));
                    }
                }
                MainApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (started == generation && callback != null) {
                            callback.onLoaded(loaded, null);
                        }
                    }
                });
            }
        });
    }

    public void flush() {
        generation++;
        synchronized (pending) {
            for (DbOperation operation : pending) {
                operation.cancel();
            }
            pending.clear();
        }
    }

    private void submit(DbOperation operation) {
        synchronized (pending) {
            pending.add(operation);
        }
        DbExecutor.submit(operation);
    }

    /**
     * PersonaData with every record table joined on mid. Rows come back as profiles whose items
     * are read from the joined columns (null where the user has no row in that table).
     */
    private static class RecordTable extends DbTable {
        private final PersonaDatabase database;

        RecordTable(PersonaDatabase database) {
            super(database, database.personaTable.tableName);
            this.database = database;
            addJoin(database.likeActiveTable);
            addJoin(database.likePassiveTable);
            addJoin(database.friendTable);
            addJoin(database.contactTable);
            addJoin(database.blockTable);
        }

        @Override
        public ArrayList getColumns() {
            return database.personaTable.getColumns();
        }

        @Override
        public Object fromCursor(Cursor cursor) {
            UserProfile profile = (UserProfile) database.personaTable.fromCursor(cursor);
            if (profile != null) {
                profile.contributeItem = database.likeActiveTable.readRecord(cursor);
                profile.timedContributeItem = (TimedContributeSyncItem) database.likePassiveTable.fromCursor(cursor);
                profile.friendItem = database.friendTable.readRecord(cursor);
                profile.contactItem = database.contactTable.readRecord(cursor);
                profile.likeItem = database.blockTable.readRecord(cursor);
            }
            return profile;
        }

        @Override
        public OrderBy getPrimaryKeyOrder() {
            return null;
        }

        @Override
        public ContentValues toContentValues(Object obj) {
            return database.personaTable.toContentValues(obj);
        }
    }
}
