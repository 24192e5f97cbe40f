/*
 * Base for gate-style parts, built on a PowerGroundComponent element.
 */
package app.circuit.parts;

import circuit.element.PowerGroundComponent;

public abstract class AbstractGate extends CircuitElement {
  /**
   * Equals 5 / tan(30°), about 8.66.
   */
  public static final float labelOffset2 = 5 / (float) Math.tan(Math.PI / 6);

  public AbstractGate(PowerGroundComponent elementData) {
    super(elementData);
  }
}
