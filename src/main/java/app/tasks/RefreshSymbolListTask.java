/*
 * Runnable that asks the symbol picker to filter its symbols again, passing a ResetAdapterTask for
 * the same activity as the callback to filterSymbols.
 */
package app.tasks;

import com.taldavan.circuitsafari.SymbolPickerActivity;

public final class RefreshSymbolListTask implements Runnable {
    public final SymbolPickerActivity activity;

    @Override
    public final void run() {
        SymbolPickerActivity symbolPickerActivity = this.activity;
        symbolPickerActivity.filterSymbols(new ResetAdapterTask(symbolPickerActivity));
    }

    public RefreshSymbolListTask(SymbolPickerActivity symbolPickerActivity) {
        this.activity = symbolPickerActivity;
    }
}
