/*
 * Draws a resistor symbol in one of three styles, fixed, preset or variable, chosen by the
 * element's resistorType. The type sets the body height used by the bounding box and the text
 * placement, the display and type names, and whether draw adds a diagonal ending in a crossbar or
 * an arrowhead. Any new ResistorType value needs a case in both switches, which otherwise throw
 * AssertionError.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import circuit.element.Resistor;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;

public class ResistorSymbol extends ColoredComponent {
    public enum ResistorType {
        FIXED,
        PRESET,
        VARIABLE,
    }

    public ResistorSymbol(double value) {
        super(new app.circuit.element2.Resistor(PaintUtil.toValue(value)));
    }

    @Override
    public String getComponentName() {
        return "Resistor";
    }

    /**
     * Non-fixed types use 25 rather than 12 so the box covers the diagonal, which spans y -12.5 to
     * 12.5.
     */
    public float getBodyHeight() {
        return ((Resistor)elementData).resistorType == ResistorType.FIXED  ? 12 : 25;
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-20, 0 - getBodyHeight() / 2, 20, getBodyHeight() / 2 + 0);
    }

    @Override
    public String getDisplayName() {
        StringBuilder builder = PaintUtil.newBuilder("Resistor");
        // For example, a preset resistor yields "Resistor, Preset, " followed by getValue().
        switch (((Resistor)elementData).resistorType) {
            case FIXED:
                builder.append(", ");
                break;
            case PRESET:
                builder.append(", Preset, ");
                break;
            case VARIABLE:
                builder.append(", Variable, ");
                break;
            default:
                throw new AssertionError();
        }
        builder.append(getValue());
        return builder.toString();
    }

    @Override
    public String getTypeName() {
        switch (((Resistor)elementData).resistorType) {
            case FIXED:
                return "Resistor";
            case PRESET:
                return "PresetResistor";
            case VARIABLE:
                return "VarResistor";
            default:
                throw new AssertionError();
        }
    }

    @Override
    public void draw(GraphicsSink canvas) {
        canvas.moveBy(-30, 0);
        canvas.drawPinLabel(labelFor(1), 1, "", 15, PinSide.LEFT, PinKind.NONE);
        // The zigzag starts at x -15 and advances 2.5 + 5 * 5 + 2.5 = 30 units, ending at x 15 and
        // y 0, where the right pin is drawn 15 units further on.
        canvas.movePenTo(-15, 0);
        canvas.lineBy(2.5f, -6);
        // Zigzag: three rising and two falling strokes
        for (int i = 0; ; ++i) {
            canvas.lineBy(5, 12);
            if (i >= 2) {
                break;
            }
            canvas.lineBy(5, -12);
        }
        canvas.lineBy(2.5f, -6);
        canvas.moveBy(15, 0);
        canvas.drawPinLabel(labelFor(2), 2, "", 15, PinSide.RIGHT, PinKind.NONE);

        if (((Resistor)elementData).resistorType != ResistorType.FIXED) {
            float size = 3;

            // The diagonal runs from (-17.5, -12.5) to (17.5, 12.5); its slope of 25/35 is the
            // tangent used for RESISTOR_ANGLE.
            canvas.movePenTo(-17.5f, -12.5f);
            canvas.lineBy(35, 25);

            if (((Resistor) elementData).resistorType == ResistorType.VARIABLE) {
                // The arrowhead's tip is at ARROW_CENTER, and its two back corners lie 6 units
                // back along the diagonal, turned 0.436 rad to either side of it.
                float dx1 = -(float) (2 * size * Math.cos(RESISTOR_ANGLE - 0.4363323129985824));
                float dy1 = -(float) (2 * size * Math.sin(RESISTOR_ANGLE - 0.4363323129985824));
                float dx2 = -(float) (2 * size * Math.cos(RESISTOR_ANGLE + 0.4363323129985824));
                float dy2 = -(float) (2 * size * Math.sin(RESISTOR_ANGLE + 0.4363323129985824));
                canvas.fillTriangle(
                        ARROW_CENTER.x + dx1, ARROW_CENTER.y + dy1,
                        ARROW_CENTER.x, ARROW_CENTER.y,
                        ARROW_CENTER.x + dx2, ARROW_CENTER.y + dy2);
            } else {
                // A preset resistor ends the diagonal at (17.5, 12.5) with a crossbar at right
                // angles to it, 3 units to each side.
                float dx1 = -(float) (size * Math.cos(RESISTOR_ANGLE - Math.PI / 2));
                float dy1 = -(float) (size * Math.sin(RESISTOR_ANGLE - Math.PI / 2));
                float dx2 = -(float) (size * Math.cos(RESISTOR_ANGLE + Math.PI / 2));
                float dy2 = -(float) (size * Math.sin(RESISTOR_ANGLE + Math.PI / 2));
                canvas.movePenTo(dx1 + 17.5f, dy1 + 12.5f);
                canvas.drawLineTo(dx2 + 17.5f, dy2 + 12.5f);
            }
        }

        // The label sits 4.67 past one edge of the body and the value 4.67 past the other, both
        // tracking getBodyHeight.
        canvas.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
        canvas.drawText(getLabel(), 0, getBodyHeight() / 2 + 4.6666665f);
        canvas.setLayer(getLayer());
        canvas.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
        canvas.drawPropertyValue(
                getOutputPin(), elementData, 0, -getBodyHeight() / 2 - 4.6666665f);
    }

    public static final double RESISTOR_ANGLE = Math.atan(0.7142857313156128);
    /**
     * Lies 3 units beyond the diagonal's end along its direction, so the arrow tip overshoots the
     * line.
     */
    public static final PointF ARROW_CENTER = new PointF(
            (float)Math.cos(RESISTOR_ANGLE) * 3 + 17.5f,
            (float)Math.sin(RESISTOR_ANGLE) * 3 + 12.5f);

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Resistor";
    }
}
