/*
 * When a pin element closes, finds the first part whose label equals the pin's designator and adds
 * a Pin for that part and number to the current net's set. Pin numbers from older files are
 * remapped first for some part types. If no part matches, the pin is dropped, and with debugging
 * on a message names the designator.
 */
package app.circuit.editor;

import android.sax.EndElementListener;

import app.circuit.parts.AbstractMosfetSymbol;
import app.circuit.parts.AbstractSource;
import app.circuit.parts.BipolarTransistor;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.JfetTransistor;
import app.circuit.parts.MeterSymbol;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.Iterator;

public class PinEndListener implements EndElementListener {
    public final PageStartListener owner;

    public PinEndListener(PageStartListener pageStartListener) {
        this.owner =
                pageStartListener;
    }

    @Override
    public void end() {
        // Parts stay in elements only until their page ends, so a net can refer only to parts of
        // the same page read before it.
        Iterator it = this.owner.elements.iterator();

        while (true) {
            boolean hasNext = it.hasNext();

            if (hasNext) {
                ElementInterface el = (ElementInterface) it.next();

                // The comparison is case sensitive, while PinStartListener upper-cases the
                // designator it reads.
                if (!el.getLabel().equals(this.owner.parser.referenceDesignator))
                    continue;


                // Before 0.9, transistor pins 1 and 3 are swapped: 3 becomes 1 and 1 becomes 3,
                // and 2 is kept.
                if (this.owner.parser.version < 0.9
                        && (el instanceof BipolarTransistor
                        || el instanceof AbstractMosfetSymbol
                        || el instanceof JfetTransistor))
                    if (this.owner.parser.pinNumber == 3)
                        this.owner.parser.pinNumber = 1;
                    else if (this.owner.parser.pinNumber == 1)
                        this.owner.parser.pinNumber = 3;


                // Before 0.91, pins 1 and 2 of meters and sources are swapped, so 1 becomes 2 and
                // 2 becomes 1.
                if (this.owner.parser.version < 0.91
                        && (el instanceof MeterSymbol
                        || el instanceof AbstractSource))
                    if (this.owner.parser.pinNumber == 1)
                        this.owner.parser.pinNumber = 2;
                    else if (this.owner.parser.pinNumber == 2)
                        this.owner.parser.pinNumber = 1;


                this.owner.parser.pins.add(new Pin(el, this.owner.parser.pinNumber));
                return;
            }
            break;
        }
        // Reached only when the loop runs out without a matching label.
        SimulatorService simulatorService = SimulatorService.instance;
        if (simulatorService.isDebugEnabled()) {
            SimulatorService.showMessage(this.owner.parser.referenceDesignator
                    + " not found, pinNumber = " + this.owner.parser.pinNumber);
        }
    }
}
