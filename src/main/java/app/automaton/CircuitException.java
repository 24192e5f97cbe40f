/*
 * Checked exception type that adds nothing beyond what Exception already provides.
 */
package app.automaton;

public class CircuitException extends Exception {
}
