/*
 * Side a pin lead leaves from, passed to drawLabel and drawPinLabel.
 */
package app.circuit.parts;

public enum PinSide {
	LEFT, TOP, RIGHT, BOTTOM
}
