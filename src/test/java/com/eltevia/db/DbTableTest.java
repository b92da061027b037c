/*
 * Exercises the DbTable query layer on SQLite: schema and upgrade SQL built from Column
 * definitions, WHERE, ORDER BY and LIMIT building, aggregates, updates, deletes, REPLACE and the
 * asynchronous executor. Every test starts from the same four rows inserted in setUp, ann 10, bob
 * 30, O'Brien 20 and dan 5 with ids 1 to 4, so each expected list or number below can be traced by
 * hand from those scores.
 */
package com.eltevia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eltevia.TestSupport;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.ColumnType;
import com.eltevia.db.query.DbExecutor;
import com.eltevia.db.query.DbOperation;
import com.eltevia.db.query.OrderBy;
import com.eltevia.db.query.QueryResult;
import com.eltevia.db.query.ResultCallback;
import com.eltevia.db.query.UpdateValues;
import com.eltevia.db.query.WhereClause;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.eltevia.TestApp.class)
public class DbTableTest {

    static class Person {
        long id;
        String name;
        int score;
        /**
         * No Person in setUp sets best, so every row starts with this value in memory and with 0
         * in the table.
         */
        int best = Integer.MIN_VALUE;

        Person(long id, String name, int score) {
            this.id = id;
            this.name = name;
            this.score = score;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class PersonTable extends DbTable {
        public final Column id = new Column(this, "id", ColumnType.LONG);
        public final Column name = new Column(this, "name", ColumnType.TEXT);
        public final Column score = new Column(this, "score", ColumnType.INTEGER);
        /**
         * The fourth argument is the column default, emitted as DEFAULT '0'.
         */
        public final Column best = new Column(this, "best", ColumnType.INTEGER, "0");

        PersonTable(DbHelper helper) {
            super(helper, "person");
            id.primaryKey();
            name.notNull();
            score.indexed = true;
        }

        @Override
        public Object fromCursor(Cursor cursor) {
            if (isNullRow(cursor)) {
                return null;
            }
            Person p = new Person(id.getLong(cursor), name.getString(cursor), score.getInt(cursor));
            p.best = best.getInt(cursor);
            return p;
        }

        @Override
        public OrderBy getPrimaryKeyOrder() {
            return new OrderBy().orderAsc(id);
        }

        @Override
        public ContentValues toContentValues(Object obj) {
            Person p = (Person) obj;
            ContentValues v = new ContentValues();
            v.put(id.name, p.id);
            v.put(name.name, p.name);
            v.put(score.name, p.score);
            v.put(best.name, p.best);
            return v;
        }
    }

    static class Helper extends DbHelper {
        Helper() {
            super(RuntimeEnvironment.getApplication(), null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private PersonTable table;

    @Before
    public void setUp() {
        Helper helper = new Helper();
        table = new PersonTable(helper);
        // Helper's onCreate is empty, so setUp runs the CREATE TABLE and each index statement
        // itself before inserting.
        helper.database.execSQL(table.createTableSql());
        for (Object statement : table.getIndexNames()) {
            helper.database.execSQL((String) statement);
        }
        // execute hands back its result directly to the test thread, unlike submit in the last
        // test.
        DbExecutor.execute(DbOperation.replaceItems(table, new ArrayList(Arrays.asList(
                new Person(1, "ann", 10), new Person(2, "bob", 30), new Person(3, "O'Brien", 20), new Person(4, "dan", 5))), null));
    }

    private ArrayList query(WhereClause where, OrderBy order) {
        return DbExecutor.execute(DbOperation.query(table, where, order, null)).rows;
    }

    @Test
    public void schemaHasPrimaryKeyDefaultAndIndex() {
        String sql = table.createTableSql();
        assertTrue(sql, sql.startsWith("CREATE TABLE IF NOT EXISTS person("));
        // A LONG column is declared as SQLite INTEGER, and the default value is quoted.
        assertTrue(sql, sql.contains("id INTEGER PRIMARY KEY") && sql.contains("name TEXT NOT NULL")
                && sql.contains("best INTEGER DEFAULT '0'") && sql.contains("score INTEGER"));
        Cursor c = table.helper.database.rawQuery("SELECT name FROM sqlite_master WHERE type='index' AND tbl_name='person'", null);
        // Only score was marked indexed, so exactly one index exists.
        assertEquals(1, c.getCount());
        c.close();
        // the sentinel value is dropped, so the column default is stored
        assertEquals("0", table.max(table.best, new WhereClause()));
    }

    @Test
    public void upgradeAddsAColumnAndIntegerKeysNumberRows() {
        SQLiteDatabase db = table.helper.database;
        // Adding a column with a default fills the existing rows, so ann's row reads x.
        db.execSQL(new Column(table, "extra", ColumnType.TEXT, "x").getUpgradeSql());
        Cursor c = db.rawQuery("SELECT extra FROM person WHERE id = 1", null);
        assertTrue(c.moveToFirst());
        assertEquals("x", c.getString(0));
        c.close();

        Column key = new Column(table, "msgID", ColumnType.LONG).integerPrimaryKey().notNull();
        db.execSQL("CREATE TABLE numbered(" + key.getDefinition() + ", v TEXT)");
        db.execSQL("INSERT INTO numbered(v) VALUES ('a')");
        db.execSQL("INSERT INTO numbered(v) VALUES ('b')");
        db.execSQL("DELETE FROM numbered WHERE v = 'b'");
        // Rows a and b get 1 and 2, b is deleted, and c gets 3 rather than reusing 2.
        db.execSQL("INSERT INTO numbered(v) VALUES ('c')");
        c = db.rawQuery("SELECT msgID FROM numbered WHERE v = 'c'", null);
        assertTrue(c.moveToFirst());
        // AUTOINCREMENT never reuses a number
        assertEquals(3, c.getInt(0));
        c.close();
    }

    @Test
    public void whereOrderAndLimitSelectTheRightRows() {
        // score >= 10 leaves ann, bob and O'Brien; descending score with a limit of 2 keeps bob 30
        // and O'Brien 20.
        assertEquals("[bob, O'Brien]", query(table.score.greaterOrEqual(10), new OrderBy().orderDesc(table.score).limit(2)).toString());
        // The apostrophe in the value must survive quoting for the match to work.
        assertEquals("[O'Brien]", query(table.name.equalTo("O'Brien"), new OrderBy()).toString());
        // Both bounds together keep scores 10 to 20, ann and O'Brien, listed by id.
        assertEquals("[ann, O'Brien]", query(new WhereClause().and(table.score.lessOrEqual(20), table.score.greaterOrEqual(10)),
                new OrderBy().orderAsc(table.id)).toString());
        // Excluding 30 and sorting up by score gives dan 5, ann 10, O'Brien 20; limit 2 with
        // offset 0 keeps the first two.
        assertEquals("[dan, ann]", query(table.score.notEqualTo(30), new OrderBy().orderAsc(table.score).limitOffset(2, 0)).toString());
        // names outside the CASE list rank NULL, which SQLite sorts first
        assertEquals("[ann, O'Brien, bob, dan]", query(null, new OrderBy().orderCase(table.name, "'bob'", "'dan'").orderAsc(table.id)).toString());
    }

    @Test
    public void queryWithoutOrderReturnsAllRows() {
        ArrayList rows = query(table.score.greaterOrEqual(10), null);
        // With no OrderBy every matching row comes back: scores 10, 30 and 20.
        assertEquals(3, rows.size());
    }

    @Test
    public void aggregatesUpdatesAndDeletes() {
        assertEquals("4", DbExecutor.execute(DbOperation.countStar(table, null, null)).value);
        // Scores of at least 10 sum to 10 + 30 + 20 = 60.
        assertEquals("60", DbExecutor.execute(DbOperation.sum(table, table.score, table.score.greaterOrEqual(10), null)).value);
        // selectValue returns one column of the matching row as a string, here O'Brien's id.
        assertEquals("3", DbExecutor.execute(DbOperation.selectValue(table, table.id, table.name.equalTo("O'Brien"), null)).value);

        // SET best=score on the rows with score >= 20
        DbExecutor.execute(DbOperation.update(table, new UpdateValues(table.best, table.score), table.score.greaterOrEqual(20), null));
        // bob's best becomes 30 and O'Brien's 20; ann and dan keep the stored default 0, so the
        // total is 50.
        assertEquals("50", table.sum(table.best, new WhereClause()));

        ContentValues values = new ContentValues();
        values.put(table.score.name, 99);
        // dan's score goes from 5 to 99 through plain ContentValues.
        DbExecutor.execute(DbOperation.update(table, new UpdateValues(values), table.id.equalTo(4), null));
        assertEquals("99", table.max(table.score, new WhereClause()));

        // Scores of at most 20 are now only ann 10 and O'Brien 20, since dan was raised to 99; the
        // result value is the deleted count.
        assertEquals("2", DbExecutor.execute(DbOperation.delete(table, table.score.lessOrEqual(20), null)).value);
        assertEquals("[bob, dan]", query(null, new OrderBy().orderAsc(table.id)).toString());
    }

    @Test
    public void replaceUpdatesExistingRowsAndAddsNewOnes() {
        // Id 1 already exists, so its row is replaced; id 9 is new and is inserted.
        DbExecutor.execute(DbOperation.replaceItems(table, new ArrayList(Arrays.asList(new Person(1, "ann3", 1), new Person(9, "eve", 2))), null));
        // Only the replaced ann3 with score 1 and eve with score 2 are at most 2; dan's 5 is
        // excluded.
        assertEquals("[ann3, eve]", query(table.score.lessOrEqual(2), new OrderBy().orderAsc(table.id)).toString());
    }

    @Test
    public void submittedOperationsAnswerOnTheMainThreadUnlessCancelled() throws Exception {
        final QueryResult[] result = new QueryResult[1];
        final boolean[] cancelledCalled = new boolean[1];
        DbOperation cancelled = DbOperation.countStar(table, null, new ResultCallback() {
            @Override
            public void onResult(QueryResult r) {
                cancelledCalled[0] = true;
            }
        });
        // Cancelled before submission, so its callback must never run.
        cancelled.cancel();
        DbExecutor.submit(cancelled);
        DbExecutor.submit(DbOperation.countStar(table, table.score.greaterOrEqual(20), new ResultCallback() {
            @Override
            public void onResult(QueryResult r) {
                result[0] = r;
            }
        }));
        // waitFor pumps the main looper, which is where the submitted callback is delivered.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        // Scores of at least 20 are bob and O'Brien, so the count is 2.
        assertEquals("2", result[0].value);
        assertTrue(!cancelledCalled[0]);
    }
}
