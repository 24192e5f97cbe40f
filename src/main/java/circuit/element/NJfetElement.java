package circuit.element;

import java.util.Map;

import sim.state.CircuitState;

/**
 * N-channel JFET, symbol "NJF". It reads its model table from ctx.opResults.
 */
public class NJfetElement extends PinSide {

    @Override
    public Map<String, Map<String, Quantity>> getModelTable(CircuitState ctx) {
        return ctx.opResults;
    }

    @Override
    public ModelLibrary.ModelKind getKind() {
        return ModelLibrary.ModelKind.N_CHANNEL_JFET;
    }

    @Override
    public String getSymbol() {
        return "NJF";
    }
}
