package app.circuit.element;

/**
 * Marks a meter that works inside a model and is not recorded or bound to a scope channel.
 */
public interface InternalMeter {
}
