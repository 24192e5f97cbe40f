/*
 * Read access to a measured value, as a scalar and as a complex phasor.
 */
package app.circuit.element;

import app.matrix.Complex;

public interface Measurable
{
  double getScalarValue();
  Complex getComplexValue();

}
