package com.galmelin.instamessage.free.account.db.sync;

import android.content.ContentValues;

import com.galmelin.instamessage.free.inbox.RBoxManager;
import com.eltevia.db.DbHelper;
import com.eltevia.db.DbTable;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.ColumnType;
import com.eltevia.db.query.OrderBy;
import com.eltevia.db.query.WhereClause;

/**
 * 记录基础类<br/>
 */
public abstract class RecordDao extends DbTable {
    /**
     * Every sync table keys its rows by mid, which must not be null. Subclasses add their own
     * columns to this set.
     */
    public final Column recordId = new Column(this, "mid", ColumnType.TEXT);
    public final Column status = new Column(this, "status", ColumnType.INTEGER);
    public final Column updateTime = new Column(this, "u_time", ColumnType.LONG);
    public final Column sequenceId = new Column(this, "seq_id", ColumnType.LONG);
    // 临时记录的标识
    public final Column isTemporary = new Column(this, "isTemporary", ColumnType.INTEGER);

    public RecordDao(DbHelper dbHelper, String tableName) {
        super(dbHelper, tableName);

        recordId.primaryKey();
        recordId.notNull();
    }

    @Override
    public abstract ContentValues toContentValues(Object data);

    @Override
    public OrderBy getPrimaryKeyOrder() {
        int limit = getSyncStatus();
        OrderBy orderBy = new OrderBy();
        // Newest seq_id comes first. The order skips limit rows and takes one; with a limit of 500
        // this selects the 501st newest row.
        orderBy.orderDesc(sequenceId);
        orderBy.limitOffset(1, limit);
        return orderBy;
    }

    /**
     * 数据库中允许保存的最大记录数
     */
    public int getSyncStatus() {
        return RBoxManager.getInstance().getDbRecordMaxLimit();
    }

    @Override
    public void updateObject(Object obj) {

        // The update also requires the stored seq_id to be no newer than obj's, so a record the
        // server re-sent with a new seq_id (an unlike) replaces the row and an older one does not.
        WhereClause where = primaryKeyWhere(obj);
        where.and(sequenceId.lessOrEqual(sequenceId.getValue(obj)));

        updateRows(toContentValues(obj), where);
    }
}
