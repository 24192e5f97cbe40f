package app.circuit.editor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PointF;

import app.circuit.parts.ElementInterface;
import app.circuit.view.CircuitView;
import circuit.element.ScopeElement;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CircuitEditorTest {
    FullscreenActivity activity;
    CircuitEditor editor;
    CircuitView view;

    @Before
    public void setUp() {
        // As Android would: the service runs, so that the main screen binds to it.
        Application app = RuntimeEnvironment.getApplication();
        SimulatorService service = Robolectric.buildService(SimulatorService.class).create().get();
        Intent intent = new Intent(app, SimulatorService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, SimulatorService.class), service.onBind(intent));
        activity = Robolectric.setupActivity(FullscreenActivity.class);
        editor = activity.editor;
        view = activity.circuitView;
    }

    /** What a tap on empty space does with the part chosen in the palette. */
    ElementInterface place(ElementInterface paletteItem, float x, float y) {
        view.touchPoint = new PointF(x, y);
        editor.saveParts(Collections.singletonList(paletteItem));
        editor.setRunning(true);
        editor.saveNets(new ArrayList<Set<Pin>>());
        view.duplicateSelection();
        return editor.getSelectedParts().iterator().next();
    }

    /** What a tap on one pin, then on another, does. */
    void wire(Pin from, Pin to) {
        editor.selectPin(from);
        editor.pushUndo();
        editor.getCircuit().addConnectionSet(Arrays.asList(to, from));
        editor.selectPin(null);
    }

    Set<String> labels() {
        return new TreeSet<>(editor.getCircuit().getPartMap(editor.getPageIndex()).keySet());
    }

    /** Job: place, wire, move, delete, undo, redo, copy and paste on a page. */
    @Test
    public void editsAPage() {
        ElementInterface resistor = SimulatorService.elementPrototypes[1];
        ElementInterface r1 = place(resistor, 400, 400);
        ElementInterface r2 = place(resistor, 800, 400);
        assertEquals("[R1, R2]", labels().toString());

        wire(new Pin(r1, 2), new Pin(r2, 1));
        Set<Pin> net = new HashSet<>(Arrays.asList(new Pin(r1, 2), new Pin(r2, 1)));
        assertEquals(Collections.singletonList(net), editor.getNetList());

        editor.pushUndo();
        ElementInterface moved = editor.findPart("R2");
        PointF from = moved.getPosition();
        moved.translate(from.x + 40, from.y);
        moved.updateShape();
        editor.replacePart(moved, moved);

        editor.clearSelection();
        editor.selectPart(moved);
        view.updateConnections();
        assertEquals("[R1]", labels().toString());
        assertEquals(Collections.singleton(new Pin(r1, 2)), editor.getNetList().get(0));

        view.undo();
        assertEquals(new PointF(from.x + 40, from.y), editor.findPart("R2").getPosition());
        assertEquals(Collections.singletonList(net), editor.getNetList());
        view.undo();
        assertEquals(from, editor.findPart("R2").getPosition());
        view.redo();
        view.redo();
        assertNull(editor.findPart("R2"));

        // Copy R1, then paste it: the copy gets the next free designator.
        editor.clearSelection();
        editor.selectPart(editor.findPart("R1"));
        view.setOnTouchNearestTouchedPart(editor.findPart("R1"));
        view.alignSelection();
        view.touchPoint = new PointF(400, 800);
        view.duplicateSelection();
        assertEquals("[R1, R3]", labels().toString());
    }

    /** Two wired resistors on the page, both selected. */
    void twoWiredResistorsSelected() {
        ElementInterface r1 = place(SimulatorService.elementPrototypes[1], 400, 400);
        ElementInterface r2 = place(SimulatorService.elementPrototypes[1], 800, 400);
        wire(new Pin(r1, 2), new Pin(r2, 1));
        editor.clearSelection();
        editor.selectPart(editor.findPart("R1"));
        editor.selectPart(editor.findPart("R2"));
        view.setOnTouchNearestTouchedPart(editor.findPart("R1"));
    }

    Set<Pin> pins(String... pins) {
        Set<Pin> net = new HashSet<>();
        for (String pin : pins)
            net.add(new Pin(editor.findPart(pin.substring(0, 2)), Integer.parseInt(pin.substring(3))));
        return net;
    }

    /** A wire between copied parts is pasted between their copies; a wire to a part left behind is not. */
    @Test
    public void pastedWiresJoinThePastedParts() {
        twoWiredResistorsSelected();
        view.alignSelection();
        view.touchPoint = new PointF(400, 800);
        view.duplicateSelection();
        assertEquals("[R1, R2, R3, R4]", labels().toString());
        // The selection is copied newest first: R2 becomes R3 and R1 becomes R4.
        assertEquals(new HashSet<>(Arrays.asList(pins("R1.2", "R2.1"), pins("R4.2", "R3.1"))),
                new HashSet<>(editor.getNetList()));
    }

    /** Cut takes the parts and their pins away; pasting them back keeps their designators once. */
    @Test
    public void cutAndPaste() {
        twoWiredResistorsSelected();
        editor.deselectPart(editor.findPart("R1"));
        view.setOnTouchNearestTouchedPart(editor.findPart("R2"));
        view.commitMove();
        assertEquals("[R1]", labels().toString());
        assertEquals(Collections.singletonList(pins("R1.2")), editor.getNetList());

        view.touchPoint = new PointF(400, 800);
        view.duplicateSelection();
        assertEquals("[R1, R2]", labels().toString());
        view.duplicateSelection();
        assertEquals("[R1, R2, R3]", labels().toString());
    }

    /** A designator already on the page is refused. */
    @Test
    public void addPartRefusesATakenDesignator() {
        ElementInterface r1 = place(SimulatorService.elementPrototypes[1], 400, 400);
        ElementInterface twin = (ElementInterface) r1.clone();
        twin.translate(0, 0);
        editor.addPart(twin);
        assertEquals(new PointF(r1.getPosition().x, r1.getPosition().y), editor.findPart("R1").getPosition());
        assertEquals(1, labels().size());
    }

    /** A new edit after an undo drops the redo history; undo and redo with empty stacks change nothing. */
    @Test
    public void aNewEditDropsTheRedoHistory() {
        view.undo();
        assertEquals(0, labels().size());
        place(SimulatorService.elementPrototypes[1], 400, 400);
        view.undo();
        assertEquals(0, labels().size());
        place(SimulatorService.elementPrototypes[6], 400, 400);
        view.redo();
        assertEquals(1, labels().size());
        assertTrue(editor.redoStack.isEmpty());
    }

    /** Pages: past the last page is the first; nextPage stops at the last page. */
    @Test
    public void pages() {
        editor.getCircuit().addEmptyLayer();
        editor.setPage(1);
        assertEquals(1, editor.getPageIndex());
        editor.nextPage();
        assertEquals(1, editor.getPageIndex());
        place(SimulatorService.elementPrototypes[1], 400, 400);
        assertEquals(Collections.singleton("R1"), editor.getCircuit().getPartMap(1).keySet());
        editor.setPage(2);
        assertEquals(0, editor.getPageIndex());
        assertTrue(editor.getCircuit().getPartMap(0).isEmpty());
    }

    /** A part shown on a scope channel gives the channel up when deleted and takes it back on undo. */
    @Test
    public void scopeChannelFollowsItsPart() {
        ElementInterface probed = (ElementInterface) SimulatorService.elementPrototypes[1].clone();
        probed.setStringProperty(ScopeElement.scopeChannel, "2 y");
        place(probed, 400, 400);
        assertSame(editor.findPart("R1").getModel(), activity.scopeView.getChannels()[1].meter);

        view.updateConnections();
        assertNull(activity.scopeView.getChannels()[1]);
        view.undo();
        assertSame(editor.findPart("R1").getModel(), activity.scopeView.getChannels()[1].meter);
    }
}
