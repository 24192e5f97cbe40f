/*
 * Empty marker interface with no members; Ohmmeter implements it.
 */
package app.circuit.parts;

public interface Measurable {}
