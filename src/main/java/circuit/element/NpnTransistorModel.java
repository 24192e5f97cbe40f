package circuit.element;

import sim.state.ModelSimulation;

import java.util.Map;

public class NpnTransistorModel
    extends SerialPortModel {

  /**
   * A null simulation raises AssertionError rather than a NullPointerException. The table is the
   * simulation's acSweeps map.
   */
  @Override
  public Map<String, Map<String, Quantity>> getModelTable(ModelSimulation modelSimulation) {
    //noinspection ConstantConditions
    if (modelSimulation == null) {
      throw new AssertionError();
    }
    return modelSimulation.acSweeps;
  }

  @Override
  public String getTypeName() {
    // Type name matching the NPN model kind below.
    return "NPN";
  }

  @Override
  public SpiceSimulation.ModelKind getTransistorType() {
    return SpiceSimulation.ModelKind.NPN;
  }
}
