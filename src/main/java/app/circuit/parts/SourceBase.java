/*
 * Abstract optical-source element that sets the emission property to 3, in that property's own
 * unit, before the element reaches BasicElement.
 */
package app.circuit.parts;

import circuit.element.DiodeModel2;
import circuit.element.OpticalElement;
import circuit.element.Quantity;

public abstract class SourceBase extends BasicElement {
    /**
     * Static so it can run inside the super(...) argument, since nothing may run before the
     * superclass constructor; it returns the same element.
     */
    private static OpticalElement configureEmission(OpticalElement elm) {
        DiodeModel2.emissionProperty.setValue(elm, new Quantity(3, DiodeModel2.emissionProperty.unit));
        return elm;
    }

    public SourceBase(OpticalElement elm) {
        super(configureEmission(elm));
    }
}
