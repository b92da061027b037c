/*
 * Describes one database request for DbExecutor: each static factory sets the type, the target
 * tables, an optional condition, the objects or the aggregate column, and the callback. Condition
 * and ordering default to empty objects, so passing a null condition to a factory means no filter
 * rather than a null field. Cancelling clears the callback and sets the cancelled flag.
 */
package com.eltevia.db.query;

import com.eltevia.db.DbTable;

import java.util.ArrayList;
import java.util.Arrays;

public class DbOperation {
    /**
     * Objects to write, set only by updateObjects and replaceItems.
     */
    public ArrayList objects;
    public OperationType type = null;
    public Column aggregateColumn = null;
    public WhereClause where = new WhereClause();
    public UpdateValues updateValues = null;
    public OrderBy orderBy = new OrderBy();
    /**
     * Tables involved; the first is the main table, and any further ones come from the join
     * arguments of query.
     */
    public ArrayList targets = null;
    public ResultCallback callback = null;
    public boolean cancelled = false;

    private DbOperation() {
    }

    /**
     * The callback may be null, as in BaseDao.queryValue, which runs the operation synchronously
     * and reads the value it returns.
     */
    public static DbOperation countStar(DbTable table, WhereClause where2, ResultCallback callback2) {
        DbOperation o = new DbOperation();
        o.targets = new ArrayList();
        o.targets.add(table);
        o.type = OperationType.QUERY_COUNT_STAR;
        if (where2 != null) {
            o.where = where2;
        }
        o.callback = callback2;
        return o;
    }

    /**
     * Targets are starter followed by each join table in argument order; with no joins, starter is
     * the only target.
     */
    public static DbOperation query(DbTable starter, WhereClause where2, OrderBy orderBy2, ResultCallback callback2, DbTable... join1) {
        DbOperation o = new DbOperation();
        o.type = OperationType.QUERY_BY_DAO;
        if (where2 != null) {
            o.where = where2;
        }
        if (orderBy2 != null) {
            o.orderBy = orderBy2;
        }
        o.callback = callback2;
        o.targets = new ArrayList();
        o.targets.add(starter);
        o.targets.addAll(Arrays.asList(join1));
        return o;
    }

    public static DbOperation sum(DbTable table, Column column, WhereClause where2, ResultCallback callback2) {
        DbOperation o = new DbOperation();
        o.aggregateColumn = column;
        o.targets = new ArrayList();
        o.targets.add(table);
        o.type = OperationType.QUERY_SUM;
        if (where2 != null) {
            o.where = where2;
        }
        o.callback = callback2;
        return o;
    }

    public static DbOperation update(DbTable table, UpdateValues value2, WhereClause where2, ResultCallback callback2) {
        DbOperation o = new DbOperation();
        o.updateValues = value2;
        o.targets = new ArrayList();
        o.targets.add(table);
        if (where2 != null) {
            o.where = where2;
        }
        o.type = OperationType.UPDATE_SET_VALUES;
        o.callback = callback2;
        return o;
    }

    /**
     * No condition is set; only the type tells how the listed objects are written.
     */
    public static DbOperation updateObjects(DbTable table, ArrayList objs, ResultCallback callback2) {
        DbOperation o = new DbOperation();
        o.objects = objs;
        o.targets = new ArrayList();
        o.targets.add(table);
        o.type = OperationType.UPDATE_OBJECT_LIST_BY_PRIMARY_KEY;
        o.callback = callback2;
        return o;
    }

    public static DbOperation delete(DbTable table, WhereClause where2, ResultCallback callback2) {
        DbOperation o = new DbOperation();
        o.targets = new ArrayList();
        o.targets.add(table);
        o.type = OperationType.DELETE;
        if (where2 != null) {
            o.where = where2;
        }
        o.callback = callback2;
        return o;
    }

    public static DbOperation max(DbTable table, Column column, WhereClause where2, ResultCallback callback2) {
        DbOperation o = new DbOperation();
        o.aggregateColumn = column;
        o.targets = new ArrayList();
        o.targets.add(table);
        o.type = OperationType.QUERY_MAX;
        if (where2 != null) {
            o.where = where2;
        }
        o.callback = callback2;
        return o;
    }

    /**
     * Differs from updateObjects only in the operation type.
     */
    public static DbOperation replaceItems(DbTable table, ArrayList objs, ResultCallback callback2) {
        DbOperation o = new DbOperation();
        o.objects = objs;
        o.targets = new ArrayList();
        o.targets.add(table);
        o.type = OperationType.INSERT_OR_UPDATE_OBJECT_LIST_BY_PRIMARY_KEY;
        o.callback = callback2;
        return o;
    }

    /**
     * Stores the column in aggregateColumn although no aggregate function is involved; only the
     * type marks it as a plain value read.
     */
    public static DbOperation selectValue(DbTable table, Column column, WhereClause where2, ResultCallback callback2) {
        DbOperation o = new DbOperation();
        o.aggregateColumn = column;
        o.targets = new ArrayList();
        o.targets.add(table);
        o.type = OperationType.QUERY_VALUE;
        if (where2 != null) {
            o.where = where2;
        }
        o.callback = callback2;
        return o;
    }

    /**
     * Clearing the callback leaves this operation with nothing to deliver a result to; calling it
     * again changes nothing.
     */
    public void cancel() {
        this.cancelled = true;
        this.callback = null;
    }
}
