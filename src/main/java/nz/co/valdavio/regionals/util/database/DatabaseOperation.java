/*
 * A single database change that a batch applies to a given SQLiteDatabase.
 */
package nz.co.valdavio.regionals.util.database;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseOperation {
    void apply(SQLiteDatabase db);
}
