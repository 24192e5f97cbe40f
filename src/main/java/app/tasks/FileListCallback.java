/*
 * Takes the picker's freshly loaded file list, stores it on the activity and re-links the
 * selection to the new item objects, marking each still-present selected file as selected. It then
 * refreshes the OK button, re-applies the filter and runs the callback.
 */
package app.tasks;

import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FileListCallback implements DriveFilePickerActivity.SelectionCallback
{
	public final DriveFilePickerActivity activity;
	public final Runnable callback;

	@Override
	public void onFilesSelected(Collection<DriveFilePickerActivity.DriveFileItem> paramCollection)
	{
		activity.allFiles = paramCollection;

		// Selection is carried over when no operation is pending, or when the pending one started
		// in the folder now shown.
		if (!activity.hasPendingOperation()
				|| activity.sourceFolderId == activity.folderId)
		{
			HashSet<DriveFilePickerActivity.DriveFileItem> hashSet = new HashSet<DriveFilePickerActivity.DriveFileItem>();
			Iterator<DriveFilePickerActivity.DriveFileItem> iterator = paramCollection.iterator();

			while (true)
			{
				if (!iterator.hasNext())
					break;

				DriveFilePickerActivity.DriveFileItem entry = iterator.next();

				if (activity.selectedFiles.contains(entry))
				{
					entry.selected = true;
					hashSet.add(entry);
				}
			}

			// If nothing matched, the old selection set is left untouched.
			if (!hashSet.isEmpty())
			{
				// hashSet holds only the new items found in selectedFiles, so the sizes are equal
				// only when every old selection reappeared.
				PreconditionUtils.check(activity.selectedFiles.size() == hashSet.size());
				activity.selectedFiles = hashSet;
			}
		}

		activity.updateOkButton();

		DriveFilePickerActivity.filterFiles(activity);

		callback.run();
	}
}
