/*
 * Defines the FileMetadata table and its indexes, hands out local file ids and inserts file rows.
 * Ids come from a counter kept in the default SharedPreferences, which uses
 * SimulatorService.instance as its Context. Each row records the user name from
 * SynchronizerService.instance and an upper-cased copy of the name, which the upperCaseName index
 * serves for caseless lookups.
 */
package app.db.schema;

import androidx.preference.PreferenceManager;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.taldavan.circuitsafari.SimulatorService;
import com.taldavan.circuitsafari.SynchronizerService;

import java.util.Locale;

import app.util.PreconditionUtils;

public final class FileMetadataTable implements BaseColumns {
    /**
     * The CREATE TABLE statement comes first because every CREATE INDEX after it refers to the
     * table.
     */
    public static final String[] createStatements = {
            "CREATE TABLE " + "FileMetadata" +
                    " (" + "user TEXT NOT NULL" +
                    ", " + "id LONG PRIMARY KEY" +
                    ", " + "remoteId TEXT" +
                    ", " + "parent LONG" +
                    ", " + "name TEXT" +
                    // name in upper case for fast caseless matching
                    ", " + "upperCaseName TEXT" +
                    ", " + "mimeType TEXT NOT NULL" +
                    ", " + "description TEXT NOT NULL" +
                    ", " + "modifiedTime LONG" +
                    ", " + "iconLink TEXT" +
                    ", " + "status TEXT" +
                    ");",
            "CREATE INDEX " + "FileMetadata" + "_" + "FOLDER_INDEX" + " ON " + "FileMetadata" + "(" + "parent" + ");",
            // Equality search on file folder
            "CREATE INDEX " + "FileMetadata" + "_" + "FOLDER_INDEX2" + " ON " + "FileMetadata" + "(" + "parent" + ", " + "user" + ", " + "status" + ");",
            // Fast (caseless) name search
            "CREATE INDEX " + "FileMetadata" + "_" + "upperCaseName" + "_" + "INDEX" + " ON " + "FileMetadata" + "(" + "upperCaseName" + ", " + "parent" + ");",
            // Fast search for all local files that have a given remoteId
            "CREATE INDEX " + "FileMetadata" + "_" + "remoteId" + "_" + "INDEX" + " ON " + "FileMetadata" + "(" + "user" + ", " + "remoteId" + ");",
            "CREATE INDEX " + "FileMetadata" + "_" + "status" + "_" + "INDEX" + " ON " + "FileMetadata" + "(" + "user" + ", " + "status" + ");"
    };

    /**
     * Reads the counter, which defaults to 1 when it was never stored, saves the value plus one
     * and returns the value it read: the first call returns 1 and leaves 2 stored, and the next
     * returns 2.
     */
    public static long nextLocalFileId() {
        // The service instance is the Context for the preferences lookup, so it must exist before
        // any id is requested.
        SimulatorService instance = SimulatorService.instance;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
        final long result = preferences.getLong("Next Local File Id", 1L);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("Next Local File Id", 1L + result);
        // commit writes synchronously, so the advanced counter is stored before the id is
        // returned.
        editor.commit();
        return result;

    }

    public static void insertFileMetadata(SQLiteDatabase db,
                                          String name,
                                          long id,
                                          String remoteId,
                                          long parent,
                                          String mimeType,
                                          String description,
                                          long modifiedTime,
                                          String iconLink,
                                          String status) {
        ContentValues contentValues = new ContentValues();
        // The user column is NOT NULL, so a row can only be written once the synchronizer has a
        // user name.
        String userName = SynchronizerService.instance.userName;
        // A null user name, icon link or description each lead to PreconditionUtils.check(false);
        // the description column is also NOT NULL.
        if (null == userName) PreconditionUtils.check(false);
        if (null == iconLink) PreconditionUtils.check(false);
        if (null == description) PreconditionUtils.check(false);

        contentValues.put("user", userName);
        contentValues.put("id", id);
        contentValues.put("remoteId", remoteId);
        contentValues.put("parent", parent);
        contentValues.put("name", name);
        // Locale.ENGLISH keeps the upper-casing the same on every device, so "circuit" always
        // becomes "CIRCUIT" and is never affected by locales with special casing rules for i. name
        // must not be null, or toUpperCase throws NullPointerException.
        contentValues.put("upperCaseName", name.toUpperCase(Locale.ENGLISH));
        contentValues.put("mimeType", mimeType);
        contentValues.put("description", description);
        contentValues.put("modifiedTime", modifiedTime);
        contentValues.put("iconLink", iconLink);
        contentValues.put("status", status);

        // insert returns -1 on failure, such as an id that already exists as the primary key or a
        // null mimeType in its NOT NULL column.
        long newRowId = db.insert("FileMetadata", null, contentValues);
        if ( -1 == newRowId) PreconditionUtils.check(false);
    }
}
