package app.circuit.element.meter;

import app.circuit.element.MeterElement;

/**
 * A meter that limits the range of the simulation: the results recorder collects these meters into
 * the solver's range limiters.
 */
public interface RangeLimiter extends MeterElement {
}
