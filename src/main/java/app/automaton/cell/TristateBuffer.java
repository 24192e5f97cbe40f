package app.automaton.cell;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.circuit.element2.Resistor;
import circuit.element.LogicGate2;

import com.taldavan.circuitsafari.SimulatorService;

/**
 * TristateBuffer - tri-state buffer element
 *
 * Built from an internal tri-state model with an input and an output resistor.
 * For XSPICE it is exported as a d_tristate model.
 * Extends PowerGroundElement.
 */
public class TristateBuffer extends PowerGroundElement {

    /** Internal input resistor */
    public Resistor inputBuffer = new Resistor(new circuit.element.Resistor());

    /** Internal output resistor */
    public Resistor outputBuffer;

    /** Ground node */
    public Node lowNode;

    /** Power supply node */
    public Node highNode;

    /** Internal tri-state model */
    public WordPairChip rawModel;

    public TristateBuffer() {
        outputBuffer = new Resistor(new circuit.element.Resistor());
        inputBuffer.hidden = true;
        outputBuffer.hidden = true;
        // Must exist before the node setters below, which write into rawModel.pinOne and pinTwo
        // and rebuild the tables.
        rawModel = new WordPairChip(outputBuffer, inputBuffer);
        // Default nets are "0" and "VCC" until applySettings replaces them.
        setLowNode(new Node("0"));
        setHighNode(new Node("VCC"));
    }

    /**
     * Apply Part configuration settings to simulation model.
     * Updates power/ground nodes and the model's settings.
     */
    @Override
    public void loadParameters() {
        // value must be a LogicGate2, or the cast throws ClassCastException.
        LogicGate2 g = (LogicGate2) node;
        // Nodes are replaced before pinOne is swapped, so the new delay model copies the new
        // ground and supply nodes.
        setLowNode(new Node(g.groundNetValue.text));
        setHighNode(new Node(g.powerNetValue.text));
        rawModel.inputOne = g.inverted.enabled;
        rawModel.lastIn = g.activeLowEnable.enabled;
        rawModel.fastMode = g.schmittTrigger.enabled;
        // Only outNode and inNode carry over to the new pinOne model. pinTwo is left as it is.
        if (rawModel.fastMode) {
            ScaledDelayModel d = new ScaledDelayModel();
            d.outNode = rawModel.pinOne.outNode;
            d.inNode = rawModel.pinOne.inNode;
            rawModel.pinOne = d;
        } else {
            HalfDelayModel hd = new HalfDelayModel();
            hd.outNode = rawModel.pinOne.outNode;
            hd.inNode = rawModel.pinOne.inNode;
            rawModel.pinOne = hd;
        }
    }

    /**
     * Check if this component uses analog simulation mode.
     * @return true if using XSPICE engine and schmittTrigger is disabled
     */
    @Override
    public boolean isAnalog() {
        // Requires SimulatorService.instance to be set, or this throws NullPointerException.
        return SimulatorService.instance.engineType == CircuitSolver.EngineType.XSPICE && !rawModel.fastMode;
    }

    /**
     * Update pin connection mappings for simulation engine.
     * Defines all pin-to-node mappings including internal resistors.
     */
    public final void updateConnectionTables() {
        // clone() pairs entries by index, so this order must match between an element and its
        // copy. Each inner array is one net: pin 1 with both resistors' pin 2, ground, supply,
        // then pins 2 and 3 to model pins 1 and 2.
        children = new CircuitElement[]{this, rawModel, lowNode, highNode, inputBuffer, outputBuffer};
        loops = new PartPin[][]{{new PartPin(this, 1), new PartPin(inputBuffer, 2), new PartPin(outputBuffer, 2)}, {new PartPin(lowNode, 1), new PartPin(rawModel, 3), new PartPin(inputBuffer, 1)}, {new PartPin(highNode, 1), new PartPin(rawModel, 4), new PartPin(outputBuffer, 1)}, {new PartPin(this, 2), new PartPin(rawModel, 1)}, {new PartPin(this, 3), new PartPin(rawModel, 2)}};
    }

    /**
     * Configure ground node.
     * @param groundNode Ground reference node to clone
     */
    public void setLowNode(Node groundNode) {
        // Clones the given node so the caller's instance is not shared, then gives the clone this
        // element's prefix.
        lowNode = (Node) groundNode.clone();
        lowNode.setPrefix(depth);
        rawModel.pinOne.inNode = lowNode;
        rawModel.pinTwo.inNode = lowNode;
        // Rebuilt so the tables point at the new node, not the one it replaced.
        updateConnectionTables();
    }

