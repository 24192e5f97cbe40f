/*
 * Marks a bipolar transistor as PNP for its model kind and type name, and takes its model table
 * from the circuit state's tranSweeps map.
 */
package circuit.element;

import sim.state.CircuitState;

import java.util.Map;

public class PnpTransistorModel extends BipolarTransistor {

    @Override
    public SpiceSimulation.ModelKind getModelKind() {
        return SpiceSimulation.ModelKind.PNP;
    }

    @Override
    public String getModelTypeName() {
        return "PNP";
    }

    @Override
    public Map<String, Map<String, Quantity>> getModelTable(CircuitState circuitState) {
        return circuitState.tranSweeps;
    }

}
