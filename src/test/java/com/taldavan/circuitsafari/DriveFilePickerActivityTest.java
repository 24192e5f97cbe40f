package com.taldavan.circuitsafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
        DriveFilePickerActivity activity = start(new Intent().putExtra("Title", "Files").putExtra("FileManager", true)
                .putStringArrayListExtra("MimeTypes", new ArrayList<>()));
        storeFile(activity, "amp.lcs", "first amplifier");
        storeFile(activity, "notes.txt", "");
        activity.findViewById(R.id.add_folder_button).performClick();
        answer("Projects");
        settle();
        assertEquals("Projects", text(activity, R.id.directory_name));
        activity.findViewById(R.id.back_button).performClick();
        settle();
        assertEquals(Arrays.asList("Projects", "amp.lcs", "notes.txt"), names(activity));

        // Copy amp.lcs into Projects.
        tap(item(activity, "amp.lcs"));
        activity.onContextItemSelected(new RoboMenuItem(2));
        tap(item(activity, "Projects"));
        settle();
        assertEquals("Projects", text(activity, R.id.directory_name));
        assertEquals(Arrays.asList(), names(activity));
        activity.findViewById(R.id.ok_button).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && text(activity, R.id.directory_name).equals("No Account Selected"));
        pressOk();
        settle();

        // Rename the original, then delete it; search finds the text file by name.
        tap(item(activity, "amp.lcs"));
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
        assertEquals("first amplifier", activity.allFiles.iterator().next().description);

        // Send and Get info on the copy.
        tap(item(activity, "amp.lcs"));
        activity.onContextItemSelected(new RoboMenuItem(9));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.taldavan.circuitsafari.myfileprovider/shared/amp.lcs", shared.toString());
        assertEquals(7, new File(activity.getFilesDir(), "shared/amp.lcs").length());
        activity.onContextItemSelected(new RoboMenuItem(6));
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(7L, info.getLongExtra("FileSize", -1));
    }

    @Test
    public void pickerReturnsAFileButNotAFolder() throws IOException {
        DriveFilePickerActivity activity = start(new Intent().putExtra("Title", "Select text file to open")
                .putStringArrayListExtra("MimeTypes", new ArrayList<>()));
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

    private static DriveFilePickerActivity start(Intent intent) {
        DriveFilePickerActivity activity = Robolectric.buildActivity(DriveFilePickerActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static void storeFile(DriveFilePickerActivity activity, String name, String description) throws IOException {
        long id = FileMetadataTable.nextLocalFileId();
        FileMetadataTable.insertFileMetadata(activity.service.writableDatabase(), name, id, null,
                activity.service.rootFileId, "text/plain", description, System.currentTimeMillis(), "", "M");
        File file = activity.service.getLocalFile(id);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
    }


    private static View item(DriveFilePickerActivity activity, String name) {
        for (DriveFilePickerActivity.DriveFileItem item : activity.allFiles) {
            if (item.name.equals(name)) {
                return item.checkView;
            }
        }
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
