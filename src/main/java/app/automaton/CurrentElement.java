/*
 * Derives a two-pin element's current and phasor from the voltage across pins 1 and 2 divided by
 * getValue2(), falling back to the stored fields when that resistance is zero.
 */
package app.automaton;

import app.circuit.element.PhasorElement;
import app.circuit.element.Steppable;
import app.matrix.Complex;

/**
 * A two-pin element whose value follows from the voltage across its pins and its resistance
 */

public abstract class CurrentElement extends PhasorElement implements Steppable, ValueSource {

  @Override
  public void stampAc() {
    setScale(getBranchCurrent());
  }

  @Override
  public Complex getAdmittance() {
    double resistance = getValue2();
    if (resistance == 0d)
      return complexValue;
    CircuitSolver.Net net1 = getPinSignal(1), net2 = getPinSignal(2);
    Complex voltage = net1 != null && net2 != null ? net1.node.phasor.subtract(net2.node.phasor) : Complex.ZERO;
    return voltage.divide(new Complex(resistance, 0d));
  }

  @Override public double getBranchCurrent() {
    double resistance = getValue2();
    if (resistance == 0d)
      return currentValue;
    CircuitSolver.Net net1 = getPinSignal(1), net2 = getPinSignal(2);
    // This uses nextVoltage, not voltage: 5 at pin 1, 1 at pin 2 and resistance 2 give (5-1)/2 =
    // 2. A missing net on either pin counts as zero volts.
    double voltage = net1 != null && net2 != null ? net1.node.nextVoltage - net2.node.nextVoltage : 0d;
    return voltage / resistance;
  }

  @Override
  public void stampDc() {
    setComplex2(getAdmittance());
  }
}
