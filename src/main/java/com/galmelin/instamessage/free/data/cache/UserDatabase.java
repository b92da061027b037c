/*
 * Keeps one SQLite database per signed-in account, holding user profiles, conversations and chat
 * messages, and answers the app's queries about them. A static singleton follows the current
 * account id. getInstance opens a database named after that id, and closes and drops it once the
 * id becomes empty. A LOGIN_ENV_FINISHED observer swaps in a fresh instance after login. onCreate
 * builds the version-10 schema in one go, while onUpgrade walks older files forward one version
 * step at a time. Most read methods close their own cursors, but getUserCursor and
 * queryBuddyCursor hand an open cursor to the caller. migrateMessageStatus has to finish before
 * ready turns true and the ready callback is posted to the main thread.
 */
package com.galmelin.instamessage.free.data.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.chatslist.ConversationItem;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DatabaseThread;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.emoticon.EmoticonParser;
import com.tormerio.util.Logger;
import com.tormerio.config.RestrictionManager;
import com.eltevia.events.MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;

/**
 * Every query here reads or writes the three tables created in onCreate: InstaUserData keyed by
 * userID, UserConversation keyed by userID, and Message keyed by an autoincrement messageID.
 */
public class UserDatabase extends AppDatabase {
    /**
     * The shared instance for the current account id; replaced by createInstance and cleared by
     * getInstance when the id is empty.
     */
    private static UserDatabase sInstance = null;

    /**
     * Opens at schema version 10, the version the last step of onUpgrade reaches, so files from
     * older versions get migrated on open.
     */
    public UserDatabase(String instagramId) {
        this(instagramId, 10);
    }

    public UserDatabase(String instagramId, int version) {
        // The file name carries the account id, so each account gets its own database; for
        // example, id "123" gives "user123".
        super(MainApplication.getInstance(), "user" + instagramId, version);
    }

    /**
     * Returns null while no account id is set. The unlocked first check returns an existing
     * instance as is while an account id is set; a new instance after login comes from the LOGIN_ENV_FINISHED observer
     * registered in createInstance.
     */
    public static UserDatabase getInstance() {
        // Fast path: an existing instance is reused without taking the lock as long as some
        // account id is set.
        if (sInstance != null && !TextUtils.isEmpty(AccountManager.getInstagramId())) return sInstance;

        // With no account id, any open instance is detached from the event bus and closed, so the
        // method returns null.
        if (TextUtils.isEmpty(AccountManager.getInstagramId())) {
            if (sInstance != null) {
                MainApplication.eventBus.unregisterOwner(sInstance);
                sInstance.close();
                sInstance = null;
            }
        } else {
            // Double-checked creation under the class lock, so two threads calling at once build
            // only one instance here.
            synchronized (UserDatabase.class) {
                if (sInstance == null) {
                    createInstance();
                }
            }
        }

        return sInstance;
    }

