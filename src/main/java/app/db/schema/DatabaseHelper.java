/*
 * Opens the app's SQLite database through SQLiteOpenHelper and, when the file is first created,
 * runs the FileMetadata statements and then the Accounts statements.
 */
package app.db.schema;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "CircuitSafari.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions.
     */
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table's statements run in array order, so a table exists before its indexes.
        for (String sql : FileMetadataTable.createStatements) {
            db.execSQL(sql);
        }
        for (String sql : AccountsTable.createStatements) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
