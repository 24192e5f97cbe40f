/*
 * Background I/O task that reloads a circuit from the activity's current content URI. It deletes
 * any copies of the cached name in the circuit and drive_cache folders, parses the stream into a
 * CircuitState, and stores it on the activity. It then posts a ShowFileTask to the UI thread to
 * display it.
 */
package app.tasks;

import sim.state.CircuitState;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

public final class CircuitLoadTask implements SimulatorService.IoTask {
  public final FullscreenActivity activity;

  public final String fileName;

  public CircuitLoadTask(final FullscreenActivity activity,
      final String fileName) {
    this.activity = activity;
    this.fileName = fileName;
  }

  @Override
  public final void run() throws FileNotFoundException {
    final FullscreenActivity activity = this.activity;
    final String fileName = this.fileName;

    // A .lcs suffix is appended and the deleted paths use the name upper-cased with
    // Locale.ENGLISH, so "amp" gives "amp.lcs" and targets AMP.LCS whatever the device locale.
    final String cacheName = fileName + ".lcs";
    (new File(activity.getFilesDir() + "/circuit/" + cacheName.toUpperCase(
        Locale.ENGLISH)))
        .delete();
    (new File(activity.getFilesDir() + "/drive_cache/" + cacheName.toUpperCase(
        Locale.ENGLISH)))
        .delete();
    // If the URI cannot be opened, FileNotFoundException leaves run, but only after both deletes
    // have already happened.
    final InputStream is = activity.getContentResolver()
        .openInputStream(activity.fileUri);
    final CircuitState circuitState =
        SimulatorService.parseStream(is, true, false, cacheName, 0L, false);
    circuitState.loaded = true;
    activity.storeCircuit(cacheName, circuitState);
    activity.runOnUiThread(new ShowFileTask(activity, cacheName));
  }
}
