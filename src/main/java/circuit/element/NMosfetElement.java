/*
 * MOSFET part of model kind N_CHANNEL_MOSFET with type name "NMOS". It reads its model table from
 * the circuit state's noiseSweeps map.
 */
package circuit.element;

import java.util.Map;

import sim.state.CircuitState;

public class NMosfetElement extends Mosfet {
    @Override
    public Map<String, Map<String, Quantity>> getModelTable(CircuitState ctx) {
        return ctx.noiseSweeps;
    }

    @Override
    public SpiceSimulation.ModelKind getModelKind() {
        return SpiceSimulation.ModelKind.N_CHANNEL_MOSFET;
    }

    @Override
    public String getModelTypeName() {
        return "NMOS";
    }

}
