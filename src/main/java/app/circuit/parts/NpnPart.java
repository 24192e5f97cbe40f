/*
 * Builds an n-type transistor part, using the compound BjtWithResistors model only when a
 * SimulatorService instance exists and asks for compound models, and NpnBjt otherwise.
 */
package app.circuit.parts;

import spice.bjt.BjtWithResistors;
import spice.bjt.NpnBjt;
import circuit.element.NpnTransistorModel;
import com.taldavan.circuitsafari.SimulatorService;

/**
 * Component representing a negative-positive-negative bipolar junction transistor.
 */
public class NpnPart extends BipolarTransistor {
  public NpnPart() {
    super(new NpnTransistorModel());
    SimulatorService service = SimulatorService.instance;
    setModel(service != null && service.useCompoundModels() ?
      new BjtWithResistors(true) : new NpnBjt());
  }

  @Override
  public String getComponentName() {
    return "Npn";
  }

  @Override
  public boolean isNType() {
    return true;
  }
}
