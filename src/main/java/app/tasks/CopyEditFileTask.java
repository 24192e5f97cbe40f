/*
 * I/O task that copies the local file for the editor's driveId into EditTextFileContents in the
 * app's files folder. Once the copy returns, it posts an EditorRefreshRunnable to the UI thread.
 */
package app.tasks;

import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class CopyEditFileTask implements SimulatorService.IoTask {
  public final EditTextFileActivity activity;

  public CopyEditFileTask(final EditTextFileActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() throws FileNotFoundException {
    final EditTextFileActivity activity = this.activity;

    final File out = new File(activity.getFilesDir() +
        "/EditTextFileContents");
    // A FileNotFoundException from either stream leaves run before the refresh is posted.
    // FileOutputStream truncates, so each run replaces the previous copy.
    TextUtil.copyStream(
        new FileInputStream(
            activity.simulatorService.getLocalFile(activity.driveId)),
        new FileOutputStream(out)
    );
    activity.runOnUiThread(new EditorRefreshRunnable(activity));
  }
}
