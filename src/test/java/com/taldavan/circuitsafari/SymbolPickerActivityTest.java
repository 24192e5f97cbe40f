/*
 * Checks the symbol and footprint picker together with the symbol libraries the simulator service
 * indexes. Each test starts the main screen, and the service's index must exist before the picker
 * can list library names. Tests that add a library hand it in through the main screen's library
 * chooser result, then wait for its symbols to appear as "base name:symbol". The picker is opened
 * with the selected entry and reference designators in its intent, and settle() waits out its
 * background loading.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.tasks.FileReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.taldavan.circuitsafari.UserActions.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SymbolPickerActivityTest {
    /**
     * The main screen built before each test; it starts the libraries screen and receives that
     * screen's result.
     */
    private FullscreenActivity main;

    @Before
    public void setUp() {
        AndroidRuntime.provideServices();
        // The picker is opened from the main screen, which stays beneath it.
        main = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
    }

    @Test
    public void symbolOfTheBundledLibraryIsPreviewed() {
        // Once the service runs, the main screen indexes the symbol libraries: the chosen ones and the bundled one.
        waitUntil(() -> SimulatorService.instance.symbolLibrary.names != null);

        // The selected entry is written "library:symbol"; the reference designators travel
        // alongside it.
        Intent intent = new Intent().putExtra("SelectedSymbol", "local-kicad:D")
                .putStringArrayListExtra("ReferenceDesignator", new ArrayList<>(Arrays.asList("D1")));
        SymbolPickerActivity activity = Robolectric.buildActivity(SymbolPickerActivity.class, intent).setup().get();
        settle();
        assertEquals(Arrays.asList("local-kicad"), Arrays.asList(activity.libraryNames));
        assertEquals(3, activity.filteredSymbols.size());
        // The picker is drawn once onto a 400x400 bitmap before its footprint is checked; the
        // diode preview has two pins.
        activity.canvasView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400,
                android.graphics.Bitmap.Config.ARGB_8888)));
        assertTrue(activity.footprint != null);
        assertEquals(2, activity.footprint.pins.size());
    }

    @Test
    public void symbolOfAChosenLibraryIsPreviewedAndTheChoiceKept() throws Exception {
        waitUntil(() -> SimulatorService.instance.symbolLibrary.names != null);
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        File library = new File(folder, "mine.lib"), documentation = new File(folder, "mine.dcm");
        // The library holds two symbols, AMP with two pin lines (X IN, X OUT) and BUF with one;
        // the documentation file gives AMP the description "my amplifier".
        Files.write(library.toPath(), ("EESchema-LIBRARY Version 2.4\n"
                + "DEF AMP U 0 40 Y Y 1 F N\nDRAW\nX IN 1 -200 0 100 R 50 50 1 1 I\nX OUT 2 200 0 100 L 50 50 1 1 O\nENDDRAW\nENDDEF\n"
                + "DEF BUF U 0 40 Y Y 1 F N\nDRAW\nX A 1 -200 0 100 R 50 50 1 1 I\nENDDRAW\nENDDEF\n").getBytes("UTF-8"));
        Files.write(documentation.toPath(), "EESchema-DOCLIB  Version 2.0\n$CMP AMP\nD my amplifier\n$ENDCMP\n".getBytes("UTF-8"));

        // The libraries screen, started from the main menu, hands back the user's library and its documentation.
        RunJobTest.choose(main, "Symbol libraries");
        Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(PickSymbolLibrariesActivity.class.getName(), screen.getComponent().getClassName());
        ArrayList<FileReference> chosen = new ArrayList<>(Arrays.asList(new FileReference(Uri.fromFile(library), "mine.lib"),
                new FileReference(Uri.fromFile(documentation), "mine.dcm")));
        // Delivering RESULT_OK with both FileReference objects plays the chooser's answer; the
        // wait that follows ends once "mine:AMP", the file's base name plus the symbol name, is
        // indexed.
        shadowOf(main).receiveResult(screen, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SymbolLibraries", chosen));
        waitUntil(() -> SimulatorService.instance.symbolLibrary.names.contains("mine:AMP"));

        // One of its symbols is previewed with its pins and described.
        Intent intent = new Intent().putExtra("SelectedSymbol", "mine:AMP")
                .putStringArrayListExtra("ReferenceDesignator", new ArrayList<>(Arrays.asList("X1")));
        SymbolPickerActivity activity = Robolectric.buildActivity(SymbolPickerActivity.class, intent).setup().get();
        settle();
        activity.canvasView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400,
                android.graphics.Bitmap.Config.ARGB_8888)));
        assertTrue(activity.footprint != null);
        // The two pins match AMP's two X lines.
        assertEquals(2, activity.footprint.pins.size());
        assertEquals("my amplifier", activity.selectedLibrary.description);

        // The service reads the choice again when it starts anew.
        SimulatorService restarted = Robolectric.buildService(SimulatorService.class).create().get();
        assertEquals(Uri.fromFile(documentation), restarted.symbolLibraries.get(1).uri);
        assertEquals("mine.lib", restarted.symbolLibrary.sources.get(0).name);
    }

    @Test
    public void libraryEndingInsideASymbolIsReported() throws Exception {
        waitUntil(() -> SimulatorService.instance.symbolLibrary.names != null);
        File library = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut.lib");
        // The second DEF block stops after its pin line, with neither ENDDRAW nor ENDDEF.
        Files.write(library.toPath(), ("EESchema-LIBRARY Version 2.4\n"
                + "DEF AMP U 0 40 Y Y 1 F N\nDRAW\nX IN 1 -200 0 100 R 50 50 1 1 I\nENDDRAW\nENDDEF\n"
                + "DEF BUF U 0 40 Y Y 1 F N\nDRAW\nX A 1 -200 0 100 R 50 50 1 1 I\n").getBytes("UTF-8"));

        // The last symbol has no ENDDEF: the library is reported, and the symbols before it are still indexed.
        RunJobTest.choose(main, "Symbol libraries");
        Intent screen = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(screen, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SymbolLibraries",
                new ArrayList<>(Arrays.asList(new FileReference(Uri.fromFile(library), "cut.lib")))));
        waitUntil(() -> SimulatorService.instance.symbolLibrary.names.contains("cut:AMP"));
        // The error line names the library by its base name "cut", the same prefix its symbols
        // carry.
        assertTrue(SimulatorService.instance.logger.lines.contains("Error in symbol library cut"));
    }

    @Test
    public void footprintIsBrowsedPreviewedAndChosen() {
        // IsFootprint switches the picker to footprints; the selected entry still uses
        // "library:name".
        Intent intent = new Intent().putExtra("SelectedSymbol", "Resistor_SMD:R_0805_2012Metric")
                .putExtra("IsFootprint", true).putExtra("Unit", 1)
                .putStringArrayListExtra("ReferenceDesignator", new ArrayList<>(Arrays.asList("R1")));
        SymbolPickerActivity activity = Robolectric.buildActivity(SymbolPickerActivity.class, intent).setup().get();
        settle();
        // The three footprint libraries are listed in name order.
        assertEquals(Arrays.asList("Capacitor_SMD", "Diode_THT", "Resistor_SMD"), Arrays.asList(activity.libraryNames));
        // The chosen footprint is drawn, and its description holds a data sheet link.
        activity.canvasView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400,
                android.graphics.Bitmap.Config.ARGB_8888)));
        assertTrue(activity.footprint != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_sheet_button).getVisibility());
        activity.findViewById(R.id.data_sheet_button).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The data sheet button opens the description's link as an ACTION_VIEW intent; only the
        // file name at the link's end is checked.
        assertTrue(web.getDataString().endsWith("ERJ2G.pdf"));

        // A search that matches nothing leaves both lists empty.
        EditText search = activity.findViewById(R.id.symbol_search_box);
        search.setText("no such part");
        settle();
        // A search that matches nothing empties the library list too, so only libraries with
        // matching entries are shown.
        assertEquals(0, activity.libraryNames.length);
        // Lower-case "capacitor" still finds "Capacitor_SMD", so letter case does not block a
        // match.
        search.setText("capacitor");
        settle();
        assertEquals(Arrays.asList("Capacitor_SMD"), Arrays.asList(activity.libraryNames));
        // Each tap starts a background load, so settle() runs before the symbol list is read and
        // again after the symbol tap.
        tap(activity.libraryList.getChildAt(0));
        settle();
        tap(activity.symbolList.getChildAt(0));
        settle();
        // For this capacitor footprint the button is INVISIBLE rather than GONE, so it keeps its
        // place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.data_sheet_button).getVisibility());
        activity.findViewById(R.id.ok_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // OK returns the footprint picked last, not the one the picker opened with, and passes the
        // reference designators back unchanged.
        assertEquals("Capacitor_SMD:C_0805_2012Metric", shadow.getResultIntent().getStringExtra("SymbolName"));
        assertEquals(Arrays.asList("R1"), shadow.getResultIntent().getStringArrayListExtra("ReferenceDesignator"));
    }
}
