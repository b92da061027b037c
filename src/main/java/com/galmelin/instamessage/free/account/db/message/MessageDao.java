/*
 * Persists FileMessage objects in a message table: toContentValues writes each field into a
 * column, and fromCursor rebuilds the message from a cursor row. The attachments list is stored as
 * one serialized blob in the files column and turned back into an ArrayList by deserializeList
 * when a row is read. The msgID column is the integer key; toContentValues writes no value for it,
 * and fromCursor copies it into timestamp.
 */
package com.galmelin.instamessage.free.account.db.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.galmelin.instamessage.free.data.sync.ChangeType;
import com.galmelin.instamessage.free.model.file.FileMessage;
import com.galmelin.instamessage.free.model.file.FileState;
import com.galmelin.instamessage.free.media.AppUtils;
import com.eltevia.db.DbHelper;
import com.eltevia.db.DbTable;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.ColumnType;
import com.eltevia.db.query.OrderBy;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class MessageDao extends DbTable {

    public final Column messageId = new Column(this, "msgID", ColumnType.LONG);
    public final Column isSentByMe = new Column(this, "isSendByme", ColumnType.INTEGER);
    public final Column isRead = new Column(this, "isRead", ColumnType.INTEGER);
    public final Column userId = new Column(this, "userID", ColumnType.TEXT);
    public final Column messageText = new Column(this, "msgText", ColumnType.TEXT);
    public final Column updateDate = new Column(this, "updateDate", ColumnType.LONG);
    public final Column messageType = new Column(this, "msgType", ColumnType.TEXT);
    public final Column sendStatus = new Column(this, "msgSendStatus", ColumnType.INTEGER);
    public final Column status = new Column(this, "status", ColumnType.INTEGER);

    public final Column files = new Column(this, "files", ColumnType.BYTE_ARRAY);

    public MessageDao(DbHelper dbHelper, String tableName) {
        super(dbHelper, tableName);

        messageId.integerPrimaryKey();
        messageId.notNull();
    }

    // 将字节数组反序列化为列表，失败时返回null
    private ArrayList deserializeList(byte[] data) {
        // A NULL files column returns null at once, before any stream is opened.
        if (data == null) {
            return null;
        }
        ArrayList object = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);

        // Any failure here is caught, including a corrupt stream, a class that can't be resolved,
        // or a stored object that is not an ArrayList. In each case the row still loads, with
        // attachments left null.
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            object = (ArrayList) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    @Override
    public ContentValues toContentValues(Object data) {
        FileMessage msg = (FileMessage) data;
        ContentValues values = new ContentValues();
        // isSent and isRead are booleans written into INTEGER columns; fromCursor treats any
        // non-zero value as true.
        values.put(isSentByMe.name, msg.isSent);
        values.put(isRead.name, msg.isRead);
        // The userID column holds the message's url and msgText holds its localPath, and
        // fromCursor reads them back into the same fields.
        values.put(userId.name, msg.url);
        values.put(messageText.name, msg.localPath);
        values.put(updateDate.name, msg.receiveTime);
        values.put(messageType.name, msg.mimeType);
        // Both enums are stored as integer codes and restored with their fromCode methods, so
        // changing a code breaks rows already saved.
        values.put(sendStatus.name, msg.state.code);
        values.put(status.name, msg.changeType.code);
        values.put(files.name, AppUtils.serialize(msg.attachments));

        return values;
    }

    @Override
    public OrderBy getPrimaryKeyOrder() {
        return null;
    }

    @Override
    public Object fromCursor(Cursor cur) {
        FileMessage msg = null;
        // Like ConversationDao, this expects a non-null cursor; a null row yields null.
        if (!isNullRow(cur)) {
            msg = new FileMessage();
            msg.timestamp = messageId.getLong(cur);
            msg.isSent = isSentByMe.getInt(cur) != 0;
            msg.isRead = isRead.getInt(cur) != 0;
            msg.url = userId.getString(cur);
            msg.localPath = messageText.getString(cur);
            msg.receiveTime = updateDate.getLong(cur);
            msg.mimeType = messageType.getString(cur);
            msg.state = FileState.fromCode(sendStatus.getInt(cur));
            msg.changeType = ChangeType.fromCode(status.getInt(cur));
            msg.attachments = deserializeList(files.getBlob(cur));
        }
        return msg;
    }
}
