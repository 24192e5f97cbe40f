package circuit.element;

import circuit.spice.ModelLibrary;

import java.util.Map;

/**
 * P-channel JFET model, with SPICE name "PJF" and parameters taken from sv.transientResults.
 */
public class PJfet extends MosfetModel2 {
  public Map<String, Map<String, Quantity>> getParameterMap(final ModelLibrary sv) {
    return sv.transientResults;
  }

  public SpiceSimulation.ModelKind getType() {
    return SpiceSimulation.ModelKind.P_CHANNEL_JFET;
  }

  public String getSpiceName() {
    return "PJF";
  }
}
