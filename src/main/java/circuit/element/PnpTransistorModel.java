package circuit.element;

import sim.state.CircuitState;

import java.util.Map;

public class PnpTransistorModel extends BipolarTransistor {

    @Override
    public ModelKind getType() {
        return ModelKind.PNP;
    }

    @Override
    public String getTypeName() {
        return "PNP";
    }

    @Override
    public Map<String, Map<String, Quantity>> getModelTable(CircuitState circuitState) {
        // A PNP transistor looks up its model parameters in the circuit state's tranSweeps table.
        return circuitState.tranSweeps;
    }

}
