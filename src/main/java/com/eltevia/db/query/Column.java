package com.eltevia.db.query;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.eltevia.db.DbTable;

/**
 * One column of a DbTable. In a select it is read back under its alias (table_column), so joined
 * tables can share column names.
 */
public class Column {
    public final DbTable table;
    public final String name;
    public final ColumnType type;
    public boolean primaryKey;
    public boolean indexed;
    boolean notNull;
    boolean autoIncrement;
    final String defaultValue;

    public Column(DbTable table, String name, ColumnType type) {
        this(table, name, type, null);
    }

    /**
     * defaultValue is the column's SQL DEFAULT, used where a row is written without it.
     */
    public Column(DbTable table, String name, ColumnType type, String defaultValue) {
        this.table = table;
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public Column primaryKey() {
        this.primaryKey = true;
        return this;
    }

    /**
     * An INTEGER PRIMARY KEY AUTOINCREMENT: SQLite numbers the rows, so objects need not write it.
     */
    public Column integerPrimaryKey() {
        this.primaryKey = true;
        this.autoIncrement = true;
        return this;
    }

    public Column notNull() {
        this.notNull = true;
        return this;
    }

    public String getFullName() {
        return table.tableName + "." + name;
    }

    public String getAlias() {
        return table.tableName + "_" + name;
    }

    public String getDefinition() {
        StringBuilder sb = new StringBuilder(name).append(" ").append(type.sql);
        if (primaryKey) {
            sb.append(" PRIMARY KEY");
            if (autoIncrement) {
                sb.append(" AUTOINCREMENT");
            }
        }
        if (notNull) {
            sb.append(" NOT NULL");
        }
        if (defaultValue != null) {
            sb.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(defaultValue));
        }
        return sb.toString();
    }

    /**
     * The statement that adds this column to a table created before it existed.
     */
    public String getUpgradeSql() {
        return "ALTER TABLE " + table.tableName + " ADD COLUMN " + getDefinition();
    }

    /**
     * The whole CREATE INDEX statement for this column.
     */
    public String getIndexName() {
        return "CREATE INDEX IF NOT EXISTS " + table.tableName + "_" + name + "_index ON " + table.tableName + "(" + name + ")";
    }

    /**
     * The value the row object stores in this column, taken from its table's ContentValues.
     */
    public Object getValue(Object row) {
        ContentValues values = table.toContentValues(row);
        return values == null ? null : values.get(name);
    }

    public WhereClause equalTo(Object value) {
        return WhereClause.forOperator(this, Operator.EQUAL, toSql(value));
    }

    public WhereClause notEqualTo(Object value) {
        return WhereClause.forOperator(this, Operator.NOT_EQUAL, toSql(value));
    }

    public WhereClause lessOrEqual(Object value) {
        return WhereClause.forOperator(this, Operator.LESS_OR_EQUAL, toSql(value));
    }

    public WhereClause greaterOrEqual(Object value) {
        return WhereClause.forOperator(this, Operator.GREAT_OR_EQUAL, toSql(value));
    }

    // Values go into the SQL text as literals: numbers as they are, booleans as 1/0, the rest
    // quoted and escaped.
    private static String toSql(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return DatabaseUtils.sqlEscapeString(value.toString());
    }

    private int index(Cursor cursor) {
        return cursor.getColumnIndex(getAlias());
    }

    public String getString(Cursor cursor) {
        return cursor.getString(index(cursor));
    }

    public int getInt(Cursor cursor) {
        return cursor.getInt(index(cursor));
    }

    public long getLong(Cursor cursor) {
        return cursor.getLong(index(cursor));
    }

    public double getDouble(Cursor cursor) {
        return cursor.getDouble(index(cursor));
    }

    public boolean getBoolean(Cursor cursor) {
        return cursor.getInt(index(cursor)) != 0;
    }

    public byte[] getBlob(Cursor cursor) {
        return cursor.getBlob(index(cursor));
    }
}
