/*
 * Per-account SQLite store for follow data with Following, Followers and FollowersPromoteData
 * tables, kept as a lazily created singleton keyed by the account id from AccountManager.
 * getInstance builds it once under a lock and registers a USER_WILL_LOGOUT observer that
 * unregisters, closes and clears it, so the next call after logout opens the file of whichever
 * account is then current. savePromoteFollowers and removePromoteFollowers run on DatabaseThread
 * inside one transaction and pass completion to postCallback with a caller-side Handler.
 * loadPromoteFollowers and contains query on the calling thread.
 */
package com.galmelin.instamessage.free.data.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DatabaseThread;
import com.galmelin.instamessage.free.account.UserProfile;
import com.eltevia.events.MainApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class FollowDatabase extends AppDatabase {

	/**
	 * Returns null while no account id is known. The fast path reads the volatile field without
	 * locking. The lock is UserDatabase.class, the same one MediaCacheDatabase uses, so creation
	 * and logout teardown of both serialise.
	 */
	public static FollowDatabase getInstance() {
		FollowDatabase current = instance;
		if (current != null) {
			return current;
		}
		final String mainID = AccountManager.getInstagramId();
		if (TextUtils.isEmpty(mainID)) {
			return null;
		}
		synchronized (UserDatabase.class) {
			if (instance == null) {
				instance = new FollowDatabase(mainID);
				MainApplication.eventBus.register(instance, "USER_WILL_LOGOUT", new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						synchronized (UserDatabase.class) {
							// Unregisters before closing and clearing the field, so the next
							// getInstance builds a fresh database for the next account.
							MainApplication.eventBus.unregisterOwner(instance);
							instance.close();
							instance = null;
						}
					}
				});
			}
			current = instance;
		}
		return current;
	}

	public FollowDatabase(String mainId) {
		// The file is named "follow_" plus the account id, at schema version 2, which drives
		// onUpgrade.
		super(MainApplication.getInstance(), "follow_" + mainId, 2);
	}

	/**
	 * Following and Followers share this schema; userID is the primary key, so each user appears
	 * at most once per table.
	 */
	private void createTable(SQLiteDatabase db, String tableName) {
		StringBuilder creation = new StringBuilder();
		creation.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
		creation.append("userID").append(" TEXT PRIMARY KEY,");
		creation.append("username").append(" TEXT, ");
		creation.append("fullname").append(" TEXT, ");
		creation.append("profileURL").append(" TEXT)");
		db.execSQL(creation.toString());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All three tables are created in one transaction. An exception is printed, and
		// endTransaction without success rolls back every table.
		db.beginTransaction();
		try {
			createTable(db, "Following");
			createTable(db, "Followers");

			StringBuilder creation = new StringBuilder();
			creation.append("CREATE TABLE IF NOT EXISTS ").append("FollowersPromoteData").append(" (");
			creation.append("userID").append(" TEXT PRIMARY KEY,");
			creation.append("username").append(" TEXT)");
			db.execSQL(creation.toString());

			db.setTransactionSuccessful();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the 1-to-2 step is handled. It drops the FollowingData table and creates Following
		// and Followers, which IF NOT EXISTS makes repeatable.
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL("DROP TABLE IF EXISTS FollowingData");
			createTable(db, "Following");
			createTable(db, "Followers");
		}
	}

	public void savePromoteFollowers(final ArrayList list, final CountCallback complete) {
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one; the callback is delivered there.
		final Handler handler = new Handler();
		DatabaseThread.getInstance().post(new Runnable() {
			@Override
			public void run() {
				beginTransaction();
				try {
					ContentValues cv;
					// The list must hold UserProfile objects. Any other element throws inside the
					// try, the transaction rolls back and no callback is posted.
					for (UserProfile profile : (ArrayList<UserProfile>) list) {
						cv = new ContentValues();
						cv.put("userID", profile.attributes.uid);
						cv.put("username", profile.attributes.username);
						insertOrReplace("FollowersPromoteData", cv);
					}
					setTransactionSuccessful();
					// The callback is posted before endTransaction commits, and always with a
					// count of 0.
					postCallback(handler, complete, 0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					endTransaction();
				}
			}
		});
	}

	/**
	 * Fills datas with userID to username for stored promote followers, skipping any whose
	 * username equals a value in excludes. A negative limit means no row limit.
	 */
	public void loadPromoteFollowers(HashMap datas, int limit, HashMap excludes) {
		StringBuilder selection = new StringBuilder();
		if (excludes != null && excludes.size() > 0) {
			selection.append("username").append(" not in (");
			boolean first = true;
			Iterator iterator = excludes.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
				if (!first) {
					selection.append(",");
				} else {
					first = false;
				}
				// quotes are doubled so a name cannot end the SQL string literal
				selection.append("'").append(String.valueOf(entry.getValue()).replace("'", "''")).append("'");
			}
			selection.append(")");
		}

		// For limit 20 the limit clause is "0,20", meaning offset 0 and at most 20 rows.
		Cursor cursor = query("FollowersPromoteData", new String[] { "userID", "username" }, selection.toString(), null, null, null, null, limit >= 0 ? "0," + limit : null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						try {
							// A failing row is printed and skipped so the remaining rows are still
							// read.
							datas.put(cursor.getString(0), cursor.getString(1));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				// A cursor failure ends the load with whatever rows were already added, and
				// finally still closes the cursor.
				return;
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Only the map's keys are used, as userIDs; values are ignored. An empty map posts nothing, so
	 * the callback never fires.
	 */
	public void removePromoteFollowers(final Map followerIDs, final Handler handler, final CountCallback complete) {
		if (!followerIDs.isEmpty()) {
			DatabaseThread.getInstance().post(new Runnable() {
				@Override
				public void run() {
					beginTransaction();
					try {
						Iterator iterator = followerIDs.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
							deleteByKey("FollowersPromoteData", "userID", entry.getKey());
						}
						setTransactionSuccessful();
						postCallback(handler, complete, 0);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						endTransaction();
					}
				}
			});
		}
	}

	/**
	 * True when the given table has a row with this userID. The table name is passed through
	 * unchanged, and a query error yields false.
	 */
	public boolean contains(String table, String followerID) {
		boolean result = false;
		Cursor cursor = queryByKey(table, null, "userID", followerID);
		if (cursor != null) {
			try {
				result = cursor.moveToFirst();
			} catch (Exception e) {
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	static volatile FollowDatabase instance = null;
}
