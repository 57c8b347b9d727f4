/*
 * Holds one SQL UPDATE, made of a table, new column values and an optional where clause with bound
 * arguments, and runs it when applied to a database, for example inside
 * DatabaseOperations.applyBatch.
 */
package nz.co.valdavio.regionals.util.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import nz.co.valdavio.regionals.util.Preconditions;

public final class Update implements DatabaseOperation {
    private final String table;
    private final ContentValues values;
    private final String whereClause;
    private final String[] whereArgs;

    /**
     * Package-private, so only this package can create one. Table and values must be non-null, but
     * a null whereClause makes SQLiteDatabase.update change every row in the table.
     */
    Update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        this.table = Preconditions.checkNotNull(table, "table");
        this.values = Preconditions.checkNotNull(values, "values");
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        // As with Replace, an SQL error throws, which rolls back the whole batch.
        db.update(table, values, whereClause, whereArgs);
    }
}
