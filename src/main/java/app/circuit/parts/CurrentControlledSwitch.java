/*
 * Switch part derived from OpAmp that wraps a CurrentControlledSwitch element and chooses its
 * simulation model at construction.
 */
package app.circuit.parts;

import app.circuit.switches.CompositeSwitch;

import com.taldavan.circuitsafari.SimulatorService;

public class CurrentControlledSwitch extends OpAmp {
  public CurrentControlledSwitch() {
    super(new circuit.element.CurrentControlledSwitch());
    SimulatorService service = SimulatorService.instance;
    // A null SimulatorService instance or disabled compound models selects the single switch
    // model; otherwise a CompositeSwitch built with true is used.
    setModel(service != null && service.useCompoundModels() ? new CompositeSwitch(true) : new app.circuit.switches.CurrentControlledSwitch());
  }

  @Override
  public String getComponentName() {
    return "CurrentControlledSwitch";
  }

  @Override
  public String getWikiUrl() {
    return "http://ltwiki.org/index.php?title=W_Current_Controlled_Switch";
  }

  @Override
  public String getDisplayValue() {
    return "CurrentControlledSwitch on LTwiki";
  }
}
