/*
 * Runs a Robolectric test against an in-memory SQLite table t(id, v). It checks that
 * DatabaseOperations.applyBatch applies Replace and Update steps in list order, and that a failing
 * step leaves the table as it was before the batch.
 */
package nz.co.valdavio.regionals.util.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: batches of Replace and Update, applied all or none. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseOperationsTest {

    /**
     * A null id leaves the key column out, so an Update built from this row changes only v.
     */
    static ContentValues row(String id, String value) {
        ContentValues values = new ContentValues();
        if (id != null) {
            values.put("id", id);
        }
        values.put("v", value);
        return values;
    }

    /**
     * Rows come out ordered by id as "id=v " with a trailing space, which is why every expected
     * string ends in a space.
     */
    static String rows(SQLiteDatabase db) {
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = db.rawQuery("SELECT id, v FROM t ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                out.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(' ');
            }
        }
        return out.toString();
    }

    @Test
    public void batchReplacesAndUpdatesAllOrNone() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (id TEXT PRIMARY KEY, v TEXT)");

        // Traced: a=1 is replaced by a=2 on the same key, b=3 is added, and then b's v becomes 9,
        // giving "a=2 b=9 ". This only holds if the steps run in list order.
        DatabaseOperations.applyBatch(List.of(new Replace("t", row("a", "1")), new Replace("t", row("a", "2")),
                new Replace("t", row("b", "3")), new Update("t", row(null, "9"), "id = ?", new String[] { "b" })), db);
        assertEquals("a=2 b=9 ", rows(db));

        try {
            DatabaseOperations.applyBatch(List.of(new Replace("t", row("c", "4")), new Update("missing", row(null, "0"), null, null)), db);
            fail("an update of a missing table goes through");
        } catch (SQLiteException expected) {
            // The c row written by the first step is gone, so the failing second step rolled the
            // whole batch back.
            assertEquals("a=2 b=9 ", rows(db));
        }
        try {
            DatabaseOperations.applyBatch(List.of(new Replace("t", row("c", "4")), new Replace("missing", row("d", "5"))), db);
            fail("a replace into a missing table goes through");
        } catch (SQLiteException expected) {
            assertEquals("a=2 b=9 ", rows(db));
        }
        try {
            new Replace(null, row("d", "5"));
            fail();
        } catch (NullPointerException expected) {
            assertEquals("table", expected.getMessage());
        }
    }
}
