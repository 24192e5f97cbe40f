/*
 * Models one element as an internal network of resistors, capacitors, an inductor network, two
 * diode components, a controlled current source, a voltage source, a switch and a
 * PolarNonlinearElement core, reporting itself as NMOS. Setters push device parameters straight
 * into those parts. The constructor builds all parts at zero values, gives the core the envelope,
 * gate and lfo parts, and lets rebuildGraph produce the children list and node groups.
 * setExtraNode picks one of two wirings. clone remaps each part field and the core's references
 * onto the copies.
 */
package app.signal.chain;

import app.automaton.CircuitElement;
import app.automaton.PartPin;
import app.automaton.VoltageSource;
import app.circuit.element2.Capacitor;
import app.circuit.element2.InductorNetwork;
import app.circuit.element2.Resistor;
import app.circuit.element2.Switch;
import app.sim.controlled.VoltageControlledCurrentSource;
import app.sim.controlled.VoltageControlledSourceBase;
import app.util.PaintUtil;
import circuit.element.CapacitorModel;
import circuit.element.Quantity;
import circuit.element2.DiodeComponent;

public class ReversedChain extends MosfetBase {
    /**
     * Read by rebuildGraph to pick a layout; assigning it directly, without setExtraNode, leaves
     * the old children and loops in place.
     */
    public boolean flipped;

    public Resistor inputGain;
    public Resistor outputGain;
    public Capacitor inputFilter;
    public Capacitor outputFilter;
    public InductorNetwork mixer;
    public DiodeComponent leftStage, rightStage;
    public VoltageControlledSourceBase envelope;
    public VoltageSource gate;
    public Switch lfo;
    /**
     * Holds a PolarNonlinearElement, which clone relies on when it casts the copied core.
     */
    public NonlinearElement core;

    /**
     * Finds each part by identity rather than by a set index, which matters here because the
     * unflipped layout puts rightStage before leftStage. The copy's children must sit at the same
     * indices as the original's for c.children[i] to be the matching copy.
     */
    @Override
    public Object clone() {
        var c = (ReversedChain) super.clone();
        int i;
        for (i = 0; i != children.length; i++) {
            if (children[i] == leftStage)
                c.leftStage = (DiodeComponent) c.children[i];
            if (children[i] == rightStage)
                c.rightStage = (DiodeComponent) c.children[i];
            if (children[i] == envelope)
                c.envelope = (VoltageControlledSourceBase) c.children[i];
            if (children[i] == gate)
                c.gate = (VoltageSource) c.children[i];
            if (children[i] == lfo)
                c.lfo = (Switch) c.children[i];
            if (children[i] == inputGain)
                c.inputGain = (Resistor) c.children[i];
            if (children[i] == outputGain)
                c.outputGain = (Resistor) c.children[i];
            if (children[i] == inputFilter)
                c.inputFilter = (Capacitor) c.children[i];
            if (children[i] == outputFilter)
                c.outputFilter = (Capacitor) c.children[i];
            if (children[i] == mixer)
                c.mixer = (InductorNetwork) c.children[i];
        }
        // the cloned core must point at the cloned parts
        for (i = 0; i != children.length; i++) {
            // The three core references are set from c.envelope, c.gate and c.lfo, which the loop
            // above has already moved to the copied parts.
            if (children[i] == core) {
                c.core = (PolarNonlinearElement) c.children[i];
                c.core.stateStore = c.envelope;
                c.core.circuitContext = c.gate;
                c.core.solverState = c.lfo;
            }
        }
        return c;
    }

    @Override
    public boolean isNmos() {
        return true;
    }

    /**
     * Only the left stage is asked; setTemperature keeps both stages on one value.
     */
    @Override
    public boolean hasTemperature() {
        return leftStage.hasTemperature();
    }

