/*
 * Transformer symbol built on an element2 Transformer2 model that wraps a new InductorComponent;
 * it is drawn without a bubble.
 */
package app.circuit.parts;

import circuit.element.InductorComponent;

/**
 * Transformer component
 */
public class Transformer2 extends AbstractChannelDevice {
    public Transformer2() {
        super(new app.circuit.element2.Transformer2(new InductorComponent()));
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
