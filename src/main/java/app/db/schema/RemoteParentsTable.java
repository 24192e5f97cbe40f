/*
 * Defines the RemoteParents table, which pairs a local parent id, the primary key, with a remote
 * parent id. A unique index on remoteParent keeps each remote parent tied to a single local
 * parent. One pair is inserted per call.
 */
package app.db.schema;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class RemoteParentsTable implements BaseColumns {
    public static final String[] createStatements = {
            "CREATE TABLE " + "RemoteParents" +
                    " (" + "remoteParent TEXT NOT NULL" +
                    ", " + "parent LONG PRIMARY KEY" +
                    ");",
            "CREATE UNIQUE INDEX " + "RemoteParents" + "_" + "remoteParent" + "_" + "INDEX" + " ON " + "RemoteParents" + "(" + "remoteParent" + ");"
    };

    public static void insertRemoteParent(SQLiteDatabase db,
                                   String remoteParent,
                                   long parent) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("remoteParent", remoteParent);
        contentValues.put("parent", parent);

        // Reusing either a local or a remote parent id breaks a uniqueness rule. insert then
        // returns -1, which becomes an AssertionError.
        if (-1 == db.insert("RemoteParents", null, contentValues)) throw new AssertionError();
    }
}
