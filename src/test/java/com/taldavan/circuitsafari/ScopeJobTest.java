/*
 * Tests the oscilloscope from the user's side on a landscape 800x480 screen. Each test loads a
 * circuit into the main screen and plays it with the built-in engine. It then taps parts or wires
 * and the Scope button to bind them to channels. Later steps read the channel slots, the scope
 * element attributes and the run's history buffers to see what the controls, touch gestures,
 * settings screen and menu changed. The helpers at the end turn world points, list texts and
 * finger spans into touch events, and idle the main looper so posted work runs before the next
 * assertion.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

import app.circuit.editor.CircuitEditor;
import app.circuit.editor.CircuitParser;
import app.circuit.element.MeterElement;
import app.circuit.parts.ElementInterface;
import app.circuit.view.CircuitView;
import app.circuit.view.ChannelControlPanel;
import app.circuit.view.KnobModes;
import app.circuit.view.SingleChoiceAdapter;
import app.expr.NumberLiteral;
import app.tasks.TextUtil;
import app.circuit.view.RingBuffer;
import app.circuit.view.SimulationRun;
import circuit.element.ScopeElement;

import static app.automaton.CircuitSolverTest.net;
import static com.taldavan.circuitsafari.UserActions.settle;
import static com.taldavan.circuitsafari.UserActions.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The oscilloscope job from the start: probes, channel controls, gestures, display modes, settings and the pro-version gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScopeJobTest {
    /**
     * Assigned by playDivider or by the test itself; the touch helpers below read its views, so
     * every test must set it first.
     */
    private FullscreenActivity activity;

    /** The voltage divider example, played with the built-in engine until its first run ended. */
    private SimulatorService playDivider() {
        activity = RunJobTest.openDividerExample();
        SimulatorService service = activity.simulatorService;
        // Forces the built-in engine through the netlist options before play, as the run job test
        // does.
        service.circuit.netlist.options.put("IMPLEMENTATION", "TALDAVAN");
        EditJobTest.toolbarButton(activity.playButton);
        // Returns only after one run has logged its end, so the scope bindings made afterwards are
        // filled by later runs.
        RunJobTest.runUntil(activity.simulatorService, () -> String.join("\n", service.logger.lines).contains("End of successful simulation"));
        return service;
    }

    @Test
    public void probesAPartAndANetAndShowsTheirTraces() {
        SimulatorService service = playDivider();
        CircuitEditor editor = activity.editor;
        KnobModes scope = activity.scopeView;

        // R2 selected, then Scope: its current goes on channel 1 and the scope shows.
        tapWorld(centre(editor.findPart("R2")));
        EditJobTest.toolbarButton(activity.scopeButton);
        assertEquals(View.VISIBLE, scope.getVisibility());
        // Channel numbers on the scope element count from 1 while getChannels() counts from 0, so
        // channel 1 sits at index 0.
        assertEquals(1, ((ScopeElement) editor.findPart("R2").getNode()).channelNumber);
        MeterElement current = scope.getChannels()[0].meter;
        // For a part, the channel's meter is the part's own model object, as assertSame shows, not
        // a separate element.
        assertSame(editor.findPart("R2").getModel(), current);
        assertTrue(activity.scopeButton.highlighted);

        // The wire between R1 and R2 selected, then Scope: the net's voltage goes on channel 2.
        activity.onBackPressed();
        // Back hides the scope again so the circuit underneath can be tapped.
        assertEquals(View.INVISIBLE, scope.getVisibility());
        // Outline list 1 holds the drawn segments of net 1; tapping the midpoint of its first
        // segment selects that net, hence selected index 1.
        List<PointF> wire = editor.cache.outlines.get(1).get(0);
        tapWorld(new PointF((wire.get(0).x + wire.get(1).x) / 2, (wire.get(0).y + wire.get(1).y) / 2));
        assertEquals(Integer.valueOf(1), editor.getSelectedIndex());
        EditJobTest.toolbarButton(activity.scopeButton);
        MeterElement voltage = scope.getChannels()[1].meter;
        assertNotNull(voltage);
        // The run's binding at index 1 holds the same meter the scope shows, so the run samples
        // exactly what channel 2 draws.
        assertSame(voltage, service.currentRun.bindings[1].getElement());

        // The net's channel takes a scale from its list (2 V over the 8 divisions) and an offset
        // from a quarter turn of the knob, as a part's channel does.
        assertEquals(1, activity.panel.channelIndex);
        // Picking 2 V as full scale over 8 divisions gives 2 / 8 = 0.25 V per division.
        pick(activity.panel.rootView.findViewById(R.id.channel_course_recycler_view), TextUtil.formatSi(2, 4, "V"));
        assertEquals(0.25, voltage.getScopeElement().rangeValue.numericValue, 1e-12);
        pick(activity.panel.recyclerView, "Offset");
        View knob = activity.panel.knob;
        long now = SystemClock.uptimeMillis();
        float cx = knob.getWidth() / 2f, cy = knob.getHeight() / 2f;
        // The finger goes down 40 px right of the knob centre and moves to 40 px below it, a
        // quarter turn clockwise on screen. The assertion expects 2 * 90 / 300 = 0.6 for that
        // turn.
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx + 40, cy, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, cx, cy + 40, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, cx, cy + 40, 0));
        assertEquals(2 * 90 / 300.0, voltage.getScopeElement().offsetValue.numericValue, 1e-3);

        // The next runs fill both traces, in buffers of the size the oscilloscope settings give.
        RunJobTest.runUntil(activity.simulatorService, () -> last(service.currentRun.getHistoryFor(voltage)) != 0);
        assertEquals(SimulationRun.MAX_BUFFER_SIZE, service.currentRun.getHistoryFor(voltage).capacity);
        // 3.19728 V is 10 * 4.7 / 14.7, the divider's middle node.
        assertEquals(3.19728, last(service.currentRun.getHistoryFor(voltage)), 1e-4);
        RunJobTest.runUntil(activity.simulatorService, () -> last(service.currentRun.getHistoryFor(current)) != 0);
        // The current is compared by magnitude so its sign does not matter: 10 V across 14.7 kΩ in
        // series is about 0.68 mA.
        assertEquals(10 / 14.7e3, Math.abs(last(service.currentRun.getHistoryFor(current))), 1e-9);

        // Scope again on the selected net takes it off its channel.
        EditJobTest.toolbarButton(activity.scopeButton);
        // Scope with the net still selected toggles it off, and both the scope's channel slot and
        // the run's binding go back to null.
        assertNull(scope.getChannels()[1]);
        assertNull(service.currentRun.bindings[1]);
    }

    @Test
    public void channelControlsAndGesturesChangeTheScope() {
        playDivider();
        tapWorld(centre(activity.editor.findPart("R2")));
        EditJobTest.toolbarButton(activity.scopeButton);
        KnobModes scope = activity.scopeView;
        ChannelControlPanel panel = activity.panel;
        // After R2 was probed, the panel works on channel index 0, the channel R2 took.
        assertEquals(0, panel.channelIndex);

        // Scale: 5 A over the 8 divisions is 0.625 A per division for R2's trace.
        pick(panel.rootView.findViewById(R.id.channel_course_recycler_view), TextUtil.formatSi(5, 4, "A"));
        assertEquals(0.625, ((ScopeElement) activity.editor.findPart("R2").getNode()).rangeValue.numericValue, 1e-12);
        // Offset, then Position, chosen in the list of controls.
        RecyclerView values = panel.rootView.findViewById(R.id.channel_course_recycler_view);
        pick(panel.recyclerView, "Offset");
        // With Offset chosen, the value list holds offsets. The row two past its middle is picked,
        // and the stored offset must format back to the same text.
        SingleChoiceAdapter<?, ?> offsets = (SingleChoiceAdapter<?, ?>) values.getAdapter();
        String offset = (String) offsets.items[offsets.items.length / 2 + 2];
        pick(values, offset);
        assertEquals(offset, TextUtil.formatSi(((ScopeElement) activity.editor.findPart("R2").getNode())
                .offsetValue.numericValue, 4, "A"));
        pick(panel.recyclerView, "Position");
        pick(values, TextUtil.formatSi(-1.25, 4, "A"));
        // Position -1.25 A at 0.625 A per division puts the trace at -1.25 / 0.625 = -2 divisions.
        assertEquals(-2, scope.getChannelPosition(0), 1e-6);
        // The box of channel 1 hides its trace; an unconnected channel only explains itself.
        ViewGroup boxes = (ViewGroup) ((ViewGroup) activity.sidePanel).getChildAt(0);
        boxes.getChildAt(0).performClick();
        assertFalse(activity.simulatorService.settings.channelVisible[0]);
        // Box index 2 is channel 3, which has no probe; the log must explain how to set a part's
        // Scope Channel attribute to 3.
        boxes.getChildAt(2).performClick();
        assertTrue(String.join("\n", activity.simulatorService.logger.lines).contains("\"Scope Channel\" attribute to 3"));

        // A tap in the strip at the bottom brings both cursors to its time.
        double unitsPerPixel = scope.getXUnitsPerPixel();
        // 10 px above the bottom edge lies in the cursor strip; the pan drag further down uses y =
        // 100 to stay out of it.
        float bottom = scope.getHeight() - 10;
        touch(0, MotionEvent.ACTION_DOWN, 200, bottom);
        touch(20, MotionEvent.ACTION_UP, 200, bottom);
        // Idles a second so any delayed tap handling on the main looper runs before the cursors
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        double tapped = scope.getCursorPosition(0);
        // The right edge shows the current time, so x = 200 lies (width - 200) pixels back: time =
        // now - (width - 200) * unitsPerPixel.
        assertEquals(scope.getOscilloscopeBuffer().getCurrentTime() - (scope.getWidth() - 200) * unitsPerPixel, tapped, 1e-12);
        assertEquals(tapped, scope.getCursorPosition(1), 0);
        // Dragging the cursor moves it by the time of the drag.
        touch(0, MotionEvent.ACTION_DOWN, 200, bottom);
        touch(20, MotionEvent.ACTION_MOVE, 300, bottom);
        touch(40, MotionEvent.ACTION_UP, 300, bottom);
        // A 100 px drag to the right moves the cursor 100 * unitsPerPixel later.
        assertEquals(tapped + 100 * unitsPerPixel, scope.getCursorPosition(0), 1e-12);
        // Dragging elsewhere pans the time axis.
        double start = scope.getXOffsetInUnits();
        touch(0, MotionEvent.ACTION_DOWN, 500, 100);
        touch(20, MotionEvent.ACTION_MOVE, 550, 100);
        touch(40, MotionEvent.ACTION_UP, 550, 100);
        // A 50 px drag right raises the x offset by 50 * unitsPerPixel.
        assertEquals(start + 50 * unitsPerPixel, scope.getXOffsetInUnits(), 1e-12);
        // Two fingers spread across to twice their distance show half the time.
        pinch(100, 200, 300);
        assertEquals(unitsPerPixel / 2, scope.getXUnitsPerPixel(), 1e-12);
    }

    @Test
    public void settingsScreenAndMenuChooseTheDisplay() throws Exception {
        AndroidRuntime.provideServices();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        settle();
        // The voltage divider example with a 1 kHz sine of 1 V for its source, played 10 ms at a time.
        ZipInputStream zip = new ZipInputStream(activity.getAssets().open("examples/Voltage divider.lcs"));
        zip.getNextEntry();
        // Swaps the DC source for an independent SIN source of 1 kHz, amplitude 1 and zero offset,
        // keeping the rest of the example.
        String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8)
                .replace("\"dcVoltageSource\"", "\"voltageSource\"").replace("<trait name=\"voltage\">10</trait>",
                        "<trait name=\"mode\">independent_source</trait><trait name=\"timeDependence\">SIN</trait>"
                        + "<trait name=\"frequency\">1k</trait><trait name=\"amplitude\">1</trait><trait name=\"dcOffset\">0</trait>");
        app.circuit.editor.CircuitState circuit = new CircuitParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        circuit.netlist.options.put("IMPLEMENTATION", "TALDAVAN");
        // A 10 ms stop with a 10 µs default step gives 1000 steps per run.
        circuit.netlist.tranCommand = new sim.state.CircuitState.TranCommand();
        circuit.netlist.tranCommand.stop = new NumberLiteral("10m", 10e-3);
        circuit.analysisOptions.defaultStep = new NumberLiteral("", 10e-6);
        activity.loadCircuit(circuit, false);
        // refreshAll and refreshView follow the load so the editor and view hold the parsed
        // circuit before play.
        circuit.refreshAll();
        activity.circuitView.refreshView();
        SimulatorService service = activity.simulatorService;
        EditJobTest.toolbarButton(activity.playButton);
        RunJobTest.runUntil(activity.simulatorService, () -> String.join("\n", service.logger.lines).contains("End of successful simulation"));
        // The middle node on channel 1, the input on channel 2.
        waitUntil(() -> activity.editor.cache.outlines.size() == 3 && !activity.editor.cache.outlines.get(1).isEmpty());
        // Net 1 is bound first and so takes channel 1, then net 0 takes channel 2. After each
        // binding, Back hides the scope and Deselect clears the selection so the next tap selects
        // only the next net.
        for (int net = 1; net >= 0; net--) {
            List<PointF> wire = activity.editor.cache.outlines.get(net).get(0);
            tapWorld(new PointF((wire.get(0).x + wire.get(1).x) / 2, (wire.get(0).y + wire.get(1).y) / 2));
            EditJobTest.toolbarButton(activity.scopeButton);
            activity.onBackPressed();
            EditJobTest.toolbarButton(activity.deselectButton);
        }
        KnobModes scope = activity.scopeView;
        // one whole run more records both
        int runs = java.util.Collections.frequency(service.logger.lines, "End of successful simulation");
        RunJobTest.runUntil(activity.simulatorService, () -> java.util.Collections.frequency(service.logger.lines, "End of successful simulation") > runs);

        // The settings screen: XY mode, a buffer of 5000 samples, an FFT of 256 points over the
        // last 5 ms.
        RunJobTest.choose(activity, "Oscilloscope settings");
        // The settings activity is built from the intent the menu item started.
        OscilloscopeSettingsActivity settings = Robolectric.buildActivity(OscilloscopeSettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("oscilloscope_mode")).setValue("xy_mode");
        ((EditTextPreference) screen.findPreference("buffer_size")).setText("5000");
        ((EditTextPreference) screen.findPreference("fft_size")).setText("256");
        ((ListPreference) screen.findPreference("fft_range")).setValue("end_of_buffer");
        ((EditTextPreference) screen.findPreference("last_seconds_to_limit_fft_range_to")).setText("5m");
        // Setting the buffer size updates the running service's sampleCount to 5000 while the
        // settings screen is still open.
        assertEquals(5000, service.sampleCount);

        // XY: the input (14.7 / 4.7 of the middle node) against the middle node, a line through the centre.
        Canvas canvas = new Canvas(Bitmap.createBitmap(scope.getWidth(), scope.getHeight(), Bitmap.Config.ARGB_8888));
        scope.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // In XY mode the scope draws a single cyan path.
        assertEquals(1, drawn.getPathPaintHistoryCount());
        assertEquals(Color.CYAN, drawn.getDrawnPathPaint(0).getColor());
        List<ShadowPath.Point> points = ((ShadowLegacyPath) Shadow.extract(drawn.getDrawnPath(0))).getPoints();
        assertTrue(points.size() > 500);
        int onLine = 0, offCentre = 0;
        // Only the last 500 points are checked. Points within 5 px of the centre column are
        // skipped because a small across makes up / across swing widely. Over 300 must remain, and
        // at least 90% of them must have up / across within 0.05 of 14.7 / 4.7 ≈ 3.128.
        for (ShadowPath.Point point : points.subList(points.size() - 500, points.size())) {
            float across = point.getX() - scope.getWidth() / 2f;
            float up = scope.getVerticalOriginInPixels() - point.getY();
            if (Math.abs(across) > 5) offCentre++;
            if (Math.abs(across) > 5 && Math.abs(up / across - 14.7 / 4.7) < 0.05) onLine++;
        }
        assertTrue(onLine + " of " + offCentre, offCentre > 300 && onLine > offCentre * 0.9);

        // FFT from the menu: the spectrum over the last 5 ms, in bins 200 Hz apart.
        RunJobTest.choose(activity, "FFT");
        scope.draw(canvas);
        // An FFT over the last 5 ms has bins 1 / 0.005 s = 200 Hz apart, which spectrum.timeStep
        // holds.
        assertEquals(200, scope.spectrum.timeStep, 1e-6);
    }

    @Test
    public void circuitOverFiftyNodesOffersTheProVersion() throws Exception {
        AndroidRuntime.provideServices();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        settle();
        // A source and 51 resistors in a chain: 52 nodes.
        StringBuilder xml = new StringBuilder("<circuit version=\"1.2\"><page>"
                + "<part name=\"dcVoltageSource\" x=\"0\" y=\"0\" orientation=\"r0\"><trait name=\"referenceDesignator\">V1</trait></part>"
                + "<part name=\"ground\" x=\"0\" y=\"200\" orientation=\"r0\"><trait name=\"referenceDesignator\">GND1</trait></part>"
                + net("V1.1", "R1.1") + net("V1.2", "GND1.1", "R51.2"));
        for (int i = 1; i <= 51; i++) {
            xml.append("<part name=\"resistor\" x=\"").append(100 * i).append("\" y=\"0\" orientation=\"r0\">"
                    + "<trait name=\"referenceDesignator\">R").append(i).append("</trait></part>");
            // Each resistor's pin 2 joins the next one's pin 1, giving 50 inner nets plus the
            // source's two nets: 52 in all.
            if (i < 51) xml.append(net("R" + i + ".2", "R" + (i + 1) + ".1"));
        }
        // Loaded as the main screen opens a circuit file.
        app.circuit.editor.CircuitState circuit = new CircuitParser().parse(new ByteArrayInputStream(
                xml.append("</page></circuit>").toString().getBytes(StandardCharsets.UTF_8)));
        activity.loadCircuit(circuit, false);
        circuit.refreshAll();
        // Idles the main looper so the net list is built before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52, activity.editor.getNetList().size());

        // The free version: the scope stays locked, and the store is asked for the pro version,
        // which it cannot sell here (no store on this device).
        tapWorld(centre(activity.editor.findPart("R7")));
        EditJobTest.toolbarButton(activity.scopeButton);
        // The scope stays hidden, channel slot 0 stays empty and R7 keeps channel 0, so the locked
        // path binds nothing.
        assertEquals(View.INVISIBLE, activity.scopeView.getVisibility());
        assertNull(activity.scopeView.getChannels()[0]);
        assertEquals(0, ((ScopeElement) activity.editor.findPart("R7").getNode()).channelNumber);
        assertNotNull(activity.billingClient);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Billing error"));

        // Bought: the scope opens.
        activity.proVersion = true;
        EditJobTest.toolbarButton(activity.scopeButton);
        assertEquals(View.VISIBLE, activity.scopeView.getVisibility());
        assertEquals(1, ((ScopeElement) activity.editor.findPart("R7").getNode()).channelNumber);
    }

    /** Taps the row of the list that shows the text. */
    private void pick(RecyclerView list, String text) {
        // The row index comes from the adapter's items, so text must equal an item exactly, as
        // formatSi formats it.
        SingleChoiceAdapter<?, ?> adapter = (SingleChoiceAdapter<?, ?>) list.getAdapter();
        int row = java.util.Arrays.asList(adapter.items).indexOf(text);
        assertTrue(text, row >= 0);
        // Scrolling, then an explicit measure and layout at 400 x 800, makes the row's view holder
        // exist; findViewHolderForAdapterPosition returns null for rows not laid out.
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Idles so the click's posted effects land before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(long time, int action, float x, float y) {
        // Down time and event time both start from the current uptime, with time added to the
        // event time to order events within a gesture.
        long start = SystemClock.uptimeMillis();
        activity.scopeView.dispatchTouchEvent(MotionEvent.obtain(start, start + time, action, x, y, 0));
    }

    /** Two fingers on a line across the scope, from the first distance apart to the second. */
    private void pinch(float from, float to, float y) {
        // The first finger goes down alone through touch. Three two-pointer events follow, centred
        // on x = 400: the second finger down at the starting span, a move at the same span, and a
        // move to the end span.
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        float centre = 400;
        float[] spans = {from, from, to};
        // The pointer index shifted into the action marks pointer 1 as the finger going down.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        touch(0, MotionEvent.ACTION_DOWN, centre - from / 2, y);
        for (int k = 0; k < 3; k++) {
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = centre + (i == 0 ? -spans[k] / 2 : spans[k] / 2);
                coords[i].y = y;
            }
            activity.scopeView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * k + 10, actions[k], 2,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Gives the newest sample, or 0 for an empty buffer, which is why the waits above treat 0 as
     * not yet filled.
     */
    private static double last(RingBuffer history) {
        return history.size() == 0 ? 0 : history.get(history.size() - 1);
    }

    private static PointF centre(ElementInterface part) {
        // The centre of the part's bounds lands the tap on the part itself rather than near a
        // neighbour.
        return new PointF(part.getBounds().centerX(), part.getBounds().centerY());
    }

    private void tapWorld(PointF world) {
        CircuitView view = activity.circuitView;
        // World to screen: add the view's translation, then multiply by its scale, so x = 100 with
        // translation 20 at scale 2 lands at 240 px.
        float x = (world.x + view.getTranslationX()) * view.getScale();
        float y = (world.y + view.getTranslationY()) * view.getScale();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Idles a second so the tap's selection handling finishes before the caller presses a
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

}
