/*
 * Abstract buffer and inverter symbol family. Subclasses answer isFlipped (inverting output) and
 * isSecondary (the Schmitt-trigger variants), and TristateBuffer subclasses add an output-enable
 * pin. These answers pick the simulation model in the constructor, shape the drawing and select
 * one of twelve type names.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import circuit.element.Part;
import circuit.element.LogicGate2;
import circuit.element.PowerGroundComponent;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.automaton.cell.DelayElement;

/**
 * Digital logic gate
 */
public abstract class LogicGate extends AbstractGate {
    /**
     * tan(π/6) ≈ 0.577, so arrowSize ≈ 19.05 is the triangle's width; inputLabelX ≈ (60 − 19.05) /
     * 2 ≈ 20.47 is the lead length from a pin at ±30 to the body.
     */
    public static final float arrowSize = 11 / (float) Math.tan(2.0 * Math.PI / 12.0);
    public static final float inputLabelX = (60 - arrowSize) / 2;

    public abstract boolean isFlipped();
    public abstract boolean isSecondary();

    public LogicGate(PowerGroundComponent elm) {
        super(elm);
        // isFlipped and isSecondary run inside the base constructor, before subclass fields are
        // initialized, so their answers must not depend on those fields. Tristate wins over
        // Schmitt, which wins over a one-input AND whose inversion comes from isFlipped and whose
        // secondary flag is false here.
        setModel(this instanceof TristateBuffer
                ? new app.automaton.cell.TristateBuffer()
                : isSecondary() ? new DelayElement() :
                new app.automaton.cell.LogicGate(app.automaton.cell.LogicGate.LogicFunction.AND, 1, isFlipped(), isSecondary()));
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-20, -20, 20, 20);
    }

    @Override
    public void draw(GraphicsSink sink) {
        sink.setDrawPinNumbers(true);
        // When inverting, the body shifts 5 to the left: the input lead shrinks to about 15.47 and
        // the output lead grows to about 25.47.
        float bubble = isFlipped()
                ? -5 : 0;

        sink.moveBy(-30, 0);
        sink.drawLabel(2, "IN", inputLabelX + bubble, PinSide.LEFT, PinKind.NONE);
        sink.movePenTo(30, 0);
        sink.drawLabel(1, "OUT", inputLabelX - bubble, PinSide.RIGHT,
                isFlipped()
                ? PinKind.INVERTED : PinKind.NONE);

        if (this instanceof TristateBuffer) {
            sink.movePenTo(0, 30);
            // The enable lead from y 30 is 23.5 long normally and about 23.5 + 55/19.05 ≈ 26.39
            // when inverting; active-low enable draws it inverted.
            sink.drawLabel(3, "OE", 23.5f - 11 * bubble / arrowSize, PinSide.TOP,
                    ((LogicGate2) elementData).activeLowEnable.enabled
                            ? PinKind.INVERTED : PinKind.NONE);
        }

        if (isSecondary()) {
            // Small step glyph inside the body for the Schmitt variants, shifted with the bubble
            // offset.
            sink.drawRect(-3 + bubble, 2.5f, bubble, -2.5f);
            sink.movePenTo(-3 + bubble, -2.5f);
            sink.lineBy(-3, 0);
            sink.movePenTo(bubble, 2.5f);
            sink.lineBy(3, 0);
        }

        sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
        sink.drawText(getLabel(), 0, -56.0f / 3.0f);
        sink.setTextAlign(Paint.Align.CENTER, this instanceof TristateBuffer
                ? VerticalAlign.TOP : VerticalAlign.BOTTOM);
        // Tristate parts place the value top-aligned at -98/3 ≈ -32.67; the others place it
        // bottom-aligned at 56/3 ≈ 18.67.
        sink.drawPropertyValue(Part.nullStringProperty, elementData, 0,
                this instanceof TristateBuffer ? -98.0f / 3.0f : 56.0f / 3.0f);
        // The triangle spans x ±9.52 plus the bubble offset and y ±11, with its tip on the output
        // side.
        sink.drawTriangle(-arrowSize / 2 + bubble, -11,
                -arrowSize / 2 + bubble, 11, arrowSize / 2 + bubble, 0);
    }

    @Override
    public String getTypeName() {
        // Names are chosen by tristate, then enable polarity, then Schmitt, then inverting; a
        // flipped secondary tristate with active-low enable gives
        // TristateInvertingSchmittTriggerWithActiveLowEnable.
        if (this instanceof TristateBuffer) {
            if (((LogicGate2) elementData).activeLowEnable.enabled) {
                if (isSecondary()) {
                    if (isFlipped()) {
                        return "TristateInvertingSchmittTriggerWithActiveLowEnable";
                    }
                    return "TristateSchmittTriggerWithActiveLowEnable";
                }

                if (isFlipped()) {
                    return "TristateInverterWithActiveLowEnable";
                }
                return "TristateBufferWithActiveLowEnable";
            }

            if (isSecondary()) {
                if (isFlipped()) {
                    return "TristateInvertingSchmittTriggerWithActiveHighEnable";
                }
                return "TristateSchmittTriggerWithActiveHighEnable";
            }

            if (isFlipped()) {
                return "TristateInverterWithActiveHighEnable";
            }
            return "TristateBufferWithActiveHighEnable";
        }

        if (isSecondary()) {
            if (isFlipped()) {
                return "InvertingSchmittTrigger";
            }
            return "SchmittTrigger";
        }

        if (isFlipped()) {
            return "Inverter";
        }
        return "Buffer";
    }
}
