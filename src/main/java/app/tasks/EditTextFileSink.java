/*
 * Save callback for the text editor. Once a file exists, it records the file's name and id on the
 * activity. When asked for the bytes, it writes either the editor's text or a raw copy of the
 * activity's contents stream.
 */
package app.tasks;

import com.taldavan.circuitsafari.EditTextFileActivity;

import java.io.OutputStream;
import java.io.PrintStream;

public class EditTextFileSink implements FileContentCallback {
  public final EditTextFileActivity activity;
  
  public EditTextFileSink(EditTextFileActivity paramEditTextFileActivity) {
    this.activity = paramEditTextFileActivity;
  }
  
  /**
   * Updates the name field and view and the id first, then persists them, then starts the
   * background save of the contents.
   */
  public void onLoaded(String paramString, long paramLong) {
    this.activity.fileName = paramString;
    this.activity.fileNameView.setText(paramString);
    this.activity.driveId = paramLong;
    this.activity.persistFileInfo();
    this.activity.saveContentsInBackground();
  }
  
  public void writeContent(OutputStream paramOutputStream) {
    // Mime types not in textMimeTypes are copied byte for byte from the stored contents; text
    // types are written from the editor's current text.
    if (!EditTextFileActivity.textMimeTypes.contains(this.activity.mimeType)) {
      TextUtil.copyStream(this.activity.openContentsStream(), paramOutputStream);
      return;
    }
    PrintStream printStream = new PrintStream(paramOutputStream);
    printStream.print(this.activity.contentEditor.getText());
    // Closing the PrintStream also closes the caller's output stream.
    printStream.close();
  }
}
