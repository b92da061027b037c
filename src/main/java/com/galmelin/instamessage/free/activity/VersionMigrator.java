/*
 * Runs one-time data upgrades when the app starts after an update. addUpgradeListener reads the
 * last-launched and prepared versions from a private preferences file. If either is behind the
 * running version, it marks itself as migrating and runs two steps on SingleWorkThread: the
 * subclass's upgradeVersions, then migrateIfNeeded. It then posts the caller's runnable, account
 * validation and a finish event back to the thread that created its Handler. Subclasses move
 * lastLaunchVersion forward step by step with the protected helpers, which reopen databases at new
 * version numbers, move or clear preference keys, and record progress. Versions are compared as
 * plain strings throughout.
 */
package com.galmelin.instamessage.free.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.chat.receive.MessageReceiver;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.SingleWorkThread;
import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.promote.PromoteTemplateManager;
import com.tormerio.app.AppInfo;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class VersionMigrator {
    /**
     * Name of the preferences file that holds all four keys below; getPrefs opens it in private
     * mode.
     */
    private static String updatePrefsName = "UpdateVersion";
    /**
     * Last version whose upgrade steps finished; saveUpdatedVersion rewrites it after each step,
     * so an interrupted upgrade resumes from there.
     */
    private static String updatedVersionKey = "UserDefaultKeyUpdatedVersion";
    /**
     * Last version for which migrateIfNeeded finished re-parsing stored messages.
     */
    private static String preparedVersionKey = "UserDefaultKeyPreparedVersion";
    /**
     * Flag read by isUpgradeNeeded and written by setUpgradeNeeded; it reads as false when absent.
     */
    private static String upgradeNeededKey = "IHSApiNeedUpgrade";

    /**
     * Set on the caller's thread in addUpgradeListener and cleared on the Handler's thread once
     * the background work ends.
     */
    boolean migrating = false;

    /**
     * Null until addUpgradeListener loads it, so a migrateIfNeeded call before that returns early.
     */
    protected String lastLaunchVersion;
    private String preparedVersion;

    /**
     * commit writes synchronously, so the prepared version is on disk before migrateIfNeeded
     * returns.
     */
    private void savePreparedVersion(String versionName) {
        getPrefs().edit().putString(preparedVersionKey, versionName).commit();
    }


    /**
     * Skips SQLite side files (-journal, -wal, -shm), so each database is listed once; an empty or
     * null prefix keeps every name. For example, with files user42, user42-journal and
     * PersonaDB_7, the prefix "user" gives [user42].
     */
    private List listDatabases(String prefix) {
        ArrayList databases = new ArrayList();
        for (String s : MainApplication.getInstance().databaseList()) {
            if (s.endsWith("-journal") || s.endsWith("-wal") || s.endsWith("-shm")) {
                continue;
            }
            if (TextUtils.isEmpty(prefix) || s.startsWith(prefix)) {
                databases.add(s);
            }
        }
        return databases;
    }

    /**
     * The id is everything after the prefix; for example, "PersonaDB_7" with the prefix
     * "PersonaDB_" gives "7".
     */
    private List listDatabaseIds(String prefix) {
        List<String> list = new ArrayList<>();
        List<String> ss = listDatabases(prefix);
        for (String s : ss) {
            s = s.substring(prefix.length());
            list.add(s);
        }
        return list;
    }

    /**
     * Returns the empty string when the package lookup fails; any stored version then compares as
     * at least current.
     */
    private String getAppVersionName() {
        String versionName = "";
        PackageManager pm = MainApplication.getInstance().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(MainApplication.getInstance().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Runs on SingleWorkThread before migrateIfNeeded; an exception it throws is logged, and the
     * jump of the stored version to the running version is skipped.
     */
    abstract protected void upgradeVersions();

    private SharedPreferences getPrefs() {
        return MainApplication.getInstance().getSharedPreferences(updatePrefsName, Context.MODE_PRIVATE);
    }

    // Once the stored version is current, re-parses stored messages of type "Unknown" a single time per version.
    final void migrateIfNeeded() {
        // Runs on every call, before any version check.
        PromoteTemplateManager.removeTemplateZip();
        // Compares against AppInfo's version, while addUpgradeListener compares against the
        // package versionName.
        String currentVersion = AppInfo.getInstance().getVersion();
        // Returns unless the upgrade steps have brought lastLaunchVersion to at least the running
        // version; for example, stored 1.3.0 with running 1.3.2 returns here without re-parsing.
        if (lastLaunchVersion == null || lastLaunchVersion.compareTo(currentVersion) < 0) {
            return;
        }
        // Example: prepared 1.2.6 with running 1.3.0 re-parses; prepared equal to running skips
        // straight to saving.
        if (preparedVersion == null || preparedVersion.compareTo(currentVersion) < 0) {
            try {
                migrateMessages();
            } catch (Exception e) {
                e.printStackTrace();
                // Returns before saving, so on the next launch preparedVersion is still behind and
                // the background path runs again.
                return;
            }
        }
        preparedVersion = currentVersion;
        savePreparedVersion(preparedVersion);
    }

    /**
     * For each user database, loads messages whose type is "Unknown" and hands the JSON string
     * under "Data" in the first file entry to MessageReceiver.handleMessage. Exceptions for a
     * single message are logged and that message is skipped; exceptions outside that loop reach
     * migrateIfNeeded.
     */
    private void migrateMessages() {
        for (String userId : (List<String>) listUserDatabases()) {
            UserDatabase db = new UserDatabase(userId);
            Cursor cursor = db.query("Message",
                    new String[]{"messageID", "userID", "read", "sendByme", "updateDate", "text", "type", "status", "files"},
                    "type=?",
                    new String[]{"Unknown"},
                    null,
                    null,
                    "messageID DESC",
                    null);
            ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();
            // The query sorts by messageID descending and the loop walks from the last row to the
            // first, so result holds messages in ascending messageID order.
            if (cursor != null && cursor.moveToLast()) {
                do {
                    ChatMessage message = new ChatMessage(cursor);
                    result.add(message);
                } while (cursor.moveToPrevious());
            }
            cursor.close();

            for (ChatMessage chatMessage : result) {
                try {
                    // Expects files to be a list whose first element is a map with a JSON string
                    // under "Data"; any other shape throws, and the message is skipped.
                    Object obj = chatMessage.getFiles().get(0);
                    Map map = (Map) obj;
                    JSONObject json = new JSONObject((String) map.get("Data"));
                    MessageReceiver.getInstance().handleMessage(json, chatMessage.getUserId(), chatMessage);
                    // Only a message whose type is no longer "Unknown" after handling is written
                    // back; the others stay as stored.
                    if (!chatMessage.getType().equals("Unknown")) {
                        chatMessage.saveOrInsert(db);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            db.close();
        }
    }

    private List listUserDatabases() {
        return listDatabaseIds("user");
    }

    private List listPersonaDatabases() {
        return listDatabaseIds("PersonaDB_");
    }

    /**
     * Opens and at once closes each user database with the given version number; any work is left
     * to the UserDatabase constructor and close.
     */
    protected void upgradeUserDatabases(int version) {
        List<String> list = listUserDatabases();
        for (String userId : list) {
            UserDatabase db = new UserDatabase(userId, version);
            db.close();
        }
    }

    /**
     * Must run on a thread with a Looper, because the Handler created below posts the completion
     * back to it. When nothing is pending, the runnable runs at once on the calling thread;
     * otherwise it runs later on that Looper.
     */
    public void addUpgradeListener(Runnable runnable) {
        Logger.log("migration start");
        AppInfo appInfo = AppInfo.getInstance();
        String currentVersion = getAppVersionName();
        SharedPreferences prefs = getPrefs();
        lastLaunchVersion = prefs.getString(updatedVersionKey, null);
        preparedVersion = prefs.getString(preparedVersionKey, null);
        // With no stored version, seeds it from AppInfo's previous version; "0.0.0" is treated as
        // already current, so no upgrade steps run.
        if (lastLaunchVersion == null) {
            lastLaunchVersion = appInfo.getPreviousVersion();
            Logger.log("lastLaunchVersion=" + lastLaunchVersion);
            if (lastLaunchVersion.equals("0.0.0")) {
                lastLaunchVersion = currentVersion;
            }
            saveUpdatedVersion(lastLaunchVersion);
        }
        // Example: stored 1.3.2, prepared 1.3.2 and running 1.3.2 run the callback at once; stored
        // 1.2.6 with running 1.3.2 takes the background path. A null preparedVersion passes this
        // check.
        if (lastLaunchVersion.compareTo(currentVersion) >= 0 && (preparedVersion == null || preparedVersion.compareTo(currentVersion) >= 0)) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            // Stays true until the posted callback below runs; isUpgrading reports this flag.
            migrating = true;
            final Handler handler = new Handler();
            SingleWorkThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        upgradeVersions();
                        // After the subclass steps, the stored version jumps to the running
                        // version; if upgradeVersions threw, this is skipped and the version saved
                        // by the last finished step remains.
                        lastLaunchVersion = AppInfo.getInstance().getVersion();
                        saveUpdatedVersion(lastLaunchVersion);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs even if upgradeVersions failed; in that case it returns early while
                    // lastLaunchVersion is still behind.
                    migrateIfNeeded();

                    // The callback, account validation and APP_UPGRADE_FINISHED event run in that
                    // order on the Handler's thread, after all background work.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared on the Handler's thread before the callback, so the callback
                            // already sees isUpgrading as false.
                            VersionMigrator.this.migrating = false;
                            if (runnable != null) {
                                runnable.run();
                            }

                            com.galmelin.instamessage.free.account2.AccountManager.getInstance().startValidate();
                            MainApplication.eventBus.post("APP_UPGRADE_FINISHED");
                        }
                    });
                }
            });
        }
    }

    /**
     * Subclasses call this after every step, so an interrupted upgrade resumes after the last
     * finished step on the next launch.
     */
    protected void saveUpdatedVersion(String versionName) {
        getPrefs().edit()
                .putString(updatedVersionKey, versionName)
                .commit();
    }

    public void setUpgradeNeeded(boolean upgradeNeeded) {
        getPrefs().edit().putBoolean(upgradeNeededKey, upgradeNeeded).commit();
    }


    public boolean isUpgrading() {
        return migrating;
    }

    /**
     * Opens and closes each persona database with the given version number, using ids with
     * "PersonaDB_" removed.
     */
    protected void upgradePersonaDatabases(int venision) {
        List<String> list = listPersonaDatabases();
        for (String personaId : list) {
            PersonaDatabase db = new PersonaDatabase(personaId, venision);
            db.close();
        }
    }

    public boolean isUpgradeNeeded() {
        return getPrefs().getBoolean(upgradeNeededKey, false);
    }

    /**
     * Also marks the upgrade flag as needed before moving any data.
     */
    protected void updateDataTo150() {
        setUpgradeNeeded(true);
        String userId = AccountManager.getInstagramId();
        {
            SharedPreferences prefs = MainApplication.getInstance().getSharedPreferences("block", Context.MODE_PRIVATE);
            // Unless the "block" prefs report state 3, unblocks everything in the logged-in user's
            // database opened at version 6; the block prefs are cleared either way.
            if (!TextUtils.isEmpty(userId) && prefs.getInt("state", 0) != 3) {
                UserDatabase db = new UserDatabase(userId, 6);
                db.unblockAll();
                db.close();
            }
            prefs.edit().clear().commit();
        }

        {
            // Reads the flag and then removes it before writing it to the device prefs, so a
            // missing flag becomes false there.
            SharedPreferences prefs = IMApplication.getInstance().getSharedPreferences("", Context.MODE_PRIVATE);
            boolean isShowLikeTip = prefs.getBoolean("isShowLikeTip", false);
            prefs.edit().remove("isShowLikeTip").commit();

            SharedPreferences devicePrefs = AccountManager.getDevicePreferences();
            SharedPreferences.Editor editor = devicePrefs.edit();
            editor.putBoolean("LikeTipDidShow", isShowLikeTip);
            editor.commit();
        }

        if (!TextUtils.isEmpty(userId)) {
            SharedPreferences userPrefs = MainApplication.getInstance().getSharedPreferences(userId, Context.MODE_PRIVATE);
            // Both counts get the same value; for example, a stored 12 gives prevLikeCount=12 and
            // currentLikeCount=12. Skipped when there is no user id.
            int likeCount = userPrefs.getInt("currentLikeCount", 0);
            SharedPreferences loginPrefs = AccountManager.getLoginPreferences();
            SharedPreferences.Editor editor = loginPrefs.edit();
            editor.putInt("prevLikeCount", likeCount);
            editor.putInt("currentLikeCount", likeCount);
            editor.commit();
        }
        Logger.log("updateDataTo150 success");
    }

    protected void requireUpgrade() {
        setUpgradeNeeded(true);
    }

    /**
     * Clears each persona's inbox prefs first, using the id without "PersonaDB_", then deletes
     * each database by its full name.
     */
    protected void clearPersonaData() {
        List<String> ids = listDatabaseIds("PersonaDB_");
        for (String id : ids) {
            SharedPreferences sp = IMApplication.getInstance().getSharedPreferences("Delta_Inbox_Prefs_" + id, Context.MODE_PRIVATE);
            sp.edit().clear().commit();
        }

        List<String> dbs = listDatabases("PersonaDB_");
        for (String db : dbs) {
            MainApplication.getInstance().deleteDatabase(db);
        }
    }

    /**
     * Does nothing without a logged-in user id in "config"; an empty bio leaves any bio already in
     * config untouched.
     */
    protected void copyBioToConfig() {
        SharedPreferences mainPrefs = MainApplication.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
        String currentUserId = mainPrefs.getString("loginUserId", "");
        if (TextUtils.isEmpty(currentUserId)) {
            return;
        }
        String bio = null;
        SharedPreferences userPrefs = MainApplication.getInstance().getSharedPreferences(currentUserId, Context.MODE_PRIVATE);
        bio = userPrefs.getString("bio", null);
        if (!TextUtils.isEmpty(bio)) {
            SharedPreferences.Editor editor = mainPrefs.edit();
            editor.putString("bio", bio);
            editor.commit();
        }
    }

    /**
     * Removes four login keys from "config", each with its own commit.
     */
    protected void clearLoginState() {
        SharedPreferences configPrefs = MainApplication.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
        configPrefs.edit().remove("loginUserId").commit();
        configPrefs.edit().remove("loginToken").commit();
        configPrefs.edit().remove("loginUserMainId").commit();
        configPrefs.edit().remove("loginSessionId").commit();
    }
}
