/*
 * I/O task that imports the file at the activity's content URI. A name ending in .lca, in any
 * case, is converted with convertLca into a .lcs of the same base name. That file is then opened
 * and saved through UI-thread tasks. Any other name is parsed directly into a CircuitState, stored
 * under its own name and opened. In this method beginLoad always runs before the branch, and
 * endLoad is called only on the direct-parse path.
 */
package app.tasks;

import sim.state.CircuitState;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class ImportCircuitTask implements SimulatorService.IoTask {
  public final FullscreenActivity activity;

  public final String fileName;

  public ImportCircuitTask(final FullscreenActivity activity,
      final String fileName) {
    this.activity = activity;
    this.fileName = fileName;
  }

  @Override
  public final void run() throws IOException {
    final FullscreenActivity activity = this.activity;
    final String fileName = this.fileName;

    final InputStream inputStream = activity.getContentResolver()
        .openInputStream(activity.fileUri);
    activity.beginLoad();
    if (fileName.toLowerCase(Locale.ENGLISH)
        .endsWith(".lca")) {
      // Strips the four-character suffix, for example "filter.LCA" gives base "filter" and output
      // "filter.lcs".
      final String base = fileName.substring(0, fileName.length() - 4);
      activity.convertLca(inputStream, base + ".lcs");
      // The converted circuit is opened, then kept in the project folder under its name.
      activity.runOnUiThread(new OpenFileTask2(activity, base + ".lcs"));
      activity.runOnUiThread(new CircuitSaveTask(activity, base));
    } else {
      activity.endLoad();
      final String cacheName = fileName;
      (new File(activity.getFilesDir() + "/drive_cache/" +
          cacheName.toUpperCase(Locale.ENGLISH))).delete();
      try {
        final CircuitState circuitState =
            SimulatorService.parseFile(inputStream,
                TextUtil.mimeTypeOf(fileName), fileName, 0L, false
            );
        circuitState.loaded = true;
        activity.storeCircuit(fileName, circuitState);
        activity.runOnUiThread(new OpenFileTask2(activity, fileName));
      } catch (OutOfMemoryError e) {
        SimulatorService.showError("Out of memory", e);
      }
    }
  }
}
