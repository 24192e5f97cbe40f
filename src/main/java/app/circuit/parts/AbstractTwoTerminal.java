/*
 * Base for two-terminal parts built on an OpticalElement, which receives an emission value of 3.0
 * before it reaches the base constructor.
 */
package app.circuit.parts;

import circuit.element.ComponentProperty;
import circuit.element.DiodeModel2;
import circuit.element.OpticalElement;
import circuit.element.Quantity;

public abstract class AbstractTwoTerminal extends BasicElement {
  public AbstractTwoTerminal(OpticalElement element) {
    super(withEmission(element));
  }

  // Sets the emission coefficient before the base constructor receives the element
  private static OpticalElement withEmission(OpticalElement element) {
    ComponentProperty property = DiodeModel2.emissionProperty;
    // The value carries the property's own unit, so 3.0 is read in whatever unit that descriptor
    // declares.
    property.setValue(element, new Quantity(3.0, property.unit));
    return element;
  }
}
