/*
 * Background I/O task that inserts a new folder record into the local file-metadata table under
 * the picker's current folder. It then closes the database, makes the new folder current and hands
 * the back-button update to the UI thread.
 */
package app.tasks;

import android.database.sqlite.SQLiteDatabase;

import app.db.schema.FileMetadataTable;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Calendar;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CreateFolderTask implements SimulatorService.IoTask
{
	public final DriveFilePickerActivity.Navigator.CreateFolderClickListener holder;
	public final String folderName;

	@Override
	public final void run()
	{
		SQLiteDatabase db = holder.navigator.activity.service.writableDatabase();
		// The id comes from the table's local id sequence and is reused below as the new current
		// folder.
		final long folderId = FileMetadataTable.nextLocalFileId();
		FileMetadataTable.insertFileMetadata(db, folderName, folderId, null, holder.navigator.activity.folderId, "application/vnd.google-apps.folder",
				"", Calendar.getInstance().getTime().getTime(), "", "M");
		holder.navigator.activity.service.databaseHelper.close();
		// The current folder changes only after the insert, so the parent stored above is the
		// folder the user was in.
		holder.navigator.activity.folderId = folderId;
		holder.navigator.activity.runOnUiThread(new BackButtonEnabler(holder));
	}
}