    /**
     * Configure power supply node.
     * @param powerNode Power supply node to clone
     */
    public void setHighNode(Node powerNode) {
        // Clones the given node and applies the prefix, mirroring setLowNode.
        highNode = (Node) powerNode.clone();
        highNode.setPrefix(depth);
        rawModel.pinOne.outNode = highNode;
        rawModel.pinTwo.outNode = highNode;
        updateConnectionTables();
    }

    /**
     * Create a copy of this TristateBuffer component.
     * Re-links the copied nodes, resistors and model.
     * @return Cloned TristateBuffer
     */
    @Override
    public Object clone() {
        // The loops below pair children[i] with other.children[i]. They rely on the copy
        // keeping the same order.
        TristateBuffer other = (TristateBuffer) super.clone();
        // find the copied nodes and resistors in the clone
        for (int i = 0; i < children.length; i++) {
            // Redirects each field to the entry at the same index in the copy.
            if (children[i] == lowNode) other.lowNode = (Node) other.children[i];
            if (children[i] == highNode) other.highNode = (Node) other.children[i];
            if (children[i] == outputBuffer) other.outputBuffer = (Resistor) other.children[i];
            if (children[i] == inputBuffer) other.inputBuffer = (Resistor) other.children[i];
        }
        // point the copied model at the copied nodes and resistors
        for (int i = 0; i < children.length; i++) {
            // Runs after the first loop, because it needs the copy's nodes and resistors already
            // found.
            if (children[i] == rawModel) {
                other.rawModel = (WordPairChip) other.children[i];
                other.rawModel.pinOne.outNode = other.highNode;
                other.rawModel.pinTwo.outNode = other.highNode;
                other.rawModel.pinOne.inNode = other.lowNode;
                other.rawModel.pinTwo.inNode = other.lowNode;
                // portOne takes the output resistor and portTwo the input resistor, in the same
                // order as the constructor.
                other.rawModel.portOne = other.outputBuffer;
                other.rawModel.portTwo = other.inputBuffer;
            }
        }
        return other;
    }

    /**
     * Export this element as an XSPICE d_tristate instance and model.
     * @return Netlist lines
     */
    @Override
    public String getSourceName() {
        // Order is input (pin 2), enable (pin 3), output (pin 1). Example: label U1, nets a, en
        // and y, inverted input, active-high enable gives "<instance> ~a en y d_tristate_U1", then
        // ".model d_tristate_U1 d_tristate".
        return new StringBuilder().append(new StringBuilder().append(new StringBuilder().append(new StringBuilder().append(spiceName("A")).append(rawModel.inputOne ? " ~" : " ").append(getPinSignal(2).node.netName).toString()).append(!rawModel.lastIn ? " " : " ~").append(getPinSignal(3).node.netName).toString()).append(" ").append(getPinSignal(1).node.netName).toString()).append(" d_tristate_").append(getLabel()).append("\n").append(".model d_tristate_").append(getLabel()).append(" d_tristate").toString();
    }

    /**
     * Update component description in internal model.
     * @param desc New description string
     */
    @Override
    public void setDescription(String desc) {
        super.setDescription(desc);
        // Derived from this element's description, so the two stay in step on every change.
        rawModel.setDescription(new StringBuilder().append(desc).append(".RawTristateBufferModel").toString());
    }

    /**
     * Map pin indices for simulation engine.
     * @return Array of pin indices
     */
    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_3;
    }

    /**
     * Get Pin Map for given pin.
     * @return Pin Map pin array
     */
    @Override
    public int[] getPinMap(int pin) {
        return Element2.NO_PINS;
    }

    /**
     * @return Ground node
     */
    @Override
    public Node getGroundPin() {
        return lowNode;
    }

    /**
     * @return Power supply node
     */
    @Override
    public Node getPowerPin() {
        return highNode;
    }

    /**
     * @return true unless simulated in analog mode
     */
    public boolean supportsSpice() {
        // The inverse of isAnalog: true when the engine is not XSPICE or when fastMode is set.
        return !isAnalog();
    }

    @Override
    public Element2.DigitalState getPinBounds(int pin) {
        // Pin 1 is the output in the netlist and may float. Every other pin is an input.
        return pin == 1 ? Element2.DigitalState.DIGITAL_TRISTATE : Element2.DigitalState.DIGITAL_INPUT;
    }
}
