/*
 * Stores the timed contribution entry of a UserProfile in a BaseContributeDao table with two extra
 * columns, prev_contribute and isHidden. toContentValues reads only profile.timedContributeItem.
 * fromCursor rebuilds a TimedContributeSyncItem itself, without a separate typed readRecord
 * method.
 */
package com.galmelin.instamessage.free.account.db.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.galmelin.instamessage.free.data.sync.model.TimedContributeSyncItem;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.eltevia.db.DbHelper;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.ColumnType;

/**
 * 活跃度历史数据库操作类
 */
public class ContributeHistoryDao extends BaseContributeDao {

    public final Column previousContribute = new Column(this, "prev_contribute", ColumnType.INTEGER);
    /**
     * isHidden is declared as a BOOLEAN column and read with getBoolean, while the other columns
     * here are INTEGER, LONG or TEXT.
     */
    public final Column isHidden = new Column(this, "isHidden", ColumnType.BOOLEAN, "0");

    public ContributeHistoryDao(DbHelper dbHelper, String tableName) {
        super(dbHelper, tableName);
    }

    @Override
    public ContentValues toContentValues(Object data) {
        UserProfile item = (UserProfile) data;
        TimedContributeSyncItem entry = item.timedContributeItem;
        ContentValues values = new ContentValues();
        values.put(recordId.name, entry.syncId);
        values.put(status.name, entry.status.code);
        values.put(updateTime.name, entry.updateTime);
        values.put(sequenceId.name, entry.sequenceId);

        values.put(contribute.name, entry.contribute);
        // prev_contribute holds effectiveContribute and isHidden holds isActive. fromCursor
        // assigns them back to the same fields, so any change to this pairing must be made in both
        // methods together.
        values.put(previousContribute.name, entry.effectiveContribute);
        values.put(isHidden.name, entry.isActive);
        values.put(isTemporary.name, entry.retryCount);
        return values;
    }

    @Override
    public Object fromCursor(Cursor cur) {
        TimedContributeSyncItem entry = null;
        // A null cursor or a null row returns null instead of an empty item.
        if (cur != null && !isNullRow(cur)) {
            entry = new TimedContributeSyncItem();

            entry.syncId = recordId.getString(cur);
            entry.status = ContactAction.fromCode(status.getInt(cur));
            entry.updateTime = updateTime.getLong(cur);
            entry.sequenceId = sequenceId.getLong(cur);
            entry.contribute = contribute.getInt(cur);
            entry.retryCount = isTemporary.getInt(cur);
            entry.effectiveContribute = previousContribute.getInt(cur);
            entry.isActive = isHidden.getBoolean(cur);
        }

        return entry;
    }
}
