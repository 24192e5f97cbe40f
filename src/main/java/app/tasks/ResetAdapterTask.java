/*
 * Rebuilds the symbol picker's library list. It sets a new adapter over the current library names,
 * fills the symbols from the filtered list and requests a layout pass so the list is measured
 * again.
 */
package app.tasks;

import com.taldavan.circuitsafari.SymbolPickerActivity;

public final class ResetAdapterTask implements Runnable {
    public final SymbolPickerActivity activity;

    public ResetAdapterTask(SymbolPickerActivity symbolPickerActivity) {
        this.activity = symbolPickerActivity;
    }

    public final void run() {
        SymbolPickerActivity symbolPickerActivity = this.activity;
        symbolPickerActivity.libraryList.setAdapter(new SymbolPickerAdapter(symbolPickerActivity, symbolPickerActivity, symbolPickerActivity.libraryNames));
        symbolPickerActivity.populateSymbols(symbolPickerActivity.filteredSymbols);
        symbolPickerActivity.libraryList.requestLayout();
    }
}
