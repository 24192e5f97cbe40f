/*
 * Wraps a voltage source so that the voltage on pin 1 follows gain times the difference between
 * pin 2 and the output reference node. setRange must run first: it refuses two engine types,
 * captures the reference voltage as inOffset and resets the source level. updateState then
 * recomputes the level on each iteration and reports whether the output moved. For netlist
 * engines, getSourceName writes the equivalent gain model instead.
 */
package b.d.a.l7.xspice;

import circuit.element.GainElement;
import circuit.element.TextSettingElement;
import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SimulationError;
import app.automaton.SolverException;
import app.automaton.VoltageSource;

import com.taldavan.circuitsafari.SimulatorService;

public class GainBlock extends ControlledSourceBase {
    /**
     * The output reference node is created with the name "0", and loadParameters renames it from
     * the element's text.
     */
    public Node outNode = new Node("0");
    public VoltageSource gainCore;
    /**
     * inOffset holds the voltage that setRange reads from outNode, and updateState subtracts it
     * from each computed output.
     */
    public double inOffset, gain;

    {
        children =
                new CircuitElement[]{
                        this, gainCore = new VoltageSource(false), outNode,
                };
        loops = new PartPin[][]{
                {new PartPin(this, 1), new PartPin(gainCore, 1)},
                {new PartPin(this, 2)},
                {new PartPin(outNode, 1), new PartPin(gainCore, 2)},
        };
    }

    public GainBlock() {
    }

    @Override
    public Node getOutputNode() {
        return outNode;
    }

    @Override
    public void loadParameters() {
        getOutputNode().setName(((TextSettingElement) node).text.text);
        gain = ((GainElement) node).gainValue.numericValue;
    }

    @Override
    public Object clone() {
        // super.clone copies the children array. Any child that is identically this block's
        // outNode or gainCore at index i has its field re-pointed to the clone's child at the same
        // index, so the fields follow the clone's own children array.
        GainBlock c = (GainBlock) super.clone();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == outNode)
                c.outNode = (Node) c.children[i];
            if (children[i] == gainCore)
                c.gainCore = (VoltageSource) c.children[i];
        }
        return c;
    }

    @Override
    public void setRange(double time, double timeStep) throws SimulationError, SolverException {
        // Only the TALDAVAN and SPICE3F5 engines are refused; every other engine type passes.
        if (SimulatorService.instance.engineType == CircuitSolver.EngineType.TALDAVAN
                || SimulatorService.instance.engineType == CircuitSolver.EngineType.SPICE3F5)
            throw new SimulationError("The gain block requires setting the simulator implementation to NGSpice or XSpice");
        // readInputValue reads outNode's pin, and pin 1's voltage is seeded with that value so the
        // first comparison in updateState starts from the reference.
        inOffset = readInputValue();
        gainCore.level = 0;
        if (getPinSignal(1) != null && getPinSignal(1).node != null)
            getPinSignal(1).node.voltage = inOffset;
    }

    @Override
    public boolean isAnalog() {
        return true;
    }

    @Override
    public boolean updateState() {
        // Example: with gain 2, a next voltage of 1.5 on pin 2 and 0.5 on the reference, the
        // output is 2.0; with inOffset 0.5 the source level becomes 1.5.
        double output = (getPinSignal(2).node.nextVoltage -
                outNode.getPinSignal(1).node.nextVoltage)
                * gain;
        gainCore.level = output - inOffset;
        CircuitSolver.Net terminal1 = getPinSignal(1);
        // The comparison runs before the overwrite, so the result is true only when the stored pin
        // 1 voltage actually changes.
        boolean result = terminal1.node.voltage != output;
        terminal1.node.voltage = output;
        return result;
    }

    @Override
    public boolean isSourceNode() {
        return false;
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_2;
    }

    @Override
    public Element2.DigitalState getPinBounds(int index) {
        return index == 1 ? Element2.DigitalState.SIGNAL_PROCESSING_OUTPUT : Element2.DigitalState.ANALOG;
    }

    @Override
    public String getSourceName() {
        // The instance line lists pin 2's net as the input and pin 1's net as the output, and it
        // is paired with a model named from Element2.nextName().
        String inst = spiceName("A") + " " + getPinSignal(2).node.netName + " " + getPinSignal(1).node.netName;
        String val = Element2.nextName();
        inst += " GAIN" + val + "\n";
        inst += ".model GAIN" + val + " gain gain=" + this.gain +
                " in_offset=" + this.inOffset +
                " out_offset=" + this.inOffset;
        return inst;
    }
}
