/*
 * Runnable that dismisses the ProgressDialogHelper passed to its constructor each time it is run;
 * the helper reference is fixed and is never cleared here.
 */
package app.tasks;

import com.taldavan.circuitsafari.PickSymbolLibrariesActivity;

public final class CloseHandleTask implements Runnable {
    public final ProgressDialogHelper handle;

    @Override
    public final void run() {
        ProgressDialogHelper progressDialogHelper = this.handle;
        int i = PickSymbolLibrariesActivity.FIRST_INDEX;
        progressDialogHelper.dismiss();
    }

    public CloseHandleTask(ProgressDialogHelper progressDialogHelper) {
        this.handle = progressDialogHelper;
    }
}
