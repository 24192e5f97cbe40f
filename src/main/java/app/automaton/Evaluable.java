package app.automaton;

import app.expr.EvalException;

/**
 * Represents an element which can be evaluated
 */

public interface Evaluable {
  /**
   * Evaluates this element
   *
   * @return The value of this element
   */
  double evaluate() throws EvalException;
}
