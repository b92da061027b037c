/*
 * Per-account cache of each user's media ids with a creation time in seconds and a touched flag,
 * used to decide whether a user shows new media. The singleton and logout teardown work like
 * FollowDatabase and share the UserDatabase.class lock. getExpireTime returns milliseconds, so
 * callers divide by 1000 before comparing with createTime. getUntouchedMedia prunes expired rows
 * before reading; saveMedia and markTouched write rows; hasNewMedia compares a profile's
 * lastMediaTime with the cached rows.
 */
package com.galmelin.instamessage.free.data.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.eltevia.events.MainApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class MediaCacheDatabase extends AppDatabase {

	static volatile MediaCacheDatabase instance = null;

	public MediaCacheDatabase(String mainId) {
		super(MainApplication.getInstance(), "igm_media_" + mainId, 2);
	}

	/**
	 * Returns null while no account id is known; otherwise returns the one instance, created under
	 * the lock on first use.
	 */
	public static MediaCacheDatabase getInstance() {
		MediaCacheDatabase current = instance;
		if (current != null) {
			return current;
		}
		final String mainID = AccountManager.getInstagramId();
		if (TextUtils.isEmpty(mainID)) {
			return null;
		}
		synchronized (UserDatabase.class) {
			if (instance == null) {
				instance = new MediaCacheDatabase(mainID);
				MainApplication.eventBus.register(instance, "USER_WILL_LOGOUT", new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						synchronized (UserDatabase.class) {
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

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(buildCreateTableSql());
	}

	/**
	 * Empty, so a version change leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * With the default interval of 24 hours this is server time minus 86,400,000 ms.
	 */
	public static long getExpireTime() {
		return AccountManager.getServerTime() - (RemoteConfigReader.getInt("RedPointCalcInterval", 24) * 60 * 60 * 1000);
	}

	private String buildCreateTableSql() {
		StringBuilder creation = new StringBuilder();
		creation.append("CREATE TABLE IF NOT EXISTS ").append("UserMediaData").append(" (");
		creation.append("mediaID").append(" TEXT PRIMARY KEY, ");
		creation.append("userID").append(" TEXT, ");
		creation.append("touched").append(" INTEGER, ");
		creation.append("createTime").append(" LONG)");
		return creation.toString();
	}

	/**
	 * Returns mediaID to creation Date for userID's untouched media. On an error the exception is
	 * printed and the rows read so far are returned.
	 */
	public HashMap getUntouchedMedia(String userID) {
		HashMap<String, Date> mediaMap = new HashMap();
		Cursor cursor = null;
		try {
			long expireTime = MediaCacheDatabase.getExpireTime() / 1000;
			// The prune applies to every user, not only userID, and also drops rows that never got
			// a createTime.
			deleteWhere("UserMediaData", "createTime IS NULL OR createTime<" + expireTime);
			cursor = query("UserMediaData", new String[] { "mediaID", "createTime" }, "userID=? AND touched=0", new String[] { userID });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// createTime is stored in seconds, so it is multiplied by 1000 for Date.
					mediaMap.put(cursor.getString(0), new Date(cursor.getLong(1) * 1000));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mediaMap;
	}

	public void saveMedia(String userID, String mediaID, long createTime, boolean touched) {
		ContentValues cv = new ContentValues();
		cv.put("mediaID", mediaID);
		cv.put("userID", userID);
		// A createTime of zero or less is not written, so a new row gets NULL there, and the next
		// getUntouchedMedia prune deletes it.
		if (createTime > 0) {
			cv.put("createTime", createTime);
		}
		cv.put("touched", touched ? 1 : 0);
		insertOrReplace("UserMediaData", cv);
	}

	/**
	 * False when lastMediaTime is 0 or older than the window. Otherwise rows from lastMediaTime
	 * minus the deviation onward are queried. For example, lastMediaTime 1500 and deviation 60
	 * select createTime>=1440. No matching row, or an untouched first row, gives true.
	 */
	public boolean hasNewMedia(UserProfile userProfile) {
		long expireTime = getExpireTime() / 1000;
		if (userProfile.lastMediaTime != 0 && userProfile.lastMediaTime >= expireTime) {
			Cursor cursor = query("UserMediaData", new String[] { "createTime", "touched" }, "userID=? and createTime>=?",
					new String[] { userProfile.attributes.uid, String.valueOf(userProfile.lastMediaTime - RemoteConfigReader.getRedPointTimeDeviation()) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					boolean touched = (cursor.getInt(1) == 1) ? true : false;
					cursor.close();
					// When the first row returned is touched, the result is whether any untouched
					// row exists anywhere in the expiry window.
					if (touched) {
						cursor = query("UserMediaData", new String[] { "createTime" }, "userID=? and createTime>=? and touched=0",
								new String[] { userProfile.attributes.uid, String.valueOf(expireTime) });
						if (cursor != null) {
							boolean hasUntouchedMedia = cursor.moveToFirst();
							cursor.close();
							return hasUntouchedMedia;
						}
					} else
						return true;

				} else {
					cursor.close();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets touched to 1 for the row with this mediaID, which removes it from getUntouchedMedia
	 * results.
	 */
	public void markTouched(String mediaID) {
		ContentValues cv = new ContentValues();
		cv.put("touched", 1);
		updateByKey("UserMediaData", "mediaID", mediaID, cv);
	}

}
