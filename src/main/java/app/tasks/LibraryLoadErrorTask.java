/*
 * Reports a library read failure on the symbol library picker. It closes the progress dialog, then
 * shows the IOException through the service's error display under the heading "IOException".
 */
package app.tasks;

import com.taldavan.circuitsafari.PickSymbolLibrariesActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;
import java.util.Objects;

public final class LibraryLoadErrorTask implements Runnable {
    public final PickSymbolLibrariesActivity activity;
    public final ProgressDialogHelper task;
    public final IOException error;

    public LibraryLoadErrorTask(PickSymbolLibrariesActivity pickSymbolLibrariesActivity, ProgressDialogHelper progressDialogHelper, IOException iOException) {
        this.activity = pickSymbolLibrariesActivity;
        this.task = progressDialogHelper;
        this.error = iOException;
    }

    public final void run() {
        PickSymbolLibrariesActivity pickSymbolLibrariesActivity = this.activity;
        ProgressDialogHelper progressDialogHelper = this.task;
        IOException iOException = this.error;
        // A null activity throws here, before the dialog is dismissed and before the error is
        // shown.
        Objects.requireNonNull(pickSymbolLibrariesActivity);
        progressDialogHelper.dismiss();
        SimulatorService.showError("IOException", iOException);
    }
}
