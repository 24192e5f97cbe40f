package app.circuit.parts;

import android.graphics.PointF;
import android.graphics.RectF;

import app.drawing.layout.ComponentCanvas;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: a part's designator and value stay beside its body, on opposite sides and centred along it,
 * at every quarter turn, and each text is drawn where its touch rectangle is.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotatedLabelsTest {
    @Test
    public void resistorLabelsFollowEveryQuarterTurn() {
        for (int turns = 0; turns < 4; turns++) {
            ResistorSymbol resistor = new ResistorSymbol(10000);
            resistor.setValueText("R2");
            resistor.translate(100, 100);
            for (int i = 0; i < turns; i++) {
                resistor.rotateClockwise();
            }
            resistor.updateShape();
            RectF body = resistor.getBounds();
            List<RectF> labels = new ArrayList<>(resistor.getSubBounds());
            RectF name = labels.get(0);
            RectF value = labels.get(1);
            String at = "after " + turns + " turns: body " + body + ", R2 " + name + ", value " + value;
            assertFalse(at, RectF.intersects(body, name));
            assertFalse(at, RectF.intersects(body, value));
            // R2 sits above the body (screen y down), then right, below and left after each turn
            // clockwise; the value always faces it across the body.
            int[] nameSides = {-1, 1, 1, -1};
            float nameSide = turns % 2 == 0
                    ? Math.signum(name.centerY() - body.centerY())
                    : Math.signum(name.centerX() - body.centerX());
            float valueSide = turns % 2 == 0
                    ? Math.signum(value.centerY() - body.centerY())
                    : Math.signum(value.centerX() - body.centerX());
            assertEquals(at, nameSides[turns], nameSide, 0);
            assertEquals(at, -nameSide, valueSide, 0);
            float along = turns % 2 == 0 ? name.centerX() - body.centerX() : name.centerY() - body.centerY();
            assertEquals(at, 0, along, 1);
            along = turns % 2 == 0 ? value.centerX() - body.centerX() : value.centerY() - body.centerY();
            assertEquals(at, 0, along, 1);
            assertDrawnIn(resistor.shape, "R2", name, at);
            assertDrawnIn(resistor.shape, "10 kΩ", value, at);
        }
    }

    /** A filled outline, such as a display segment, is recorded closed: its last corner joins its first. */
    @Test
    public void filledOutlinesAreClosed() {
        SevenSegmentDisplayComponent display = new SevenSegmentDisplayComponent();
        display.translate(100, 100);
        display.setPosition(new PointF(100, 300));
        display.updateShape();
        int segments = 0;
        for (ComponentCanvas.PathEntry entry : display.shape.strokeEntries) {
            if (entry.paint == display.segmentTop.fillPaint) {
                segments++;
                assertTrue(new android.graphics.PathMeasure(entry.path, false).isClosed());
            }
        }
        // on the schematic and on the front panel
        assertEquals(2, segments);
    }

    private static void assertDrawnIn(ComponentCanvas shape, String text, RectF box, String at) {
        List<ComponentCanvas.TextEntry> entries = new ArrayList<>(shape.textEntries);
        entries.addAll(shape.rotatedTextEntries);
        for (ComponentCanvas.TextEntry entry : entries) {
            if (entry.text.equals(text)) {
                PointF p = entry.position;
                // The pen starts a glyph bearing (a pixel or two) outside the ink box.
                RectF grown = new RectF(box.left - 4, box.top - 4, box.right + 4, box.bottom + 4);
                assertTrue(at + ": " + text + " drawn at " + p, grown.contains(p.x, p.y));
                return;
            }
        }
        throw new AssertionError(at + ": " + text + " not drawn");
    }
}
