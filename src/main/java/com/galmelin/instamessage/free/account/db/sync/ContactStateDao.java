/*
 * Stores the contact-state sync entry of a UserProfile as a row of a RecordDao table, adding a
 * relation type, a pending value and two parallel sets of time, action and source columns.
 * toContentValues reads only profile.contactItem, and readRecord, which fromCursor delegates to,
 * rebuilds a ContactSyncItem from the same columns. The a-prefixed columns hold the contact time,
 * action and source, and the p-prefixed columns hold the like time, action and source.
 */
package com.galmelin.instamessage.free.account.db.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.galmelin.instamessage.free.data.sync.model.ContactSource;
import com.galmelin.instamessage.free.data.sync.model.ContactSyncItem;
import com.galmelin.instamessage.free.data.sync.model.RelationType;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.eltevia.db.DbHelper;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.ColumnType;

/**
 * 联系人状态数据库操作类
 */
public class ContactStateDao extends RecordDao {
    public final Column contactType = new Column(this, "contact_type", ColumnType.INTEGER);
    public final Column contactIsNew = new Column(this, "contact_is_new", ColumnType.INTEGER);
    public final Column aSeqId = new Column(this, "contact_aseqid", ColumnType.LONG);
    public final Column aStatus = new Column(this, "contact_astatus", ColumnType.INTEGER);
    public final Column aSource = new Column(this, "contact_asource", ColumnType.INTEGER);
    public final Column pSeqId = new Column(this, "contact_pseqid", ColumnType.LONG);
    public final Column pStatus = new Column(this, "contact_pstatus", ColumnType.INTEGER);
    public final Column pSource = new Column(this, "contact_psource", ColumnType.INTEGER);

    public ContactStateDao(DbHelper dbHelper, String tableName) {
        super(dbHelper, tableName);
    }

    @Override
    public ContentValues toContentValues(Object data) {
        UserProfile entry = (UserProfile) data;
        ContactSyncItem item = entry.contactItem;
        ContentValues values = new ContentValues();
        values.put(recordId.name, item.syncId);
        values.put(status.name, item.status.code);
        values.put(updateTime.name, item.updateTime);
        // seq_id is filled from getLatestTime(). RecordDao.updateObject only rewrites a row whose
        // stored seq_id is not larger than this value, so this value decides whether an update
        // takes effect. readRecord does not read seq_id back.
        values.put(sequenceId.name, item.getLatestTime());

        values.put(contactType.name, item.relation.code);
        values.put(contactIsNew.name, item.pending);
        values.put(aSeqId.name, item.contactTime);
        values.put(aStatus.name, item.contactAction.code);
        values.put(aSource.name, item.contactSource.code);
        values.put(pSeqId.name, item.likeTime);
        values.put(pStatus.name, item.likeAction.code);
        values.put(pSource.name, item.likeSource.code);
        values.put(isTemporary.name, item.retryCount);

        return values;
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return readRecord(cursor);
    }

    public ContactSyncItem readRecord(Cursor cursor) {
        if (cursor == null || isNullRow(cursor)) {
            return null;
        }
        ContactSyncItem item = new ContactSyncItem();
        item.syncId = recordId.getString(cursor);
        // The overall status is decoded directly with ContactAction.fromCode. The two per-side
        // actions below go through ContactUtil.readEnumValue, which first turns a stored -1 into
        // 1.
        item.status = ContactAction.fromCode(status.getInt(cursor));
        item.updateTime = updateTime.getLong(cursor);
        item.relation = RelationType.fromCode(contactType.getInt(cursor));
        item.pending = contactIsNew.getInt(cursor);
        item.contactTime = aSeqId.getLong(cursor);
        item.contactAction = ContactUtil.readEnumValue(cursor, aStatus);
        item.contactSource = ContactSource.fromCode(aSource.getInt(cursor));
        item.likeTime = pSeqId.getLong(cursor);
        item.likeAction = ContactUtil.readEnumValue(cursor, pStatus);
        item.likeSource = ContactSource.fromCode(pSource.getInt(cursor));
        // retryCount comes from the isTemporary column, matching what toContentValues writes.
        item.retryCount = isTemporary.getInt(cursor);


        return item;
    }
}
