package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.taldavan.circuitsafari.UserActions.answer;
import static com.taldavan.circuitsafari.UserActions.pressOk;
import static com.taldavan.circuitsafari.UserActions.settle;
import static com.taldavan.circuitsafari.UserActions.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The files job from the main screen's menu: device files, archive imports, renumbering, save, open, a new circuit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FileJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FullscreenActivity activity;
    // The last Open: the main screen's request, and the picker it started.
    private Intent open;
    private DriveFilePickerActivity picker;

    @Test
    public void opensADeviceFileImportsArchivesAndStartsANewCircuit() throws IOException {
        AndroidRuntime.provideServices();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        settle();
        // The divider example with R1 moved below R2.
        byte[] root = new String(rootXml(), "UTF-8").replace("x=\"200\" y=\"100\"", "x=\"200\" y=\"400\"")
                .getBytes("UTF-8");
        File lca = archive("divider.lca", "root.xml", root, "subcircuits/half.xml", root);

        // A device file (.lca) is converted: its root circuit is opened and kept as divider.lcs,
        // saved in the store under the name the user agrees to.
        pick("Open device file", lca);
        waitUntil(() -> activity.editor.findPart("R1") != null);
        assertEquals("divider.lcs", activity.simulatorService.loadFileName);
        assertTrue(activity.findFile("half.lcs") != null);
        answer("divider.lcs");
        settle();

        // An .lca import makes a folder with a circuit per XML entry; a .zip import keeps each entry.
        pick("Import lca", lca);
        settle();
        assertEquals("[divider.lcs, half.lcs]", namesIn("divider"));
        pick("Import zip", archive("parts.zip", "notes.txt", "R1 10k".getBytes(), "board.xml", root));
        settle();
        assertEquals("[board.lcs, notes.txt]", namesIn("parts"));
        // With no project folder chosen, all of them are in the store's root, as Open lists it.
        assertEquals("[divider, parts, divider.lcs]", openPicker().toString());

        // Renumbering a layout numbers the schematic in reading order (R2 above R1 swap), then
        // saves the layout with the new designators where the user says.
        File board = folder.newFile("divider.kicad_pcb");
        Files.write(board.toPath(), ("(kicad_pcb (footprint \"R_0805\" (fp_text reference R1 (at 0 0)))\n"
                + " (footprint \"R_0805\" (property \"Reference\" \"R2\" (at 5 0))))").getBytes("UTF-8"));
        pick("Renumber KiCad PCB", board);
        settle();
        assertEquals("10K", activity.editor.findPart("R2").getNode().findProperty("Resistance")
                .readText(activity.editor.findPart("R2").getNode()));
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        Uri saved = Uri.parse("content://documents/renumbered.kicad_pcb");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(saved, written);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(saved));
        settle();
        String text = written.toString("UTF-8").replaceAll("\\s+", " ");
        assertTrue(text, text.indexOf("reference R2") >= 0 && text.indexOf("\"Reference\" \"R1\"") >= 0);
        assertTrue(activity.simulatorService.logger.lines.toString().contains("Successfully renumbered PCB layout"));

        // Save writes the renumbered circuit over divider.lcs without asking; Save as stores a copy.
        RunJobTest.tapButton(activity.saveButton);
        settle();
        assertTrue(activity.simulatorService.logger.lines.contains("divider.lcs updated successfully"));
        RunJobTest.choose(activity, "Save as");
        answer("bench divider");
        settle();
        assertEquals("bench divider.lcs", activity.simulatorService.loadFileName);

        // A .lcs that is not a circuit: the parser says why, and the circuit stays open.
        File notes = folder.newFile("notes.lcs");
        Files.write(notes.toPath(), "R1 1 0 10k".getBytes("UTF-8"));
        pick("Open device file", notes);
        waitUntil(() -> activity.simulatorService.logger.lines.contains("Content is not allowed in prolog."));
        assertEquals("bench divider.lcs", activity.simulatorService.loadFileName);
        assertTrue(activity.editor.findPart("R2") != null);

        // New, once the loss of the changes is accepted, leaves an empty circuit.
        RunJobTest.choose(activity, "New");
        pressOk();
        assertTrue(activity.editor.getPagePartValues().isEmpty());

        // Open lists the saved circuits; divider.lcs comes back renumbered, as it was saved.
        assertEquals("[divider, parts, bench divider.lcs, divider.lcs]", openPicker().toString());
        for (DriveFilePickerActivity.DriveFileItem item : picker.allFiles) {
            if (item.name.equals("divider.lcs")) {
                UserActions.tap(item.checkView);
            }
        }
        picker.findViewById(R.id.ok_button).performClick();
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitUntil(() -> activity.editor.findPart("R2") != null);
        assertEquals("10K", activity.editor.findPart("R2").getNode().findProperty("Resistance")
                .readText(activity.editor.findPart("R2").getNode()));
    }

    /** Chooses Open: the names that its picker lists. */
    private List<String> openPicker() {
        RunJobTest.choose(activity, "Open");
        open = shadowOf(activity).getNextStartedActivity();
        picker = Robolectric.buildActivity(DriveFilePickerActivity.class, open).setup().get();
        settle();
        List<String> names = new ArrayList<>();
        for (DriveFilePickerActivity.DriveFileItem item : picker.allFiles) {
            names.add(item.name);
        }
        return names;
    }

    @Test
    public void savesACircuitWithTheChosenFilesAsAnArchive() throws IOException {
        AndroidRuntime.provideServices();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        settle();
        // The divider with two subcircuits that name files of the bundled examples.
        String subcircuits = "<part name=\"subcircuit\" orientation=\"r0\" symbolId=\"1\" x=\"500\" y=\"100\">"
                + "<trait name=\"referenceDesignator\">X1</trait><trait name=\"file\">RC section.cir</trait>"
                + "<trait name=\"modelName\">RCSECTION</trait></part>"
                + "<part name=\"subcircuit\" orientation=\"r0\" symbolId=\"2\" x=\"500\" y=\"300\">"
                + "<trait name=\"referenceDesignator\">X2</trait><trait name=\"file\">Ideal opamp.cir</trait>"
                + "<trait name=\"modelName\">OPAMP</trait></part><net>";
        pick("Open device file", archive("amp.lcs", "root.xml",
                new String(rootXml(), "UTF-8").replaceFirst("<net>", subcircuits).getBytes("UTF-8")));
        waitUntil(() -> activity.editor.findPart("R1") != null);

        // The archive screen offers both files; cancelled, nothing is written.
        RunJobTest.choose(activity, "Save archive");
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectArchiveFilesActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("amp.lcs", screen.getStringExtra("FileName"));
        List<String> offered = screen.getStringArrayListExtra("FileNameList");
        assertEquals("[Ideal opamp.cir, RC section.cir]", new java.util.TreeSet<>(offered).toString());
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, new Intent());
        assertEquals(0, idOf("amp.lca"));

        // Keeping one file: the .lca in the store holds the circuit and that file.
        RunJobTest.choose(activity, "Save archive");
        screen = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent().putStringArrayListExtra("FileNameList",
                new ArrayList<>(java.util.Collections.singletonList("RC section.cir"))));
        pressOk(); // the name asked, amp.lca
        settle();
        File lca = folder.newFile("amp.lca");
        Files.copy(activity.simulatorService.getLocalFile(idOf("amp.lca")).toPath(), lca.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        // Imported, it gives the circuit and the file back.
        pick("Import lca", lca);
        settle();
        assertEquals("[RC section.cir, amp.lcs]", namesIn("amp"));
    }

    /** Chooses the menu item, and the document picker it starts hands back the file. */
    private void pick(String item, File file) {
        RunJobTest.choose(activity, item);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }


    private String namesIn(String folderName) {
        List<String> names = new ArrayList<>();
        Cursor cursor = activity.simulatorService.readableDatabase().rawQuery("SELECT name FROM FileMetadata WHERE parent ="
                + " (SELECT id FROM FileMetadata WHERE name = ?) ORDER BY name", new String[]{folderName});
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names.toString();
    }

    private long idOf(String name) {
        Cursor cursor = activity.simulatorService.readableDatabase().rawQuery("SELECT id FROM FileMetadata WHERE name = ?",
                new String[]{name});
        long id = cursor.moveToNext() ? cursor.getLong(0) : 0;
        cursor.close();
        return id;
    }

    private byte[] rootXml() throws IOException {
        ZipInputStream zip = new ZipInputStream(activity.getAssets().open("examples/Voltage divider.lcs"));
        zip.getNextEntry();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        zip.transferTo(bytes);
        zip.close();
        return bytes.toByteArray();
    }

    /** A zip archive of the named entries, each followed by its content. */
    private File archive(String name, Object... entries) throws IOException {
        File file = folder.newFile(name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String) entries[i]));
            zip.write((byte[]) entries[i + 1]);
        }
        zip.close();
        return file;
    }
}
