/*
 * After a renumbering, refreshes the circuit and its view, then renders the exporter's text into
 * bytes and stores it as UTF-8 in the activity's pendingContents. It then asks the user to choose
 * where to save the kicad_pcb file. The save intent is started for a result with request code 42,
 * so the text is already stored when the activity receives that result.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import app.util.PreconditionUtils;

public final class SaveRenumberedTask implements Runnable {
    public final FullscreenActivity activity;
    public final SExpression exporter;
    public final String fileName;

    @Override
    public final void run() {
        FullscreenActivity fullscreenActivity = this.activity;
        // The model is refreshed before the view is invalidated and refreshed, so the redraw shows
        // the updated circuit.
        fullscreenActivity.simulatorService.circuit.refreshAll();
        fullscreenActivity.circuitView.invalidate();
        fullscreenActivity.circuitView.refreshView();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(stream);
        printStream.print(this.exporter.format());
        // Closing the PrintStream flushes it, so the buffer holds the whole text before
        // toByteArray is called.
        printStream.close();
        byte[] bytes = stream.toByteArray();
        try {
            fullscreenActivity.pendingContents = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every runtime to support UTF-8, so this branch is not expected to run.
            throw new AssertionError();
        }
        SimulatorService.showMessage("Please save the renumbered kicad_pcb file");
        fullscreenActivity.startActivityForResult(PreconditionUtils.createSaveIntent(null, this.fileName, "*/*"), 42);
    }

    public SaveRenumberedTask(FullscreenActivity fullscreenActivity, SExpression sExpression, String str) {
        this.activity = fullscreenActivity;
        this.exporter = sExpression;
        this.fileName = str;
    }
}
