/*
 * Holds a branch current and a complex admittance for a two-pin element and reports them per pin:
 * pin 1 gets the stored value and every other index gets it negated. A clone starts with both
 * values zeroed.
 */
package app.automaton;

import app.matrix.Complex;

/**
 * An abstract two-pin element
 */

public abstract class AbstractValueElement extends CompositeElement implements AcElement {

  /**
   * The branch current of the one-port element
   */
  public volatile double currentValue;
  /**
   * The current admittance value of the one-port element
   */
  public Complex complexValue = Complex.ZERO;

  /**
   * Any index other than 1, including 0 or 3, yields the negated current.
   */
  @Override public double getSignedValue(int index) {
    return index == 1 ? getBranchCurrent() : -getBranchCurrent();
  }

  @Override public Complex getComplexValueAt(int index) {
    return index == 1 ? getAdmittance() : Complex.ZERO.subtract(getAdmittance());
  }

  @Override
  public void setFrequency(double frequency) {

  }

  @Override public Complex getAdmittance() {
    return complexValue;
  }

  @Override public double getBranchCurrent() {
    return currentValue;
  }

  @Override public Object clone() {
    AbstractValueElement target = (AbstractValueElement) super.clone();
    target.currentValue = 0d;
    target.complexValue = Complex.ZERO;
    return target;
  }

  @Override public void setScale(double newValue) {
    this.currentValue = newValue;
  }

  @Override public void setAdmittance(Complex admittance) {
    this.complexValue = admittance;
    // The current becomes the admittance's magnitude, so 3+4i gives 5; a later setScale can
    // overwrite it without changing complexValue.
    this.currentValue = admittance.abs();
    admittance.arg();
  }

  @Override public void addAdmittance(Complex newValue) {
    // Stub
  }
}
