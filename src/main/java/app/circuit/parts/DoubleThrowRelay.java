/*
 * Relay variant with a SegmentedTransmissionLine model; the coil operating voltage passed at
 * construction is stored as a double property.
 */
package app.circuit.parts;

import b.d.a.l7.multiport.SegmentedTransmissionLine;
import circuit.element.RelayModel;

public class DoubleThrowRelay extends Relay {
  @Override
  public String getComponentName() {
    return "DoubleThrowRelay";
  }

  public DoubleThrowRelay(double coilOperatingVoltage) {
    setModel(new SegmentedTransmissionLine());
    setDoubleProperty(RelayModel.coilOperatingVoltageProperty, coilOperatingVoltage);
  }
}
