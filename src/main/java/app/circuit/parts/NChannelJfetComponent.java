/*
 * N-channel JFET part that picks its simulation model once, at construction: JfetCompound when the
 * simulator service instance exists and reports useCompoundModels, NjfModel otherwise. It reports
 * itself as flipped.
 */
package app.circuit.parts;

import app.signal.chain.JfetCompound;
import app.signal.chain.NjfModel;
import circuit.element.NJfetElement;
import com.taldavan.circuitsafari.SimulatorService;

public class NChannelJfetComponent extends JfetTransistor {

    public NChannelJfetComponent() {
        super(new NJfetElement());


        SimulatorService simulationService = SimulatorService.instance;

        // A null service instance falls back to NjfModel.
        boolean enabled = simulationService != null && simulationService.useCompoundModels();

        setModel(enabled ? new JfetCompound(true) : new NjfModel());
    }

    @Override
    public boolean isFlipped() {
        return true;
    }

    @Override
    public String getComponentName() {
        return "NChannelJfet";
    }
}
