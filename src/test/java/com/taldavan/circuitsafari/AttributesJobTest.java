package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.circuit.parts.ElementInterface;
import app.circuit.view.ParameterRow;
import circuit.element.ModelAttribute;
import circuit.element.SpiceSimulation;

import static com.taldavan.circuitsafari.UserActions.answer;
import static com.taldavan.circuitsafari.UserActions.doubleTap;
import static com.taldavan.circuitsafari.UserActions.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The attributes job from the start: the property panel of a part, its knob, the value dialog, and
 * the footprint and model screens started from the panel, whose results come back to the part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AttributesJobTest {
    private FullscreenActivity activity;

    @Test
    public void editsAResistorAndAModelFromThePropertyPanel() {
        AndroidRuntime.provideServices();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        settle();
        // A resistor from the palette; a double tap on it opens its property panel.
        place(1, 200, 150);
        touch(200, 150, 2);
        assertEquals(View.VISIBLE, activity.propertiesPanel.getVisibility());

        // A tap on the Resistance row puts it on the knob; a quarter turn raises 10k by 10^(90/300).
        UserActions.tap(row("Resistance").row);
        View knob = row("Resistance").knob;
        long now = SystemClock.uptimeMillis();
        float cx = knob.getWidth() / 2f, cy = knob.getHeight() / 2f;
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx + 40, cy, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, cx, cy + 40, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, cx, cy + 40, 0));
        assertEquals("20K", value("R1", "Resistance"));

        // A tap on the knob opens the value dialog: empty and malformed values are refused.
        UserActions.tap(knob);
        answer("");
        assertEquals("Resistance: expression expected", ShadowToast.getTextOfLatestToast());
        answer("2k)");
        assertEquals("Resistance: Extra characters after expression", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        answer("2k");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("2K", value("R1", "Resistance"));
        assertEquals("2 kΩ", row("Resistance").valueText.getText().toString());

        // The Footprint row opens the footprint picker; its choice comes back to the resistor.
        doubleTap(row("Footprint").row);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(SymbolPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("IsFootprint", false));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtras(picker).putExtra("SymbolName", "Resistor_SMD:R_0805_2012Metric"));
        assertEquals("Resistor_SMD:R_0805_2012Metric", part("R1").getNode().getFootprint());

        // A text label made a .model directive; its attribute names open the model attributes screen.
        touch(600, 400, 1); // closes the panel
        place(0, 400, 300);
        touch(400, 300, 2);
        doubleTap(row("IsSpiceDirective").row);
        answer("true");
        doubleTap(row("Directive").row);
        answer(".model");
        doubleTap(row("AttributeNames").row);
        Intent attributes = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditModelAttributesActivity.class.getName(), attributes.getComponent().getClassName());
        ArrayList<ModelAttribute> list = attributes.getParcelableArrayListExtra("ModelAttributes");
        for (ModelAttribute attribute : list) if (attribute.name.equals("IS")) attribute.value = "2e-14";
        shadowOf(activity).receiveResult(attributes, Activity.RESULT_OK,
                new Intent().putExtras(attributes).putParcelableArrayListExtra("ModelAttributes", list));
        assertEquals("2E-14", ((SpiceSimulation) part("TEXT1").getNode()).getParameterMap().get("IS").text);
        assertEquals("IS", row("AttributeNames").valueText.getText().toString());

        // The Duplicate button copies the selected resistor, value and footprint with it.
        touch(200, 150, 1); // closes the panel
        touch(200, 150, 1);
        UserActions.tap(activity.duplicateButton.imageView);
        assertEquals(3, activity.editor.getPagePartValues().size());
        assertEquals("2K", value("R2", "Resistance"));
        assertEquals("Resistor_SMD:R_0805_2012Metric", part("R2").getNode().getFootprint());
    }

    @Test
    public void subcircuitFromAFileTakesThePinsOfItsSubckt() throws Exception {
        AndroidRuntime.provideServices();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        settle();
        activity.saveStream(new java.io.ByteArrayInputStream(("my divider\n.subckt MYDIV top mid bot\n"
                + "R1 top mid 1k\nR2 mid bot 1k\n.ends MYDIV\n").getBytes("UTF-8")), "mydiv.cir");
        // A subcircuit from the palette, pointed at the file and its .subckt in the property panel.
        place(9, 200, 150);
        touch(200, 150, 2);
        doubleTap(row("File").row);
        answer("mydiv.cir");
        doubleTap(row("ModelName").row);
        answer("MYDIV");
        assertEquals(3, part("U1").getPins().size());
    }

    @Test
    public void integerKnobTurnsUnderASlowDrag() {
        AndroidRuntime.provideServices();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        settle();
        // A two-input gate: a quarter turn of its Number of Inputs knob in 5 degree moves adds inputs.
        int gate = 0;
        while (!(SimulatorService.elementPrototypes[gate] instanceof app.circuit.parts.Gate)
                || ((circuit.element.LogicGate) SimulatorService.elementPrototypes[gate].getNode()).numberOfInputs != 2) gate++;
        RecyclerView palette = activity.findViewById(R.id.parts_recycler_view);
        palette.scrollToPosition(gate);
        settle();
        place(gate, 200, 150);
        touch(200, 150, 2);
        ElementInterface part = activity.editor.getPagePartValues().iterator().next();
        assertEquals("2", value(part.getLabel(), "NumberOfInputs"));
        UserActions.tap(row("NumberOfInputs").row);
        View knob = row("NumberOfInputs").knob;
        long now = SystemClock.uptimeMillis();
        float cx = knob.getWidth() / 2f, cy = knob.getHeight() / 2f;
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx + 40, cy, 0));
        for (int degrees = 5; degrees <= 90; degrees += 5)
            knob.dispatchTouchEvent(MotionEvent.obtain(now, now + degrees, MotionEvent.ACTION_MOVE,
                    cx + 40 * (float) Math.cos(Math.toRadians(degrees)), cy + 40 * (float) Math.sin(Math.toRadians(degrees)), 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, cx, cy + 40, 0));
        assertTrue(Integer.parseInt(value(part.getLabel(), "NumberOfInputs")) > 2);
    }

    private ElementInterface part(String label) {
        return activity.editor.findPart(label);
    }

    private String value(String label, String key) {
        return part(label).getNode().findProperty(key).readText(part(label).getNode());
    }

    private ParameterRow row(String key) {
        for (ParameterRow row : activity.parameterRows) {
            if (row.param.key.equals(key)) {
                return row;
            }
        }
        throw new AssertionError(key);
    }

    /** Picks a palette cell, places its part with a tap, and taps empty space to deselect it. */
    private void place(int cell, float x, float y) {
        RecyclerView palette = activity.findViewById(R.id.parts_recycler_view);
        palette.findViewHolderForAdapterPosition(cell).itemView.performClick();
        touch(x, y, 1);
        touch(700, 50, 1);
    }

    private void touch(float x, float y, int taps) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            activity.circuitView.dispatchTouchEvent(MotionEvent.obtain(now, now + 80 * i, MotionEvent.ACTION_DOWN, x, y, 0));
            activity.circuitView.dispatchTouchEvent(MotionEvent.obtain(now, now + 80 * i + 20, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
