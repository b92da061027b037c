/*
 * Keeps the sticker data in three SQLite tables created in onCreate at schema version 1, and
 * passes queries, inserts and updates straight to the inherited database field. Each write returns
 * the raw SQLite result and hands that same number to an optional WriteCallback through report.
 * Insert and update run on the calling thread; only tasks handed to execute go to the worker.
 */
package com.tormerio.emoticon.view.source.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.eltevia.db.DbHelper;
import com.eltevia.util.WorkerThread;

/**
 * The sticker database: the stickers of each downloaded group (sticker), the group settings
 * (sticker_group) and the stickers received in chats with their download status
 * (received_sticker). Writes are queued on one worker thread through execute.
 */
public class EmoticonDatabase extends DbHelper {

    /**
     * Each array lists its table's columns in the same order as the CREATE TABLE statements in
     * onCreate, so it can serve as a full projection for query.
     */
    public static final String[] STICKER_COLUMNS = {"groupID", "stickerName"};
    public static final String[] RECEIVED_STICKER_COLUMNS = {"formatVersion", "stickerName", "status", "emoticonType"};
    public static final String[] STICKER_GROUP_COLUMNS = {"groupName", "groupIndex", "emoticonType", "formatVersion",
            "displayName", "max_row", "max_column", "capacity", "show_delete_button"};

    /**
     * Receives the row id of an insert or the row count of an update.
     */
    public interface WriteCallback {
        void onWritten(long result);
    }

    /**
     * Runs the tasks posted through execute; nothing else in this class uses it.
     */
    private final WorkerThread worker = new WorkerThread("EmoticonDatabase");

    public EmoticonDatabase(Context context) {
        // Opens the file emoticon.db at schema version 1, the version whose tables onCreate
        // builds.
        super(context, "emoticon.db", 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table has a key or a unique constraint, so inserting the same values twice stores two
        // rows.
        db.execSQL("CREATE TABLE sticker (groupID INTEGER, stickerName TEXT)");
        db.execSQL("CREATE TABLE received_sticker (formatVersion TEXT, stickerName TEXT, status INTEGER, emoticonType INTEGER)");
        db.execSQL("CREATE TABLE sticker_group (groupName TEXT, groupIndex INTEGER, emoticonType INTEGER, formatVersion TEXT,"
                + " displayName TEXT, max_row INTEGER, max_column INTEGER, capacity INTEGER, show_delete_button INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void execute(Runnable task) {
        worker.post(task);
    }

    public Cursor query(String table, String[] columns, String where, String[] args) {
        // Grouping, having and ordering are all null here, so the order of the rows is not
        // defined.
        return database.query(table, columns, where, args, null, null, null);
    }

    public Cursor query(String table, String[] columns, String where, String[] args, String groupBy, String having,
                        String orderBy) {
        return database.query(table, columns, where, args, groupBy, having, orderBy);
    }

    public long insert(String table, ContentValues values, WriteCallback callback, Handler handler) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that -1
        // goes to the callback like any other result.
        return report(database.insert(table, null, values), callback, handler);
    }

    public long update(String table, ContentValues values, String where, String[] args, WriteCallback callback,
                       Handler handler) {
        // The result is the number of rows changed, which is 0 when where matches no row.
        return report(database.update(table, values, where, args), callback, handler);
    }

    /**
     * The callback runs on the handler's thread, or on this one without a handler.
     */
    private long report(final long result, final WriteCallback callback, Handler handler) {
        // The result is returned whether or not there is a callback. With a handler, the callback
        // runs later, so the caller sees the return value before the callback does.
        if (callback != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onWritten(result);
                    }
                });
            } else {
                callback.onWritten(result);
            }
        }
        return result;
    }
}
