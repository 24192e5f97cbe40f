package app.automaton.rule;

import app.automaton.CircuitElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.cell.PowerGroundElement;

/**
 * Same arrangement as LadderNetworkA, built around a ChannelThree with more pins.
 */
public class LadderNetworkB extends PowerGroundElement {
    public ChannelThree network = new ChannelThree();
    public Node inputNode, vccNode;
    
    public LadderNetworkB() {
        // getGroundPin returns this node, and the network and children share the same instance.
        inputNode = new Node("0");
        network.setGroundNet(inputNode);
        vccNode = new Node("VCC");
        network.setPowerNet(vccNode);
        
        children = new CircuitElement[]{ this, network, inputNode, vccNode };
        // Outer pin n maps to network pin n for pins 1 to 19 except 10. Network pins 10 and 21 to
        // 28 all join inputNode, and pin 20 joins vccNode.
        loops = new PartPin[][]{
            { new PartPin(this, 1),  new PartPin(network, 1) },
            { new PartPin(this, 11), new PartPin(network, 11) },
            { new PartPin(this, 3),  new PartPin(network, 3) },
            { new PartPin(this, 4),  new PartPin(network, 4) },
            { new PartPin(this, 7),  new PartPin(network, 7) },
            { new PartPin(this, 8),  new PartPin(network, 8) },
            { new PartPin(this, 13), new PartPin(network, 13) },
            { new PartPin(this, 14), new PartPin(network, 14) },
            { new PartPin(this, 17), new PartPin(network, 17) },
            { new PartPin(this, 18), new PartPin(network, 18) },
            { new PartPin(this, 2),  new PartPin(network, 2) },
            { new PartPin(this, 5),  new PartPin(network, 5) },
            { new PartPin(this, 6),  new PartPin(network, 6) },
            { new PartPin(this, 9),  new PartPin(network, 9) },
            { new PartPin(this, 12), new PartPin(network, 12) },
            { new PartPin(this, 15), new PartPin(network, 15) },
            { new PartPin(this, 16), new PartPin(network, 16) },
            { new PartPin(this, 19), new PartPin(network, 19) },
            { new PartPin(inputNode, 1),
                            new PartPin(network, 10),
                            new PartPin(network, 21),
                            new PartPin(network, 22),
                            new PartPin(network, 23),
                            new PartPin(network, 24),
                            new PartPin(network, 25),
                            new PartPin(network, 26),
                            new PartPin(network, 27),
                            new PartPin(network, 28)
            },
            { new PartPin(vccNode, 1), new PartPin(network, 20) },
        };
        
    }
    
    
    /**
     * There are 18 entries because outer pin 10 is omitted; that network pin belongs to inputNode.
     * Keep this list in step with the loops above.
     */
    public final static int[] portMap = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
    @Override
    public int[] getPinIndexes() {
        return portMap;
    }
    

    @Override
    public Node getGroundPin() {
        return inputNode;
    }

    @Override
    public Node getPowerPin() {
        return vccNode;
    }

    @Override
    public Object clone() {
        LadderNetworkB o = (LadderNetworkB) super.clone();
        // Copies are matched by position, so o.children must hold each copy at the same index as
        // its original in children.
        for (int i = 0; i < children.length; i++) {
            // Both supply nodes are resolved here because the next loop hands them to the copied
            // network.
            if (children[i] == inputNode)
                o.inputNode = (Node) (o.children[i]);
            if (children[i] == vccNode)
                o.vccNode = (Node) (o.children[i]);
        }
        // the cloned network must be bound to the cloned supply nodes
        for (int i = 0; i < children.length; i++) {
            if (children[i] == network) {
                o.network = (ChannelThree) (o.children[i]);
                o.network.setPowerNet(o.vccNode);
                o.network.setGroundNet(o.inputNode);
            }
        }
        return o;
    }
}