    /**
     * All resistances and capacitances start at 0, and the mixer model's series resistance is 0
     * too. The core receives the same envelope, gate and lfo instances that later appear in
     * children, so clone can rewire them.
     */
    public ReversedChain() {
        inputGain = new Resistor(PaintUtil.createResistorModel(0));
        outputGain = new Resistor(PaintUtil.createResistorModel(0));
        var cmCap = new CapacitorModel();
        cmCap.setCapacitance(0);
        inputFilter = new Capacitor(cmCap);
        cmCap = new CapacitorModel();
        cmCap.setCapacitance(0);
        outputFilter = new Capacitor(cmCap);
        cmCap = new CapacitorModel();
        cmCap.setCapacitance(0);
        cmCap.setSeriesResistance(0);
        mixer = new InductorNetwork(cmCap);
        leftStage = new DiodeComponent();
        rightStage = new DiodeComponent();
        envelope = new VoltageControlledCurrentSource();
        gate = new VoltageSource(false);
        lfo = new Switch();
        core = new PolarNonlinearElement(envelope, gate, lfo);
        envelope.setControlValue(0);
        // Has to follow every assignment above, since the arrays it builds copy the current part
        // references and would otherwise contain nulls.
        rebuildGraph();
    }

    /**
     * Diode setters write the value to both stages, calling updateTemperatureParams after each so
     * derived model values follow.
     */
    @Override
    public void setBodyDoping(double bodyDoping) {
        rightStage.model.bandGapNominal = bodyDoping;
        rightStage.model.updateTemperatureParams();
        leftStage.model.bandGapNominal = bodyDoping;
        leftStage.model.updateTemperatureParams();
    }

    @Override
    public Quantity getTemperature() {
        return leftStage.model.temperatureParameter;
    }

    @Override
    public void setTemperature(Quantity t) {
        leftStage.model.temperatureParameter = t;
        leftStage.model.updateTemperatureParams();
        rightStage.model.temperatureParameter = t;
        rightStage.model.updateTemperatureParams();
    }

    /**
     * Core setters assign the field and return, with no recompute step.
     */
    @Override
    public void setTemperatureScale(double scale) {
        core.nominalStep = scale;
    }

    @Override
    public void setOutputParam(double value) {
        core.idealFactor = value;
    }

    @Override
    public void setSurfaceDoping(double surfaceDoping) {
        core.timeStep2 = surfaceDoping;
    }

    @Override
    public void setTransconductance(double transconductance) {
        rightStage.model.baseSaturationCurrent = transconductance;
        rightStage.model.updateTemperatureParams();
        leftStage.model.baseSaturationCurrent = transconductance;
        leftStage.model.updateTemperatureParams();
    }

    /**
     * Gate and drain values set the resistances of inputGain and outputGain.
     */
    @Override
    public void setGateVoltage(double vg) {
        inputGain.setResistance(vg);
    }

    @Override
    public void setThresholdVoltage(double vth) {
        core.scale = vth;
    }

    @Override
    public void setDrainVoltage(double vd) {
        outputGain.setResistance(vd);
    }

    @Override
    public void setOxideCapacitance(double cox) {
        rightStage.model.depletionCoefficient = cox;
        rightStage.model.updateTemperatureParams();
        leftStage.model.depletionCoefficient = cox;
        leftStage.model.updateTemperatureParams();
    }

    /**
     * With vp = 3, threshold is 3 when core.polarity is true, otherwise -3.
     */
    @Override
    public void setPolarizedValue(double vp) {
        core.threshold = core.polarity ? vp : -vp;
    }

    @Override
    public void setLength(double l) {
        core.defaultStep = l;
    }

    @Override
    public double getLength() {
        return core.timeStep2;
    }

    @Override
    public void setWidth(double w) {
        core.preferredStep = w;
    }

    @Override
    public double getWidth() {
        return core.nominalStep;
    }

    /**
     * Sidewall capacitance goes to outputFilter; setBulkJunctionCap below feeds inputFilter.
     */
    @Override
    public void setSidewallJunctionCap(double scbpb) {
        outputFilter.setCapacitance(scbpb);
    }

    /**
     * Builds the new mixer model from a clone of mixer.node, changing only its capacitance before
     * setProperties applies it.
     */
    @Override
    public void setJunctionCapacitance(double cbpb) {
        var cmCap = (CapacitorModel) mixer.node.clone();
        cmCap.setCapacitance(cbpb);
        mixer.setProperties(cmCap);
    }

