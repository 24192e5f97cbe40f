/*
 * Drives the text editor activity through its toolbar, found by item title. It covers a save
 * refused until a project folder exists, then a save under a name, and a save-as clash that asks
 * before overwriting. It then covers a search that ignores case, New, reopening the saved file
 * through the file picker's result, a bundled example and a device document in ISO-8859-1.
 * chooseProjectFolder writes the database rows that picking a folder on the main screen would, and
 * must run before a save can succeed.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.circuit.view.SingleChoiceAdapter;
import app.db.schema.FileMetadataTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.taldavan.circuitsafari.UserActions.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditTextFileActivityTest {
    /**
     * The first "out" is at index 15 (9 characters for the first line with its newline, then "R1
     * in "), which the search for "OUT" must select.
     */
    private static final String NETLIST = "* filter\nR1 in out 1k\nC1 out 0 1u\n";

    @Before
    public void setUp() {
        // Services must be in place before each activity is built, since the activity reads
        // simulatorService.
        AndroidRuntime.provideServices();
    }

    @Test
    public void savesFindsClearsAndReopensAText() throws Exception {
        EditTextFileActivity activity = Robolectric.buildActivity(EditTextFileActivity.class).setup().get();
        settle();
        EditText editor = activity.findViewById(R.id.edit_text);
        editor.setText(NETLIST);

        // No project folder chosen yet: Save only says so.
        tap(toolbar(activity, "Save"));
        List<String> log = activity.simulatorService.logger.lines;
        // Messages are read from the logger's last line, which keeps each one.
        assertEquals("You must select a project directory first", log.get(log.size() - 1));

        long projectId = chooseProjectFolder(activity);
        tap(toolbar(activity, "Save"));
        answer("filter.cir");
        settle();
        assertEquals("filter.cir", text(activity, R.id.file_name));
        // This id is handed back later as the picker's DriveId to reopen the file.
        long savedId = activity.driveId;
        assertEquals(NETLIST, new String(Files.readAllBytes(activity.simulatorService.getLocalFile(savedId).toPath()),
                StandardCharsets.UTF_8));

        // Save as under the same name asks before overwriting.
        tap(toolbar(activity, "Save as"));
        // The name differs from the saved one only in case, yet the dialog names "filter.cir", so
        // names are compared ignoring case and the existing name is shown. The dialog may come
        // only after further work on the looper, hence the polling.
        answer("FILTER.cir");
        waitUntil(() -> "filter.cir exists, overwrite?".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Declines the overwrite.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();

        tap(toolbar(activity, "Search"));
        answer("OUT");
        assertEquals(NETLIST.indexOf("out"), editor.getSelectionStart());

        tap(toolbar(activity, "New"));
        // Confirms the New prompt; the editor then empties and takes the default name.
        pressOk();
        assertEquals("", editor.getText().toString());
        assertEquals("New text file.txt", text(activity, R.id.file_name));

        tap(toolbar(activity, "Open"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DriveFilePickerActivity.class.getName(), open.getComponent().getClassName());
        // The picker is expected to open at the project folder chosen above.
        assertEquals(projectId, open.getLongExtra("StartFolder", 0));
        // The result carries the extras the picker returns: the file's id, name and MIME type.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("DriveId", savedId)
                .putExtra("FileName", "filter.cir").putExtra("MimeType", "text/plain"));
        settle();
        assertEquals(NETLIST, editor.getText().toString());
        assertEquals("filter.cir", text(activity, R.id.file_name));

        // Open a bundled example subcircuit from the menu.
        tap(toolbar(activity, "Menu"));
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called with the item directly, skipping a touch on the menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.examples));
        Intent examples = shadowOf(activity).getNextStartedActivity();
        // The example list is asked for by folder, and the result names both that folder and the
        // file.
        assertEquals("example subcircuits", examples.getStringExtra("Directory"));
        shadowOf(activity).receiveResult(examples, Activity.RESULT_OK, new Intent().putExtra("FileName", "RC section.cir")
                .putExtra("Directory", "example subcircuits"));
        settle();
        assertTrue(editor.getText().toString().startsWith("* RC section"));
        assertEquals("RC section.cir", text(activity, R.id.file_name));

        // Open a device file written in ISO-8859-1: its charset is found.
        tap(toolbar(activity, "Menu"));
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.open));
        Intent device = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, device.getAction());
        android.net.Uri uri = android.net.Uri.parse("content://com.android.externalstorage.documents/document/lowpass.net");
        // In ISO-8859-1 the µ is the single byte 0xB5, which is not valid UTF-8 on its own;
        // getting µ back means the charset must be detected, not assumed to be UTF-8.
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new java.io.ByteArrayInputStream("C1 out 0 10\u00b5\n".getBytes(StandardCharsets.ISO_8859_1)));
        shadowOf(activity).receiveResult(device, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        assertEquals("C1 out 0 10\u00b5\n", editor.getText().toString());
        // The shown name is expected to match the end of the document URI.
        assertEquals("lowpass.net", text(activity, R.id.file_name));
    }

    /** What the main screen does when the user picks a project folder. */
    private static long chooseProjectFolder(EditTextFileActivity activity) {
        SimulatorService service = activity.simulatorService;
        // Takes a fresh local id and stores a folder row under the account's root, as the main
        // screen does.
        long id = FileMetadataTable.nextLocalFileId();
        FileMetadataTable.insertFileMetadata(service.writableDatabase(), "Projects", id, null, service.rootFileId,
                "application/vnd.google-apps.folder", "", System.currentTimeMillis(), "", "M");
        ContentValues values = new ContentValues();
        values.put("projectDirectory", id);
        // The folder becomes the project directory of the account now signed in to the service.
        service.writableDatabase().update("Accounts", values, "user = ?", new String[]{service.userName});
        // Rereads the account row, so the service reports a project folder from here on.
        service.loadAccountIds();
        assertTrue(service.hasProjectDirectory());
        return id;
    }

    private static android.view.View toolbar(EditTextFileActivity activity, String title) {
        SingleChoiceAdapter<?, ?> adapter = (SingleChoiceAdapter<?, ?>) activity.toolbarRecyclerView.getAdapter();
        // Returns the image view of the item with this exact title, so taps land as on screen; an
        // unknown title fails the test with that title.
        for (Object item : adapter.items) {
            FullscreenActivity.ToolbarItem toolbarItem = (FullscreenActivity.ToolbarItem) item;
            if (toolbarItem.title.equals(title)) {
                return toolbarItem.imageView;
            }
        }
        throw new AssertionError(title);
    }
}
