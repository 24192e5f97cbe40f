/*
 * Runs the symbol library picker end to end under Robolectric. It starts with two library
 * references passed in the SymbolLibraries extra. It moves the selected entry up, adds a file
 * through the document picker, deletes the first entry and reads the list returned on OK. The
 * activity's libraries list is the state each step changes and checks, and the result intent
 * carries the list back under the same extra key.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.tasks.FileReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.taldavan.circuitsafari.UserActions.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickSymbolLibrariesActivityTest {
    @Test
    public void librariesAreReorderedAddedAndDeleted() throws Exception {
        ArrayList<FileReference> libraries = new ArrayList<>(Arrays.asList(
                new FileReference(Uri.parse("content://docs/a"), "a.lib"),
                new FileReference(Uri.parse("content://docs/b"), "b.lib")));
        // The intent extra key must match the one read from the result intent further down, or the
        // returned list would be null.
        PickSymbolLibrariesActivity activity = Robolectric.buildActivity(PickSymbolLibrariesActivity.class,
                new Intent().putParcelableArrayListExtra("SymbolLibraries", libraries)).setup().get();
        ListView list = activity.findViewById(R.id.libraries_list);

        // The first library cannot move further up.
        activity.findViewById(R.id.move_up_button).performClick();
        assertEquals(Arrays.asList("a.lib", "b.lib"), names(activity.libraries));
        // Clicking row 1 selects b.lib, so the next move-up swaps it with a.lib and gives b.lib,
        // a.lib.
        list.performItemClick(list.getChildAt(1), 1, 1);
        activity.findViewById(R.id.move_up_button).performClick();
        assertEquals(Arrays.asList("b.lib", "a.lib"), names(activity.libraries));

        // The picked document is a real file in the app's cache directory, so the activity can
        // open its Uri; its file name, my-symbols.lib, is the name the list is expected to show.
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my-symbols.lib");
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            out.write("EESchema-LIBRARY Version 2.4\n".getBytes("UTF-8"));
        }
        activity.findViewById(R.id.add_button).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // Add launches ACTION_OPEN_DOCUMENT, and returning RESULT_OK with the file's Uri plays the
        // user's choice back. settle() lets queued work finish, and the new entry is appended
        // after the existing two.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        settle();
        assertEquals(Arrays.asList("b.lib", "a.lib", "my-symbols.lib"), names(activity.libraries));

        // Row 0 now holds b.lib, so deleting it leaves a.lib and my-symbols.lib in that order.
        list.performItemClick(list.getChildAt(0), 0, 0);
        activity.findViewById(R.id.delete_button).performClick();
        activity.findViewById(R.id.ok_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<FileReference> result = shadow.getResultIntent().getParcelableArrayListExtra("SymbolLibraries");
        assertEquals(Arrays.asList("a.lib", "my-symbols.lib"), names(result));
        // The added entry keeps the Uri it was picked with, not just its name.
        assertEquals(Uri.fromFile(chosen), result.get(1).uri);
    }

    /**
     * Reduces references to their names so the order can be compared as plain string lists.
     */
    private static List<String> names(List<FileReference> libraries) {
        List<String> names = new ArrayList<>();
        for (FileReference library : libraries) {
            names.add(library.name);
        }
        return names;
    }
}
