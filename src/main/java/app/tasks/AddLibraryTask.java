/*
 * Inserts a new FileReference, built from a URI and a display name, into the activity's library
 * list at its selected index, then has the activity refresh the list.
 */
package app.tasks;

import android.net.Uri;

import com.taldavan.circuitsafari.PickSymbolLibrariesActivity;

public final class AddLibraryTask implements Runnable {
    public final PickSymbolLibrariesActivity activity;
    public final Uri uri;
    public final String name;

    public AddLibraryTask(PickSymbolLibrariesActivity pickSymbolLibrariesActivity, Uri uri, String str) {
        this.activity = pickSymbolLibrariesActivity;
        this.uri = uri;
        this.name = str;
    }

    public final void run() {
        PickSymbolLibrariesActivity pickSymbolLibrariesActivity = this.activity;
        Uri uri = this.uri;
        String str = this.name;
        // selectedIndex must be from 0 to the list size; the entry at that index and every later
        // entry move up one place.
        pickSymbolLibrariesActivity.libraries.add(pickSymbolLibrariesActivity.selectedIndex, new FileReference(uri, str));
        pickSymbolLibrariesActivity.refreshList();
    }
}
