/*
 * Stores the contribution sync entry of a UserProfile in a BaseContributeDao table.
 * toContentValues reads only profile.contributeItem and fills the shared record columns plus
 * contribute. readRecord, which fromCursor delegates to, rebuilds an ExtendedContributeSyncItem
 * from those columns.
 */
package com.galmelin.instamessage.free.account.db.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.galmelin.instamessage.free.data.sync.model.ExtendedContributeSyncItem;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.eltevia.db.DbHelper;

/**
 * 活跃度数据库操作类
 */
public class ContributeDao extends BaseContributeDao {

    public ContributeDao(DbHelper dbHelper, String tableName) {
        super(dbHelper, tableName);
    }

    @Override
    public ContentValues toContentValues(Object data) {
        UserProfile entry = (UserProfile) data;
        ExtendedContributeSyncItem item = entry.contributeItem;
        ContentValues values = new ContentValues();
        values.put(recordId.name, item.syncId);
        values.put(status.name, item.status.code);
        values.put(updateTime.name, item.updateTime);
        values.put(sequenceId.name, item.sequenceId);

        // contribute is the only column this table adds beyond RecordDao; retryCount again goes
        // into isTemporary.
        values.put(contribute.name, item.contribute);
        values.put(isTemporary.name, item.retryCount);
        return values;
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return readRecord(cursor);
    }

    public ExtendedContributeSyncItem readRecord(Cursor cur) {
        // A null cursor or a null row yields null; otherwise every written field, including
        // seq_id, is read back.
        if (cur == null || isNullRow(cur)) {
            return null;
        }
        ExtendedContributeSyncItem item = new ExtendedContributeSyncItem();

        item.syncId = recordId.getString(cur);
        item.status = ContactAction.fromCode(status.getInt(cur));
        item.updateTime = updateTime.getLong(cur);
        item.sequenceId = sequenceId.getLong(cur);
        item.contribute = contribute.getInt(cur);
        item.retryCount = isTemporary.getInt(cur);

        return item;
    }

}
