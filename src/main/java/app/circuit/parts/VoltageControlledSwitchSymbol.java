/*
 * Voltage-controlled switch symbol that inherits its drawing from OpAmp and chooses its simulation
 * model once, at construction.
 */
package app.circuit.parts;

import circuit.element.VoltageControlledSwitch;
import app.circuit.switches.CompositeSwitch;

import com.taldavan.circuitsafari.SimulatorService;

public class VoltageControlledSwitchSymbol extends OpAmp {
	
	public VoltageControlledSwitchSymbol() {
		super(new VoltageControlledSwitch());
		// A CompositeSwitch is used only when a SimulatorService instance exists and its
		// useCompoundModels returns true. With no instance, the simple switch model is used.
		SimulatorService service = SimulatorService.instance;
		setModel(service != null && service.useCompoundModels() ? new CompositeSwitch(false) : new app.circuit.switches.VoltageControlledSwitch());
	}
	
	@Override
	public String getComponentName() {
		return "VoltageControlledSwitch";
	}

	@Override
	public String getWikiUrl() {
		return "http://ltwiki.org/index.php?title=S_Voltage_Controlled_Switch";
	}

	@Override
	public String getDisplayValue() {
		return "VoltageControlledSwitch on LTwiki";
	}
}
