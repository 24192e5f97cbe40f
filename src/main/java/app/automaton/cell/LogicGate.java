/*
 * Simulates an AND, OR or XOR gate with any number of inputs, optionally inverted, in either a
 * digital or an analog form. In digital form, evaluate compares each input pin voltage with the
 * supply midpoint or a hysteresis band. It then sets an ideal source between output and ground and
 * writes the output node voltage directly; setRange must first read the supply levels and seed
 * random states. In analog form, rebuildNetlist builds a behavioral source whose expression
 * computes the same function, optionally followed by an RC stage and a second comparator that
 * delay the output. loadParameters copies settings from the backing model and rebuilds the netlist
 * when its structure changes. getSourceName writes an XSPICE digital gate line using the rise and
 * fall delays.
 */
package app.automaton.cell;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SolverException;
import app.automaton.VoltageCurrentSource;
import app.automaton.VoltageSource;
import app.circuit.element2.Capacitor;
import app.circuit.element2.Resistor;
import circuit.element.CapacitorModel;
import circuit.element.Quantity;
import circuit.element.SourceElement;
import circuit.element.VoltageSource2;
import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class LogicGate extends PowerGroundElement {
    // Pin layout indexed by the number of inputs
    public static final int[][] pinLayouts = new int[][] {
        Element2.PINS_1, Element2.PINS_2, Element2.PINS_3, Element2.PINS_4,
        Element2.PINS_5, Element2.PINS_6, Element2.PINS_7, Element2.PINS_8,
        Element2.PINS_9, Element2.PINS_10, Element2.PINS_11, Element2.PINS_12,
        Element2.PINS_13, Element2.PINS_14, Element2.PINS_15, Element2.PINS_16,
        Element2.PINS_17, Element2.PINS_18
    };

    /**
     * In evaluate, XOR gives the parity of all inputs: the output is high when an odd number of
     * inputs read high.
     */
    public enum LogicFunction { AND, OR, XOR }

    public LogicFunction function = LogicFunction.AND;
    /**
     * Must stay below pinLayouts.length (18), because getPinIndexes indexes that table with it.
     */
    public int inputCount;
    public boolean inverted;
    public boolean hysteresis;
    public Node groundNode, vccNode;
    /**
     * One remembered level per input, used only with hysteresis; the digital branch of
     * rebuildNetlist recreates it with inputCount entries.
     */
    public boolean[] lastStates;
    /**
     * Supply levels read in setRange; in digital form the output is driven to one of these two
     * voltages.
     */
    public double vLow, vHigh;
    public double riseDelay, fallDelay;
    public boolean analogMode;
    /**
     * Propagation delay for the analog form; 0 means no RC stage is built.
     */
    public double filterRc;
    public VoltageSource outputModel;
    public Capacitor analogSource;
    /**
     * Resistance of the RC stage; the stage's capacitance is computed from this value and
     * filterRc.
     */
    public double loadResistance;

    public LogicGate(LogicFunction function, int inputCount, boolean inverted,
            boolean hysteresis) {
        // analogMode is still false here, so the closing rebuildNetlist builds the digital
        // netlist; the capacitor is created now so later analog rebuilds can reuse it.
        outputModel = new VoltageSource(true);
        outputModel.hidden = true;
        CapacitorModel capacitorModel = new CapacitorModel();
        capacitorModel.setCapacitance(0);
        analogSource = new Capacitor(capacitorModel);
        loadResistance = 10e3;
        this.function = function;
        this.inputCount = inputCount;
        this.inverted = inverted;
        this.hysteresis = hysteresis;
        groundNode = new Node("0");
        vccNode = new Node("VCC");
        this.inputCount = inputCount;
        rebuildNetlist();

    }

    @Override
    public void loadParameters() {
        // The backing model held in node must be a circuit.element.LogicGate; this cast fails for
        // any other type.
        circuit.element.LogicGate m = (circuit.element.LogicGate) node;

        // A change of nets, input count, function, inversion or analog mode, or a delay switching
        // between zero and nonzero, changes the netlist's structure. A different nonzero delay on
        // its own only resizes the capacitor below.
        boolean needNetlistRebuild = !vccNode.name.equals(m.powerNetValue.displayText) ||
            !groundNode.name.equals(m.groundNetValue.displayText) ||
            m.numberOfInputs != inputCount ||
            m.gateFunction != function ||
            m.inverted.enabled != inverted ||
            analogMode != m.hasPropagationDelay.enabled ||
            m.hasPropagationDelay.enabled && (filterRc == 0) != (m.propagationDelay.numericValue == 0);

        if (needNetlistRebuild) {
            vccNode = new Node(m.powerNetValue.displayText);
            vccNode.setPrefix(depth);
            groundNode = new Node(m.groundNetValue.displayText);
            groundNode.setPrefix(depth);
            inputCount = m.numberOfInputs;
            rebuildNetlist();
            function = m.gateFunction;
            inverted = m.inverted.enabled;
            analogMode = m.hasPropagationDelay.enabled;
            if (analogMode) {
                filterRc = m.propagationDelay.numericValue;
            } else {
                filterRc = 0;
            }
            rebuildNetlist();
        }

        filterRc = analogMode ? m.propagationDelay.numericValue : 0;
        if (analogMode) {
            // RC filter reaches half of the supply after the propagation delay
            CapacitorModel capacitorModel = new CapacitorModel();
            // C = -filterRc / R / ln 0.5 = filterRc / (R·ln 2). For example, filterRc 6.93e-9 with
            // R = 10 kΩ gives 1e-12 F, and 10 kΩ × 1 pF × ln 2 gives back the 6.93 ns delay.
            capacitorModel.setCapacitance(-filterRc / loadResistance / Math.log(0.5));
            analogSource.setProperties(capacitorModel);
        } else {
            // In digital form the two delays are used only in the model line that getSourceName
            // writes.
            riseDelay = m.riseDelay.numericValue;
            fallDelay = m.fallDelay.numericValue;
        }
    }

    @Override
    public boolean isAnalog() {
        // True only when the gate is in digital form and the shared simulator instance uses the
        // XSPICE engine.
        return (!analogMode && SimulatorService.instance.engineType == CircuitSolver.EngineType.XSPICE);
    }

    /**
     * Replaces both children and loops. Gate pin 1 is the output and pins 2 to inputCount+1 are
     * the inputs; each inner loops array lists pins that form one net.
     */
    public final void rebuildNetlist() {
        if (analogMode) {
            VoltageCurrentSource outputCurrent = new VoltageCurrentSource(false);
            outputCurrent.setState(simulator);

            List<CircuitElement> elementList = new ArrayList<>();
            List<Node> inputNodes = new ArrayList<>();
            for (CircuitElement ce : new CircuitElement[] {this, outputCurrent, groundNode, vccNode}) {
                elementList.add(ce);
            }
            for (int i = 0; i < inputCount; i++) {
                // Each input gets a fresh node so that the behavioral expression can refer to its
                // voltage by name.
                Node inputNode = new Node(Node.nextNodeName()); 
                inputNodes.add(inputNode);
                elementList.add(inputNode);
            }
            VoltageSource2 behavioralSource = new VoltageSource2();
            behavioralSource.initialize();
            SourceElement.modeProperty.apply(behavioralSource, "BEHAVIORAL_SOURCE");
            // Given two inputs on nodes A and B with AND, the expression is
            // {((V(A)>((V(VCC)+V(0))/2))&&(V(B)>((V(VCC)+V(0))/2)))?V(VCC)-V(0):0}: each input is
            // compared with the supply midpoint, and the result is the full supply span when true,
            // otherwise 0.
            StringBuilder bshExpr = new StringBuilder();
            String sanityOperator;
            switch (function) {
                case AND: sanityOperator = "&&"; break;
                case OR: sanityOperator = "||"; break;
                case XOR: sanityOperator = "!="; break;
                default: throw new AssertionError();
            }
            bshExpr.append("{");
            if (inverted) {
                bshExpr.append("!");
            }
            bshExpr.append("(");
            boolean first = true;
            for (Node n : inputNodes) {
                if (!first) {
                    bshExpr.append(sanityOperator);
                }
                bshExpr.append("(");
                bshExpr.append("V(" + n.name + ")>((V(" + vccNode.name +
                        ")+V(" + groundNode.name + "))/2)");
                bshExpr.append(")");
                first = false;
            }
            bshExpr.append(")?V(" + vccNode.name + ")-V(" + groundNode.name + "):0}");
            behavioralSource.valueProperty3.setValue(behavioralSource, new Quantity(bshExpr.toString(), Double.NaN, "V"));
            outputCurrent.setProperties(behavioralSource);

            Resistor loadResistor = null;
            Node seriesCapacitorNode = null;
            VoltageCurrentSource seriesCurrent = null;
            VoltageSource2 seriesBehavioralSource = null;
            // With a delay, the first source drives the capacitor through the load resistor. A
            // second behavioral source compares the capacitor node with the supply midpoint,
            // squares the slow edge again, and becomes the gate output.
            if (filterRc > 0) {
                circuit.element.Resistor resistorModel = new circuit.element.Resistor();
                resistorModel.setResistance(loadResistance);
                loadResistor = new Resistor(resistorModel);
                seriesCapacitorNode = new Node(Node.nextNodeName());
                seriesCurrent = new VoltageCurrentSource(false);
                seriesCurrent.setState(simulator);
                seriesBehavioralSource = new VoltageSource2();
                seriesBehavioralSource.initialize();
                SourceElement.modeProperty.apply(seriesBehavioralSource, "BEHAVIORAL_SOURCE");
                seriesBehavioralSource.valueProperty3.setValue(seriesBehavioralSource,
                        new Quantity("{V(" + seriesCapacitorNode.name + ")>((V(" + vccNode.name +
                                    ")+V(" + groundNode.name + "))/2)?V(" + vccNode.name + ")-V(" +
                                    groundNode.name + "):0}", Double.NaN, "V"));
                seriesCurrent.setProperties(seriesBehavioralSource);

                elementList.add(loadResistor);
                elementList.add(analogSource);
                elementList.add(seriesCapacitorNode);
                elementList.add(seriesCurrent);
            }
            this.children = elementList.toArray(new CircuitElement[] {});

            List<PartPin[]> pinArrays = new ArrayList<>();
            // Output pin 1 joins the last stage: the second comparator when the RC stage exists,
            // otherwise the first source.
            for (PartPin[] eaa : new PartPin[][] {
                { new PartPin(this, 1), new PartPin(filterRc > 0 ? seriesCurrent : outputCurrent, 1) },
                { new PartPin(vccNode, 1) }
            }) {
                pinArrays.add(eaa);
            }
            for (int i = 0; i < inputCount; i++) {
                CircuitElement sourceBehavioralSource = inputNodes.get(i);
                // Joins gate input pin i+2 to the node whose voltage the expression reads.
                PartPin[] pins = new PartPin[] {
                    new PartPin(this, i + 2),
                    new PartPin(sourceBehavioralSource, 1)
                };
                pinArrays.add(pins);
            } 
            List<PartPin> outputArray = new ArrayList<>();
            // Each source's pin 2 and the capacitor's pin 1 are tied to ground, so the source
            // levels are measured from ground.
            for (PartPin pp : new PartPin[] { new PartPin(groundNode, 1),
                    new PartPin(outputCurrent, 2) }) {
                outputArray.add(pp);
            }
            if (filterRc > 0) {
                outputArray.add(new PartPin(analogSource, 1));
                outputArray.add(new PartPin(seriesCurrent, 2));
            }
            pinArrays.add(outputArray.toArray(new PartPin[] {}));

            if (filterRc > 0) {
                for (PartPin[] eaa : new PartPin[][] {
                    { new PartPin(loadResistor, 1), new PartPin(outputCurrent, 1) },
                    { new PartPin(loadResistor, 2), new PartPin(analogSource, 2),
                        new PartPin(seriesCapacitorNode, 1) }
                }) {
                    pinArrays.add(eaa);
                }
            }
            this.loops = pinArrays.toArray(new PartPin[][] {});
        } else {
            List<CircuitElement> elementList = new ArrayList<>();
            for (CircuitElement ce : new CircuitElement[] {this, outputModel, groundNode, vccNode}) {
                elementList.add(ce);
            }
            this.children = elementList.toArray(new CircuitElement[] {});
            List<PartPin[]> pinArrays = new ArrayList<>();
            for (PartPin[] eaa : new PartPin[][] {
                { new PartPin(this, 1), new PartPin(outputModel, 1) },
                { new PartPin(vccNode, 1) }
            }) {
                pinArrays.add(eaa);
            }
            for (int i = 0; i < inputCount; i++) {
                // Digital input pins stay alone in their nets, and evaluate reads their voltages
                // directly.
                PartPin[] pins = new PartPin[] {
                    new PartPin(this, i + 2),
                };
                pinArrays.add(pins);
            } 
            List<PartPin> outputArray = new ArrayList<>();
            for (PartPin pp : new PartPin[] { new PartPin(groundNode, 1),
                    new PartPin(outputModel, 2) }) {
                outputArray.add(pp);
            }
            pinArrays.add(outputArray.toArray(new PartPin[] {}));
            this.loops = pinArrays.toArray(new PartPin[][] {});
            // Every digital rebuild resets the hysteresis memory to all-low, sized to the current
            // input count.
            lastStates = new boolean[inputCount];
        }
    }

    @Override
    public double evaluate() {
        // The analog form computes its output inside the netlist, so this step reports no change.
        if (analogMode) return 0;
        boolean output;
        double threshold = (vHigh + vLow) / 2;
        if (hysteresis) {
            // Hysteresis splits the supply into thirds. With vLow 0 and vHigh 3, an input that was
            // low must rise above 2 V to read high, and an input that was high stays high while it
            // is above 1 V.
            double thresholdOff = (vHigh + vLow * 2) / 3;
            double thresholdOn = (vHigh * 2 + vLow) / 3;
            if (function == LogicFunction.AND) {
                output = true;
                for (int i = 0; i < inputCount; i++) {
                    double inputVoltage = pins[i + 2].node.nextVoltage;
                    // The assignment stores each input's new level in lastStates before combining
                    // it. &= does not short-circuit, so every input's memory updates even after
                    // the output is already false.
                    output &= (lastStates[i] = inputVoltage > (lastStates[i] ? thresholdOff : thresholdOn));
                }
            } else if (function == LogicFunction.OR) {
                output = false;
                for (int i = 0; i < inputCount; i++) {
                    double inputVoltage = pins[i + 2].node.nextVoltage;
                    output |= (lastStates[i] = inputVoltage > (lastStates[i] ? thresholdOff : thresholdOn));
                }
            } else {
                output = false;
                for (int i = 0; i < inputCount; i++) {
                    double inputVoltage = pins[i + 2].node.nextVoltage;
                    output ^= (lastStates[i] = inputVoltage > (lastStates[i] ? thresholdOff : thresholdOn));
                }
            }
        } else {
            if (function == LogicFunction.AND) {
                output = true;
                for (int i = 0; i < inputCount; i++) {
                    output &= pins[i + 2].node.nextVoltage > threshold;
                }
            } else if (function == LogicFunction.OR) {
                output = false;
                for (int i = 0; i < inputCount; i++) {
                    output |= pins[i + 2].node.nextVoltage > threshold;
                }
            } else {
                output = false;
                for (int i = 0; i < inputCount; i++) {
                    output ^= pins[i + 2].node.nextVoltage > threshold;
                }
            }
        }
        // The source level is relative to ground, so a high output sets it to vHigh − vLow and a
        // low output sets it to 0.
        double targetOutput = (inverted ? !output : output) ? vHigh : vLow;
        outputModel.level = targetOutput - vLow;
        CircuitSolver.Node outPin = pins[1].node;
        // Returns how far the output node moved, so a switch from 0 V to 5 V returns 5 and a held
        // output returns 0.
        double change = Math.abs(outPin.voltage - targetOutput);
        outPin.voltage = targetOutput;
        return change;
    }

    @Override
    public Object clone() {
        LogicGate newlg = (LogicGate) super.clone();
        // Fields that point into children are re-pointed, by matching index, to the entries in the
        // clone's children. This way the clone uses its own nodes and sources instead of the
        // original's.
        for (int i = 0; i < children.length; i++) {
            if (children[i] == groundNode) {
                newlg.groundNode = (Node) newlg.children[i];
            }
            if (children[i] == vccNode) {
                newlg.vccNode = (Node) newlg.children[i];
            }
        }
        // outputModel is a child only in digital form and analogSource only when the RC stage was
        // built, so each is re-pointed only in that form. lastStates is copied element by element,
        // so the clone's hysteresis memory changes independently.
        if (!analogMode) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] == outputModel) {
                    newlg.outputModel = (VoltageSource) newlg.children[i];
                }
            }
            newlg.lastStates = new boolean[inputCount];
            for (int i = 0; i < inputCount; i++) {
                newlg.lastStates[i] = lastStates[i];
            }
        } else {
            for (int i = 0; i < children.length; i++) {
                if (children[i] == analogSource) {
                    newlg.analogSource = (Capacitor) newlg.children[i];
                }
            }
        }
        return newlg;
    }

    @Override
    public void setRange(double rand, double time) throws SolverException {
        // The analog form needs no supply levels or initial states.
        if (analogMode) { return; }
        super.setRange(rand, time);
        PreconditionUtils.checkArgument(groundNode != null);
        // Supply voltages are read only once the ground node's pin 1 has a signal; before that the
        // method returns early.
        if (groundNode.getPinSignal(1) == null) return;
        vLow = getGroundVoltage();
        vHigh = getPowerVoltage();
        for (int i = 0; i < inputCount; i++) {
            // Each input memory and the output start high with probability one half.
            lastStates[i] = Math.random() >= 0.5;
        }
        boolean output = Math.random() >= 0.5;
        double targetOutput = output ? vHigh : vLow;
        PreconditionUtils.checkState(outputModel != null);
        outputModel.level = targetOutput - vLow;
        // The output voltage is written only when pin 1 is already bound to a solver node.
        if (getPinSignal(1) != null) {
            CircuitSolver.Node outPin = getPinSignal(1).node;
            if (outPin != null) {
                outPin.voltage = targetOutput;
            }
        }
    }

    @Override
    public Node getGroundPin() {
        return groundNode;
    }

    @Override
    public Node getPowerPin() {
        return vccNode;
    }

    @Override
    public int[] getPinIndexes() {
        // inputCount 2 selects PINS_3: one output pin plus two input pins.
        return pinLayouts[inputCount];
    }

    @Override
    public Element2.DigitalState getPinBounds(int pin) {
        if (analogMode) {
            // In analog form every pin is analog; otherwise pin 1 is the digital output and every
            // other pin is a digital input.
            return Element2.DigitalState.ANALOG;
        }
        return pin == 1 ? Element2.DigitalState.DIGITAL_OUTPUT : Element2.DigitalState.DIGITAL_INPUT;
    }

    @Override
    public String getSourceName() {
        // For an inverted two-input AND with inputs on nets a and b and output on net y, this
        // yields the spiceName("A") result, then [a b] y nand_<label>, then a .model nand_<label>
        // d_nand line carrying rise_delay and fall_delay.
        String spice = spiceName("A") + " ";
        spice += inputCount == 1 ? getPinSignal(2).node.netName :
            ("[" + IntStream.rangeClosed(2, inputCount + 1)
                    .mapToObj((i) -> getPinSignal(i).node.netName)
                    .collect(Collectors.joining(" ")) + "]");
        spice += " " + getPinSignal(1).node.netName;

        String gateType;
        // A single input becomes a buffer or an inverter, whatever the function.
        if (inputCount == 1) {
            gateType = inverted ? "inverter" : "buffer";
        } else {
            switch (function) {
                case AND:
                    gateType = inverted ? "nand" : "and";
                    break;
                case OR:
                    gateType = inverted ? "nor" : "or";
                    break;
                case XOR:
                    gateType = inverted ? "xnor" : "xor";
                    break;
                default:
                    throw new AssertionError();
            }
        }
        spice += " " + gateType + "_" + getLabel() + "\n";
        spice += ".model " + gateType + "_" + getLabel() + " d_" + gateType +
            " rise_delay = " + riseDelay + " fall_delay = " + fallDelay;
        return spice;
    }
}
