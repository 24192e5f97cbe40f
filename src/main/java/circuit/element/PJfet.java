/*
 * MosfetModel2 variant that reports the P-channel JFET model kind and the type name "PJF", and
 * takes its model table from the state's transientResults.
 */
package circuit.element;

import sim.state.CircuitState;

import java.util.Map;

public class PJfet extends MosfetModel2 {
  public Map<String, Map<String, Quantity>> getModelTable(final CircuitState sv) {
    return sv.transientResults;
  }

  public SpiceSimulation.ModelKind getModelKind() {
    return SpiceSimulation.ModelKind.P_CHANNEL_JFET;
  }

  public String getModelTypeName() {
    return "PJF";
  }
}