    /**
     * Closes and unregisters any previous instance before building a new one for the current
     * account id, then registers an observer owned by the new instance. Each call replaces the
     * observer's owner, so getInstance's unregisterOwner later detaches the observer along with
     * the instance.
     */
    static void createInstance() {
        if (sInstance != null) {
            sInstance.close();
            MainApplication.eventBus.unregisterOwner(sInstance);
        }

        String instagramId = AccountManager.getInstagramId();

        sInstance = new UserDatabase(instagramId);

        MainApplication.eventBus.register(sInstance, "LOGIN_ENV_FINISHED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // Rebuilds the database for the account id current at event time, which can differ
                // from the id the old instance was opened with.
                createInstance();
                // The replacing instance becomes ready as the tabs' first one does.
                sInstance.migrateMessageStatus();
            }
        });
    }

    /**
     * Creates the full current schema at once, so a fresh install never runs onUpgrade. Columns
     * added by later upgrade steps (isNewFriend, authority, profileBadge, audioLength, audioURL,
     * isTop, bubble_theme, cacheData, type, status, files) are already listed. "IF NOT EXISTS"
     * lets the statements run on a file that already has the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        StringBuilder buidler = new StringBuilder();
        buidler.append("CREATE TABLE IF NOT EXISTS ").append("InstaUserData");
        buidler.append(" (");
        buidler.append("userID").append(" TEXT, ");
        buidler.append("username").append(" TEXT, ");
        buidler.append("fullname").append(" TEXT, ");
        buidler.append("profileURL").append(" TEXT, ");
        buidler.append("instaMsgGroup").append(" INTEGER, ");
        buidler.append("isNewFriend").append(" INTEGER, ");
        buidler.append("authority").append(" INTEGER, ");
        buidler.append("isBlocked").append(" INTEGER, ");
        buidler.append("blockIndex").append(" INTEGER, ");
        buidler.append("profileBadge").append(" INTEGER, ");
        buidler.append("audioLength").append(" REAL, ");
        buidler.append("audioURL").append(" TEXT)");
        String sql = buidler.toString();
        db.execSQL(sql);

        buidler = new StringBuilder();
        buidler.append("CREATE TABLE IF NOT EXISTS ").append("UserConversation");
        buidler.append(" (");
        buidler.append("userID").append(" TEXT, ");
        buidler.append("unreadCount").append(" INTEGER, ");
        buidler.append("unreadPaidType").append(" INTEGER, ");
        buidler.append("conversationType").append(" INTEGER, ");
        buidler.append("isTop").append(" INTEGER, ");
        buidler.append("flurryParameter").append(" TEXT)");
        sql = buidler.toString();
        db.execSQL(sql);

        buidler = new StringBuilder();
        buidler.append("CREATE TABLE IF NOT EXISTS ").append("Message");
        buidler.append(" (");
        buidler.append("messageID").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        buidler.append("userID").append(" INTEGER, ");
        buidler.append("read").append(" INTEGER, ");
        buidler.append("sendByme").append(" INTEGER, ");
        buidler.append("updateDate").append(" TEXT, ");
        buidler.append("text").append(" TEXT, ");
        buidler.append("bubble_theme").append(" TEXT, ");
        buidler.append("type").append(" TEXT, ");
        buidler.append("status").append(" INTEGER, ");
        buidler.append("files").append(" BLOB,");
        buidler.append("cacheData").append(" TEXT)");
        sql = buidler.toString();
        db.execSQL(sql);
    }

    /**
     * Applies version steps in order. Each step sets oldVersion to its target, so one call chains
     * every later step; for example, 3 to 10 runs steps 4, 5, 6 and 7, then the 7-to-9 step, then
     * step 10. A Throwable from any step stops the remaining steps and is only printed, so
     * onUpgrade returns normally.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion == 1 && newVersion >= 2) {
                String alterSql = buildAddColumnSql("InstaUserData", "isNewFriend", "INTEGER");
                db.execSQL(alterSql);
                Logger.log("imdbhelper", "onUpgrade version 2 success");
                oldVersion = 2;
            }

            if (oldVersion == 2 && newVersion >= 3) {
                long start = System.currentTimeMillis();
                // Columns are added only when missing, so this step also runs on a file whose
                // Message table already has some of them.
                if (!hasColumn("Message", "type")) {
                    String alterSql = buildAddColumnSql("Message", "type", "TEXT");
                    db.execSQL(alterSql);
                }

                if (!hasColumn("Message", "status")) {
                    String alterSql = buildAddColumnSql("Message", "status", "INTEGER");
                    db.execSQL(alterSql);
                }

                if (!hasColumn("Message", "files")) {
                    String alterSql = buildAddColumnSql("Message", "files", "BLOB");
                    db.execSQL(alterSql);
                }

                StringBuilder sql = new StringBuilder();
                // Every message present before version 3 is marked as text and as read, since the
                // type and read state were not tracked before.
                sql.append("UPDATE ").append("Message").append(" SET ").append("type").append("='text', ")
                        .append("read").append("=1");
                db.execSQL(sql.toString());

                sql = new StringBuilder();
                // Messages sent by this user get status 9 in bulk; incoming messages keep a null
                // status.
                sql.append("UPDATE ").append("Message").append(" SET ").append("status").append("=9");
                sql.append(" WHERE ").append("sendByme").append("=1");
                db.execSQL(sql.toString());

                long used = System.currentTimeMillis() - start;
                Logger.log("imdbhelper", "onUpgrade version 3 success " + used);

                oldVersion = 3;
            }

            if (oldVersion == 3 && newVersion >= 4) {
                String alterSql = buildAddColumnSql("InstaUserData", "authority", "INTEGER");
                db.execSQL(alterSql);
                Logger.log("imdbhelper", "onUpgrade version 4 success");
                oldVersion = 4;
            }

            if (oldVersion == 4 && newVersion >= 5) {
                StringBuilder sql = new StringBuilder();
                // Builds an "in (subquery)" clause, so the two deletes remove the messages and
                // conversations of every user flagged isBlocked=1.
                sql.append(" in (select ").append("userID").append(" from ").append("InstaUserData")
                        .append(" where ").append("isBlocked").append("=1)");

                db.delete("Message", "userID" + sql.toString(), null);
                db.delete("UserConversation", "userID" + sql.toString(), null);
                Logger.log("imdbhelper", "onUpgrade version 5 success");
                oldVersion = 5;
            }

            if (oldVersion == 5 && newVersion >= 6) {
                String alterSql = buildAddColumnSql("UserConversation", "unreadPaidType", "INTEGER");
                db.execSQL(alterSql);

                alterSql = buildAddColumnSql("UserConversation", "conversationType", "INTEGER");
                db.execSQL(alterSql);

                Logger.log("imdbhelper", "onUpgrade version 6 success");
                oldVersion = 6;
            }

            if (oldVersion == 6 && newVersion >= 7) {
                String alterSql = buildAddColumnSql("InstaUserData", "profileBadge", "INTEGER");
                // The default fills profileBadge with 0 on existing rows, so the (profileBadge&1)
                // ordering and the profileBadge=1 count see 0 instead of null.
                alterSql += " DEFAULT 0";
                db.execSQL(alterSql);

                alterSql = buildAddColumnSql("InstaUserData", "audioLength", "REAL");
                db.execSQL(alterSql);

                alterSql = buildAddColumnSql("InstaUserData", "audioURL", "TEXT");
                db.execSQL(alterSql);

                // bubble_theme gets a default value, so existing messages and inserts that omit
                // the column carry "b/default".
                alterSql = String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT '%s'", "Message", "bubble_theme", "b/default");
                db.execSQL(alterSql);

                Logger.log("imdbhelper", "onUpgrade version 7 success");
                oldVersion = 7;
            }

            if (oldVersion == 7 && newVersion >= 8) {
                // This branch fills cacheData for text messages and sets oldVersion to 9 itself,
                // so the else-if 8-to-9 conversion below is skipped for these files.
                String alterSql = buildAddColumnSql("Message", "cacheData", "Text");
                db.execSQL(alterSql);

                // Cache data is written in its current form here, so version 9 is reached directly
                Cursor cr = db.query("Message", null, "type=?", new String[]{"text"}, null, null, null);
                if (cr != null) {
                    cr.moveToFirst();
                    while (!cr.isAfterLast()) {
                        ChatMessage msg = new ChatMessage(cr);
                        JSONArray jArray = EmoticonParser.parseEmoticonTags(msg.getText());
                        // Only messages whose text yields a non-null tag array get rewritten;
                        // other rows keep a null cacheData.
                        if (jArray != null) {
                            msg.putJsonValue("EmojiData", jArray);
                            msg.updateRow(db);
                        }
                        cr.moveToNext();
                    }
                    cr.close();
                }

                Logger.log("imdbhelper", "onUpgrade version 9 success");
                oldVersion = 9;
            } else if (oldVersion == 8 && newVersion >= 9) {
                Cursor cur = db.query("Message", null, "type=? and cacheData is not null", new String[]{"text"}, null, null, null);
                if (cur != null) {
                    db.beginTransaction();
                    try {
                        ChatMessage chatMessage;
                        cur.moveToFirst();
                        Map<String, Object> cacheMap = null;
                        long messageId;
                        while (!cur.isAfterLast()) {
                            chatMessage = new ChatMessage();
                            messageId = 0;

                            // A row whose id or blob cannot be read is skipped, and the loop moves
                            // on to the next one.
                            try {
                                messageId = cur.getLong(cur.getColumnIndex("messageID"));
                                cacheMap = AppUtils.deserializeMap(cur.getBlob(cur.getColumnIndex("cacheData")));
                            } catch (Exception e) {
                                cur.moveToNext();
                                continue;
                            }

                            // A null map leaves the row untouched; only non-null maps produce an
                            // update.
                            if (cacheMap != null) {
                                if (!cacheMap.isEmpty()) {
                                    chatMessage.cacheData = AppUtils.toJsonObject(cacheMap).toString();
                                } else {
                                    chatMessage.cacheData = null;
                                }

                                ContentValues newValues = new ContentValues();
                                newValues.put("cacheData", chatMessage.cacheData);
                                db.update("Message", newValues, "messageID=?", new String[]{String.valueOf(messageId)});
                            }

                            cur.moveToNext();
                        }

                        // All rewrites commit together. An exception before this line ends the
                        // transaction without marking success, so none of the updates are kept.
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                    cur.close();
                }
                Logger.log("imdbhelper", "onUpgrade version 9 success");
                oldVersion = 9;
            }

            // Last step: adds the pin flag, then drops a leading system tip from each
            // conversation. It does not advance oldVersion, because no later step exists.
            if (oldVersion == 9 && newVersion >= 10) {
                String alterSql = buildAddColumnSql("UserConversation", "isTop", "INTEGER");
                db.execSQL(alterSql);

                ArrayList<String> tipIds = new ArrayList<String>();

                ArrayList<String> usersId = new ArrayList<String>();
                // A distinct query on userID gives each user that has messages once.
                Cursor cur = db.query(true, "Message", new String[]{"userID"}, null, null, null, null, null, null);
                if (cur != null) {
                    try {
                        cur.moveToFirst();
                        while (!cur.isAfterLast()) {
                            try {
                                String id = cur.getString(0);
                                usersId.add(id);
                            } catch (Exception e) {
                            }
                            cur.moveToNext();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cur.close();
                }

                // A system tip as the first message of a conversation is removed
                for (String user : usersId) {
                    // Limit "1" fetches a single row per user, so at most one tip id is collected
                    // per conversation.
                    cur = db.query("Message", new String[]{"messageID", "type"}, "userID=?", new String[]{user}, null, null, null, "1");
                    if (cur != null) {
                        try {
                            cur.moveToFirst();
                            while (!cur.isAfterLast()) {
                                try {
                                    String type = cur.getString(1);
                                    if (TextUtils.equals(type, "SystemTip")) {
                                        long msgId = cur.getLong(0);
                                        tipIds.add(String.valueOf(msgId));
                                    }
                                } catch (Exception e) {
                                }
                                cur.moveToNext();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cur.close();
                    }
                }

                // The deletes run in one transaction. If any of them throws, the transaction ends
                // without success and none of the collected tips are removed.
                if (!tipIds.isEmpty()) {
                    db.beginTransaction();
                    try {
                        for (String id : tipIds) {
                            db.delete("Message", "messageID=?", new String[]{id});
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }

                Logger.log("imdbhelper", "onUpgrade version 10 success");
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a list item from the joined conversation row, then runs a separate query for that
     * user's latest message. An empty ChatMessage stands in when the user has none, so lastMessage
     * is never null afterwards.
     */
    private ConversationItem readConversation(Cursor cursor) {
        ConversationItem conversation = new ConversationItem(cursor);
        conversation.lastMessage = getLastMessage(conversation.attributes.uid);
        if (conversation.lastMessage == null) {
            conversation.lastMessage = new ChatMessage();
        }

        return conversation;
    }

    /**
     * Counts incoming messages (sendByme=0) whose updateDate is greater than the given value,
     * which is bound as a string. Returns 0 when the cursor is null or has no row.
     */
    public int countIncomingSince(long timestamp) {
        int count = 0;
        String rawSql = "select count(*) from Message where sendByme=0 and updateDate>?";
        Cursor cursor = rawQuery(rawSql, new String[]{String.valueOf(timestamp)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns the cursor already positioned on the user's first InstaUserData row, and the caller
     * must close it. When no row exists or positioning throws, the cursor is closed here and null
     * is returned.
     */
    public Cursor getUserCursor(String userId) {
        Cursor cursor = queryByKey("InstaUserData", null, "userID", userId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) return cursor;
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
        }

        return null;
    }

    /**
     * Returns null when the user has no conversation row or is blocked, since queryConversations
     * filters blocked users out.
     */
    public ConversationItem getConversation(String userId) {
        ConversationItem item = null;

        Cursor cursor = queryConversations(userId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    item = readConversation(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Appends one item per unblocked conversation without clearing the list first, so calling it
     * twice on the same list duplicates entries. The items come in whatever order the join query
     * yields, since it has no ORDER BY.
     */
    public void fillConversations(List conversations) {
        Cursor cursor = queryConversations(null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    conversations.add(readConversation(cursor));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Collects at most limit user ids from unblocked conversations, in the join query's order; a
     * limit of 0 or less gives an empty list.
     */
    public List listRecentUserIds(int limit) {
        ArrayList<String> userIds = new ArrayList<String>();
        Cursor cursor = queryConversations(null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast() && userIds.size() < limit) {
                    String userId = cursor.getString(cursor.getColumnIndex("userID"));
                    userIds.add(userId);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return userIds;
    }

    /**
     * Upserts the conversation row, then the matching user row. When updateByKey reports 0 changed
     * rows, the values are inserted instead.
     */
    public void saveConversation(ConversationItem conversation) {
        ContentValues values = new ContentValues();
        values.put("userID", conversation.attributes.uid);
        values.put("unreadCount", Integer.valueOf(conversation.unreadCount));
        values.put("unreadPaidType", Integer.valueOf(conversation.unreadPaidType));
        values.put("conversationType", Integer.valueOf(conversation.conversationType));
        values.put("flurryParameter", conversation.flurryParameter);
        values.put("isTop", conversation.pinnedToTop ? 1 : 0);
        if (updateByKey("UserConversation", "userID", values) == 0) {
            insert("UserConversation", values);
        }

        values = new ContentValues();
        values.put("userID", conversation.attributes.uid);
        // Null name and picture fields are left out of the values, so an update keeps whatever the
        // user row already holds for them.
        if (conversation.attributes.username != null)
            values.put("username", conversation.attributes.username);
        if (conversation.attributes.firstName != null)
            values.put("fullname", conversation.attributes.firstName);
        if (conversation.attributes.profilePicture != null)
            values.put("profileURL", conversation.attributes.profilePicture);
        saveUserData(values);
    }

    /**
     * Update-then-insert on userID; a new row gets only the columns present in values.
     */
    public void saveUserData(ContentValues values) {
        if (updateByKey("InstaUserData", "userID", values) == 0) {
            insert("InstaUserData", values);
        }
    }

    /**
     * Selects buddies (instaMsgGroup=1) with profiles whose lowest profileBadge bit is set first,
     * then by username; for example, badge 1 "zed" comes before badge 0 "amy". Returns null if the
     * query throws, and the caller must close the cursor.
     */
    public Cursor queryBuddyCursor() {
        Cursor cursor = null;
        try {
            String order = "(profileBadge&1) DESC, username ASC";
            cursor = query("InstaUserData", null, "instaMsgGroup=1", null, null, null, order);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    public int getBuddyCount() {
        int count = 0;

        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) from ").append("InstaUserData");
        sql.append(" where ").append("instaMsgGroup").append("=1");

        Cursor cursor = rawQuery(sql.toString());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Counts buddies whose profileBadge equals exactly 1, while queryBuddyCursor's order tests
     * only the lowest bit, so a badge of 3 sorts first but is not counted here.
     */
    public int getVerifiedBuddyCount() {
        int count = 0;

        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) from ").append("InstaUserData");
        sql.append(" where ").append("instaMsgGroup").append("=1");
        sql.append(" and ").append("profileBadge").append("=1 ");

        Cursor cursor = rawQuery(sql.toString());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Counts pinned conversations (isTop=1); rows with a null isTop from before version 10 are not
     * counted.
     */
    public int getTopConversationCount() {
        int count = 0;

        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) from ").append("UserConversation");
        sql.append(" where ").append("isTop").append("=1");

        Cursor cursor = rawQuery(sql.toString());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Merges buddies into the given list and skips any uid already there. A null cursor throws
     * inside the try, so the list is left as it was.
     */
    public void fillBuddyList(ArrayList profiles) {
        Cursor cursor = null;

        // count is taken before the loop, so each buddy is compared only with entries the list
        // held on entry, not with ones this call adds.
        int count = profiles.size();
        try {
            cursor = queryBuddyCursor();
            if (cursor.moveToFirst()) {
                do {
                    UserProfile profile = new UserProfile();
                    profile.loadFromCursor(cursor);
                    int i;
                    for (i = 0; i < count; i++) {
                        UserProfile profile2 = (UserProfile) profiles.get(i);
                        if (TextUtils.equals(profile2.attributes.uid, profile.attributes.uid)) {
                            break;
                        }
                    }

                    if (i == count) {
                        profiles.add(profile);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The conversation row is removed at once, so the chat list no longer shows it. Local files
     * and message rows are then removed on a new background thread.
     */
    public void deleteConversation(final String userId) {
        deleteByKey("UserConversation", "userID", userId);

        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    ArrayList<ChatMessage> messages = ChatMessage.loadMessages(userId);
                    if (messages != null && messages.size() > 0) {
                        ArrayList<Map> files;
                        for (ChatMessage msg : messages) {
                            files = msg.getFiles();
                            if (files != null && files.size() > 0) {
                                for (Map map : files) {
                                    // Each attached file map's "LocalPath" entry becomes a path;
                                    // only files that exist on disk are deleted.
                                    String path = String.valueOf(map.get("LocalPath"));
                                    File f = new File(path);
                                    if (f != null && f.exists()) {
                                        Logger.log("impanelchatlist", "delete file=" + f.getAbsolutePath());
                                        f.delete();
                                    }
                                }
                                files.clear();
                            }
                        }
                        // Message rows are deleted only when at least one message was loaded for
                        // the user; with none, there is nothing to remove.
                        deleteByKey("Message", "userID", userId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

    }

    /**
     * Blocking with a negative index appends the user after the current highest index; for
     * example, with a max of 4 the user gets 5. Unblocking stores -1, which keeps the user out of
     * listBlockedUsers.
     */
    public void setBlocked(String userId, boolean blocked, int blockIndex) {
        if (blocked) {
            if (blockIndex < 0) {
                blockIndex = getMaxBlockIndex() + 1;
            }
        } else {
            blockIndex = -1;
        }

        ContentValues values = new ContentValues();
        values.put("userID", userId);
        // The boolean is stored through ContentValues; isUserBlocked and the isBlocked=1 filters
        // read it back as 1.
        values.put("isBlocked", blocked);
        values.put("blockIndex", blockIndex);
        saveUserData(values);
    }

    /**
     * True only when the user row exists and instaMsgGroup is exactly 1.
     */
    public boolean isBuddy(String userId) {
        boolean yes = false;
        Cursor cursor = queryByKey("InstaUserData", new String[]{"instaMsgGroup"}, "userID", userId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    yes = cursor.getInt(0) == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return yes;
    }

    public boolean isUserBlocked(String userId) {
        boolean yes = false;
        Cursor cursor = queryByKey("InstaUserData", new String[]{"isBlocked"}, "userID", userId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    yes = cursor.getInt(0) == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return yes;
    }

    /**
     * Returns the largest blockIndex in InstaUserData, or 0 when no row comes back or the query
     * throws. If every stored index is -1, the result is -1, and the next block gets index 0.
     */
    public int getMaxBlockIndex() {
        String colum = "MAX(blockIndex)";

        int max = 0;

        Cursor cursor = null;
        try {
            cursor = query("InstaUserData", new String[]{colum}, null);

            if (cursor != null && cursor.moveToFirst()) {
                max = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return max;
    }

    /**
     * Builds the list of user ids to refresh: up to maxBuddyCount buddies in queryBuddyCursor
     * order, followed by up to maxChatCount conversation users not already listed. The limits
     * default to 60 and 20, and the "RefreshUserCount" map in the restriction config can override
     * either one. For example, 60 buddies plus 20 chats with 5 shared ids gives 75 ids.
     */
    public List listUserIdsToRefresh() {
        int maxBuddyCount = 60;
        int maxChatCount = 20;
        Map map = RestrictionManager.getInstance().getConfigMap();
        if (map.containsKey("RefreshUserCount")) {
            Map countMap = (Map) map.get("RefreshUserCount");
            if (countMap.containsKey("BuddyList")) {
                maxBuddyCount = (int) countMap.get("BuddyList");
            }

            if (countMap.containsKey("ChatList")) {
                maxChatCount = (int) countMap.get("ChatList");
            }
        }

        List<String> buddyIds = new ArrayList<String>();

        Cursor buddyCursor = queryBuddyCursor();
        try {
            buddyCursor.moveToFirst();

            // getPosition counts from 0, so the loop stops after maxBuddyCount rows.
            while (!buddyCursor.isAfterLast() && buddyCursor.getPosition() < maxBuddyCount) {
                String userId = buddyCursor.getString(buddyCursor.getColumnIndex("userID"));
                buddyIds.add(userId);
                buddyCursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (buddyCursor != null) buddyCursor.close();
        }

        List<String> chatIds = listRecentUserIds(maxChatCount);
        for (String id : chatIds) {
            if (!buddyIds.contains(id)) {
                buddyIds.add(id);
            }
        }

        return buddyIds;
    }

    /**
     * Clears the block flag on every user row and resets each index to -1, matching what
     * setBlocked writes on unblock.
     */
    public void unblockAll() {
        ContentValues values = new ContentValues();
        values.put("isBlocked", 0);
        values.put("blockIndex", -1);
        update("InstaUserData", values, null, null);
    }

    /**
     * Picks the message with the greatest updateDate for the user, or null when there is none or
     * the query throws.
     */
    public ChatMessage getLastMessage(String userId) {
        ChatMessage msg = null;

        Cursor cursor = null;
        try {
            cursor = query("Message", null, "userID=?", new String[]{userId}, null, null, "updateDate DESC", "1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    msg = new ChatMessage(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return msg;
    }

    /**
     * Only the lowest bit of authority counts: 1 or 3 gives true, 0 or 2 gives false. A missing
     * user row gives false.
     */
    public boolean isAuthorized(String uid) {
        boolean auth = false;
        Cursor cursor = query("InstaUserData", new String[]{"authority"}, "userID=?", new String[]{uid});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int v = cursor.getInt(0);
                    auth = v % 2 == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return auth;
    }

    /**
     * Overwrites authority with 1, so isAuthorized returns true for this uid afterwards; an update
     * that matches no row inserts nothing.
     */
    public void grantAuthority(String uid) {
        ContentValues values = new ContentValues();
        values.put("authority", 1);
        updateByKey("InstaUserData", "userID", uid, values);
    }

    /**
     * Turns true only at the end of migrateMessageStatus's background task.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Left-joins conversations to user rows, so a conversation with no user row still appears,
     * with null name fields. ifnull treats a missing isBlocked as not blocked and a missing isTop
     * as 0. An empty or null uid returns every such row; otherwise the results are limited to that
     * userID.
     */
    private Cursor queryConversations(String uid) {
        StringBuilder builder = new StringBuilder();
        builder.append("select ");
        builder.append("UserConversation.userID, ifnull(UserConversation.isTop,0) isTop, UserConversation.unreadCount, UserConversation.unreadPaidType, UserConversation.conversationType, UserConversation.flurryParameter, ");
        builder.append("InstaUserData.username, InstaUserData.fullname, InstaUserData.profileURL, InstaUserData.profileBadge");
        builder.append(" from UserConversation left join InstaUserData on UserConversation.userID=InstaUserData.userID");
        builder.append(" where ifnull(InstaUserData.isBlocked,0)=0");

        Cursor cursor = null;
        String sql = null;

        if (TextUtils.isEmpty(uid)) {
            sql = builder.toString();
            cursor = rawQuery(sql, null);
        } else {
            builder.append(" and UserConversation.userID=?");
            sql = builder.toString();
            cursor = rawQuery(sql, new String[]{uid});
        }

        return cursor;
    }

    /**
     * Counts every conversation row, including blocked users' ones that queryConversations hides.
     */
    public int getConversationCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = query("UserConversation", new String[]{"count(*)"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return count;
    }

    /**
     * Allows multimedia only when the user sent at least msgSendByMeMinNumber of the
     * conversation's messages from the last recentNDays days, and their share lies within
     * [minRatio, maxRatio]. The limits default to 5, 0.3, 0.7 and 3 days, and RemoteConfigReader
     * can override them. For example, 6 sent of 12 gives 0.5 and passes, while 4 of 8 also gives
     * 0.5 but fails the count.
     */
    public boolean isMultimediaAllowed(String userId) {
        int msgSendByMeMinNumber = RemoteConfigReader.getInt("AllowSendMultimediaConditions", "msgSendByMeMinNumber", 5);
        double msgSendByMeMinRatio = RemoteConfigReader.getDouble("AllowSendMultimediaConditions", "msgSendByMeMinRatio", 0.3);
        double msgSendByMeMaxRatio = RemoteConfigReader.getDouble("AllowSendMultimediaConditions", "msgSendByMeMaxRatio", 0.7);
        long recentNDays = RemoteConfigReader.getInt("AllowSendMultimediaConditions", "recentNDays", 3);

        // The window is measured from server time; with 3 days, start = server time - 259,200,000
        // ms.
        long start = AccountManager.getServerTime() - recentNDays * 24L * 60L * 60L * 1000L;
        StringBuilder query = new StringBuilder();
        // sendcount counts rows with a non-zero sendByme, and a null sendByme counts as not sent
        // by me.
        query.append("select sum(case ifnull(sendByme,0) when 0 then 0 else 1 end) sendcount, ");
        query.append("count(*) totalmsg ");
        query.append("from Message where userID=? and cast(updateDate as integer)>?");

        boolean isOK = false;
        Cursor cursor = rawQuery(query.toString(), new String[]{userId, String.valueOf(start)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int msgSendByMeCount = cursor.getInt(0);
                    int totalCount = cursor.getInt(1);
                    // With no messages in the window both counts read 0, so 0.0/0.0 gives NaN,
                    // every comparison fails and the result stays false.
                    double msgsendByMeRatio = ((double) (msgSendByMeCount)) / ((double) totalCount);
                    if (msgsendByMeRatio >= msgSendByMeMinRatio && msgsendByMeRatio <= msgSendByMeMaxRatio && msgSendByMeCount >= msgSendByMeMinNumber) {
                        isOK = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return isOK;
    }

    /**
     * True when at least one of the user's messages has type "Image" or "Audio"; limit 1 keeps the
     * cursor to a single row.
     */
    public boolean hasMediaMessages(String userId) {
        boolean has = false;
        String sql = "select messageID from Message where userID=? and (type=? or type=?) limit 1";
        Cursor cursor = rawQuery(sql, new String[]{userId, "Image", "Audio"});
        if (cursor != null) {
            try {
                has = cursor.getCount() > 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return has;
    }

    /**
     * Returns blocked users in ascending blockIndex, which is block order since setBlocked hands
     * out increasing indices. Rows with a negative index are left out.
     */
    public List listBlockedUsers() {
        List<UserProfile> list = new ArrayList<UserProfile>();

        StringBuilder buider = new StringBuilder();
        buider.append("select * from ").append("InstaUserData");
        buider.append(" where ").append("isBlocked").append("=1 and ").append("blockIndex").append(">=0");
        buider.append(" order by ").append("blockIndex");
        Cursor cursor = rawQuery(buider.toString());
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    UserProfile profile = new UserProfile();
                    profile.loadFromCursor(cursor);
                    list.add(profile);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return list;
    }

    /**
     * Posted to the main looper once migrateMessageStatus finishes; it must be set before that
     * task ends to be called.
     */
    Runnable readyCallback;

    public void setReadyCallback(Runnable callback) {
        this.readyCallback = callback;
    }

    boolean ready = false;

    /**
     * Runs on DatabaseThread. It loads pending messages, moves in-progress statuses on, and saves
     * them all in one transaction. Then it sets ready and posts readyCallback to the main thread.
     * The do-while(false) only gives break a block to leave; ready is set whether the migration
     * succeeded, threw or found no cursor.
     */
    public void migrateMessageStatus() {
        DatabaseThread.getInstance().post(new Runnable() {

            @Override
            public void run() {
                do {
                    Cursor cur = ChatMessage.queryPendingMessages();
                    if (cur != null) {
                        try {
                            ArrayList<ChatMessage> failedMessages = new ArrayList<ChatMessage>();
                            cur.moveToFirst();
                            while (!cur.isAfterLast()) {
                                ChatMessage msg = new ChatMessage(cur);
                                // Messages still marked as in progress are moved to the following status
                                int status = msg.getStatus();
                                if (status == 7) {
                                    // Statuses are moved 7 to 8, 1 to 2 and 4 to 5; any other
                                    // status is saved unchanged.
                                    msg.setStatus(8);
                                } else if (status == 1) {
                                    msg.setStatus(2);
                                } else if (status == 4) {
                                    msg.setStatus(5);
                                }

                                failedMessages.add(msg);
                                cur.moveToNext();
                            }

                            if (failedMessages.size() > 0) {
                                SQLiteDatabase db = UserDatabase.this.getWritableDatabase();
                                // Saves share one transaction on this database. An exception from
                                // any save is swallowed and ends the transaction without success,
                                // so none of the new statuses are kept.
                                db.beginTransaction();
                                try {
                                    for (ChatMessage item : failedMessages) {
                                        item.save();
                                    }

                                    db.setTransactionSuccessful();
                                } catch (Exception exception) {

                                } finally {
                                    db.endTransaction();
                                }
                            }
                            failedMessages.clear();
                            // The break runs after the finally has closed the cursor, and it
                            // leaves the loop.
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cur != null) cur.close();
                        }
                    }
                } while (false);

                ready = true;
                if (readyCallback != null) {
                    // A new Handler on the main looper runs the callback on the UI thread rather
                    // than on DatabaseThread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(readyCallback);
                }
            }
        });

    }
}
