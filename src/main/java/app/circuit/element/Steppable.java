/*
 * Per-step update hooks: implementations here read scalar values in stampAc and phasors in
 * stampDc.
 */
package app.circuit.element;

import app.automaton.CircuitElement;
import app.expr.EvalException;

public interface Steppable extends CircuitElement
{
  //----------------------------------------------------------------------------
  void stampAc() throws EvalException;
  void stampDc() throws EvalException;
}
