/*
 * Current-controlled current source symbol backed by an AmplifierModel and the simulator's
 * CurrentControlledCurrentSource; the constructor stores the gain in amps as the value string,
 * with an inverted input but a non-inverted output.
 */
package app.circuit.parts;

import circuit.element.AmplifierModel;
import circuit.element.ValuedComponent;

/**
 * Current controlled current source
 */
public class CurrentControlledCurrentSource extends DependentSourceBase {
    public CurrentControlledCurrentSource(double amps) {
        super(new AmplifierModel());
        setModel(new app.sim.controlled.CurrentControlledCurrentSource());
        // The cast requires AmplifierModel to be a ValuedComponent; Double.toString turns 2.0 into
        // "2.0" and 1e-3 into "0.001".
        setStringProperty(((ValuedComponent) elementData).getValueProp(), Double.toString(amps));
    }

    @Override
    public boolean isInvertedOutput() {
        return false;
    }

    @Override
    public boolean isInvertedInput() {
        return true;
    }

    @Override
    public String getComponentName() {
        return "CurrentControlledCurrentSource";
    }
}
