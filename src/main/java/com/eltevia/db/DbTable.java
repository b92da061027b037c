/*
 * Maps one SQLite table to objects: subclasses declare public Column fields, and getColumns finds
 * them by reflection to build CREATE TABLE, SELECT and primary-key WHERE text. Reads and writes
 * share the helper's writable database, and subclasses convert rows and objects through fromCursor
 * and toContentValues. The aggregate helpers share queryFirstValue, which turns failures and empty
 * results into "0". Transactions use explicit begin, markSuccessful and end calls that callers
 * must pair.
 */
package com.eltevia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.db.sync.ContactUtil;
import com.tormerio.util.Logger;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.OrderBy;
import com.eltevia.db.query.UpdateValues;
import com.eltevia.db.query.WhereClause;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class DbTable {
    /**
     * Tables to add to buildSelect, keyed by table name, so adding a second table with the same
     * name replaces the first.
     */
    private HashMap joins = new HashMap();
    public DbHelper helper;
    public String tableName;

    public abstract Object fromCursor(Cursor cursor);

    public abstract OrderBy getPrimaryKeyOrder();

    public abstract ContentValues toContentValues(Object obj);

    public DbTable(DbHelper helper2, String tableName2) {
        this.helper = helper2;
        this.tableName = tableName2;
    }

    /**
     * Returns the affected row count, or 0 without touching the database when no columns remain
     * after removeSentinelValues; where must not be null, and its text is passed with no bind
     * arguments.
     */
    protected int updateRows(ContentValues values, WhereClause where) {
        ContentValues columnValues = ContactUtil.removeSentinelValues(values);
        if (columnValues.size() == 0) {
            return 0;
        }
        return this.helper.database.update(this.tableName, columnValues, where.toString(), null);
    }

    public int deleteRows(WhereClause where) {
        return this.helper.database.delete(this.tableName, where.toString(), null);
    }

    /**
     * Runs the column-to-column SET statement first, then the plain value update under the same
     * condition; only the second step's row count is returned.
     */
    public int updateValues(UpdateValues update, WhereClause where) {
        updateSet(update.map, where);
        return updateRows(update.values, where);
    }

    public String sum(Column column, WhereClause where) {
        return queryFirstValue(" SUM(" + column.name + ") ", where);
    }

    public void addJoin(DbTable dbTable) {
        // The case-insensitive name check keeps a table from joining itself.
        if (!dbTable.tableName.equalsIgnoreCase(this.tableName)) {
            this.joins.put(dbTable.tableName, dbTable);
        }
    }

    /**
     * Builds UPDATE with column names on both sides, copying one column into another, e.g. {x→y}
     * gives "UPDATE t SET x=y WHERE ..."; the WHERE part is left out when the condition is empty,
     * so every row is updated.
     */
    protected void updateSet(Map setMap, WhereClause where) {
        if (!setMap.isEmpty()) {
            boolean isFirst = true;
            StringBuilder sb = new StringBuilder("UPDATE ");
            sb.append(this.tableName).append(" SET ");
            for (Map.Entry entry : (Set<Map.Entry>) setMap.entrySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append(", ");
                }
                sb.append(((Column) entry.getKey()).name).append("=").append(((Column) entry.getValue()).name);
            }
            if (where != null && !TextUtils.isEmpty(where.toString())) {
                sb.append(" WHERE " + where.toString());
            }
            this.helper.database.execSQL(sb.toString());
        }
    }

    public String count(WhereClause where) {
        return queryFirstValue(new StringBuilder(" COUNT(*) ").toString(), where);
    }

    public String max(Column column, WhereClause where) {
        return queryFirstValue(" MAX(" + column.name + ") ", where);
    }

    public void updateObject(Object obj) {
        WhereClause where = primaryKeyWhere(obj);
        updateRows(toContentValues(obj), where);
    }

    /**
     * Deletes the rows selected by the primary-key ordering after WhereClause.fromOrderBy converts
     * it; a table without a primary-key order deletes nothing and returns 0.
     */
    public int deleteAll() {
        OrderBy pk = getPrimaryKeyOrder();
        if (pk == null) {
            return 0;
        }
        return this.helper.database.delete(this.tableName, WhereClause.fromOrderBy(pk).toString(), null);
    }

    public String min(Column column, WhereClause where) {
        return queryFirstValue(" MIN(" + column.name + ") ", where);
    }

    /**
     * A row counts as null only if every one of this table's columns, read under its alias, is
     * NULL, as on the unmatched side of a LEFT JOIN.
     */
    protected boolean isNullRow(Cursor cursor) {
        boolean isNull = true;
        if (cursor == null) {
            return true;
        }
        ArrayList columns = getColumns();
        for (int i = 0; i < columns.size(); i++) {
            if (!cursor.isNull(cursor.getColumnIndex(((Column) columns.get(i)).getAlias()))) {
                isNull = false;
            }
        }
        return isNull;
    }

    public void insertObject(Object obj) {
        ContentValues values = ContactUtil.removeSentinelValues(toContentValues(obj));
        // 4: existing rows are left untouched
        this.helper.database.insertWithOnConflict(this.tableName, null, values, 4);
    }

    /**
     * Upsert in two steps: the insert adds the row when its key is new and is ignored otherwise,
     * then the update by primary key writes the current values either way.
     */
    public void saveObject(Object obj) {
        insertObject(obj);
        updateObject(obj);
    }

    /**
     * Lists this table's columns and then every joined table's columns as fullName AS alias, and
     * joins each table on equal mid columns; e.g. table a joined to b ends with "FROM a LEFT JOIN
     * b ON b.mid=a.mid ".
     */
    public String buildSelect() {
        StringBuilder sb = new StringBuilder("SELECT ");
        for (Column c : (ArrayList<Column>) getColumns()) {
            sb.append(c.getFullName()).append(" AS ").append(c.getAlias()).append(",");
        }
        if (this.joins.size() > 0) {
            for (String key : (Set<String>) this.joins.keySet()) {
                for (Column c2 : (ArrayList<Column>) ((DbTable) this.joins.get(key)).getColumns()) {
                    sb.append(c2.getFullName()).append(" AS ").append(c2.getAlias()).append(",");
                }
            }
        }
        sb.delete(sb.length() - 1, sb.length());
        sb.append(" FROM ").append(this.tableName);
        for (String key2 : (Set<String>) this.joins.keySet()) {
            DbTable table = (DbTable) this.joins.get(key2);
            sb.append(" LEFT JOIN ").append(table.tableName).append(" ON ").append(table.tableName).append(".mid").append("=").append(this.tableName).append(".mid ");
        }
        return sb.toString();
    }

    /**
     * ANDs one equality test for each primary-key column, using that column's value read from obj;
     * with no key columns the clause stays empty.
     */
    public WhereClause primaryKeyWhere(Object obj) {
        WhereClause where = new WhereClause();
        Iterator it = getColumns().iterator();
        while (it.hasNext()) {
            Column column = (Column) it.next();
            if (column.primaryKey) {
                where.and(column.equalTo(column.getValue(obj)));
            }
        }
        return where;
    }

    /**
     * IF NOT EXISTS makes this statement do nothing when the table already exists.
     */
    public String createTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(this.tableName).append("(");
        Iterator it = getColumns().iterator();
        while (it.hasNext()) {
            sql.append(((Column) it.next()).getDefinition()).append(",");
        }
        sql.delete(sql.length() - 1, sql.length());
        sql.append(")");
        return sql.toString();
    }

    public ArrayList getIndexNames() {
        ArrayList indexNames = new ArrayList();
        Iterator it = getColumns().iterator();
        while (it.hasNext()) {
            Column column = (Column) it.next();
            if (column.indexed) {
                indexNames.add(column.getIndexName());
            }
        }
        return indexNames;
    }

    public void beginTransaction() {
        this.helper.database.beginTransaction();
    }

    public void markSuccessful() {
        this.helper.database.setTransactionSuccessful();
    }

    public void endTransaction() {
        this.helper.database.endTransaction();
    }

    /**
     * Reflects over public fields, inherited ones included, and keeps each non-null Column.
     * Primary-key and indexed columns are inserted at the front, so the last one found comes
     * first, while other columns keep the order that getFields returns, which Java does not fix. A
     * field that fails to read is logged and skipped.
     */
    public ArrayList getColumns() {
        ArrayList columns = new ArrayList();
        try {
            for (Field field : getClass().getFields()) {
                if ((field.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC) {
                    Object fieldObj = null;
                    try {
                        fieldObj = field.get(this);
                    } catch (Exception e) {
                        Logger.log(e.getLocalizedMessage());
                    }
                    if (fieldObj != null && (fieldObj instanceof Column)) {
                        Column column = (Column) fieldObj;
                        if (column.primaryKey || column.indexed) {
                            columns.add(0, column);
                        } else {
                            columns.add(column);
                        }
                    }
                }
            }
        } catch (Exception e2) {
            Logger.log("err:" + e2.getLocalizedMessage());
            e2.printStackTrace();
        }
        return columns;
    }

    /**
     * Selects one expression, e.g. " SUM(amount) ", as the only column and returns the first row's
     * text; a query error, no row, or a null or empty value each give "0", and the cursor is
     * closed in every case.
     */
    private String queryFirstValue(String column, WhereClause where) {
        String ret = "0";
        Cursor cursor = null;
        try {
            cursor = this.helper.database.query(this.tableName, new String[]{column}, where.toString(), null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "0";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(ret)) {
            ret = "0";
        }
        return ret;
    }
}
