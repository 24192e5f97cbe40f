/*
 * Abstract labeled element whose constructor passes its DiodeModel straight to the CircuitElement
 * base.
 */
package app.circuit.parts;

import circuit.element.DiodeModel;

/**
 * Basic labeled circuit element.
 */
public abstract class BasicElement extends CircuitElement implements Labeled {
    public BasicElement(DiodeModel elm) {
        super(elm);
    }
}
