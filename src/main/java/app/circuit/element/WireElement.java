package app.circuit.element;

/**
 * Marks a model that only joins nets, so no node voltmeters are made for its pins.
 */
public interface WireElement {
}
