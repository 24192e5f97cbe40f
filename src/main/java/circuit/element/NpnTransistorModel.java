/*
 * Bipolar transistor that reports the type name "NPN" and the NPN model kind. It returns the
 * acSweeps table of the circuit state it is given as its model table.
 */
package circuit.element;

import sim.state.CircuitState;

import java.util.Map;

public class NpnTransistorModel
    extends BipolarTransistor {

  @Override
  public Map<String, Map<String, Quantity>> getModelTable(CircuitState modelSimulation) {
    //noinspection ConstantConditions
    if (modelSimulation == null) {
      // A null state fails here with AssertionError instead of a later NullPointerException.
      throw new AssertionError();
    }
    return modelSimulation.acSweeps;
  }

  @Override
  public String getModelTypeName() {
    return "NPN";
  }

  @Override
  public SpiceSimulation.ModelKind getModelKind() {
    return SpiceSimulation.ModelKind.NPN;
  }
}
