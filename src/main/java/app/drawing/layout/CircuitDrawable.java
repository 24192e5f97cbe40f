/*
 * Draws a circuit onto an Android Canvas from a DrawState model. It draws an optional background
 * grid, then each frame symbol's border with row letters and column numbers, then every element on
 * the part layer, then pin markers. Frames scale integer units by 5 * 4.0F, so one unit spans 20
 * canvas units, the same step drawGrid uses. The grid appears only while SimulatorService's grid
 * flag is on and canShowGrid() agrees; with no model, only that grid is drawn. Time spent in the
 * grid, frame and element passes accumulates in static counters shared by every instance.
 */
package app.drawing.layout;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.util.PreconditionUtils;
import app.automaton.Node;
import app.circuit.element.MeterElement;
import app.circuit.editor.CircuitState;
import app.circuit.editor.Pin;
import circuit.element.ScopeElement;
import circuit.element.SheetSettings;
import app.circuit.parts.ActivityIntResolver;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.FrameSymbol;
import app.circuit.parts.ScopeProbe;
import app.circuit.view.CircuitView;


import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CircuitDrawable extends Drawable {
    public FullscreenActivity
            frame;  // The parent activity
    public DrawState
            model;
    /**
     * Total nanoseconds across all instances; divided by drawCount it gives an average. The pin
     * pass runs after the measurement and is not counted.
     */
    public static long
            drawNanos;
    public static int
            drawCount;

    /**
     * The code that draws the circuit.
     * @param c The Canvas to draw to.
     */
    @Override
    public void draw(Canvas c) {
        // With a null model the else branch below draws only a default grid.
        if (model != null) {
            long startNanos = System.nanoTime();
            Paint p = model.paint;
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.STROKE);
            // p2 and ptext are copies, so per-element colour changes and the grid colour leave the
            // model's paint untouched.
            Paint p2 = new Paint(p);
            Paint ptext = new Paint(p);
            // Picks one of two grid colours according to whether the base colour equals -1.
            ptext.setColor(p2.getColor() == -1 ? -12303292 : -3355444);  // grey grid lines

            // The grid goes first so frames and elements paint over it.
            if (SimulatorService.instance.gridEnabled && SimulatorService.instance.canShowGrid())
                drawGrid(c, ptext, model.sizeX, model.shapes, model.sizeY);

            // Draw frames
            for (ElementInterface elem : model.shapes) {
                if (elem instanceof FrameSymbol) {
                    FrameSymbol frame = (FrameSymbol)elem;
                    float sizeX = model.sizeX;
                    Collection<ElementInterface> shapes = model.shapes;
                    Paint fps = new Paint(p2);
                    // Scales text by the frame's textSize over 7: a textSize of 7 keeps the
                    // paint's size, 14 doubles it.
                    fps.setTextSize(fps.getTextSize() *
                            ((SheetSettings)frame.elementData).textSize / 7.0F);
                    Rect textSize = new Rect();
                    fps.getTextBounds("0", 0, 1, textSize);
                    // Height of the digit above its baseline; adding half of it to a y value
                    // centres text vertically on that line.
                    float textDescent = -textSize.top;
                    fps.setTextAlign(Paint.Align.CENTER);

                    // Draw a bare frame outline
                    SheetSettings fd = (SheetSettings) frame.elementData;
                    int fws = fd.frameWidth;
                    int fhs = fd.frameHeight;
                    // Outer border in canvas units; e.g. frameWidth 40 gives fw = 40 * 20 = 800.
                    float fw = fws * 5 * 4.0F;
                    float fh = fhs * 5 * 4.0F;
                    c.drawRect(0, 0, fw, fh, fps);

                    // 'fie' == 'frame inset'
                    int fie = CircuitState.findTextHeight(shapes);
                    // The inner rectangle is inset by fie units on every side, leaving border
                    // strips fi1 wide for the labels.
                    float fi1 = fie * 5 * 4.0F;
                    float fi2 = (fws - fie) * 5 * 4.0F;
                    float fi3 = (fhs - fie) * 5 * 4.0F;
                    c.drawRect(fi1, fi1, fi2, fi3, fps);

                    // If the frame has more than one row or column, draw the divisions.
                    int columnsCount = fd.columns;
                    int rowsCount = fd.rows;
                    if (rowsCount > 1) {
                        // Rows share the inner height equally; e.g. frameHeight 30, fie 2 and 4
                        // rows give pr = 26 * 20 / 4 = 130, so ticks fall at 170, 300 and 430,
                        // drawn only in the left and right strips.
                        float pr = (fhs - fie * 2) * 5 * 4.0F / rowsCount;
                        for (int n = 1; n < rowsCount; ++n) {
                            float offset = n * pr + fi1;
                            c.drawLine(0, offset, fi1, offset, fps);
                            c.drawLine(fi2, offset, fw, offset, fps);
                        }
                        // Draw a letter in the center of each row.
                        fps.setStyle(Paint.Style.FILL);
                        for (int n = 0; n < rowsCount; ++n) {
                            // Rows are lettered A to Z by index, so a rowsCount above 26 makes
                            // charAt throw.
                            String rowName = "" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(n);
                            float yOffset = n * pr + fi1 + pr / 2;
                            // Each letter sits at the centre of the left strip and is repeated at
                            // the same height in the right strip.
                            c.drawText(rowName, fi1 / 2, yOffset + textDescent / 2, fps);
                            c.drawText("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(n),
                                    fw - fi1 / 2, yOffset + textDescent / 2, fps);
                        }
                        // Restores STROKE so later lines and rectangles on fps are outlines again.
                        fps.setStyle(Paint.Style.STROKE);
                    }
                    if (columnsCount > 1) {
                        // Same division along the width; ticks go only in the top and bottom
                        // strips, labels are numbered from 1.
                        float pc = (fws - fie * 2) * 5 * 4.0F / columnsCount;
                        for (int n = 1; n < columnsCount; ++n) {
                            float offset = n * pc + fi1;
                            c.drawLine(offset, 0, offset, fi1, fps);
                            c.drawLine(offset, fi3, offset, fh, fps);
                        }
                        fps.setStyle(Paint.Style.FILL);
                        // Draw a number in the center of each column.
                        for (int n = 0; n < columnsCount; ++n) {
                            String columnName = "" + (n + 1);
                            float offset = n * pc + fi1 + pc / 2;
                            c.drawText(columnName, offset, fi1 / 2 + textDescent / 2, fps);
                            c.drawText("" + (n + 1),
                                    offset, fh - fi1 / 2 + textDescent / 2, fps);
                        }
                        fps.setStyle(Paint.Style.STROKE);
                    }
                }
            }

            // Draw all the circuit elements
            for (ElementInterface elem : model.shapes) {
                int color;
                float width;
                boolean bold;
                // Elements in model.holes are drawn bold in p2's colour, which equals the base
                // colour here because p2 is reset after every element.
                if (model.holes.contains(elem)) {
                    // Each branch calls updateShape before drawElement so the element draws its
                    // current geometry.
                    elem.updateShape();
                    color = p2.getColor();
                    width = p2.getStrokeWidth();
                    bold = true;
                } else {
                    // Handle part color override for enabled meters.
                    int newColor;
                    // Only an ActivityIntResolver whose model is a MeterElement and whose node
                    // reports enabled takes its colour from the resolver.
                    if (elem instanceof ActivityIntResolver &&
                            elem.getModel() instanceof MeterElement &&
                            ((ScopeElement)elem.getNode()).isEnabled()) {
                        ScopeElement node = (ScopeElement)elem.getNode();
                        ActivityIntResolver resolver = (ActivityIntResolver) elem;
                        elem.updateShape();
                        // frame here is the activity field; the loop variable of that name above
                        // is out of scope.
                        newColor = resolver.resolve(frame);
                    } else {
                        elem.updateShape();
                        newColor = p.getColor();
                    }
                    p2.setColor(newColor);
                    color = p2.getColor();
                    width = p2.getStrokeWidth();
                    bold = false;
                }
                elem.drawElement(c, PcbLayer.PART_LAYER, color, width, bold);
                // Resets p2 so a meter's colour does not carry over to the next element.
                p2.setColor(p.getColor());
            }

            drawNanos += System.nanoTime() - startNanos;
            ++drawCount;

            // Collect all pins that are present in a shapeSet.  Normally, such pins are not drawn
            HashSet<Pin> shapeSetPins = new HashSet<Pin>();
            // The union lets each pin be tested with a single set lookup.
            for (Set<Pin> a : model.shapeSets)
                shapeSetPins.addAll(a);

            // Draw pin ends.  Pins inside a shapeSet are drawn only when the part is the only
            // selected one.
            for (ElementInterface elem : model.shapes) {
                // All pins of an element show only when it is the sole entry in holes, edit mode
                // is on, and it is neither a Node-model part nor a ScopeProbe.
                boolean drawAllPins =
                        model.holes.size() == 1 && model.holes.iterator().next().equals(elem) &&
                                SimulatorService.instance.editMode && !(elem.getModel() instanceof Node) && !(elem instanceof ScopeProbe);
                // Numbering starts at 1 and advances for null points too, so each number matches
                // the pin's position in getPins().
                int pinIndex = 1;
                for (PointF point : elem.getPins()) {
                    if (point != null) {
                        Pin pin = new Pin(elem, pinIndex);
                        // The anchor pin is drawn whether or not it is in a shape set: a circle of
                        // radius 3 × pin radius (1.5 * 0.5 * 4.0) in the view's highlight colour,
                        // then the normal pin over it.
                        if (pin.equals(model.anchor)) {
                            float x = point.x;
                            float y = point.y;
                            // Highlight the anchor pin
                            Paint paintInvite = new Paint(p2);
                            PreconditionUtils.check(FullscreenActivity.instance != null);
                            PreconditionUtils.checkArgument(FullscreenActivity.instance.circuitView != null);
                            paintInvite.setColor(FullscreenActivity.instance.circuitView.getHighlightColor());
                            PreconditionUtils.checkState(c != null);
                            c.drawCircle(x, y, Pin.getPinRadius() * 1.5f * 0.5f * 4.0F, paintInvite);
                            Pin.drawPin(x, y, c, p2);
                        } else if (!shapeSetPins.contains(pin) || drawAllPins) {
                            float x = point.x;
                            float y = point.y;
                            // Other pins are squares whose half-side is 2 × pin radius.
                            float radius0 = Pin.getPinRadius() * 0.5f * 4.0F;
                            PreconditionUtils.check(c != null);
                            c.drawRect(x - radius0, y - radius0, x + radius0, y + radius0, p2);
                        }
                    }
                    ++pinIndex;
                }
            }
        } else if (SimulatorService.instance.gridEnabled && SimulatorService.instance.canShowGrid()) {
            Paint p = new Paint();
            p.setColor(0xffffff00);
            drawGrid(c, p, 1, new HashSet<ElementInterface>(), 1);
        }
    }

    public CircuitDrawable(FullscreenActivity frame, DrawState model) {
        this.frame = frame;
        this.model = model;
    }

    /**
     * Alpha and colour filters are ignored; colours come only from the model's paint.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN, so no opacity is claimed.
        return 0;
    }

    /**
     * Lines fall every 20 canvas units over the extent of shapes; p's stroke width is overwritten
     * and left at the last width used.
     */
    public static void drawGrid(Canvas c, Paint p, float sizeX,
                                Collection<ElementInterface> shapes, float sizeY) {
        // Thin width follows the paint's stroke and sizeY / sizeX; e.g. stroke 4 with equal sizes
        // gives lw1 = 0.75 and lw2 = 1.3125.
        float lw1 = p.getStrokeWidth() * 0.75f / 4.0f / sizeX * sizeY;
        float lw2 = lw1 * 1.75f;
        int ww = CircuitState.findWidth(shapes);
        float size = CircuitView.gridHeight(shapes);
        // Draw the vertical lines; every tenth line is thicker.
        for (int xx = 0; xx <= ww; ++xx) {
            if (xx % 10 == 0) {
                p.setStrokeWidth(lw2);
                float ox = xx * 5 * 4.0F;
                // Extending each line by half its width at both ends lets line ends cover crossing
                // lines fully.
                c.drawLine(ox, -lw2 / 2, ox, lw2 / 2 + size, p);
            } else {
                p.setStrokeWidth(lw1);
                float ox = xx * 5 * 4.0F;
                c.drawLine(ox, -lw1 / 2, ox, lw1 / 2 + size, p);
            }
        }
        // Horizontal lines count from the height and span the grid's width, mirroring the vertical
        // pass.
        ww = CircuitState.findHeight(shapes);
        size = CircuitView.gridWidth(shapes);
        // Draw the horizontal lines.
        for (int xx = 0; xx <= ww; ++xx) {
            if (xx % 10 == 0) {
                p.setStrokeWidth(lw2);
                float ox = xx * 5 * 4.0F;
                c.drawLine(-lw2 / 2, ox, lw2 / 2 + size, ox, p);
            } else {
                p.setStrokeWidth(lw1);
                float ox = xx * 5 * 4.0F;
                c.drawLine(-lw1 / 2, ox, lw1 / 2 + size, ox, p);
            }
        }
    }
}
