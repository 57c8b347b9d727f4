/*
 * Applies a collection of DatabaseOperation objects in one SQLite transaction. Either all of them
 * commit, or an exception from any one skips setTransactionSuccessful, and endTransaction rolls
 * everything back.
 */
package nz.co.valdavio.regionals.util.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;

public class DatabaseOperations {
    public static void applyBatch(Collection<? extends DatabaseOperation> operations, SQLiteDatabase db) {
        // An empty collection opens no transaction at all.
        if (!operations.isEmpty()) {
            db.beginTransaction();
            try {
                for (DatabaseOperation operation : operations) {
                    operation.apply(db);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private DatabaseOperations() {}
}
