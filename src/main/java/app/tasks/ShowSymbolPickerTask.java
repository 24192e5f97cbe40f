/*
 * Runnable that filters the symbol picker's symbols again, using a RefreshSymbolPickerTask built
 * from its RefreshRunnable as the callback, and then sets the activity's fitPending flag.
 */
package app.tasks;

import androidx.recyclerview.widget.RecyclerView;

import com.taldavan.circuitsafari.SymbolPickerActivity;

public final class ShowSymbolPickerTask implements Runnable {
    public final SymbolPickerActivity.RefreshRunnable owner;

    @Override
    public final void run() {
        SymbolPickerActivity.RefreshRunnable refreshRunnable = this.owner;
        SymbolPickerActivity symbolPickerActivity = refreshRunnable.activity;
        RefreshSymbolPickerTask refreshSymbolPickerTask = new RefreshSymbolPickerTask(refreshRunnable);
        int i = RecyclerView.NO_POSITION;
        symbolPickerActivity.filterSymbols(refreshSymbolPickerTask);
        // The flag is set only after filterSymbols has been called.
        refreshRunnable.activity.fitPending = true;
    }

    public ShowSymbolPickerTask(SymbolPickerActivity.RefreshRunnable refreshRunnable) {
        this.owner = refreshRunnable;
    }
}
