/*
 * Defines the RemoteFileMetadata table, which holds one row per remote id, and inserts a remote
 * file's parent, name, type, description, modified time and icon link.
 */
package app.db.schema;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class RemoteFileMetadataTable implements BaseColumns {
    /**
     * No column except the key has a constraint, so every null value other than the description is
     * stored as given.
     */
    public static final String[] createStatements = {
            "CREATE TABLE " + "RemoteFileMetadata" +
                    " (" + "remoteId TEXT PRIMARY KEY" +
                    ", " + "remoteParent TEXT" +
                    ", " + "remoteName TEXT" +
                    ", " + "remoteMimeType TEXT" +
                    ", " + "remoteDescription TEXT" +
                    ", " + "remoteModifiedTime LONG" +
                    ", " + "remoteIconLink TEXT" +
                    ");"
    };

    public static void insertRemoteFileMetadata(SQLiteDatabase db,
                                                String remoteName,
                                                String remoteId,
                                                String remoteParent,
                                                String remoteMimeType,
                                                String remoteDescription,
                                                long remoteModifiedTime,
                                                String remoteIconLink) {
        ContentValues contentValues = new ContentValues();

        // A missing description is stored as an empty string.
        if (null == remoteDescription) remoteDescription = "";

        // remoteParent is kept as text, unlike the numeric parent column in FileMetadata.
        contentValues.put("remoteId", remoteId);
        contentValues.put("remoteParent", remoteParent);
        contentValues.put("remoteName", remoteName);
        contentValues.put("remoteMimeType", remoteMimeType);
        contentValues.put("remoteDescription", remoteDescription);
        contentValues.put("remoteModifiedTime", remoteModifiedTime);
        contentValues.put("remoteIconLink", remoteIconLink);

        // The remoteId primary key makes a second insert for the same remote id fail. insert then
        // returns -1 and an AssertionError follows.
        if (-1 == db.insert("RemoteFileMetadata", null, contentValues)) throw new AssertionError();
    }
}
