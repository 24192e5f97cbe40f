/*
 * Draws and describes one logic gate part: a one-input buffer or inverter, or a multi-input AND,
 * OR or XOR family gate, each of which may be inverted. The constructor stores the gate function,
 * input count and inversion both in a cell model and as properties of the LogicGate element data,
 * and the other methods read them back from that element data. draw uses a triangle for one input,
 * an inline path for the AND shape, and drawXorBody for the OR and XOR shapes, with input pins 20
 * units apart. Type names, link text and the pin layout are chosen from the same input count,
 * function ordinal and inverted flag.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import app.automaton.cell.LogicGate.LogicFunction;
import circuit.element.LogicGate;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;

public class Gate extends AbstractGate {
    /**
     * After installing the cell model, the three arguments are copied into element properties:
     * inversion as the property's own true or false text, and the function as its enum name.
     */
    public Gate(LogicFunction gateType, int numberOfInputs, boolean inverted) {
        super(new LogicGate());
        setModel(new app.automaton.cell.LogicGate(gateType, numberOfInputs,
                inverted, false));
        setIntProperty(LogicGate.numberOfInputsProp, numberOfInputs);
        setStringProperty(LogicGate.invertedProp, inverted ? LogicGate.invertedProp.trueValue : LogicGate.invertedProp.falseValue);
        setStringProperty(LogicGate.gateTypeProp, gateType.toString());
    }

    @Override
    public String getComponentName() {
        return "Gate";
    }

    /**
     * Only the single-input triangle uses this; the wider bodies take their size from
     * getBodyWidth.
     */
    public static final float bodyWidth = app.circuit.parts.LogicGate.arrowSize;
    /**
     * 15 / tan(30°) = 15·√3 ≈ 25.98; used as the length of the curved OR/XOR front when centring
     * that body and moving to its output.
     */
    public static final float gateOffset = 15 / (float) Math.tan(Math.PI / 6);

    public int getInputCount() {
        return ((LogicGate) elementData).numberOfInputs;
    }

    /**
     * Inversion picks the N variant. Ordinals 0, 1 and 2 are treated as the AND, OR and XOR
     * families here and in draw, getTypeName and getDisplayValue, so reordering that enum changes
     * all four. Any other ordinal ends in an AssertionError.
     */
    @Override
    public String getWikiUrl() {
        if (((LogicGate) elementData).numberOfInputs == 1) {
            return ((LogicGate) elementData).inverted.enabled ? "https://en.wikipedia.org/wiki/Inverter_(logic_gate)" : "https://en.wikipedia.org/wiki/Digital_buffer";
        }
        switch (((LogicGate) elementData).gateFunction.ordinal()) {
            case 0:
                return ((LogicGate) elementData).inverted.enabled ? "https://en.wikipedia.org/wiki/NAND_gate" : "https://en.wikipedia.org/wiki/AND_gate";
            case 1:
                return ((LogicGate) elementData).inverted.enabled ? "https://en.wikipedia.org/wiki/NOR_gate" : "https://en.wikipedia.org/wiki/OR_gate";
            case 2:
                return ((LogicGate) elementData).inverted.enabled ? "https://en.wikipedia.org/wiki/XNOR_gate" : "https://en.wikipedia.org/wiki/XOR_gate";
        }
        throw new AssertionError();
    }

    /**
     * One-input bodies are 60 wide and the rest 80; half of this is where the input pins start,
     * e.g. x = -40 for a two-input AND.
     */
    public final float getBodyWidth() {
        return ((LogicGate) elementData).numberOfInputs == 1 ? 60 : 80;
    }

    public boolean isInverted() {
        return LogicGate.invertedProp.getBoolean(elementData);
    }

    @Override
    public void draw(GraphicsSink graphics) {
        if (((LogicGate) elementData).numberOfInputs == 1) {
            // When inverted, the whole symbol shifts 5 units left to leave room for the output
            // bubble.
            float bubbleOffset = isInverted() ? -5 : 0;

            graphics.movePenTo(-getBodyWidth() / 2, 0);
            // The input and output labels take bubbleOffset with opposite signs because they sit
            // on opposite sides of the body.
            graphics.drawLabel(2, "IN", app.circuit.parts.LogicGate.inputLabelX + bubbleOffset,
                    PinSide.LEFT, PinKind.NONE);

            graphics.movePenTo(getBodyWidth() / 2, 0);
            // Only this single-input output uses the inverted pin kind; the multi-input shapes
            // draw their bubble separately.
            graphics.drawLabel(1, "OUT", app.circuit.parts.LogicGate.inputLabelX - bubbleOffset,
                    PinSide.RIGHT, isInverted() ? PinKind.INVERTED : PinKind.NONE);

            graphics.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
            graphics.drawText(getLabel(), bubbleOffset, -9.666666f);
            graphics.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
            graphics.drawPropertyValue(elementData.valueProperty(), elementData,
                    bubbleOffset, 9.666666f);

            // triangle body
            float extent = bodyWidth / 2;
            // The triangle is 22 tall (y ±11), matching the 22 that getBodyHeight returns for one
            // input, with its tip at +extent.
            graphics.drawTriangle(-extent + bubbleOffset, -11, -extent + bubbleOffset, 11, extent + bubbleOffset, 0);
        } else {
            int ordinal = ((LogicGate) elementData).gateFunction.ordinal();
            switch (ordinal) {
                case 0:
                    // topY is the half-height of the AND body and also the length of its straight
                    // top and bottom edges.
                    float topY = 15;

                    // Centres the shape in the body width: (80 - 15 - 15) / 2 = 25.
                    float centerOffset = (getBodyWidth() - topY - topY) / 2;

                    float inPinOffset = isInverted() ? -5 : 0;

                    for (int i = 0; i < getInputCount(); i++) {
                        // Inputs sit 20 apart and are centred on zero: two inputs at y = 10 and
                        // -10, three at 20, 0 and -20.
                        graphics.movePenTo(-getBodyWidth() / 2, 10 * (getInputCount() - 1 - 2 * i));
                        graphics.drawLabel(2 + i, PaintUtil.indexedName("IN_", i),
                                centerOffset + inPinOffset, PinSide.LEFT,
                                PinKind.NONE);
                    }

                    // With more than two inputs the back edge grows by 10 per extra input so it
                    // reaches the outer pins, e.g. 25 for three inputs and 35 for four.
                    float bottomY = getInputCount() > 2 ? topY + 10 * (getInputCount() - 2) : topY;

                    graphics.movePenTo(-getBodyWidth() / 2 + topY + inPinOffset
                            + centerOffset, topY);
                    graphics.lineBy(-topY, 0);

                    // For two inputs the pen is already at the back corner (left, 15). With more
                    // inputs it jumps to the extended end, so the back line spans ±bottomY.
                    if (getInputCount() > 2) {
                        graphics.movePenTo(-getBodyWidth() / 2 + inPinOffset
                                + centerOffset, bottomY);
                    }
                    graphics.drawLineTo(-getBodyWidth() / 2 + inPinOffset
                            + centerOffset, -bottomY);
                    // The pen returns to the body corner at -15 rather than the end of the
                    // extended back line, so the bottom edge starts at the body.
                    if (getInputCount() > 2) {
                        graphics.movePenTo(-getBodyWidth() / 2 + inPinOffset
                                + centerOffset, -topY);
                    }
                    graphics.lineBy(topY, 0);

                    // When inverted, the pen moves 10 further so the output pin lands past the
                    // bubble.
                    if (isInverted()) {
                        graphics.moveBy(25, topY);
                    } else {
                        graphics.moveBy(topY, topY);
                    }
                    graphics.moveBy(inPinOffset + centerOffset, 0);

                    graphics.drawLabel(1, "OUT", inPinOffset + centerOffset,
                            PinSide.RIGHT, PinKind.NONE);

                    graphics.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
                    graphics.drawText(getLabel(), -getBodyWidth() / 2 + inPinOffset
                            + centerOffset + 4.6666665f, -19.666666f);
                    graphics.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
                    graphics.drawPropertyValue(elementData.valueProperty(), elementData,
                            -getBodyWidth() / 2 + inPinOffset + centerOffset
                                    + 4.6666665f, 19.666666f);

                    if (isInverted()) {
                        graphics.drawArcSegment(topY, 0, 5);
                    }
                    // The rounded front is a 180-degree sweep starting at -90, in a 30-wide box
                    // from x = -15 to 15, shifted 5 left when inverted.
                    graphics.drawArc((isInverted() ? -5 : 0) + topY - 2 * topY, topY, (isInverted() ? -5 : 0)
                            + topY, -topY, -90, 180);
                    break;
                case 1:
                case 2: {
                    // OR and XOR share one body; ordinal 2 adds the second back curve.
                    drawXorBody(graphics, ordinal == 2);
                    break;
                }
                default:
                    throw new NumberFormatException();
            }
        }
    }

    /**
     * Follows the AND layout rules: inputs 20 apart, a back line stretched for more than two
     * inputs, and an output moved 10 further when inverted. In XOR mode the main body moves 7.5
     * right to make room for the extra back curve, while centeringOffset pulls everything 3.75
     * left to keep the pair centred.
     */
    public void drawXorBody(GraphicsSink graphics, boolean xorMode) {
        Paint p = graphics.getFillPaint();
        p.setStrokeCap(Paint.Cap.ROUND);
        graphics.setStrokePaint(p);

        float bubbleOffset = isInverted() ? -5 : 0;
        float centeringOffset = (xorMode ? -3.75f : 0);

        // For a plain two-input OR this is (80 - 25.98) / 2 - 7.5 ≈ 19.51; XOR subtracts another
        // 3.75 and inversion another 5.
        float leftx = (getBodyWidth() - gateOffset) / 2 + bubbleOffset
                + centeringOffset - 7.5f;

        for (int i = 0; i < getInputCount(); i++) {
            graphics.movePenTo(-getBodyWidth() / 2, 10 * (getInputCount() - 1 - 2 * i));
            // t is the pin's distance from the centre line.
            float t = Math.abs(10 * (getInputCount() - 1 - 2 * i));
            // inputs near the middle follow the curved back of the body
            float orOffset = t > 15 ? 0 : (float) Math.sin((15 - t) / 15
                    * Math.PI / 2) * 4;
            // Pins within 15 of the centre move in by up to 4: at t = 10 the offset is sin(30°)·4
            // = 2, at t = 0 it is 4, and beyond 15 it is 0.
            graphics.drawLabel(2 + i, PaintUtil.indexedName("IN_", i),
                    leftx + orOffset, PinSide.LEFT, PinKind.NONE);
        }

        // This uses the same extension rule as the AND back line: 15 for two inputs, 25 for three,
        // 35 for four.
        float rightEdgePos = (getInputCount() > 2 ? 10 * (getInputCount() - 2) + 15 : 15);

        graphics.movePenTo(-getBodyWidth() / 2 + leftx + 15
                + (xorMode ? 7.5f : 0), 15);
        graphics.lineBy(-15, 0);
        // Only the straight parts beyond ±15 are drawn here; the curved back covers the middle.
        // XOR repeats them for the outer curve 7.5 further left.
        if (getInputCount() > 2) {
            graphics.movePenTo(-getBodyWidth() / 2 + leftx
                    + (xorMode ? 7.5f : 0), rightEdgePos);
            graphics.drawLineTo(-getBodyWidth() / 2 + leftx
                    + (xorMode ? 7.5f : 0), 15);
            graphics.movePenTo(-getBodyWidth() / 2 + leftx
                    + (xorMode ? 7.5f : 0), -rightEdgePos);
            graphics.drawLineTo(-getBodyWidth() / 2 + leftx
                    + (xorMode ? 7.5f : 0), -15);
            if (xorMode) {
                graphics.movePenTo(-getBodyWidth() / 2 + leftx,
                        rightEdgePos);
                graphics.drawLineTo(-getBodyWidth() / 2 + leftx, 15);
                graphics.movePenTo(-getBodyWidth() / 2 + leftx,
                        -rightEdgePos);
                graphics.drawLineTo(-getBodyWidth() / 2 + leftx, -15);
            }
        }
        graphics.movePenTo(-getBodyWidth() / 2 + leftx
                + (xorMode ? 7.5f : 0), -15);
        graphics.lineBy(15, 0);
        // After the 15-unit edge, the pen moves on to a total of gateOffset, then 15 more, or 25
        // when inverted to pass the bubble.
        graphics.moveBy(gateOffset - 15, 0);
        if (isInverted()) {
            graphics.moveBy(25, 15);
        } else {
            graphics.moveBy(15, 15);
        }
        graphics.moveBy(leftx, 0);

        graphics.drawLabel(1, "OUT", leftx, PinSide.RIGHT,
                PinKind.NONE);

        graphics.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
        graphics.drawText(getLabel(), -getBodyWidth() / 2 + (xorMode ? 7.5f : 0)
                + leftx + 4.6666665f, -19.666666f);
        graphics.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
        graphics.drawPropertyValue(elementData.valueProperty(), elementData,
                -getBodyWidth() / 2 + (xorMode ? 7.5f : 0) + leftx
                        + 4.6666665f, 19.666666f);

        if (isInverted()) {
            graphics.drawArcSegment(gateOffset / 2 + 7.5f
                    + (xorMode ? 3.75f : 0), 0, 5);
        }

        // dx1 = 1 / (1 - sin 30°) = 2, so each front arc's box is dx1·30 = 60 wide, a circle of
        // radius 30. dy2 = 30, and dx2 = (1 - sin 60°)·30 ≈ 4.02.
        float dx1 = (float) (1 / (1 - Math.sin(Math.PI / 6)));
        float dy2 = (dx1 - 1) * 30;
        float dx2 = (dx1 - 1 - (float) Math.sin(Math.PI / 3)) * 30;

        // Upper front arc: its box spans y from -15 to 45 and sweeps 60 degrees from -90.
        graphics.drawArc(gateOffset / 2 + 7.5f + (isInverted() ? -5 : 0)
                + (xorMode ? 3.75f : 0) - dx1 * 30 + dx2, dy2 + 15, gateOffset / 2 + 7.5f
                + (isInverted() ? -5 : 0)
                + (xorMode ? 3.75f : 0) + dx2, 15 - dx1 * 30 + dy2, -90, 60);
        // Lower front arc: its mirrored box spans y from -45 to 15 and sweeps 60 degrees from 30,
        // so the two sweeps meet at the tip.
        graphics.drawArc(gateOffset / 2 + 7.5f + (isInverted() ? -5 : 0)
                + (xorMode ? 3.75f : 0) - dx1 * 30 + dx2, 15, gateOffset / 2 + 7.5f
                + (isInverted() ? -5 : 0)
                + (xorMode ? 3.75f : 0) + dx2, 15 - dx1 * 30, 30, 60);

        // xcirc = 15 / sin 30° = 30 is the radius of the concave back, and dxcirc = 30·(1 - cos
        // 30°) ≈ 4.02. The arc from -30 to 30 degrees therefore reaches the back line's x at y =
        // ±15, joining the straight edges.
        float xcirc = 15 / (float) Math.sin(Math.PI / 6);
        float dxcirc = xcirc * (float) (1 - Math.cos(Math.PI / 6));

        graphics.drawArc(-getBodyWidth() / 2 + leftx - 2
                * xcirc + dxcirc + (xorMode ? 7.5f : 0), xcirc, -getBodyWidth() / 2
                + leftx + dxcirc + (xorMode ? 7.5f : 0), -xcirc, -30, 60);

        // The second XOR curve is the same arc 7.5 further left.
        if (xorMode) {
            graphics.drawArc(-getBodyWidth() / 2 + leftx - 2 * xcirc
                    + dxcirc, xcirc, -getBodyWidth() / 2 + leftx + dxcirc, -xcirc,
                    -30, 60);
        }
    }

    /**
     * Names are the family plus the input count, such as Nand3 or Or2; single-input gates are
     * Buffer or Inverter.
     */
    @Override
    public String getTypeName() {
        if (((LogicGate) elementData).numberOfInputs == 1) {
            if (isInverted()) {
                return "Inverter";
            } else {
                return "Buffer";
            }
        }
        switch (((LogicGate) elementData).gateFunction.ordinal()) {
            case 0:
                return isInverted() ? "Nand" + getInputCount() : "And"
                        + getInputCount();
            case 1:
                return isInverted() ? "Nor" + getInputCount() : "Or"
                        + getInputCount();
            case 2:
                return isInverted() ? "Xnor" + getInputCount() : "Xor"
                        + getInputCount();
            default:
                throw new NumberFormatException();
        }
    }

    /**
     * The layout is looked up by input count, so the count must index a row of pinLayouts.
     */
    @Override
    public int[] getPinNodes() {
        return app.automaton.cell.LogicGate.pinLayouts[getInputCount()];
    }

    @Override
    public void drawLabel(Canvas canvas, Paint paint) {
        // Multi-input gates draw their label at 0.66 scale; dividing the stroke width by .66 keeps
        // the line thickness unchanged after scaling.
        if (((LogicGate) elementData).numberOfInputs > 1) {
            translate(position.x / .66f, position.y / .66f);
            canvas.scale(.66f, .66f);
            paint.setStrokeWidth(paint.getStrokeWidth() / .66f);
        }

        super.drawLabel(canvas, paint);
    }

    @Override
    public String getDisplayValue() {
        // The captions follow the same cases as getWikiUrl, so the text always matches the link.
        if (((LogicGate) elementData).numberOfInputs == 1) {
            return ((LogicGate) elementData).inverted.enabled ? "Inverter on Wikipedia" : "Buffer on Wikipedia";
        }
        switch (((LogicGate) elementData).gateFunction.ordinal()) {
            case 0:
                return ((LogicGate) elementData).inverted.enabled ? "NAND gate on Wikipedia" : "AND gate on Wikipedia";
            case 1:
                return ((LogicGate) elementData).inverted.enabled ? "NOR gate on Wikipedia" : "OR gate on Wikipedia";
            case 2:
                return ((LogicGate) elementData).inverted.enabled ? "XNOR gate on Wikipedia" : "XOR gate on Wikipedia";
            default:
                throw new AssertionError();
        }
    }

    /**
     * 30 for two inputs plus 20 per extra input (50 for three); a single input gives 22, the
     * triangle's height.
     */
    public float getBodyHeight() {
        return getInputCount() > 1 ? 20 * (getInputCount() - 2) + 30 : 22;
    }

    /**
     * The box is inset 10 on each side of the body width (-30 to 30 for an 80-wide gate) and spans
     * the full body height.
     */
    @Override
    public RectF getBoundingBox() {
        return new RectF(-getBodyWidth() / 2 + 10,
                -getBodyHeight() / 2, getBodyWidth() / 2
                - 10, getBodyHeight() / 2);
    }
}
