package app.automaton.rule;

import app.automaton.CircuitElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.cell.PowerGroundElement;

/**
 * Exposes a ChannelTwo through this element. The network's supply pins are tied to two internal
 * nodes, which are also returned as the ground and power pins.
 */
public class LadderNetworkA extends PowerGroundElement {
    public ChannelTwo network = new ChannelTwo();
    public Node inputNode, vccNode;
    
    public LadderNetworkA() {
        // The network must be given the same Node instances that are listed in children. Otherwise
        // its supply and the wiring below would refer to different nodes.
        inputNode = new Node("0");
        network.setGroundNet(inputNode);
        vccNode = new Node("VCC");
        network.setPowerNet(vccNode);
        
        children = new CircuitElement[]{ this, network, inputNode, vccNode };
        // Outer pin n maps to network pin n for pins 1 to 15 except 8. Network pins 8 and 17 to 24
        // all join inputNode, and pin 16 joins vccNode.
        loops = new PartPin[][]{
            { new PartPin(this, 1),  new PartPin(network, 1) },
            { new PartPin(this, 9),  new PartPin(network, 9) },
            { new PartPin(this, 4),  new PartPin(network, 4) },
            { new PartPin(this, 5),  new PartPin(network, 5) },
            { new PartPin(this, 12), new PartPin(network, 12) },
            { new PartPin(this, 13), new PartPin(network, 13) },

            { new PartPin(this, 2),  new PartPin(network, 2) },
            { new PartPin(this, 7),  new PartPin(network, 7) },
            { new PartPin(this, 10), new PartPin(network, 10) },
            { new PartPin(this, 15), new PartPin(network, 15) },
            { new PartPin(this, 3),  new PartPin(network, 3) },
            { new PartPin(this, 6),  new PartPin(network, 6) },
            { new PartPin(this, 11), new PartPin(network, 11) },
            { new PartPin(this, 14), new PartPin(network, 14) },
            { new PartPin(inputNode, 1),
                            new PartPin(network, 8),
                            new PartPin(network, 17),
                            new PartPin(network, 18),
                            new PartPin(network, 19),
                            new PartPin(network, 20),
                            new PartPin(network, 21),
                            new PartPin(network, 22),
                            new PartPin(network, 23),
                            new PartPin(network, 24)
            },

            { new PartPin(vccNode, 1), new PartPin(network, 16) },
        };
        
    }
    
    
    /**
     * Outer pin 8 is left out because that network pin belongs to inputNode and is not exposed.
     * Keep this list in step with the loops above.
     */
    public final static int[] portMap = { 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15};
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
        LadderNetworkA o = (LadderNetworkA) super.clone();
        // Copies are matched by position, so o.children must hold each copy at the same index as
        // its original in children.
        for (int i = 0; i < children.length; i++) {
            // Both supply nodes are resolved in this loop because the next loop hands them to the
            // copied network.
            if (children[i] == inputNode)
                o.inputNode = (Node) (o.children[i]);
            if (children[i] == vccNode)
                o.vccNode = (Node) (o.children[i]);
        }
        // the cloned network must be bound to the cloned supply nodes
        for (int i = 0; i < children.length; i++) {
            if (children[i] == network) {
                o.network = (ChannelTwo) (o.children[i]);
                o.network.setPowerNet(o.vccNode);
                o.network.setGroundNet(o.inputNode);
            }
        }
        return o;
    }
}
