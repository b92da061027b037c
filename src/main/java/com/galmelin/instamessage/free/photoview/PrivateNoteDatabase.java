/*
 * Keeps, per logged-in account, a SQLite table counting how many notes were sent about each media
 * id. getInstance lazily opens one shared database named after the account id and registers for
 * the logout event. That event closes the database and clears the singleton, so the next account
 * gets its own file. addNote reads the current count through getNoteCount and writes it back plus
 * one, into the one table that onCreate defines.
 */
package com.galmelin.instamessage.free.photoview;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.data.cache.AppDatabase;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.eltevia.events.MainApplication;

import java.util.Observable;
import java.util.Observer;

public class PrivateNoteDatabase  extends AppDatabase {
    static volatile PrivateNoteDatabase instance = null;

    /**
     * Returns null when no account id is stored, so callers need a logged-in account. The unlocked
     * check plus the re-check inside the lock create only one instance, and the volatile field
     * lets other threads see it once published.
     */
    public static PrivateNoteDatabase getInstance() {
        if (instance != null)
            return instance;
        String sid = AccountManager.getInstagramId();
        if (TextUtils.isEmpty(sid))
            return null;
        synchronized (UserDatabase.class) {
            if (instance == null) {
                instance = new PrivateNoteDatabase(sid);
                // Close and drop the per-user database when the user logs out.
                MainApplication.eventBus.register(instance, "USER_WILL_LOGOUT", new Observer() {
                    @Override
                    public void update(Observable observable, Object o) {
                        // Same lock as creation, so logout cannot interleave with a concurrent
                        // getInstance.
                        synchronized (UserDatabase.class) {
                            if (instance == null)
                                return;
                            MainApplication.eventBus.unregisterOwner(instance);
                            instance.close();
                            instance = null;
                        }
                    }
                });
            }
        }
        return instance;
    }

    /**
     * The file name carries the account id, e.g. id 123 gives PrivateNoteDB_123, keeping counts
     * separate per account.
     */
    public PrivateNoteDatabase(String sid) {
        super(MainApplication.getInstance(), "PrivateNoteDB_" + sid, 1);
    }

    private final String tablename = "Notes";
    private final String columnMediaId = "mediaID";
    private final String columnSumOfNotes = "sumofnotes";

    /**
     * Returns 0 when the media has no row or the query throws; the cursor is closed in every case.
     */
    public int getNoteCount(String mediaId) {
        Cursor cursor = null;
        int ret = 0;
        try {
            cursor = queryByKey(tablename, new String[]{columnSumOfNotes}, columnMediaId, mediaId);
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            if(cursor != null ){
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Read then write: with no row the count is 0 and 1 is stored; with 2 stored, 3 is written.
     * mediaID is the table's primary key, so each media keeps one row.
     */
    public void addNote(String mediaId){
        int count = getNoteCount(mediaId);
        ContentValues cv = new ContentValues();
        cv.put(columnMediaId, mediaId);
        cv.put(columnSumOfNotes,count+1);
        insertOrReplace(tablename, cv);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(tablename).append(" (");
        sb.append(columnMediaId).append(" TEXT PRIMARY KEY, ");
        sb.append(columnSumOfNotes).append(" integer)");
        db.execSQL(sb.toString());
    }

    /**
     * The schema is at version 1 and nothing is migrated here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
