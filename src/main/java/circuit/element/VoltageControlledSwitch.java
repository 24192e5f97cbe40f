/*
 * Declares a switch element whose SPICE model kind is the voltage-controlled switch, type name SW,
 * reading its model table from the state's noiseResults map.
 */
package circuit.element;

import sim.state.CircuitState;

import java.util.Map;

	public class VoltageControlledSwitch extends SwitchedSemiconductor {
		@Override public Map<String, Map<String, Quantity>> getModelTable(CircuitState s) {return s.noiseResults;}
		@Override public SpiceSimulation.ModelKind getModelKind() {return SpiceSimulation.ModelKind.VOLTAGE_CONTROLLED_SWITCH;}
		@Override public String getModelTypeName() {return "SW";}
		@Override public PropertyRegistry createProperties() {return new PropertyRegistry() {{addDescriptors(this); SwitchModel.addSwitchProperties(this, true);}};}
	}
