/*
 * Defines the Accounts table, which is keyed by user name, and inserts one row per account. Each
 * new row takes its root file id from the local file id counter in FileMetadataTable, sets both
 * directory columns to 0 and leaves the page token null.
 */
package app.db.schema;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class AccountsTable implements BaseColumns {
    public static final String[] createStatements = {
            "CREATE TABLE " + "Accounts" +
                    " (" + "user" + " TEXT PRIMARY KEY" +
                    ", " + "rootFileId" + " LONG" +
                    ", " + "projectDirectory" + " LONG" +
                    ", " + "libraryDirectory" + " LONG" +
                    ", " + "modifiedFilePageToken" + " TEXT" +
                    ");"
    };

    public static void insertAccount(SQLiteDatabase db, String user)
    {
        ContentValues cv = new ContentValues();
        if (null == user) throw new AssertionError();
        cv.put("user", user);
        cv.put("modifiedFilePageToken", (String) null);
        // Each call advances the persisted counter by one, so a second account gets the next id.
        final long rootId = FileMetadataTable.nextLocalFileId();
        cv.put("rootFileId", rootId);
        cv.put("projectDirectory", 0);
        cv.put("libraryDirectory", 0);
        // insert returns -1 on failure, such as a user that is already a primary key, and that
        // becomes an AssertionError.
        if (-1 == db.insert("Accounts", null, cv)) throw new AssertionError();
    }
}
