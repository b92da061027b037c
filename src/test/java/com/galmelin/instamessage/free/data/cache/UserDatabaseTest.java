/*
 * Checks that an account database left by an older app version is upgraded correctly when
 * UserDatabase.getInstance() opens it. Each test first writes the old schema and rows with raw SQL
 * and closes the file. It then opens the database through the app and checks two things: the
 * column sets match a freshly created UserDatabase, and the rows read back through
 * ChatMessage.loadMessages or raw queries show the expected rewrites. setUp signs in before every
 * test, and oldDatabase names the file "user" plus AppTestSupport.IG_ID, the file the tests then
 * expect getInstance to open.
 */
package com.galmelin.instamessage.free.data.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galmelin.instamessage.free.AppTestSupport;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.media.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The per-account user database ("user" + Instagram id): a database written by an older version
 * is brought to version 10 by onUpgrade with the columns onCreate makes and its rows rewritten as
 * each step says.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    /**
     * Tables whose column sets assertSchemaOfFreshInstall compares; a table missing from this list
     * goes unchecked after an upgrade.
     */
    private static final String[] TABLES = {"InstaUserData", "UserConversation", "Message"};

    @Before
    public void setUp() throws Exception {
        AppTestSupport.signIn();
    }

    /** Writes the account's database file as an older app version left it. */
    private static SQLiteDatabase oldDatabase(int version, String... ddl) {
        // getDatabasePath only builds the path, so the parent directory is created first for
        // openOrCreateDatabase to place the file there.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("user" + AppTestSupport.IG_ID);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : ddl) {
            db.execSQL(sql);
        }
        // setVersion writes SQLite's user_version, the number upgrade code reads to pick its first
        // step. It runs after the DDL so the version describes the tables just written.
        db.setVersion(version);
        return db;
    }

    private static TreeSet<String> columns(SQLiteDatabase db, String table) {
        TreeSet<String> names = new TreeSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return names;
    }

    /**
     * The reference is a separate UserDatabase whose tables come straight from creation, not from
     * the upgraded file. A column missing on either side fails the assertion, and so does an extra
     * one, named by the table in the message.
     */
    private static void assertSchemaOfFreshInstall(UserDatabase upgraded) {
        UserDatabase fresh = new UserDatabase("2002");
        for (String table : TABLES) {
            assertEquals(table, columns(fresh.database, table), columns(upgraded.database, table));
        }
    }

    /**
     * Linear search by exact text. It returns the first match, or null when none matches, in which
     * case later calls on the result throw instead of failing an assertion.
     */
    private static ChatMessage message(ArrayList messages, String text) {
        for (Object o : messages) {
            if (text.equals(((ChatMessage) o).getText())) {
                return (ChatMessage) o;
            }
        }
        return null;
    }

    @Test
    public void upgradeFromVersion1KeepsMessagesOfUnblockedUsersAsReadTextWithEmojiData() throws Exception {
        // The version 1 Message table has no type, status, bubble_theme or cacheData, and
        // InstaUserData has no profileBadge, so the upgrade must add all of them.
        SQLiteDatabase old = oldDatabase(1,
                "CREATE TABLE InstaUserData (userID TEXT, username TEXT, fullname TEXT, profileURL TEXT, instaMsgGroup INTEGER, isBlocked INTEGER, blockIndex INTEGER)",
                "CREATE TABLE UserConversation (userID TEXT, unreadCount INTEGER, flurryParameter TEXT)",
                "CREATE TABLE Message (messageID INTEGER PRIMARY KEY AUTOINCREMENT, userID INTEGER, read INTEGER, sendByme INTEGER, updateDate TEXT, text TEXT)");
        // User 11 is an ordinary contact and user 22 is blocked (isBlocked 1); the assertions
        // below expect everything of user 22 to be removed.
        old.execSQL("INSERT INTO InstaUserData (userID, username, instaMsgGroup, isBlocked) VALUES ('11', 'friend', 1, 0), ('22', 'spammer', 0, 1)");
        old.execSQL("INSERT INTO UserConversation (userID, unreadCount) VALUES ('11', 1), ('22', 3)");
        // All three messages are unread (read 0). The received "hi [smile]" carries the bracket
        // tag that the upgrade is expected to turn into EmojiData.
        old.execSQL("INSERT INTO Message (userID, read, sendByme, updateDate, text) VALUES "
                + "(11, 0, 0, '1000', 'hi [smile]'), (11, 0, 1, '2000', 'hello'), (22, 0, 0, '3000', 'buy now')");
        // The raw connection is closed so that the app opens the file through its own connection.
        old.close();

        UserDatabase db = UserDatabase.getInstance();
        assertSchemaOfFreshInstall(db);

        assertTrue(ChatMessage.loadMessages("22").isEmpty());
        // Only one conversation may remain, because the blocked user's row in UserConversation is
        // gone.
        Cursor conversations = db.rawQuery("select userID from UserConversation");
        assertEquals(1, conversations.getCount());
        assertTrue(conversations.moveToFirst());
        assertEquals("11", conversations.getString(0));
        conversations.close();
        ArrayList messages = ChatMessage.loadMessages("11");
        assertEquals(2, messages.size());
        ChatMessage received = message(messages, "hi [smile]");
        ChatMessage sent = message(messages, "hello");
        // Both migrated messages become type "text", read, with the "b/default" bubble theme,
        // although their old read flag was 0.
        for (ChatMessage m : new ChatMessage[]{received, sent}) {
            assertEquals("text", m.getType());
            assertTrue(m.isRead());
            assertEquals("b/default", m.getBubbleTheme());
        }
        // Status follows sendByme: the sent message (sendByme 1) gets 9 and the received one gets
        // 0.
        assertEquals(9, sent.getStatus());
        assertEquals(0, received.getStatus());
        // In "hi [smile]" the tag starts at index 3 (h=0, i=1, space=2, '['=3), and "[smile]" is 7
        // characters long, so the span covers the brackets too.
        JSONObject emoji = ((JSONArray) received.getJsonValue("EmojiData")).getJSONObject(0);
        assertEquals("smile", emoji.getString("name"));
        assertEquals(3, emoji.getInt("from"));
        assertEquals(7, emoji.getInt("length"));
        // A message without a tag gets no cacheData at all rather than an empty object.
        assertNull(sent.cacheData);
        // Existing rows receive profileBadge 0, not NULL, so both the isNull and the value check
        // matter.
        Cursor c = db.rawQuery("select profileBadge from InstaUserData where userID='11'");
        assertTrue(c.moveToFirst());
        assertFalse(c.isNull(0));
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void upgradeFromVersion8TurnsCacheMapsIntoJsonAndDropsLeadingSystemTips() throws Exception {
        // Version 8 already has type, status and cacheData, and cacheData held a Java-serialized
        // map made by AppUtils.serialize.
        SQLiteDatabase old = oldDatabase(8,
                "CREATE TABLE InstaUserData (userID TEXT, username TEXT, fullname TEXT, profileURL TEXT, instaMsgGroup INTEGER, isNewFriend INTEGER, authority INTEGER, isBlocked INTEGER, blockIndex INTEGER, profileBadge INTEGER DEFAULT 0, audioLength REAL, audioURL TEXT)",
                "CREATE TABLE UserConversation (userID TEXT, unreadCount INTEGER, flurryParameter TEXT, unreadPaidType INTEGER, conversationType INTEGER)",
                "CREATE TABLE Message (messageID INTEGER PRIMARY KEY AUTOINCREMENT, userID INTEGER, read INTEGER, sendByme INTEGER, updateDate TEXT, text TEXT, type TEXT, status INTEGER, files BLOB, bubble_theme TEXT, cacheData Text)");
        Map<String, Object> miniChat = new HashMap<String, Object>();
        miniChat.put("MediaID", "media-7");
        miniChat.put("url", "http://images.ak.instagram.com/7.jpg");
        Map<String, Object> cache = new HashMap<String, Object>();
        cache.put("MiniChat", miniChat);
        // User 11's earliest message (updateDate 1000) is a SystemTip that comes before its first
        // text. User 33's tip (2500) comes after its text (1500).
        old.execSQL("INSERT INTO Message (userID, read, sendByme, updateDate, text, type, status) VALUES "
                + "(11, 1, 1, '1000', 'tip', 'SystemTip', 9), (11, 1, 0, '2000', 'first words', 'text', 0), "
                + "(33, 1, 0, '1500', 'hey', 'text', 0), (33, 1, 1, '2500', 'later tip', 'SystemTip', 9)");
        // The serialized bytes are bound as a parameter, so they are stored as a blob in the
        // cacheData column.
        old.execSQL("UPDATE Message SET cacheData=? WHERE text='first words'", new Object[]{AppUtils.serialize(cache)});
        old.close();

        UserDatabase db = UserDatabase.getInstance();
        assertSchemaOfFreshInstall(db);

        ArrayList user11 = ChatMessage.loadMessages("11");
        // Only a leading tip is dropped: user 11 goes from 2 messages to 1, while user 33 keeps
        // both because its tip follows a text.
        assertEquals(1, user11.size());
        ChatMessage kept = (ChatMessage) user11.get(0);
        assertEquals("first words", kept.getText());
        // The nested map becomes a nested JSONObject with the same keys and values.
        JSONObject mini = (JSONObject) kept.getJsonValue("MiniChat");
        assertEquals("media-7", mini.getString("MediaID"));
        assertEquals("http://images.ak.instagram.com/7.jpg", mini.getString("url"));
        ArrayList user33 = ChatMessage.loadMessages("33");
        assertEquals(2, user33.size());
        assertTrue(message(user33, "later tip") != null);
    }
}
