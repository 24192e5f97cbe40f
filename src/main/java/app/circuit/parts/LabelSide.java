/*
 * Enumerates four sides in order: left, top, right, bottom.
 */
package app.circuit.parts;

public enum LabelSide {
	LEFT, TOP, RIGHT, BOTTOM
}
