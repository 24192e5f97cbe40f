/*
 * Closes a progress dialog and then shows a "FileNotFoundException" message. The activity is used
 * only for a null check.
 */
package app.tasks;

import com.taldavan.circuitsafari.PickSymbolLibrariesActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Objects;

public final class FileNotFoundNotifier implements Runnable {
    public final PickSymbolLibrariesActivity activity;
    public final ProgressDialogHelper progress;

    public FileNotFoundNotifier(PickSymbolLibrariesActivity pickSymbolLibrariesActivity, ProgressDialogHelper progressDialogHelper) {
        this.activity = pickSymbolLibrariesActivity;
        this.progress = progressDialogHelper;
    }

    public final void run() {
        PickSymbolLibrariesActivity pickSymbolLibrariesActivity = this.activity;
        ProgressDialogHelper progressDialogHelper = this.progress;
        // A null activity throws NullPointerException here, before the dialog is dismissed.
        Objects.requireNonNull(pickSymbolLibrariesActivity);
        progressDialogHelper.dismiss();
        SimulatorService.showMessage("FileNotFoundException");
    }
}
