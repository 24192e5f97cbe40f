/*
 * Mosfet variant that reports the P-channel MOSFET model kind and the type name "PMOS", and takes
 * its model table from the state's distortionSweeps.
 */
package circuit.element;

import sim.state.CircuitState;

import java.util.Map;

public class PMosfet extends Mosfet {
  public Map<String, Map<String, Quantity>> getModelTable(final CircuitState sv) {
    return sv.distortionSweeps;
  }

  public SpiceSimulation.ModelKind getModelKind() {
    return SpiceSimulation.ModelKind.P_CHANNEL_MOSFET;
  }

  public String getModelTypeName() {
    return "PMOS";
  }
}
