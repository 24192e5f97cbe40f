package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.taldavan.circuitsafari.UserActions.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SymbolPickerActivityTest {
    @Before
    public void setUp() {
        AndroidRuntime.provideServices();
        // The picker is opened from the main screen, which stays beneath it.
        Robolectric.buildActivity(FullscreenActivity.class).setup();
    }

    @Test
    public void symbolOfTheBundledLibraryIsPreviewed() {
        // Once the service runs, the main screen indexes the symbol libraries: the chosen ones and the bundled one.
        waitUntil(() -> SimulatorService.instance.symbolLibrary.names != null);

        Intent intent = new Intent().putExtra("SelectedSymbol", "local-kicad:D")
                .putStringArrayListExtra("ReferenceDesignator", new ArrayList<>(Arrays.asList("D1")));
        SymbolPickerActivity activity = Robolectric.buildActivity(SymbolPickerActivity.class, intent).setup().get();
        settle();
        assertEquals(Arrays.asList("local-kicad"), Arrays.asList(activity.libraryNames));
        assertEquals(3, activity.filteredSymbols.size());
        activity.canvasView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400,
                android.graphics.Bitmap.Config.ARGB_8888)));
        assertTrue(activity.footprint != null);
        assertEquals(2, activity.footprint.pins.size());
    }

    @Test
    public void footprintIsBrowsedPreviewedAndChosen() {
        Intent intent = new Intent().putExtra("SelectedSymbol", "Resistor_SMD:R_0805_2012Metric")
                .putExtra("IsFootprint", true).putExtra("Unit", 1)
                .putStringArrayListExtra("ReferenceDesignator", new ArrayList<>(Arrays.asList("R1")));
        SymbolPickerActivity activity = Robolectric.buildActivity(SymbolPickerActivity.class, intent).setup().get();
        settle();
        assertEquals(Arrays.asList("Capacitor_SMD", "Diode_THT", "Resistor_SMD"), Arrays.asList(activity.libraryNames));
        // The chosen footprint is drawn, and its description holds a data sheet link.
        activity.canvasView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400,
                android.graphics.Bitmap.Config.ARGB_8888)));
        assertTrue(activity.footprint != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_sheet_button).getVisibility());
        activity.findViewById(R.id.data_sheet_button).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().endsWith("ERJ2G.pdf"));

        // A search that matches nothing leaves both lists empty.
        EditText search = activity.findViewById(R.id.symbol_search_box);
        search.setText("no such part");
        settle();
        assertEquals(0, activity.libraryNames.length);
        search.setText("capacitor");
        settle();
        assertEquals(Arrays.asList("Capacitor_SMD"), Arrays.asList(activity.libraryNames));
        tap(activity.libraryList.getChildAt(0));
        settle();
        tap(activity.symbolList.getChildAt(0));
        settle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.data_sheet_button).getVisibility());
        activity.findViewById(R.id.ok_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Capacitor_SMD:C_0805_2012Metric", shadow.getResultIntent().getStringExtra("SymbolName"));
        assertEquals(Arrays.asList("R1"), shadow.getResultIntent().getStringArrayListExtra("ReferenceDesignator"));
    }
}
