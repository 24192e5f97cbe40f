/*
 * Runnable that finishes a symbol load: it dismisses and clears the activity's progress dialog,
 * shows the data sheet button only if a datasheet URL is set, and then runs onDone.
 */
package app.tasks;

import android.view.View;

import com.taldavan.circuitsafari.R;
import com.taldavan.circuitsafari.SymbolPickerActivity;

public final class UpdateDataSheetTask implements Runnable {
    public final SymbolPickerActivity.LoaderThread owner;
    public final Runnable onDone;

    @Override
    public final void run() {
        SymbolPickerActivity.LoaderThread loader = this.owner;
        Runnable runnable = this.onDone;
        ProgressDialogHelper progressDialogHelper = loader.activity.progressDialog;
        if (progressDialogHelper != null) {
            progressDialogHelper.dismiss();
            loader.activity.progressDialog = null;
        }
        // INVISIBLE keeps the button's space in the layout; datasheetUrl must be non-null here.
        loader.activity.findViewById(R.id.data_sheet_button).setVisibility(!loader.activity.datasheetUrl.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        // onDone runs last, after the dialog is gone and the button's visibility is set.
        runnable.run();
    }

    public UpdateDataSheetTask(SymbolPickerActivity.LoaderThread loader, Runnable runnable) {
        this.owner = loader;
        this.onDone = runnable;
    }
}
