/*
 * Confirm handler for renaming a picker entry. It reads the typed name and runs a
 * FileMetadataRenamer through the service's progress runner with the message "Renaming...".
 */
package app.tasks;

import android.content.DialogInterface;
import android.widget.EditText;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

public class RenameClickListener implements DialogInterface.OnClickListener {
  public final DriveFilePickerActivity activity;

  public final EditText input;

  public final DriveFilePickerActivity.DriveFileItem entry;

  public RenameClickListener(final DriveFilePickerActivity activity,
      final EditText input, final DriveFilePickerActivity.DriveFileItem entry) {
    this.activity = activity;
    this.input = input;
    this.entry = entry;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int id) {
    // The text is read at click time and passed on exactly as typed, with no trimming or checks
    // here, so an empty string reaches the renamer too.
    String name = input.getText().toString();
    activity.service.runWithProgress(activity, "Renaming...",
        new FileMetadataRenamer(this, name, entry)
    );
  }
}
