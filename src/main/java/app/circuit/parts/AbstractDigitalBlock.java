/*
 * Abstract base element whose constructor hands a new DefaultComponent to CircuitElement.
 */
package app.circuit.parts;

import circuit.element.DefaultComponent;

public abstract class AbstractDigitalBlock extends CircuitElement {

  public AbstractDigitalBlock() {
    super(new DefaultComponent());
    throw new AssertionError();
  }
}
