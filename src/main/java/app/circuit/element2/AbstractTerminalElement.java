/*
 * Composite element base that reports type code "T" unless overridden.
 */
package app.circuit.element2;

import app.automaton.CompositeElement;

public abstract class AbstractTerminalElement extends CompositeElement {

    @Override
    public String getType() {
        return "T";
    }

}
