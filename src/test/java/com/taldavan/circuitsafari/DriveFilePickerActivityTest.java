/*
 * Robolectric tests drive DriveFilePickerActivity both as a file manager (the "FileManager" extra)
 * and as a picker that returns one file, each time with an empty MIME type list. Each test starts
 * the activity through start, seeds local files with storeFile, then acts through clicks, taps,
 * dialog answers and context menu items chosen by numeric id, calling settle() between steps.
 * names and item read the activity's allFiles list, so assertions follow the order shown on
 * screen. storeFile writes each file's own name as its content, so sizes and exported bytes can be
 * checked against the name, such as 7 bytes for "amp.lcs".
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.db.schema.FileMetadataTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.taldavan.circuitsafari.UserActions.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveFilePickerActivityTest {
    @Before
    public void setUp() {
        AndroidRuntime.provideServices();
        // The main screen binds the synchronizer and gives it the signed-in account's name, "" when none.
        SynchronizerService.instance.userName = "";
    }

    @Test
    public void fileManagerCopiesRenamesAndDeletes() throws IOException {
        // File manager mode: context menu items are used instead of returning a result.
        DriveFilePickerActivity activity = start(new Intent().putExtra("Title", "Files").putExtra("FileManager", true)
                .putStringArrayListExtra("MimeTypes", new ArrayList<>()));
        // The description "first amplifier" is checked again on the copy, to show that copying
        // keeps it.
        storeFile(activity, "amp.lcs", "first amplifier");
        storeFile(activity, "notes.txt", "");
        // Adding a folder opens it at once (the header shows its name), so back_button is needed
        // before the root listing can be checked.
        activity.findViewById(R.id.add_folder_button).performClick();
        answer("Projects");
        settle();
        assertEquals("Projects", text(activity, R.id.directory_name));
        activity.findViewById(R.id.back_button).performClick();
        settle();
        // The folder comes before the files, and the files are in name order.
        assertEquals(Arrays.asList("Projects", "amp.lcs", "notes.txt"), names(activity));

        // Copy amp.lcs into Projects.
        tap(item(activity, "amp.lcs"));
        // Menu item 2 starts the copy; the next tap on the folder picks the target and opens it.
        activity.onContextItemSelected(new RoboMenuItem(2));
        tap(item(activity, "Projects"));
        settle();
        assertEquals("Projects", text(activity, R.id.directory_name));
        // The target is still empty here: nothing is copied until ok_button confirms.
        assertEquals(Arrays.asList(), names(activity));
        activity.findViewById(R.id.ok_button).performClick();
        // The wait needs both a dialog on screen and the header reading "No Account Selected"
        // before the dialog is dismissed.
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && text(activity, R.id.directory_name).equals("No Account Selected"));
        pressOk();
        settle();

        // Rename the original, then delete it; search finds the text file by name.
        tap(item(activity, "amp.lcs"));
        // Menu item 5 renames the file that is selected, taking the new name from the answered
        // dialog.
        activity.onContextItemSelected(new RoboMenuItem(5));
        answer("filter.lcs");
        settle();
        assertEquals(Arrays.asList("Projects", "filter.lcs", "notes.txt"), names(activity));
        // The renamed file stays selected.
        activity.onContextItemSelected(new RoboMenuItem(3));
        pressOk();
        settle();
        assertEquals(Arrays.asList("Projects", "notes.txt"), names(activity));
        ((EditText) activity.findViewById(R.id.file_search_box)).setText("NOTES");
        assertEquals(1, activity.filteredFiles.size());
        ((EditText) activity.findViewById(R.id.file_search_box)).setText("");

        tap(item(activity, "Projects"));
        settle();
        assertEquals(Arrays.asList("amp.lcs"), names(activity));
        // The folder holds only the copy, so the first entry is that copy.
        assertEquals("first amplifier", activity.allFiles.iterator().next().description);

        // Send and Get info on the copy.
        tap(item(activity, "amp.lcs"));
        // Menu item 9 starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent. The file is
        // first copied under shared/ in the files directory and exposed through the file provider
        // URI. Its 7 bytes are the text "amp.lcs".
        activity.onContextItemSelected(new RoboMenuItem(9));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.taldavan.circuitsafari.myfileprovider/shared/amp.lcs", shared.toString());
        assertEquals(7, new File(activity.getFilesDir(), "shared/amp.lcs").length());
        // Menu item 6 opens GetInfoActivity, passing the same 7-byte size.
        activity.onContextItemSelected(new RoboMenuItem(6));
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(7L, info.getLongExtra("FileSize", -1));
    }

    @Test
    public void pickerReturnsAFileButNotAFolder() throws IOException {
        DriveFilePickerActivity activity = start(new Intent().putExtra("Title", "Select text file to open")
                .putStringArrayListExtra("MimeTypes", new ArrayList<>()));
        // b.cir is stored before a.cir, yet the listing puts a.cir first, so the order follows
        // names and not insertion.
        storeFile(activity, "b.cir", "");
        storeFile(activity, "a.cir", "");
        activity.findViewById(R.id.add_folder_button).performClick();
        answer("Lib");
        settle();
        activity.findViewById(R.id.back_button).performClick();
        settle();
        assertEquals(Arrays.asList("Lib", "a.cir", "b.cir"), names(activity));

        // Only files were asked for: a double tap on the folder returns nothing.
        doubleTap(item(activity, "Lib"));
        assertFalse(activity.isFinishing());
        assertFalse(activity.findViewById(R.id.ok_button).isEnabled());
        tap(item(activity, "b.cir"));
        assertTrue(activity.findViewById(R.id.ok_button).isEnabled());
        activity.findViewById(R.id.ok_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("b.cir", shadow.getResultIntent().getStringExtra("FileName"));
        assertEquals("text/plain", shadow.getResultIntent().getStringExtra("MimeType"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doubleTapReturnsTheTappedFileWhileAnotherIsSelected() throws IOException {
        DriveFilePickerActivity activity = start(new Intent().putExtra("Title", "Select text file to open")
                .putStringArrayListExtra("MimeTypes", new ArrayList<>()));
        storeFile(activity, "b.cir", "");
        storeFile(activity, "a.cir", "");
        // Refreshing with a no-op task lists the stored files without the folder round trip used
        // in the other tests.
        activity.refreshFolder(app.tasks.NoOpTask2.INSTANCE);
        settle();
        tap(item(activity, "b.cir"));
        // The double tap returns the tapped file, not the one selected just before it.
        doubleTap(item(activity, "a.cir"));
        assertEquals("a.cir", shadowOf(activity).getResultIntent().getStringExtra("FileName"));
    }

    @Test
    public void selectionIsCompressedMovedAndExported() throws IOException {
        DriveFilePickerActivity activity = start(new Intent().putExtra("Title", "Files").putExtra("FileManager", true)
                .putStringArrayListExtra("MimeTypes", new ArrayList<>()));
        // These names differ only in case; A.cir is stored second, so it has the newer modified
        // time.
        storeFile(activity, "a.cir", "");
        storeFile(activity, "A.cir", "");
        activity.findViewById(R.id.add_folder_button).performClick();
        answer("Lib");
        settle();
        storeFile(activity, "opamp.lib", "");
        activity.findViewById(R.id.back_button).performClick();
        settle();

        // Menu item 4 selects the three root entries; opamp.lib lies inside Lib and is not counted
        // on its own.
        activity.onContextItemSelected(new RoboMenuItem(4));
        assertEquals(3, activity.selectedFiles.size());
        // Menu item 8 asks the system for a document titled archive.zip. The output stream
        // registered for the returned URI catches the zip bytes.
        activity.onContextItemSelected(new RoboMenuItem(8));
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals("archive.zip", save.getStringExtra(Intent.EXTRA_TITLE));
        // The document the user creates where the system's file chooser says.
        android.net.Uri document = android.net.Uri.parse("content://com.android.externalstorage.documents/document/archive.zip");
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, zip);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
        settle();
        List<String> entries = new ArrayList<>();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip.toByteArray()))) {
            for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        // Names that differ only in case get a number, so that the archive unpacks anywhere; the
        // newest file keeps its name.
        java.util.Collections.sort(entries);
        // The older a.cir is renamed "a (1).cir" in the archive, while the newer A.cir keeps its
        // name.
        assertEquals(Arrays.asList("A.cir", "Lib/", "Lib/opamp.lib", "a (1).cir"), entries);

        // Move a.cir into Lib, then save A.cir as a device file.
        activity.onContextItemSelected(new RoboMenuItem(7));
        tap(item(activity, "a.cir"));
        // Menu item 1 starts the move; the tap on Lib picks the target and OK confirms.
        activity.onContextItemSelected(new RoboMenuItem(1));
        tap(item(activity, "Lib"));
        settle();
        activity.findViewById(R.id.ok_button).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith("moved to Lib"));
        pressOk();
        settle();
        assertEquals(Arrays.asList("Lib", "A.cir"), names(activity));
        tap(item(activity, "A.cir"));
        // Menu item 10 saves the selected file to a document the user creates; the exported bytes
        // are its content, "A.cir".
        activity.onContextItemSelected(new RoboMenuItem(10));
        Intent saveAs = shadowOf(activity).getNextStartedActivity();
        assertEquals("A.cir", saveAs.getStringExtra(Intent.EXTRA_TITLE));
        android.net.Uri copy = android.net.Uri.parse("content://com.android.externalstorage.documents/document/A.cir");
        java.io.ByteArrayOutputStream exported = new java.io.ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(copy, exported);
        shadowOf(activity).receiveResult(saveAs, Activity.RESULT_OK, new Intent().setData(copy));
        settle();
        assertEquals("A.cir", exported.toString("UTF-8"));
        activity.onContextItemSelected(new RoboMenuItem(7));
        tap(item(activity, "Lib"));
        settle();
        // Lib now holds the moved a.cir beside opamp.lib.
        assertEquals(Arrays.asList("a.cir", "opamp.lib"), names(activity));
    }

    private static DriveFilePickerActivity start(Intent intent) {
        // setup() takes the activity through creation, start and resume before settle() lets it
        // load its listing.
        DriveFilePickerActivity activity = Robolectric.buildActivity(DriveFilePickerActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static void storeFile(DriveFilePickerActivity activity, String name, String description) throws IOException {
        // The id is taken before the pause, and the pause gives each file a distinct modified
        // time. The zip test relies on this to tell which of two case-clashing names is newer.
        long id = FileMetadataTable.nextLocalFileId();
        SystemClock.sleep(2); // each file gets its own modified time
        // The row goes into whichever folder is open at the time, which is how opamp.lib lands in
        // Lib in the compress test.
        FileMetadataTable.insertFileMetadata(activity.service.writableDatabase(), name, id, null,
                activity.folderId, "text/plain", description, System.currentTimeMillis(), "", "M");
        File file = activity.service.getLocalFile(id);
        // The local file's directory may not exist yet, so it is created before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is the name itself in UTF-8, so the file's length equals the name's
            // length.
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
    }


    private static View item(DriveFilePickerActivity activity, String name) {
        for (DriveFilePickerActivity.DriveFileItem item : activity.allFiles) {
            if (item.name.equals(name)) {
                // The check view is returned because tap and doubleTap act on that view to select
                // or open the entry.
                return item.checkView;
            }
        }
        // A missing entry fails with the current listing, which helps when a step left the wrong
        // folder open.
        throw new AssertionError(name + " not listed in " + names(activity));
    }




    private static List<String> names(DriveFilePickerActivity activity) {
        List<String> names = new ArrayList<>();
        for (DriveFilePickerActivity.DriveFileItem item : activity.allFiles) {
            names.add(item.name);
        }
        return names;
    }


}
