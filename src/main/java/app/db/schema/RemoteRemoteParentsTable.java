/*
 * Defines the RemoteRemoteParents table, which has the same two columns as RemoteParents. Its
 * local parent id is the key and its remote parent id is unique, and one mapping is inserted per
 * call.
 */
package app.db.schema;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class RemoteRemoteParentsTable implements BaseColumns {
    public static final String[] createStatements = {
            "CREATE TABLE " + "RemoteRemoteParents" +
                    " (" + "remoteParent TEXT NOT NULL" +
                    ", " + "parent LONG PRIMARY KEY" +
                    ");",
            "CREATE UNIQUE INDEX " + "RemoteRemoteParents" + "_" + "remoteParent" + "_" + "INDEX" + " ON " + "RemoteRemoteParents" + "(" + "remoteParent" + ");"
    };
    public static void insertRemoteRemoteParent(SQLiteDatabase db,
                                         String remoteParent,
                                         long parent) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("remoteParent", remoteParent);
        contentValues.put("parent", parent);

        // A duplicate parent or remoteParent, or a null remoteParent, makes insert return -1 and
        // raises an AssertionError.
        if (-1 == db.insert("RemoteRemoteParents", null, contentValues)) throw new AssertionError();
    }
}
