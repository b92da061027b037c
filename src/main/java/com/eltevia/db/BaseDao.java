/*
 * Base for data-access objects bound to one table: subclasses supply the table and a default
 * filter, and each query merges that filter into the caller's condition before building a
 * DbOperation. Asynchronous operations go through submit, which records them in pendingTasks so
 * flush can cancel every recorded one at once, while synchronous ones run directly through
 * DbExecutor.
 */
package com.eltevia.db;

import android.text.TextUtils;

import com.galmelin.instamessage.free.account.db.sync.ProfileDao;
import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.DbExecutor;
import com.eltevia.db.query.DbOperation;
import com.eltevia.db.query.QueryResult;
import com.eltevia.db.query.ResultCallback;
import com.eltevia.db.query.WhereClause;
import com.eltevia.events.MainApplication;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseDao {
    protected ProfileDao connection;
    protected PersonaDatabase dbManager = PersonaDatabase.getInstance();
    /**
     * Every operation passed to submit, kept until flush; entries are not removed when an
     * operation finishes.
     */
    ArrayList pendingTasks = new ArrayList();

    protected QueryResult execute(DbOperation operation) {
        return DbExecutor.execute(operation);
    }

    public void flush() {
        Iterator iter = this.pendingTasks.iterator();
        while (iter.hasNext()) {
            DbOperation task = (DbOperation) iter.next();
            if (task != null) {
                task.cancel();
            }
        }
        this.pendingTasks.clear();
    }

    public BaseDao() {
        this.connection = this.dbManager.personaTable;
    }

    /**
     * Counts rows rather than reading a column: the caller's condition is ANDed with newWhere,
     * which changes the passed clause itself, or newWhere alone is used when it is null, and the
     * count comes back as a string.
     */
    public String queryValue(WhereClause where) {
        if (where == null) {
            where = newWhere();
        } else {
            where.and(newWhere());
        }
        return DbExecutor.execute(DbOperation.countStar(getTable(), where, null)).value;
    }

    public void submit(DbOperation operation) {
        this.pendingTasks.add(operation);
        DbExecutor.submit(operation);
    }

    public void sumAsync(Column column, WhereClause where, final StringCallback callback) {
        if (where == null) {
            where = newWhere();
        } else {
            where.and(newWhere());
        }
        submit(DbOperation.sum(getTable(), column, where, new ResultCallback() {
            @Override
            public void onResult(QueryResult result) {
                if (callback != null) {
                    // A null result or an empty value is reported as "0" rather than passed on.
                    String stringResult = "0";
                    if (!(result == null || TextUtils.isEmpty(result.value))) {
                        stringResult = result.value;
                    }
                    callback.onResult(stringResult);
                }
            }
        }));
    }

    public void putCache(Object value, String tag) {
        if (tag != null) {
            MainApplication.eventBus.postWithData(tag, value);
        }
    }

    protected abstract WhereClause newWhere();

    protected abstract DbTable getTable();
}
