/*
 * Opens the named SQLite database at construction and keeps one writable handle, so schema
 * creation or upgrade callbacks may run before the constructor returns.
 */
package com.eltevia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DbHelper extends SQLiteOpenHelper {
    public final SQLiteDatabase database;
    public final String databaseName;

    public DbHelper(Context context, String name, int version) {
        super(context, name, null, version);
        this.databaseName = name;
        this.database = getWritableDatabase();
    }
}
