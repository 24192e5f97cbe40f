package circuit.element;

import circuit.spice.ModelLibrary;

import java.util.Map;

/**
 * P-channel MOSFET, with SPICE name "PMOS" and parameters taken from sv.distortionSweeps.
 */
public class PMosfet extends Mosfet {
  public Map<String, Map<String, Quantity>> getParameterMap(final ModelLibrary sv) {
    return sv.distortionSweeps;
  }

  public SpiceSimulation.ModelKind getType() {
    return SpiceSimulation.ModelKind.P_CHANNEL_MOSFET;
  }

  public String getSpiceName() {
    return "PMOS";
  }
}
