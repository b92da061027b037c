package com.galmelin.instamessage.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.galmelin.instafriends.R;

import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.SignedInScenario;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.ChatTestSupport;
import com.galmelin.instamessage.free.account.SingleWorkThread;
import com.tormerio.account.AccountInfo;
import com.tormerio.account.api.SessionState;

import config.AppConfig;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.OrderWith;
import org.junit.runner.manipulation.Ordering;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.server.State;

/**
 * an update from an old version runs the upgrade steps behind the upgrade panel, which gives
 * way to the start screen on APP_UPGRADE_FINISHED; a stored upgrade flag with nothing left to
 * migrate must not keep the panel up; after the upgrade from 1.0.9 the old conversation opens with
 * its history.
 */
@RunWith(RobolectricTestRunner.class)
@OrderWith(UpgradeTest.SignedInFirst.class)
public class UpgradeTest extends SignInHarness {

    /**
     * The app as installed over an upgrade that stopped after its 1.1.0 step (version and upgrade
     * flag stored); its work thread is held up (a slow disk) until the test lets it go.
     */
    public static class From110 extends IMApplication {
        static final CountDownLatch disk = new CountDownLatch(1);

        @Override
        public void onCreate() {
            getSharedPreferences("UpdateVersion", 0).edit().putString("UserDefaultKeyUpdatedVersion", "1.1.0")
                    .putBoolean("IHSApiNeedUpgrade", true).commit();
            getSharedPreferences("config", 0).edit().putString("loginToken", "old-token").commit();
            SingleWorkThread.getInstance().post(() -> {
                try {
                    disk.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
            super.onCreate();
        }
    }

    /**
     * The app as installed over 1.0.9, signed in as ann (the server's session): its user database
     * (schema 6) holds bob, blocked, and their conversation, and its block prefs a state other than 3.
     */
    public static class From109 extends IMApplication {
        static String ann;
        static String bob;

        @Override
        public void onCreate() {
            getSharedPreferences("UpdateVersion", 0).edit().putString("UserDefaultKeyUpdatedVersion", "1.0.9").commit();
            getSharedPreferences("block", 0).edit().putInt("state", 1).commit();
            try {
                ann = SignedInScenario.appUser(server, "ann", Double.NaN, Double.NaN, null).id;
                bob = SignedInScenario.appUser(server, "bob", Double.NaN, Double.NaN, null).id;
                State.MainAccount main = server.state.mainOfInstagramUser(ann);
                main.sesnId = "s1";
                AccountInfo session = new AccountInfo(this, new JSONObject("{\"main_account\": {\"mid\": \"" + main.mid + "\", \"sesn_id\": \"s1\"},"
                        + " \"sub_accounts\": [{\"sid\": \"" + ann + "\", \"acnt_typ\": \"instagram\", \"usr_nm\": \"ann\"}]}"));
                session.save();
                session.saveSessionState(SessionState.VALID);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            SQLiteDatabase db = openOrCreateDatabase("user" + ann, 0, null);
            db.execSQL("CREATE TABLE InstaUserData (userID TEXT, username TEXT, fullname TEXT, profileURL TEXT, instaMsgGroup INTEGER,"
                    + " isNewFriend INTEGER, authority INTEGER, isBlocked INTEGER, blockIndex INTEGER)");
            db.execSQL("CREATE TABLE UserConversation (userID TEXT, unreadCount INTEGER, unreadPaidType INTEGER, conversationType INTEGER,"
                    + " flurryParameter TEXT)");
            db.execSQL("CREATE TABLE Message (messageID INTEGER PRIMARY KEY AUTOINCREMENT, userID INTEGER, read INTEGER, sendByme INTEGER,"
                    + " updateDate TEXT, text TEXT, type TEXT, status INTEGER, files BLOB)");
            db.execSQL("INSERT INTO InstaUserData (userID, username, isBlocked, blockIndex) VALUES (?, 'bob', 1, 0)", new Object[]{bob});
            db.execSQL("INSERT INTO UserConversation (userID, unreadCount, unreadPaidType, conversationType) VALUES (?, 0, 0, 0)", new Object[]{bob});
            db.execSQL("INSERT INTO Message (userID, read, sendByme, updateDate, text, type, status) VALUES (?, 1, 0, 1, 'hi from 1.0.9', 'text', 3)",
                    new Object[]{bob});
            db.setVersion(6);
            db.close();
            super.onCreate();
        }
    }

    /** An install whose upgrade flag is still set although every step has run. */
    public static class FlagOnly extends IMApplication {
        @Override
        public void onCreate() {
            getSharedPreferences("UpdateVersion", 0).edit().putString("UserDefaultKeyUpdatedVersion", "1.4.1")
                    .putString("UserDefaultKeyPreparedVersion", "1.4.1").putBoolean("IHSApiNeedUpgrade", true).commit();
            super.onCreate();
        }
    }

    /**
     * The app's singletons (the inbox and sync managers) outlive each test of this class, with the
     * state of that test's app: the signed-in upgrade runs first, as in a new process.
     */
    public static class SignedInFirst implements Ordering.Factory {
        @Override
        public Ordering create(Ordering.Context context) {
            return new Ordering() {
                @Override
                protected List<Description> orderItems(Collection<Description> items) {
                    List<Description> ordered = new ArrayList<Description>(items);
                    ordered.sort(Comparator.comparing((Description d) -> !d.getMethodName().equals("upgradeFrom109Completes")));
                    return ordered;
                }
            };
        }
    }

    /** The account library outlives each test of this class: the next one starts signed out. */
    @After
    public void signOut() {
        com.tormerio.account.AccountManager.getCachedInstance().setSession(null);
    }

    @Test
    @Config(application = From110.class)
    public void upgradeRunsBehindThePanel() throws Exception {
        MainActivity activity = SignInHarness.startApp();
        // the upgrade panel alone covers the screen while the steps run
        assertEquals(1, activity.getMainPanel().getSubPanels().size());
        assertFalse(activity.getMainPanel().getSubPanels().get(0) instanceof StartScreen);
        From110.disk.countDown();
        SignInHarness.waitFor(() -> activity.getMainPanel().getSubPanels().size() == 1
                && activity.getMainPanel().getSubPanels().get(0) instanceof StartScreen);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UpdateVersion", 0);
        assertEquals("1.4.1", prefs.getString("UserDefaultKeyUpdatedVersion", null));
        assertEquals("1.4.1", prefs.getString("UserDefaultKeyPreparedVersion", null));
        assertTrue(prefs.getBoolean("IHSApiNeedUpgrade", false));
        // the 1.3.2 step dropped the old login keys
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).getString("loginToken", ""));
    }

    @Test
    @Config(application = From109.class)
    public void upgradeFrom109Completes() throws Exception {
        MainActivity activity = SignInHarness.startApp();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UpdateVersion", 0);
        SignInHarness.waitFor(() -> !AppConfig.upgrader.isUpgrading());
        // every step ran, the 1.1.0 one included: the old block state cleared the blocked users
        assertEquals("1.4.1", prefs.getString("UserDefaultKeyUpdatedVersion", null));
        assertEquals("1.4.1", prefs.getString("UserDefaultKeyPreparedVersion", null));
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("block", 0).getAll().size());
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("user" + From109.ann, 0, null);
        assertEquals(10, db.getVersion());
        try (Cursor c = db.rawQuery("SELECT isBlocked FROM InstaUserData WHERE userID = ?", new String[]{From109.bob})) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
        db.close();

        // the old conversation opens from the chats list with its history, and a reply shows
        SignInHarness.waitFor(() -> SignInHarness.shown(activity, R.id.rl_tab_chats));
        ChatPage chat = ChatTestSupport.openFromChatsList(activity);
        SignInHarness.waitFor(() -> ChatTestSupport.messages(chat).size() == 2);
        assertEquals("hi from 1.0.9", ((TextView) ChatTestSupport.row(chat, 1).findViewById(R.id.tv_text_receive)).getText().toString());
        ChatTestSupport.sendAndSee(chat, "hello bob");
    }

    @Test
    @Config(application = FlagOnly.class)
    public void flagWithoutMigrationDoesNotHang() throws Exception {
        MainActivity activity = SignInHarness.startApp();
        assertEquals(1, activity.getMainPanel().getSubPanels().size());
        assertTrue(activity.getMainPanel().getSubPanels().get(0) instanceof StartScreen);
    }
}
