/*
 * Creates the element for a generic part when it closes, from the name and the property map filled
 * by the attribute or trait listeners. Around creation it rewrites older data: part kinds are
 * renamed, probe properties dropped, two P-channel parameters negated and frame sizes doubled. It
 * then clears the properties map so the next part starts empty, applies placement and queues the
 * element for PageEndListener.
 */
package app.circuit.editor;

import android.sax.EndElementListener;

import app.circuit.parts.AbstractMosfetSymbol;
import app.circuit.parts.CircuitElement;
import app.circuit.parts.FrameSymbol;
import app.circuit.parts.JfetTransistor;
import app.circuit.parts.PChannelJfet;
import app.circuit.parts.PChannelMosfet;

import app.tasks.TextUtil;

import circuit.element.Mosfet;
import circuit.element.MosfetModel;
import circuit.element.MosfetModel2;
import circuit.element.MosfetParams;
import circuit.element.SheetSettings;

import java.util.Objects;

public class PartEndListener implements EndElementListener {
    public final PageStartListener owner;
    public PartEndListener (PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override public void end() {
        // drop scope probe properties of older files
        if (this.owner.parser.version <= 1.1 &&
                this.owner.parser.name.equals("scopeProbe")) {
            this.owner.properties.remove(TextUtil.decapitalize("mode"));
            this.owner.properties.remove(TextUtil.decapitalize("cutoffFrequency"));
            this.owner.properties.remove(TextUtil.decapitalize("filterOrder"));
        }

        // For version 1 and below, the two renamed kinds are mapped before creation, so
        // createWithAttributes only sees the current names.
        if (this.owner.parser.version <= 1) {
            if (this.owner.parser.name.equals("dFlipFlop"))
                this.owner.parser.name = "flipFlop";
            else if (this.owner.parser.name.equals("frequencyCounter"))
                this.owner.parser.name = "frequencyMeter";
        }

        CircuitElement newEl = CircuitElement.createWithAttributes(this.owner.parser.name, this.owner.properties);

        // A part without a designator keeps whatever value text creation gave it.
        if (this.owner.parser.referenceDesignator != null)
            newEl.setValueText(this.owner.parser.referenceDesignator);

        // Before 0.91 these P-channel values are negated: a stored 2.0 becomes -2.0.
        if (this.owner.parser.version < 0.91) {
            if (newEl instanceof PChannelMosfet) {
                AbstractMosfetSymbol mosfet =
                        (AbstractMosfetSymbol) newEl;
                double log = -MosfetModel.resistanceProperty.getValue(mosfet.elementData).numericValue;
                // The element data is cloned, changed, swapped in and reconnected, rather than
                // edited in place.
                Mosfet newSymbolData = (Mosfet) ((Mosfet) mosfet.elementData).clone();

                newSymbolData.setPropertyValue(MosfetModel.resistanceProperty,
                        Double.toString(log));
                mosfet.elementData = newSymbolData;
                mosfet.connectNode(newSymbolData);
            }

            if (newEl instanceof PChannelJfet) {
                JfetTransistor jfet =
                        (JfetTransistor) newEl;
                double vto =
                        -MosfetParams.vto.getValue(jfet
                                .elementData).numericValue;

                // The JFET value is written back through setStringProperty on the element instead
                // of through a cloned copy.
                jfet.setStringProperty(MosfetParams.vto, Double.toString(vto));
            }
        }

        // double the frame size for versions before 0.92
        if (this.owner.parser.version < 0.92
                && newEl instanceof FrameSymbol) {
            // Cloned and changed like the MOSFET data, so a frame 100 high becomes 200 high.
            SheetSettings settings = (SheetSettings) newEl
                    .elementData.clone();

            SheetSettings sheetSettings =
                    Objects.requireNonNull(settings);
            SheetSettings.frameHeightProperty.setValue(sheetSettings, sheetSettings
                    .frameHeight * 2);
            SheetSettings.frameWidthProperty.setValue(sheetSettings, sheetSettings
                    .frameWidth * 2);
            newEl.elementData = sheetSettings;
            newEl.connectNode(sheetSettings);
        }

        // Cleared only after creation, because createWithAttributes reads this same shared map.
        this.owner.properties.clear();
        CircuitParser.applyProperties(this.owner.parser, newEl);
        this.owner.elements.add(newEl);
    }
}
