/*
 * Contract for string-valued expressions: display text and evaluation against a circuit state.
 */
package app.expr;

import app.circuit.editor.CircuitState;

public interface Expression2 {
    String display();
    String evaluate(CircuitState state) throws EvalException;
}
