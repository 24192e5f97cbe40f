/*
 * Contract for showing a meter: a reading as two doubles, a label, active and selected state, plus
 * its scope element and description.
 */
package app.circuit.element;

import app.automaton.CircuitElement;
import circuit.element.ScopeElement;

public interface MeterElement extends CircuitElement
{
  //----------------------------------------------------------------------------
  void setSelected(boolean b);
  double getImaginary();
  double getReal();
  String getLabel3();
  boolean isActive();
  ScopeElement getScopeElement();
  String getDescription();
}
