/*
 * Voltage-controlled voltage source part backed by a GainSourceModel element and the simulator's
 * controlled-source model. It reports its input as inverted and its output as not inverted.
 */
package app.circuit.parts;

import circuit.element.GainSourceModel;

public class VoltageControlledVoltageSource extends DependentSourceBase {
  public VoltageControlledVoltageSource() {
    super(new GainSourceModel());

    setModel(new app.sim.controlled.VoltageControlledVoltageSource());
  }

  @Override public boolean isInvertedInput() {
    return true;
  }

  @Override public boolean isInvertedOutput() {
    return false;
  }

  @Override public String getComponentName() {
    return "VoltageControlledVoltageSource";
  }
}
