/*
 * Runs a DbOperation against the first table in its targets and returns a QueryResult: a row list
 * for selects, a string value for aggregates, and counts for writes. execute works on the calling
 * thread. submit creates one shared WorkerThread on its first call, runs execute through it, then
 * moves to the main thread to give the result to the operation's callback. The cancelled flag is
 * checked in execute, again on the worker and once more before the callback, so a cancel between
 * steps stops the callback. Select SQL is built as text from the table's select, the where
 * clause's string and the order-by string.
 */
package com.eltevia.db.query;

import android.database.Cursor;
import android.text.TextUtils;

import com.eltevia.db.DbTable;
import com.eltevia.events.MainApplication;
import com.eltevia.util.WorkerThread;
import com.tormerio.util.Logger;

import java.util.ArrayList;

/**
 * Runs DbOperations on their target tables: execute on the calling thread, submit on one database
 * worker thread with the callback on the main thread. Nothing runs while QueryGuard is closing.
 */
public class DbExecutor {

    /**
     * Created by the first submit under the class lock and reused after that, so every submitted
     * operation is posted to this one thread.
     */
    private static WorkerThread worker;

    public static QueryResult execute(DbOperation operation) {
        QueryResult result = new QueryResult();
        result.rows = new ArrayList();
        // Null, cancelled and closing-time operations get an empty result with an empty rows list.
        // A failure returns null instead, so callers can tell the two apart.
        if (operation == null || operation.cancelled || QueryGuard.isClosing()) {
            return result;
        }
        // Only the first target is operated on; targets after it are joined in query for
        // QUERY_BY_DAO and are not used by the other types.
        DbTable table = (DbTable) operation.targets.get(0);
        // A missing where becomes a new WhereClause, so the table methods always get a non-null
        // clause; query and queryValue add WHERE only when its text is non-empty.
        WhereClause where = operation.where == null ? new WhereClause() : operation.where;
        try {
            switch (operation.type) {
                case QUERY_BY_DAO:
                    result.rows = query(table, operation, where);
                    break;
                case QUERY_COUNT_STAR:
                    result.value = table.count(where);
                    break;
                case QUERY_SUM:
                    result.value = table.sum(operation.aggregateColumn, where);
                    break;
                case QUERY_MAX:
                    result.value = table.max(operation.aggregateColumn, where);
                    break;
                case QUERY_MIN:
                    result.value = table.min(operation.aggregateColumn, where);
                    break;
                case QUERY_VALUE:
                    result.value = queryValue(table, operation.aggregateColumn, where);
                    break;
                case INSERT_OR_IGNORE_OBJECT_LIST:
                case INSERT_OR_UPDATE_OBJECT_LIST_BY_PRIMARY_KEY:
                case UPDATE_OBJECT_LIST_BY_PRIMARY_KEY:
                    // All objects are written in one transaction. markSuccessful is reached only
                    // if every write returns without throwing, and endTransaction in finally
                    // closes the transaction either way; the exception then goes to the outer
                    // catch.
                    table.beginTransaction();
                    try {
                        for (Object obj : operation.objects) {
                            if (operation.type == OperationType.INSERT_OR_IGNORE_OBJECT_LIST) {
                                table.insertObject(obj);
                            } else if (operation.type == OperationType.UPDATE_OBJECT_LIST_BY_PRIMARY_KEY) {
                                table.updateObject(obj);
                            } else {
                                table.saveObject(obj);
                            }
                        }
                        table.markSuccessful();
                    } finally {
                        table.endTransaction();
                    }
                    // The written objects come back as rows and the list size as value; for
                    // example, 3 objects give value "3" whatever the table did with them.
                    result.rows = operation.objects;
                    result.value = String.valueOf(operation.objects.size());
                    break;
                case UPDATE_SET_VALUES:
                    result.value = String.valueOf(table.updateValues(operation.updateValues, where));
                    break;
                case DELETE:
                    result.value = String.valueOf(table.deleteRows(where));
                    break;
            }
        } catch (Exception e) {
            // Any exception is logged and execute returns null instead of a QueryResult; submit
            // passes that null on to the callback.
            Logger.log("DbExecutor", operation.type + " failed: " + e);
            e.printStackTrace();
            return null;
        }
        return result;
    }

    public static void submit(final DbOperation operation) {
        // The class lock makes sure that concurrent first calls create only one WorkerThread.
        synchronized (DbExecutor.class) {
            if (worker == null) {
                worker = new WorkerThread("DbExecutor");
            }
        }
        worker.post(new Runnable() {
            @Override
            public void run() {
                // An operation cancelled while it waited in the queue never reaches the database.
                if (operation.cancelled) {
                    return;
                }
                final QueryResult result = execute(operation);
                MainApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ResultCallback callback = operation.callback;
                        // Checked again on the main thread, so an operation cancelled while it ran
                        // gets no callback, even though its writes may already be done.
                        if (!operation.cancelled && callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
            }
        });
    }

    private static ArrayList query(DbTable table, DbOperation operation, WhereClause where) {
        // Targets from index 1 on are passed to addJoin on the first table before buildSelect
        // builds the select text.
        for (int i = 1; i < operation.targets.size(); i++) {
            table.addJoin((DbTable) operation.targets.get(i));
        }
        StringBuilder sql = new StringBuilder(table.buildSelect());
        if (!TextUtils.isEmpty(where.toString())) {
            sql.append(" WHERE ").append(where.toString());
        }
        // The order-by text is appended as it is, right after the select or WHERE text, so when it
        // is non-empty it must bring its own leading space and keywords.
        sql.append(operation.orderBy.toString());
        ArrayList rows = new ArrayList();
        Cursor cursor = table.helper.database.rawQuery(sql.toString(), null);
        try {
            // Each cursor row is mapped through fromCursor. close runs in finally, so the cursor
            // is released even if mapping throws.
            while (cursor.moveToNext()) {
                rows.add(table.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static String queryValue(DbTable table, Column column, WhereClause where) {
        // Reads the column from the first matching row as a string, in the form SELECT t.c FROM t
        // WHERE ... LIMIT 1; when no row matches, the result is null.
        String sql = "SELECT " + column.getFullName() + " FROM " + table.tableName
                + (TextUtils.isEmpty(where.toString()) ? "" : " WHERE " + where.toString()) + " LIMIT 1";
        Cursor cursor = table.helper.database.rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
