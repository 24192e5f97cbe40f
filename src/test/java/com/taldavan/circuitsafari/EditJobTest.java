package com.taldavan.circuitsafari;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.circuit.editor.CircuitEditor;
import app.circuit.parts.ElementInterface;
import app.circuit.view.CircuitView;

import static com.taldavan.circuitsafari.UserActions.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The edit job from the start, as a user does it with taps: place parts from the palette, wire them,
 * select, rubber-band, move, rotate, delete, copy and paste, undo and redo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EditJobTest {
    private FullscreenActivity activity;

    @Test
    public void editsASchematicWithTaps() {
        AndroidRuntime.provideServices();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        idle();
        CircuitEditor editor = activity.editor;

        // Two resistors (palette cell 1), each placed by a tap on the schematic; the placed part is
        // selected, and a tap on empty space brings the palette back.
        pickPart(1);
        tap(200, 150);
        assertEquals(View.VISIBLE, activity.selectionToolbar.getVisibility());
        tap(300, 300);
        pickPart(1);
        tap(400, 150);
        tap(300, 300);
        List<ElementInterface> parts = new ArrayList<>(editor.getPagePartValues());
        assertEquals(2, parts.size());
        ElementInterface r1 = editor.findPart("R1");
        ElementInterface r2 = editor.findPart("R2");

        // A wire from the right pin of R1 to the left pin of R2.
        tapWorld(r1.getPins().get(1));
        tapWorld(r2.getPins().get(0));
        assertEquals(1, editor.getNetList().size());

        // A tap on the wire selects it; "Cut wire" from a long press removes it; Undo brings it back.
        PointF pin = r1.getPins().get(1);
        UserActions.waitUntil(() -> !editor.cache.outlines.isEmpty()); // the router draws the wire
        tapWorld(new PointF((pin.x + r2.getPins().get(0).x) / 2, pin.y));
        assertEquals(Integer.valueOf(0), editor.getSelectedIndex());
        longPress(300, 300);
        chooseFromMenu("Cut wire");
        assertEquals(0, editor.getNetList().size());
        toolbarButton(activity.undoButton);
        assertEquals(1, editor.getNetList().size());

        // A tap on a part selects it; the Deselect button forgets it.
        tapWorld(centre(r1));
        assertEquals(1, editor.getSelectedPartCopies().size());
        toolbarButton(activity.deselectButton);
        assertEquals(0, editor.getSelectedPartCopies().size());

        // Rubber band: long press on empty space, "Select region", then a drag over both parts.
        longPress(300, 300);
        chooseFromMenu("Select region");
        drag(screen(new PointF(r1.getBounds().left - 20, r1.getBounds().top - 20)),
                screen(new PointF(r2.getBounds().right + 20, r2.getBounds().bottom + 20)));
        assertEquals(2, editor.getSelectedPartCopies().size());

        // Dragging a selected part moves the selection on the grid.
        PointF before = new PointF(r1.getPosition().x, r1.getPosition().y);
        PointF from = screen(centre(r1));
        drag(from, new PointF(from.x, from.y + 100 * activity.circuitView.getScale()));
        assertEquals(before.y + 25, editor.findPart("R1").getPosition().y, 0.01);
        assertEquals(before.x, editor.findPart("R1").getPosition().x, 0.01);

        // Rotate turns both: a horizontal resistor becomes vertical.
        toolbarButton(activity.rotateButton);
        RectF bounds = editor.findPart("R1").getBounds();
        assertTrue(bounds.height() > bounds.width());

        // Flip (top-bottom) from the context menu of a two-finger tap: the pins change places.
        PointF pin1 = editor.findPart("R1").getPins().get(0);
        twoFingerTap(screen(centre(editor.findPart("R1"))));
        chooseFromMenu("Flip");
        assertEquals(pin1.y, editor.findPart("R1").getPins().get(1).y, 0.01);

        // Copy, then paste at a long press on empty space: four resistors.
        twoFingerTap(screen(centre(editor.findPart("R1"))));
        chooseFromMenu("Copy");
        longPress(100, 350);
        chooseFromMenu("Paste");
        assertEquals(4, editor.getPagePartValues().size());

        // Delete the pasted (selected) pair.
        twoFingerTap(screen(centre(editor.getSelectedPartCopies().iterator().next())));
        chooseFromMenu("Delete");
        assertEquals(2, editor.getPagePartValues().size());

        // Undo brings the pair back, redo deletes it again.
        toolbarButton(activity.undoButton);
        assertEquals(4, editor.getPagePartValues().size());
        toolbarButton(activity.redoButton);
        assertEquals(2, editor.getPagePartValues().size());

        // Select the two left with a tap on each, cut them, and paste them back.
        tapWorld(centre(editor.findPart("R1")));
        tapWorld(centre(editor.findPart("R2")));
        assertEquals(2, editor.getSelectedPartCopies().size());
        twoFingerTap(screen(centre(editor.findPart("R1"))));
        chooseFromMenu("Cut");
        assertEquals(0, editor.getPagePartValues().size());
        longPress(300, 200);
        chooseFromMenu("Paste");
        assertEquals(2, editor.getPagePartValues().size());

        // The new circuit is in no file yet: Save asks for a name, then stores it under that name.
        toolbarButton(activity.saveButton);
        answer("pair");
        UserActions.settle();
        assertEquals("pair.lcs", activity.simulatorService.loadFileName);
        assertTrue(activity.simulatorService.logger.lines.contains("pair.lcs written successfully (2)"));

        // A second text label (palette cell 0) and a second ground (cell 6) take the next numbers.
        toolbarButton(activity.deselectButton);
        for (int cell : new int[] {0, 0, 6, 6}) {
            pickPart(cell);
            tap(100 + 100 * editor.getPagePartValues().size(), 400);
            toolbarButton(activity.deselectButton);
        }
        assertEquals(6, editor.getPagePartValues().size());
    }

    /** Mirror, zoom, pan, find a part by its label, go to a page, the front panel and back, and a switch worked in a run. */
    @Test
    public void zoomsPansFindsAndShowsTheFrontPanel() {
        AndroidRuntime.provideServices();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        idle();
        CircuitView view = activity.circuitView;
        int sw = 0;
        while (!(SimulatorService.elementPrototypes[sw] instanceof app.circuit.parts.SwitchSymbol)) sw++;
        pickPart(sw); // a switch, which the front panel shows
        tap(200, 150);
        tap(300, 300);
        ElementInterface s1 = activity.editor.getPagePartValues().iterator().next();
        assertTrue(s1.isEmissive());

        // Mirror (left-right) from the context menu: the switch's pins change sides.
        PointF left = s1.getPins().get(0);
        tapWorld(centre(s1));
        twoFingerTap(screen(centre(s1)));
        chooseFromMenu("Mirror");
        s1 = activity.editor.getPagePartValues().iterator().next();
        assertEquals(left.x, s1.getPins().get(1).x, 0.01);
        assertEquals(left.y, s1.getPins().get(1).y, 0.01);

        // One wheel notch up zooms in by e^0.1 about the pointer; a drag on empty space pans.
        float scale = view.getScale();
        PointF world = CircuitView.screenToWorld(view, 400, 300);
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = 400;
        coords[0].y = 300;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, 1);
        view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        assertEquals(scale * Math.exp(0.1), view.getScale(), 1e-4);
        assertEquals(world.x, CircuitView.screenToWorld(view, 400, 300).x, 1e-3);
        float translation = view.getTranslationX();
        drag(new PointF(600, 400), new PointF(500, 400));
        assertEquals(translation - 100 / view.getScale(), view.getTranslationX(), 1);

        // Find part: a label not on the circuit is refused; the switch's label in lower case brings it to the middle.
        RunJobTest.choose(activity, "Find part");
        answer("X9");
        assertEquals("Part not found", lastMessage());
        RunJobTest.choose(activity, "Find part");
        answer(s1.getLabel().toLowerCase());
        // the part's position is in grid units of 4
        PointF middle = screen(new PointF(s1.getPosition().x * 4, s1.getPosition().y * 4));
        assertEquals(display().widthPixels / 2f, middle.x, 1);

        // Go to page: one past the last is refused; the last is shown; then back to the first.
        int pages = activity.editor.getPageCount();
        RunJobTest.choose(activity, "Go to page");
        answer(String.valueOf(pages + 1));
        assertEquals("Page number out of range", lastMessage());
        RunJobTest.choose(activity, "Go to page");
        answer(String.valueOf(pages));
        assertEquals(pages - 1, activity.editor.getPageIndex());
        RunJobTest.choose(activity, "Go to page");
        answer("1");
        assertEquals(0, activity.editor.getPageIndex());

        // A swipe to the right on the first page opens the front panel; one to the left on it goes back.
        fling(activity.circuitView, 100, 500);
        assertEquals(View.VISIBLE, activity.secondaryCanvas.getVisibility());
        assertEquals(View.INVISIBLE, activity.primaryCanvas.getVisibility());
        fling(activity.secondaryView, 500, 100);
        assertEquals(View.VISIBLE, activity.primaryCanvas.getVisibility());

        // While the circuit runs, a tap on the switch works it instead of selecting it, and a
        // circular drag from a potentiometer turns its knob.
        pickPart(6);
        tap(200, 350);
        tap(300, 300);
        int knob = 0;
        while (!(SimulatorService.elementPrototypes[knob] instanceof app.circuit.parts.Potentiometer)) knob++;
        pickPart(knob);
        tap(500, 150);
        tap(300, 300);
        ElementInterface pot = activity.editor.findPart("R1");
        activity.simulatorService.circuit.netlist.options.put("IMPLEMENTATION", "TALDAVAN");
        toolbarButton(activity.playButton);
        assertTrue(activity.simulatorService.isPlaying());
        s1 = activity.editor.findPart(s1.getLabel());
        boolean closed = ((circuit.element.SwitchElement) s1.getNode()).switchedState.enabled;
        tapWorld(centre(s1));
        s1 = activity.editor.findPart(s1.getLabel());
        assertEquals(!closed, ((circuit.element.SwitchElement) s1.getNode()).switchedState.enabled);
        assertTrue(activity.editor.getSelectedPartCopies().isEmpty());
        double wiper = ((circuit.element.PotentiometerModel) pot.getNode()).wiperPosition.numericValue;
        PointF at = screen(centre(pot));
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        for (int degrees = 0; degrees <= 90; degrees += 10)
            touch(MotionEvent.obtain(now, now + 20 + degrees, MotionEvent.ACTION_MOVE,
                    at.x + 80 * (float) Math.cos(Math.toRadians(degrees)), at.y + 80 * (float) Math.sin(Math.toRadians(degrees)), 0));
        touch(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, at.x, at.y + 80, 0));
        idle();
        assertEquals(wiper + 30, ((circuit.element.PotentiometerModel) activity.editor.findPart("R1").getNode()).wiperPosition.numericValue, 5);
    }


    /** The last message shown (toasts are spaced in time; the log keeps every one). */
    private String lastMessage() {
        List<String> lines = activity.simulatorService.logger.lines;
        return lines.get(lines.size() - 1);
    }

    private android.util.DisplayMetrics display() {
        return activity.getResources().getDisplayMetrics();
    }

    private void fling(View target, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 240, 0));
        for (int step = 1; step <= 5; step++)
            target.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * step, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, 240, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 240, 0));
        idle();
    }

    private void pickPart(int index) {
        assertEquals(View.VISIBLE, activity.partsPalette.getVisibility());
        RecyclerView palette = activity.findViewById(R.id.parts_recycler_view);
        palette.scrollToPosition(index);
        idle();
        palette.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    static void toolbarButton(FullscreenActivity.ToolbarItem item) {
        View button = item.imageView;
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private void chooseFromMenu(String title) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static PointF centre(ElementInterface part) {
        return new PointF(part.getBounds().centerX(), part.getBounds().centerY());
    }

    private PointF screen(PointF world) {
        CircuitView view = activity.circuitView;
        return new PointF((world.x + view.getTranslationX()) * view.getScale(),
                (world.y + view.getTranslationY()) * view.getScale());
    }

    private void tapWorld(PointF world) {
        PointF point = screen(world);
        tap(point.x, point.y);
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        touch(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void longPress(float x, float y) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void drag(PointF from, PointF to) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        for (int step = 1; step <= 10; step++) {
            touch(MotionEvent.obtain(now, now + 20 * step, MotionEvent.ACTION_MOVE,
                    from.x + (to.x - from.x) * step / 10, from.y + (to.y - from.y) * step / 10, 0));
        }
        touch(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, to.x, to.y, 0));
        idle();
    }

    private void twoFingerTap(PointF at) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at.x + 60 * i;
            coords[i].y = at.y;
        }
        touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
        touch(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        touch(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        touch(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 1, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    private void touch(MotionEvent event) {
        activity.circuitView.dispatchTouchEvent(event);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
