/*
 * PNP bipolar transistor part whose simulation model is picked once, at construction.
 */
package app.circuit.parts;

import spice.bjt.BjtWithResistors;
import spice.bjt.PnpBjt;
import circuit.element.PnpTransistorModel;
import com.taldavan.circuitsafari.SimulatorService;

public class PnpTransistor extends BipolarTransistor {

  public PnpTransistor() {
    super(new PnpTransistorModel());

    SimulatorService service = SimulatorService.instance;
    // Falls back to the plain PnpBjt when no SimulatorService instance exists yet, so service is
    // never dereferenced while null.
    boolean withResistors = service != null && service.useCompoundModels();
    setModel(withResistors ? new BjtWithResistors(false) : new PnpBjt());
  }

  @Override public String getComponentName() {
    return "Pnp";
  }

  @Override public boolean isNType() {
    return false;
  }
}
