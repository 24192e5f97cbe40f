/*
 * IO task that checks that a picked library URI can be opened, takes a persistable permission on
 * it, reads its display name and then posts an AddLibraryTask to the UI thread. A
 * SecurityException at any of these steps posts a SecurityErrorNotifier instead, and an
 * IOException propagates to the caller.
 */
package app.tasks;

import app.util.PreconditionUtils;

import android.content.Intent;
import android.net.Uri;

import com.taldavan.circuitsafari.PickSymbolLibrariesActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;
import java.util.Objects;

public final class PersistUriTask implements SimulatorService.IoTask {
    public final PickSymbolLibrariesActivity activity;
    public final Intent intent;
    public final Uri uri;

    @Override
    public final void run() throws IOException {
        PickSymbolLibrariesActivity pickSymbolLibrariesActivity = this.activity;
        Uri uri = this.uri;
        Intent intent = this.intent;
        Objects.requireNonNull(pickSymbolLibrariesActivity);
        try {
            // Opening and closing the stream checks read access before any permission is taken.
            pickSymbolLibrariesActivity.getContentResolver().openInputStream(uri).close();
            // Keeps only the read (1) and write (2) grant bits from the intent; for example, flags
            // 0x41 give 1, which is read only.
            int flags = intent.getFlags() & 3;
            pickSymbolLibrariesActivity.getContentResolver().takePersistableUriPermission(uri, flags);
            String name = PreconditionUtils.displayNameOf(pickSymbolLibrariesActivity, uri);
            pickSymbolLibrariesActivity.runOnUiThread(new AddLibraryTask(pickSymbolLibrariesActivity, uri, name));
        } catch (SecurityException unused) {
            pickSymbolLibrariesActivity.runOnUiThread(new SecurityErrorNotifier(pickSymbolLibrariesActivity));
        }
    }

    public PersistUriTask(PickSymbolLibrariesActivity pickSymbolLibrariesActivity, Uri uri, Intent intent) {
        this.activity = pickSymbolLibrariesActivity;
        this.uri = uri;
        this.intent = intent;
    }
}
