/*
 * Switch part of model kind CURRENT_CONTROLLED_SWITCH with type name "CSW". It reads its model
 * table from the circuit state's distortionResults map. Each createProperties call builds a new
 * registry of standard, inherited and switch-model settings.
 */
package circuit.element;

import java.util.Map;

import sim.state.CircuitState;

public class CurrentControlledSwitch extends SwitchedSemiconductor {

    @Override
    public Map<String, Map<String, Quantity>> getModelTable(CircuitState ctx) {
        return ctx.distortionResults;
    }

    @Override
    public SpiceSimulation.ModelKind getModelKind() {
        return SpiceSimulation.ModelKind.CURRENT_CONTROLLED_SWITCH;
    }

    @Override
    public String getModelTypeName() {
        return "CSW";
    }

    @Override
    public PropertyRegistry createProperties() {
        return new PropertyRegistry() {
            {
                Part.addStandardProperties(this);
                CurrentControlledSwitch.this.addDescriptors(this);
                SwitchModel.addSwitchProperties(this, false);
            }
        };
    }
}
