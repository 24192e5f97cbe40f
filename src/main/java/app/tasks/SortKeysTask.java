/*
 * Publishes a FootprintLibrary's library keys as a sorted list in libraryNames, clears
 * needsLoading, then runs the callback.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.Collections;

public class SortKeysTask implements Runnable {
    public final FootprintLibrary holder;
    public final Runnable callback;

    @Override
    public void run() {
        FootprintLibrary footprintLibrary = this.holder;
        ArrayList arrayList = new ArrayList(footprintLibrary.libraries.keySet());
        // Keys are sorted in natural order, and a fresh list replaces libraryNames instead of the
        // old list being changed in place.
        Collections.sort(arrayList);
        footprintLibrary.libraryNames = arrayList;
        // libraryNames and needsLoading are set before the callback runs, so it sees both.
        this.holder.needsLoading = false;
        this.callback.run();
    }

    public SortKeysTask(FootprintLibrary footprintLibrary, Runnable callback) {
        this.holder = footprintLibrary;
        this.callback = callback;
    }
}
