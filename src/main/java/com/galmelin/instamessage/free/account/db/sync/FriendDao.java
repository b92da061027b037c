/*
 * Stores the friend-list sync entry of a UserProfile in a RecordDao table that adds a
 * friend_is_new column. toContentValues reads only profile.friendItem, and readRecord, which
 * fromCursor delegates to, rebuilds a CountSyncItem from the same columns.
 */
package com.galmelin.instamessage.free.account.db.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.galmelin.instamessage.free.data.sync.model.CountSyncItem;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.eltevia.db.DbHelper;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.ColumnType;

/**
 * Friend列表数据库操作
 */
public class FriendDao extends RecordDao {
    /**
     * friend_is_new holds the item's count: it is written from count and read back into count.
     */
    public final Column friendIsNew = new Column(this, "friend_is_new", ColumnType.INTEGER);

    public FriendDao(DbHelper dbHelper, String tableName) {
        super(dbHelper, tableName);
    }

    @Override
    public ContentValues toContentValues(Object data) {
        UserProfile entry = (UserProfile) data;
        CountSyncItem item = entry.friendItem;
        ContentValues values = new ContentValues();
        values.put(recordId.name, item.syncId);
        values.put(status.name, item.status.code);
        values.put(updateTime.name, item.updateTime);
        values.put(sequenceId.name, item.sequenceId);
        values.put(friendIsNew.name, item.count);
        // retryCount is stored in isTemporary, as in the other RecordDao tables.
        values.put(isTemporary.name, item.retryCount);
        return values;
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return readRecord(cursor);
    }

    public CountSyncItem readRecord(Cursor cur) {
        // Returns null for a null cursor or a null row, so callers must check the result before
        // using it.
        if (cur == null || isNullRow(cur)) {
            return null;
        }
        CountSyncItem item = new CountSyncItem();
        item.syncId = recordId.getString(cur);
        item.status = ContactAction.fromCode(status.getInt(cur));
        item.updateTime = updateTime.getLong(cur);
        item.sequenceId = sequenceId.getLong(cur);
        item.count = friendIsNew.getInt(cur);
        item.retryCount = isTemporary.getInt(cur);
        return item;
    }
}
