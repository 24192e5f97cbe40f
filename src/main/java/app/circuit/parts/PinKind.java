/*
 * Marker styles for a pin. DLatch passes INVERTED for its ~Q output and NONE for its other pins.
 */
package app.circuit.parts;

public enum PinKind {
	NONE,
	INVERTED,
	CLOCK,
	INVERTED_CLOCK,
}
