/*
 * Stores the like-sync entry of a UserProfile as one row of a RecordDao table. toContentValues
 * reads only profile.likeItem, and readRecord rebuilds a LikeSyncItem from the mid, status,
 * u_time, seq_id and isTemporary columns. fromCursor just delegates to readRecord, which gives
 * callers a typed result.
 */
package com.galmelin.instamessage.free.account.db.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.galmelin.instamessage.free.data.sync.model.LikeSyncItem;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.eltevia.db.DbHelper;

/**
 * Like 数据库操作类
 */
public class ContactDao extends RecordDao {

    public ContactDao(DbHelper dbHelper, String tableName) {
        super(dbHelper, tableName);
    }

    @Override
    public ContentValues toContentValues(Object data) {
        UserProfile entry = (UserProfile) data;
        LikeSyncItem item = entry.likeItem;
        ContentValues values = new ContentValues();
        values.put(recordId.name, item.syncId);
        values.put(status.name, item.status.code);
        values.put(updateTime.name, item.updateTime);
        values.put(sequenceId.name, item.sequenceId);
        // The retry count is stored in the isTemporary column and read back from it.
        values.put(isTemporary.name, item.retryCount);

        return values;
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return readRecord(cursor);
    }

    public LikeSyncItem readRecord(Cursor cursor) {
        // A null cursor or a null row gives null.
        if (cursor == null || isNullRow(cursor)) {
            return null;
        }
        LikeSyncItem item = new LikeSyncItem();
        item.syncId = recordId.getString(cursor);
        item.status = ContactAction.fromCode(status.getInt(cursor));
        item.updateTime = updateTime.getLong(cursor);
        item.sequenceId = sequenceId.getLong(cursor);
        item.retryCount = isTemporary.getInt(cursor);

        return item;
    }
}
