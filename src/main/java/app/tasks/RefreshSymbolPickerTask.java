/*
 * Turns the symbol picker's view state back on and redraws its canvas. It then gives the library
 * list a new adapter over the library names, fills the symbols from the filtered list and requests
 * a new layout.
 */
package app.tasks;

import com.taldavan.circuitsafari.SymbolPickerActivity;

public final class RefreshSymbolPickerTask implements Runnable {
    public final SymbolPickerActivity.RefreshRunnable task;

    public RefreshSymbolPickerTask(SymbolPickerActivity.RefreshRunnable callback) {
        this.task = callback;
    }

    public final void run() {
        SymbolPickerActivity.RefreshRunnable callback = this.task;
        SymbolPickerActivity symbolPickerActivity = callback.activity;
        symbolPickerActivity.viewStore.enabled = true;
        symbolPickerActivity.canvasView.invalidate();
        SymbolPickerActivity symbolPickerActivity2 = callback.activity;
        symbolPickerActivity2.libraryList.setAdapter(new SymbolPickerAdapter(symbolPickerActivity2, symbolPickerActivity2, symbolPickerActivity2.libraryNames));
        symbolPickerActivity2.populateSymbols(symbolPickerActivity2.filteredSymbols);
        symbolPickerActivity2.libraryList.requestLayout();
    }
}