    /**
     * Left stage only: offsetB 4 and pb 0.25 give junctionAreaScaled 1.0.
     */
    @Override
    public void setJunctionPotential(double pb) {
        leftStage.model.junctionAreaScaled = leftStage.model.offsetB * pb;
        leftStage.model.updateTemperatureParams();
    }

    /**
     * Right-stage counterpart of the product above, using mj.
     */
    @Override
    public void setJunctionGradingCoeff(double mj) {
        rightStage.model.junctionAreaScaled = rightStage.model.offsetB * mj;
        rightStage.model.updateTemperatureParams();
    }

    @Override
    public void setBulkJunctionCap(double cbpb) {
        inputFilter.setCapacitance(cbpb);
    }

    @Override
    public boolean hasExtraNode() {
        return flipped;
    }

    /**
     * Storing the flag and rebuilding together keeps the node lists consistent with hasExtraNode.
     */
    @Override
    public void setExtraNode(boolean flipped) {
        this.flipped = flipped;
        rebuildGraph();
    }

    // parts and their node connections depend on the flipped state
    public final void rebuildGraph() {
        // final stops a subclass from overriding this, since the constructor calls it.
        if (flipped) {
            children = new CircuitElement[]{this, core, inputGain, outputGain, leftStage, rightStage, envelope, gate, lfo, inputFilter, outputFilter, mixer};
            // Eight groups. Compared with the other class's flipped layout, gate pin 1 sits on the
            // pin-2 node, and the envelope's pins are permuted. Pin 4 shares a node with both
            // diode stages' first pins and the mixer's second pin.
            loops = new PartPin[][]{
                    {new PartPin(this, 2), new PartPin(inputFilter, 1), new PartPin(outputFilter, 1), new PartPin(mixer, 1), new PartPin(gate, 1), new PartPin(core, 2)},
                    {new PartPin(this, 3), new PartPin(inputGain, 2)},
                    {new PartPin(envelope, 4), new PartPin(lfo, 1)},
                    {new PartPin(inputGain, 1), new PartPin(inputFilter, 2), new PartPin(core, 3), new PartPin(rightStage, 2), new PartPin(lfo, 3), new PartPin(envelope, 2),},
                    {new PartPin(this, 4), new PartPin(leftStage, 1), new PartPin(rightStage, 1), new PartPin(mixer, 2)},
                    {new PartPin(this, 1), new PartPin(outputGain, 2)},
                    {new PartPin(outputGain, 1), new PartPin(outputFilter, 2), new PartPin(leftStage, 2), new PartPin(lfo, 2), new PartPin(envelope, 1), new PartPin(core, 1)},
                    {new PartPin(envelope, 3), new PartPin(gate, 2)},
            };
        } else {
            // The unflipped layout lists rightStage before leftStage, so index positions of the
            // two stages differ between layouts.
            children = new CircuitElement[]{this, core, inputGain, outputGain, rightStage, leftStage, envelope, gate, lfo, inputFilter, outputFilter, mixer};
            // Seven groups with no pin 4. The mixer's second pin, the left stage's first pin and
            // both right-stage pins join the node of inputGain's first pin.
            loops = new PartPin[][]{
                    {new PartPin(this, 2), new PartPin(inputFilter, 1), new PartPin(outputFilter, 1), new PartPin(mixer, 1), new PartPin(gate, 1), new PartPin(core, 2)},
                    {new PartPin(this, 3), new PartPin(inputGain, 2)},
                    {new PartPin(envelope, 4), new PartPin(lfo, 1)},
                    {new PartPin(inputGain, 1), new PartPin(inputFilter, 2), new PartPin(mixer, 2), new PartPin(core, 3), new PartPin(lfo, 3), new PartPin(envelope, 2), new PartPin(leftStage, 1), new PartPin(rightStage, 2), new PartPin(rightStage, 1)},
                    {new PartPin(this, 1), new PartPin(outputGain, 2)},
                    {new PartPin(outputGain, 1), new PartPin(outputFilter, 2), new PartPin(leftStage, 2), new PartPin(lfo, 2), new PartPin(envelope, 1), new PartPin(core, 1)},
                    {new PartPin(envelope, 3), new PartPin(gate, 2),},
            };
        }
    }
}
