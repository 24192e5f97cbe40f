package circuit.element;

import circuit.state.SimulationState;

import java.util.Map;

	/**
	 * Property groups are read from the state's noise results. The registry adds the switch
	 * properties after the shared descriptors.
	 */
	public class VoltageControlledSwitch extends SwitchedSemiconductor {
		@Override public Map<String, Map<String, Quantity>> getPropertyGroups(SimulationState s) {return s.noiseResults;}
		@Override public SpiceModel.ModelKind getType() {return SpiceModel.ModelKind.VOLTAGE_CONTROLLED_SWITCH;}
		@Override public String getPrefix() {return "SW";}
		@Override public PropertyRegistry createProperties() {return new PropertyRegistry() {{addDescriptors(this); SwitchModel.addSwitchProperties(this, true);}};}
	}
