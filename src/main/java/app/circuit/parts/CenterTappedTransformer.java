/*
 * Channel device part built on a TransformerNetwork wrapped around an inductor component; it
 * reports hasBubble as true and uses CenterTappedTransformer as its component name.
 */
package app.circuit.parts;

import app.circuit.element2.TransformerNetwork;
import circuit.element.InductorComponent;

public class CenterTappedTransformer extends AbstractChannelDevice {
    public CenterTappedTransformer() {
        super(new TransformerNetwork(new InductorComponent()));
    }

    @Override
    public boolean hasBubble() {
        return true;
    }

    @Override
    public String getComponentName() {
        return "CenterTappedTransformer";
    }
}
