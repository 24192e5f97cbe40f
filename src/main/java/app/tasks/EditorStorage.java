/*
 * Connects the text editor to file storage: onLoaded records the stored name and id, persists them
 * and starts a background save, and writeContent writes either the editor text or the original
 * contents to the given stream.
 */
package app.tasks;

import com.taldavan.circuitsafari.EditTextFileActivity;

import java.io.OutputStream;
import java.io.PrintStream;

public class EditorStorage implements FileContentCallback {
  public final EditTextFileActivity activity;

  @Override
  public void onLoaded(String fileName, long id) {
    activity.fileName = fileName;
    activity.fileNameView.setText(fileName);
    activity.driveId = id;
    activity.persistFileInfo();
    activity.saveContentsInBackground();
  }

  @Override
  public void writeContent(OutputStream out) {
    // Content whose MIME type is not in the text list is copied unchanged from its source stream
    // rather than taken from the editor.
    if (!EditTextFileActivity.textMimeTypes.contains(activity.mimeType)) {
      TextUtil.copyStream(activity.openContentsStream(), out);
      return;
    }
    PrintStream ps = new PrintStream(out);
    ps.print(activity.contentEditor.getText());
    ps.close();
  }

  public EditorStorage(EditTextFileActivity activity) {
    this.activity = activity;
  }
}
