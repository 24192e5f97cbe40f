/*
 * JFET part of model kind N_CHANNEL_JFET with type name "NJF". It reads its model table from the
 * circuit state's opResults map.
 */
package circuit.element;

import java.util.Map;

import sim.state.CircuitState;

public class NJfetElement extends MosfetModel2 {

    @Override
    public Map<String, Map<String, Quantity>> getModelTable(CircuitState ctx) {
        return ctx.opResults;
    }

    @Override
    public SpiceSimulation.ModelKind getModelKind() {
        return SpiceSimulation.ModelKind.N_CHANNEL_JFET;
    }

    @Override
    public String getModelTypeName() {
        return "NJF";
    }
}
