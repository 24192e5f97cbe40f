/*
 * Holds a subcircuit definition together with the per-pin data for one instance of it. setNodes
 * sizes parallel arrays indexed by pin position, and replacePin then attaches a label node to each
 * pin by editing children and loops. The definition text is rebuilt from prefix, name, pin names
 * and body, and the instance line from the nets the pins connect to. A static counter acts as a
 * global stamp: isCompiledCurrent holds only while an instance's compiledStamp equals it, so
 * incrementCount makes every instance report stale. clone copies the arrays and repoints the pin
 * nodes to the clone's children.
 */
package app.automaton;

import app.tasks.TextUtil;
import app.circuit.editor.CircuitState;
import circuit.element.Pin;
import circuit.element.SubcircuitElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class SubcircuitModel extends BaseCircuit {
    /**
     * Pin indexes of this element. Once setNodes has run, each of the arrays below has one entry
     * per position here.
     */
    public int[] nodeIds = new int[0];
    public int[] pinGroups = new int[0];
    public int[] pinOffsets = new int[0];
    public String name;
    public Pin.Side[] pinModels = new Pin.Side[0];
    public String[] pinNames = new String[0];
    public Node[] pinNodes = new Node[0];
    public boolean[] pinEnabled = new boolean[0];
    public boolean[] pinOpen = new boolean[0];
    public String prefix;
    public String body;
    public CircuitState solverState = new CircuitState();
    public String comment;
    public Map<Integer, String> nodeNameMap;

    public int revision = 1;
    public int compiledStamp;
    public static int instanceCount;
    public String label;


    public SubcircuitModel() {
        this.children = new CircuitElement[] {
                this
        };
        this.loops = new PartPin[0][];
        // The solver state starts with one empty layer.
        this.solverState.addEmptyLayer();
    }

    @Override
    public boolean hasBody() {
        // A body counts only while the editor element does not ask for recompilation.
        return body != null && !((SubcircuitElement) this.node).requiresRecompile();
    }

    @Override
    public boolean containsNode(Node net) {
        for (Node node : pinNodes)
        {
            // Matches by plain name rather than qualifiedName, and skips pins that have no node
            // yet.
            if ((node != null) && node.name.equals(net.name)) {
                return true;
            }
        }
        return false;
    }

    public String getSourceText() {
        // Gives the prefix, then .SUBCKT, the model name and the pin names separated by spaces,
        // then the body on the next line.
        String str = prefix + ".SUBCKT " + this.name;
        for (int i = 0; i < this.nodeIds.length; i++) {
            str = str + " " + this.pinNames[i];
        }
        return str + "\n" + this.body;
    }

    public void replacePin(int pin, Node node) {
        // A pin that already has a node gets it swapped in place: the child entry and every loop
        // reference to the old node now point at the new one. check asserts that at least one loop
        // reference was found.
        if (this.pinNodes[pin] != null) {
            boolean replaced = false;
            for (int i = 0; i < children.length; i++) {
                if (children[i] == this.pinNodes[pin]) {
                    for (PartPin[] pins : loops) {
                        for (int j = 0; j < pins.length; j++) {
                            if (pins[j].part == this.pinNodes[pin]) {
                                pins[j] = new PartPin(node, 1);
                                replaced = true;
                            }
                        }
                    }
                    children[i] = node;
                }
            }
            TextUtil.check(replaced);
        } else {
            // Otherwise the node is appended to children and joined to the loop group that holds
            // this element's pin nodeIds[pin]. When no group holds that pin, a new two-member
            // group is added.
            ArrayList<PartPin[]> pinGroups = new ArrayList<>(Arrays.asList(this.loops));
            ArrayList<CircuitElement> elements = new ArrayList<>(Arrays.asList(this.children));
            elements.add(node);
            boolean connected = false;
            for (int i = 0; i < pinGroups.size(); i++) {
                for (PartPin pin2 : pinGroups.get(i)) {
                    if (pin2.part == this && pin2.pinIndex == this.nodeIds[pin]) {
                        ArrayList<PartPin> pins = new ArrayList<>(Arrays.asList(pinGroups.get(i)));
                        pins.add(new PartPin(node, 1));
                        pinGroups.set(i, pins.toArray(new PartPin[0]));
                        connected = true;
                    }
                }
            }
            if (!connected) {
                pinGroups.add(new PartPin[] { new PartPin(this, this.nodeIds[pin]), new PartPin(node, 1) });
            }
            this.children = elements.toArray(new CircuitElement[0]);
            this.loops = pinGroups.toArray(new PartPin[0][]);
        }
        this.pinNodes[pin] = node;
    }

    public void setNodes(int[] nodeIds) {
        this.children = new CircuitElement[] {
                this
        };
        // Resets children to this element alone and drops all loops, so any nodes attached by
        // replacePin are discarded; call this before replacePin.
        this.loops = new PartPin[0][];
        this.nodeIds = nodeIds;
        this.pinNames = new String[nodeIds.length];

        for (int i = 0; i < nodeIds.length; i++) {
            // Default pin names are the decimal pin indexes, so 7 becomes "7".
            this.pinNames[i] = new StringBuilder().append("").append(nodeIds[i]).toString();
        }

        this.pinGroups = new int[nodeIds.length];
        this.pinOffsets = new int[nodeIds.length];
        this.pinModels = new Pin.Side[nodeIds.length];
        this.pinNodes = new Node[nodeIds.length];
        this.pinEnabled = new boolean[nodeIds.length];
        this.pinOpen = new boolean[nodeIds.length];
    }

    @Override
    public Object clone() {
        SubcircuitModel result = (SubcircuitModel) super.clone();
        // The arrays are copied so the clone can change pin data without affecting the original;
        // pinNodes is then repointed below.
        result.nodeIds = this.nodeIds.clone();
        result.pinModels = this.pinModels.clone();
        result.pinGroups = this.pinGroups.clone();
        result.pinOffsets = this.pinOffsets.clone();
        result.pinNames = this.pinNames.clone();
        result.pinNodes = this.pinNodes.clone();
        result.pinEnabled = this.pinEnabled.clone();
        result.pinOpen = this.pinOpen.clone();
        for (int i = 0; i < this.pinNodes.length; i++) {
            if (this.pinNodes[i] != null) {
                boolean found = false;
                for (int j = 0; j < this.children.length; j++) {
                    // Finds the old node's position in children and takes the clone's entry at
                    // that position. check asserts that every attached pin node was found.
                    if (this.children[j] == this.pinNodes[i]) {
                        result.pinNodes[i] = ((Node) result.children[j]);
                        found = true;
                    }
                }
                TextUtil.check(found);
            }
        }
        String str = "Cloning compiled subcircuitModel " + this;
        return result;
    }

    @Override
    public String getSourceName() {
        String str = spiceName("X");
        // Builds the instance line: the X-prefixed spice name, the net name connected to each pin
        // in order, then the model name.
        for (int i : this.nodeIds) {
            str = str + " " + getPinSignal(i).node.netName;
        }
        str = str + " " + this.name;
        return str;
    }

    public static void incrementCount() {
        instanceCount += 1;
    }

    @Override
    public CircuitState getSolverState() {
        return this.solverState;
    }

    @Override
    public boolean isCompiledCurrent() {
        return this.compiledStamp == instanceCount;
    }

    public int getPinOffset(int pin) {
        // Requires arrays sized by setNodes and a pin index below the pin count.
        TextUtil.check(this.nodeIds.length == this.pinOffsets.length);
        TextUtil.check(pin < this.nodeIds.length);
        return this.pinOffsets[pin];
    }

    public String getPinName(int pin) {
        // A pin without a name gives an empty string.
        return this.pinNames[pin] == null ? "" : this.pinNames[pin];
    }

    @Override
    public int[] getPinIndexes() {
        return this.nodeIds;
    }

    @Override
    public String getType() {
        return this.label == null ? "U" : this.label;
    }

    @Override
    public DigitalState getPinBounds(int pin) {
        return DigitalState.NONE;
    }

}
