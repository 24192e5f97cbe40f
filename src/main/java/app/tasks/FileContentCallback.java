/*
 * Callback given to a file save: it is told the new file's name and id, and it writes the file's
 * bytes.
 */
package app.tasks;

import java.io.IOException;
import java.io.OutputStream;

public interface FileContentCallback{
  void onLoaded(String name, long driveId);

  void writeContent(OutputStream paramOutputStream) throws IOException;
}
