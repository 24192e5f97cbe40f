package app.circuit.parts;

import circuit.element.InductorComponent;
import app.circuit.model.passive.TransformerModel;

/**
 * Transformer component
 */
public class Transformer2 extends AbstractChannelDevice {
    /**
     * The inductor is wrapped in a TransformerModel and passed up; no separate setModel call
     * follows.
     */
    public Transformer2() {
        super(new TransformerModel(new InductorComponent()));
    }

    @Override
    public boolean hasBubble() {
        return false;
    }

    @Override
    public String getComponentName() {
        return "Transformer";
    }
}
