package com.galmelin.instamessage.free.data.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.eltevia.db.DbHelper;

/**
 * Table-level helpers shared by the app's per-account databases (user, follow, media cache,
 * private notes). Subclasses write their own onCreate and onUpgrade; every call here runs on the
 * writable database that DbHelper opens in its constructor.
 */
public abstract class AppDatabase extends DbHelper {

	/**
	 * The database being opened. DbHelper's constructor opens the file before its database field
	 * is set, so onCreate and onUpgrade (which call hasColumn) work on this one.
	 */
	private SQLiteDatabase openingDatabase;

	public AppDatabase(Context context, String name, int version) {
		super(context, name, version);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		openingDatabase = db;
	}

	private SQLiteDatabase db() {
		return database != null ? database : openingDatabase;
	}

	public Cursor rawQuery(String sql) {
		return db().rawQuery(sql, null);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db().rawQuery(sql, selectionArgs);
	}

	public Cursor query(String table, String[] columns, String selection) {
		return db().query(table, columns, selection, null, null, null, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
		return db().query(table, columns, selection, selectionArgs, null, null, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Rows whose keyColumn equals keyValue.
	 */
	public Cursor queryByKey(String table, String[] columns, String keyColumn, String keyValue) {
		return db().query(table, columns, keyColumn + "=?", new String[] { keyValue }, null, null, null);
	}

	/**
	 * Number of rows in the table; 0 when it cannot be read.
	 */
	public int getCount(String table) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = db().rawQuery("select count(*) from " + table, null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	public long insert(String table, ContentValues values) {
		return db().insert(table, null, values);
	}

	/**
	 * Inserts the row, replacing any row that has the same primary key.
	 */
	public long insertOrReplace(String table, ContentValues values) {
		return db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db().update(table, values, whereClause, whereArgs);
	}

	/**
	 * Updates the rows whose keyColumn equals the key's own value in values. Returns the number of
	 * rows changed, so 0 tells the caller to insert.
	 */
	public int updateByKey(String table, String keyColumn, ContentValues values) {
		return updateByKey(table, keyColumn, values.getAsString(keyColumn), values);
	}

	public int updateByKey(String table, String keyColumn, String keyValue, ContentValues values) {
		return db().update(table, values, keyColumn + "=?", new String[] { keyValue });
	}

	public int deleteByKey(String table, String keyColumn, String keyValue) {
		return db().delete(table, keyColumn + "=?", new String[] { keyValue });
	}

	public int deleteWhere(String table, String whereClause) {
		return db().delete(table, whereClause, null);
	}

	public boolean hasColumn(String table, String column) {
		boolean found = false;
		Cursor cursor = null;
		try {
			cursor = db().rawQuery("PRAGMA table_info(" + table + ")", null);
			if (cursor != null) {
				int nameIndex = cursor.getColumnIndex("name");
				while (cursor.moveToNext()) {
					if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
						found = true;
						break;
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return found;
	}

	public String buildAddColumnSql(String table, String column, String type) {
		return "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type;
	}

	public void beginTransaction() {
		db().beginTransaction();
	}

	public void setTransactionSuccessful() {
		db().setTransactionSuccessful();
	}

	public void endTransaction() {
		db().endTransaction();
	}

	/**
	 * Posts complete.onComplete(count) to the handler's thread; a null callback is skipped.
	 */
	protected void postCallback(Handler handler, final CountCallback complete, final long count) {
		if (complete == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				complete.onComplete(count);
			}
		});
	}
}
