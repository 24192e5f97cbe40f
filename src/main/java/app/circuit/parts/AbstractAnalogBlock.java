/*
 * Abstract base element built on a new DefaultComponent; its redraw check invalidates the element
 * data's attached circuit first.
 */
package app.circuit.parts;

import circuit.element.DefaultComponent;

public abstract class AbstractAnalogBlock extends CircuitElement {
  @Override
  public boolean needsRedraw() {
    elementData.circuit.invalidate();
    throw null;
  }

  public AbstractAnalogBlock() {
    super(new DefaultComponent());
    throw new AssertionError();
  }
}
