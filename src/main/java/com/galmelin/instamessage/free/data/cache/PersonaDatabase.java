/*
 * Per-account database helper built on DbHelper that owns eight DAO fields for profiles, likes,
 * friends, contacts, blocks, messages and conversations. getInstance lazily creates a single
 * instance under the class lock, named after the profile's mid, at schema version 2. The
 * constructor builds the DAOs and subscribes to USER_WILL_LOGOUT. That event unsubscribes, then
 * releaseInstanceAsync raises QueryGuard's closing flag and closes and clears the instance on
 * DatabaseThread. onCreate and onUpgrade rebuild the DAOs before issuing their SQL.
 */
package com.galmelin.instamessage.free.data.cache;

import android.database.sqlite.SQLiteDatabase;

import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DatabaseThread;
import com.galmelin.instamessage.free.account.db.chat.ConversationDao;
import com.galmelin.instamessage.free.account.db.message.MessageDao;
import com.galmelin.instamessage.free.account.db.sync.ContactDao;
import com.galmelin.instamessage.free.account.db.sync.ContactStateDao;
import com.galmelin.instamessage.free.account.db.sync.ContributeDao;
import com.galmelin.instamessage.free.account.db.sync.ContributeHistoryDao;
import com.galmelin.instamessage.free.account.db.sync.FriendDao;
import com.galmelin.instamessage.free.account.db.sync.ProfileDao;
import com.tormerio.util.Logger;
import com.eltevia.db.DbHelper;
import com.eltevia.db.DbTable;
import com.eltevia.db.query.QueryGuard;
import com.eltevia.events.MainApplication;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

public class PersonaDatabase extends DbHelper {

	static volatile PersonaDatabase instance;

	/* Define tables begin. */
	public ProfileDao personaTable;
	public ContributeDao likeActiveTable;
	public ContributeHistoryDao likePassiveTable;
	public FriendDao friendTable;
	public ContactStateDao contactTable;
	public ContactDao blockTable;
	public MessageDao messageTable;
	public ConversationDao conversationTable;

	/* Define tables end. */

	public PersonaDatabase(String mainID, int currentVersion) {
		// The database file is "PersonaDB_" plus the account's mid.
		super(IMApplication.getInstance(), "PersonaDB_" + mainID, currentVersion);
		Logger.log("main_id:" + mainID + " version:" + currentVersion);
		// Registration happens in the constructor, so every constructed instance subscribes to
		// logout, not only the one held by getInstance.
		MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				MainApplication.eventBus.unregisterOwner(PersonaDatabase.this);
				releaseInstanceAsync();
			}
		});
		initTables();
	}

	public static PersonaDatabase getInstance() {
		PersonaDatabase current = instance;
		if (current != null) {
			return current;
		}

		// The field is read again inside the lock so a thread that waited does not build a second
		// instance.
		synchronized (PersonaDatabase.class) {
			current = instance;
			if (current == null) {
				current = new PersonaDatabase(AccountManager.getProfile().attributes.mid, 2);
				instance = current;
			}
		}

		return current;
	}

	/**
	 * Each string from getIndexNames is executed as a complete SQL statement.
	 */
	private void runStatements(SQLiteDatabase db, DbTable table) {
		ArrayList<String> indexNames = table.getIndexNames();
		for (String indexName : indexNames) {
			db.execSQL(indexName);
		}
	}

	/**
	 * Binds each DAO to this helper under a fixed table name, then clears the closing flag that
	 * releaseInstanceAsync sets, so queries work again for a new instance.
	 */
	private void initTables() {
		/* Create tables begin. */
		personaTable = new ProfileDao(this, "PersonaData");
		likePassiveTable = new ContributeHistoryDao(this, "LikePassiveData");
		likeActiveTable = new ContributeDao(this, "LikeActiveData");
		friendTable = new FriendDao(this, "FriendData");
		contactTable = new ContactStateDao(this, "ContactData");
		blockTable = new ContactDao(this, "BlockData");
		messageTable = new MessageDao(this, "MessageData");
		conversationTable = new ConversationDao(this, "ConversationData");
		/* Create tables end. */
		QueryGuard.setClosing(false);
	}

	/**
	 * Running on DatabaseThread puts the close behind work already queued there. It closes
	 * whatever the static field holds when the task runs, not necessarily this object.
	 */
	final void releaseInstanceAsync() {
		DatabaseThread.getInstance().submit(new Callable() {

			@Override
			public Integer call() throws Exception {
				// The closing flag is raised before close so QueryGuard sees it while the close is
				// in progress.
				QueryGuard.setClosing(true);
				instance.close();
				instance = null;
				return 0;
			}
		});
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		initTables();
		// Tables are created first and then their index statements, all in one transaction. A
		// failure rolls everything back and propagates to the caller.
		db.beginTransaction();
		try {
			db.execSQL(this.personaTable.createTableSql());
			db.execSQL(this.likePassiveTable.createTableSql());
			db.execSQL(this.likeActiveTable.createTableSql());
			db.execSQL(this.friendTable.createTableSql());
			db.execSQL(this.contactTable.createTableSql());
			db.execSQL(this.blockTable.createTableSql());
			db.execSQL(this.messageTable.createTableSql());
			db.execSQL(this.conversationTable.createTableSql());
			runStatements(db, personaTable);
			runStatements(db, likePassiveTable);
			runStatements(db, likeActiveTable);
			runStatements(db, friendTable);
			runStatements(db, contactTable);
			runStatements(db, blockTable);
			runStatements(db, messageTable);
			runStatements(db, conversationTable);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		initTables();
		// Applies likePassiveTable's isHidden upgrade SQL for any upgrade from 1. A failure is
		// only printed, so the upgrade still completes and the version is still raised.
		if (oldVersion == 1 && newVersion >= 2) {
			try {
				db.execSQL(likePassiveTable.isHidden.getUpgradeSql());
				Logger.log("Persona DB Helper", "onUpgrade version 2 success");
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	}
}
