package com.eltevia.db.query;

/**
 * SQLite storage type of a Column; LONG and BOOLEAN are kept as INTEGER, BYTE_ARRAY as BLOB.
 */
public enum ColumnType {
    TEXT("TEXT"),
    INTEGER("INTEGER"),
    LONG("INTEGER"),
    BOOLEAN("INTEGER"),
    BYTE_ARRAY("BLOB");

    public final String sql;

    ColumnType(String sql) {
        this.sql = sql;
    }
}
