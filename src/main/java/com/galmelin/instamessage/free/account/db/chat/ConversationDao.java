/*
 * Maps ChatInfo objects to and from rows of a conversation table keyed by the userID column:
 * toContentValues builds the values for a write, and fromCursor rebuilds a ChatInfo from the
 * current cursor row. Both enums are stored as integer codes and decoded with fromCode, so those
 * codes must stay stable for rows already saved.
 */
package com.galmelin.instamessage.free.account.db.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.galmelin.instamessage.free.data.sync.ChangeType;
import com.galmelin.instamessage.free.model.chat.ChatInfo;
import com.galmelin.instamessage.free.model.chat.ChatType;
import com.eltevia.db.DbHelper;
import com.eltevia.db.DbTable;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.ColumnType;
import com.eltevia.db.query.OrderBy;

public class ConversationDao extends DbTable {
    public final Column userId = new Column(this, "userID", ColumnType.TEXT);
    public final Column unreadCount = new Column(this, "unreadCount", ColumnType.INTEGER);
    public final Column unreadPaidType = new Column(this, "unreadPaidType", ColumnType.INTEGER);
    public final Column conversationType = new Column(this, "conversationType", ColumnType.INTEGER);
    public final Column status = new Column(this, "status", ColumnType.INTEGER);

    public ConversationDao(DbHelper dbHelper, String tableName) {
        super(dbHelper, tableName);

        // userID is marked as the key and as not null, so chatId must be set before a ChatInfo is
        // written, and two ChatInfo objects with the same chatId share one key.
        userId.primaryKey();
        userId.notNull();
    }

    @Override
    public ContentValues toContentValues(Object data) {
        ChatInfo conversation = (ChatInfo) data;
        ContentValues values = new ContentValues();
        values.put(userId.name, conversation.chatId);
        // The unreadCount and unreadPaidType columns carry startSeq and endSeq, and fromCursor
        // reads them back in the same pairing.
        values.put(unreadCount.name, conversation.startSeq);
        values.put(unreadPaidType.name, conversation.endSeq);
        values.put(conversationType.name, conversation.chatType.code);
        values.put(status.name, conversation.changeType.code);

        return values;
    }

    @Override
    public OrderBy getPrimaryKeyOrder() {
        return null;
    }

    @Override
    public Object fromCursor(Cursor cur) {
        ChatInfo conversation = null;
        // Expects a non-null cursor, since isNullRow is called on it without a check; a null row
        // gives null rather than an empty ChatInfo.
        if (!isNullRow(cur)) {
            conversation = new ChatInfo();
            conversation.chatId = userId.getString(cur);
            conversation.startSeq = unreadCount.getInt(cur);
            conversation.endSeq = unreadPaidType.getInt(cur);
            conversation.chatType = ChatType.fromCode(conversationType.getInt(cur));
            conversation.changeType = ChangeType.fromCode(status.getInt(cur));
        }
        return conversation;
    }
}
