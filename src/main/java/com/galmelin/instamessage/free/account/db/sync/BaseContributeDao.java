/*
 * Adds an integer contribute column to RecordDao's record columns; ContributeDao and
 * ContributeHistoryDao both build on it and write it.
 */
package com.galmelin.instamessage.free.account.db.sync;

import com.eltevia.db.DbHelper;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.ColumnType;

/**
 * 活跃度数据库操作类
 */
public abstract class BaseContributeDao extends RecordDao {

    public final Column contribute = new Column(this, "contribute", ColumnType.INTEGER);

    public BaseContributeDao(DbHelper dbHelper, String tableName) {
        super(dbHelper, tableName);
    }

}
