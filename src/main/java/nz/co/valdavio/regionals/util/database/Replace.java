package nz.co.valdavio.regionals.util.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import nz.co.valdavio.regionals.util.Preconditions;

/**
 * Inserts a row, or replaces the row that conflicts with it on a unique constraint.
 */
public final class Replace implements DatabaseOperation {
    private final String table;
    private final ContentValues values;

    public Replace(String table, ContentValues values) {
        this.table = Preconditions.checkNotNull(table, "table");
        this.values = Preconditions.checkNotNull(values, "values");
    }

    @Override
    public void apply(SQLiteDatabase db) {
        // replaceOrThrow throws on an SQL error, so a failed row rolls back the rest of a batch.
        db.replaceOrThrow(table, /* nullColumnHack */ null, values);
    }
}
