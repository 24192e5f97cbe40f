/*
 * Realizes a Laplace transfer function in two forms: as a sub-circuit of two SummerBlocks,
 * controlled sources and capacitors for built-in simulation, and as an XSpice gain or s_xfer model
 * line for netlist engines. loadParameters expands the element's expression into a rational
 * function in S. rebuildNetwork then derives two orders from that function and rewires children
 * and loops only when those orders change. On every call it also reloads the summer gains and sets
 * each capacitor to 1/(2π·frequency). An evaluation failure is stored in errorMessage and raised
 * by checkLocalState.
 */
package b.d.a.l7.xspice;

import circuit.element.CapacitorModel;
import circuit.element.ComponentProperty;
import circuit.element.FilterComponent;
import circuit.element.Quantity;
import circuit.element.SummingGain;
import circuit.element.SummingGainInitializer;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.PolyDivision;
import app.expr.Polynomial;
import app.expr.VariableExpression;
import app.automaton.CircuitElement;
import app.automaton.Element2;
import app.automaton.CompositeElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SimulationError;
import app.sim.controlled.CurrentControlledVoltageSource;
import app.sim.controlled.VoltageControlledCurrentSource;
import app.sim.controlled.VoltageControlledSourceBase;
import app.sim.controlled.VoltageControlledVoltageSource;
import app.circuit.element2.Capacitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LaplaceBlock extends CompositeElement {
    public Node inputNode;
    public CircuitElement numeratorNode, denominatorNode;
    /**
     * numOrder is the degree of the divisor and denOrder the degree of the quotient;
     * rebuildNetwork compares against both to decide whether to rewire.
     */
    public int numOrder, denOrder;
    /**
     * quotient and remainder are filled by divide() whenever rebuildNetwork finds them null.
     */
    public PolyDivision rationalFunction;
    public double frequency;
    public Expression transferFunction;
    public String errorMessage;

    public static int[][] pinMaps = new int[][]{
            null,
            Element2.NO_PINS,
            Element2.NO_PINS,
    };

    public LaplaceBlock() {
        frequency = 1e0;
        // Starting both orders at -1 makes the first rebuildNetwork see a change, so it builds the
        // children and loops.
        numOrder = denOrder = -1;
        // The constant function 1/1 is used until loadParameters supplies the parsed one.
        rationalFunction = new PolyDivision(new Polynomial(1.), new Polynomial(1.));
        inputNode = new Node("0");
        numeratorNode = new SummerBlock();
        denominatorNode = new SummerBlock();
        rebuildNetwork();
    }

    @Override
    public void loadParameters() {
        FilterComponent comp = (FilterComponent) node;
        try {
            Expression transf = comp.laplaceValue.parsedValue.expand(simulator);
            double freq = comp.denormalizedFrequencyValue.numericValue;
            // Recomputes when the expanded expression or the frequency changed, or after an error. An
            // EvalException keeps the previous rational function and network, and checkLocalState reports
            // the stored message.
            if (!transf.equals(transferFunction) || frequency != freq || errorMessage != null) {
                frequency = freq;
                transferFunction = transf;
                errorMessage = null;
                // frequency and transferFunction are already updated when this conversion runs. If
                // it throws, the catch sets errorMessage, and because errorMessage is non-null the
                // next call retries the conversion.
                rationalFunction = transf.toRationalFunction(simulator, new VariableExpression("S"));

                rebuildNetwork();
            }
        } catch (EvalException ex) {
            errorMessage = getLabel() + " - " + ex.getMessage();
        }
    }

    public final void rebuildNetwork() {
        ArrayList<PartPin[]> loops2 = new ArrayList<>();
        ArrayList<CircuitElement> els = new ArrayList<>();
        int denOrder2, numOrder2;
        els.add(this);
        els.add(inputNode);
        // This is the divisor degree, e.g. 2 for the three coefficients of s^2+3s+2. It sets the
        // number of integrator stages and of feedback inputs on the denominator summer.
        numOrder2 = rationalFunction.divisor.coefficients.size() - 1;
        PolyDivision rationalFunction = this.rationalFunction;
        if (rationalFunction.quotient == null)
            rationalFunction.divide();
        // The quotient degree counts the direct terms: its denOrder2+1 coefficients become the
        // numerator summer's last gains.
        denOrder2 = rationalFunction.quotient.coefficients.size() - 1;
        // Rewiring happens only when an order changes; otherwise the existing children and loops
        // stay, and only the gains and capacitances below are refreshed.
        if (this.numOrder != numOrder2 || this.denOrder != denOrder2) {
            this.numOrder = numOrder2;
            this.denOrder = denOrder2;
            els.add(numeratorNode);
            // Block pin 1 shares a net with the numerator summer's pin 1, which is its output.
            loops2.add(
                    new PartPin[]{
                            new PartPin(this, 1),
                            new PartPin(numeratorNode, 1),
                    });
            // pins2 collects the pins that share block pin 2, the input net. eqns1 collects the
            // return pins that end up on the inputNode net. eqns holds the pins of the stage net
            // currently being built.
            HashSet<PartPin> pins2 = new HashSet<>();
            pins2.add(new PartPin(this, 2));
            HashSet<PartPin> eqns1 = new HashSet<>();
            HashSet<PartPin> eqns = new HashSet<>();
            // The denominator summer is added only when numOrder2 is above 0. Its output starts
            // the first stage's net, and its first input sits on the block input.
            if (numOrder2 > 0) {
                els.add(denominatorNode);
                eqns.add(new PartPin(denominatorNode, 1));
                pins2.add(new PartPin(denominatorNode, 2));
            }
            // For stage i, a VCCS with unit control has its pin 3 on the previous net (first the
            // denominator summer's output) and charges a capacitor from its pin 2. That net
            // becomes state i and feeds numerator pin i+1 and denominator pin i+2. The source's
            // pins 1 and 4 and the capacitor's pin 2 go to the return group.
            for (int i = 1; i <= numOrder2; i++) {
                VoltageControlledSourceBase vccs = new VoltageControlledCurrentSource();
                vccs.setControlValue(1e0);
                els.add(vccs);
                eqns1.add(new PartPin(vccs, 4));
                eqns1.add(new PartPin(vccs, 1));
                eqns.add(new PartPin(vccs, 3));
                // The net built so far is emitted before eqns restarts with this stage's output
                // pins, so each net is added exactly once.
                loops2.add(eqns.toArray(new PartPin[eqns.size()]));

                eqns = new HashSet<>();
                eqns.add(new PartPin(vccs, 2));

                CapacitorModel model = new CapacitorModel();
                model.setCapacitance(1e0);
                Capacitor capacitor = new Capacitor(model);
                eqns1.add(new PartPin(capacitor, 2));
                eqns.add(new PartPin(capacitor, 1));
                eqns.add(new PartPin(numeratorNode, i - 1 + 2));
                eqns.add(new PartPin(denominatorNode, i + 2));

                els.add(capacitor);
            }
            // The last stage's net is still pending after the loop, so it is emitted here.
            if (numOrder2 > 0)
                loops2.add(eqns.toArray(new PartPin[eqns.size()]));
            // For a quotient of degree 1 or more, a VCVS with its pin 3 on the input net starts a
            // chain. Each order adds a capacitor from the current source's pin 1 to numerator pin
            // numOrder2+i+1, and a CurrentControlledVoltageSource whose pin 3 takes the
            // capacitor's other end becomes the next source.
            if (denOrder2 > 0) {
                VoltageControlledVoltageSource vcvs = new VoltageControlledVoltageSource();
                CompositeElement pcvs = vcvs;
                els.add(pcvs);
                pins2.add(new PartPin(pcvs, 3));
                eqns1.add(new PartPin(pcvs, 4));
                vcvs.setControlValue(1e0);
                eqns1.add(new PartPin(pcvs, 2));

                for (int i = 1; i <= denOrder2; i++) {
                    // one capacitor and one controlled source per order
                    CapacitorModel model = new CapacitorModel();
                    model.setCapacitance(1e0);
                    Capacitor capacitor = new Capacitor(model);
                    els.add(capacitor);
                    loops2.add(new PartPin[]{
                            new PartPin(pcvs, 1),
                            new PartPin(capacitor, 1),
                            new PartPin(numeratorNode, numOrder2 + i - 1 + 2)
                    });

                    CurrentControlledVoltageSource cccs = new CurrentControlledVoltageSource();
                    pcvs = cccs;
                    els.add(cccs);
                    cccs.setControlValue(1e0);
                    loops2.add(new PartPin[]{
                            new PartPin(capacitor, 2),
                            new PartPin(cccs, 3),
                    });
                    eqns1.add(new PartPin(cccs, 4));
                    eqns1.add(new PartPin(cccs, 2));
                }
                // The final source's pin 1 drives the last numerator input, pin
                // numOrder2+denOrder2+2.
                loops2.add(new PartPin[]{
                        new PartPin(pcvs, 1),
                        new PartPin(numeratorNode, numOrder2 + denOrder2 + 2),
                });
            } else if (denOrder2 == 0) {
                pins2.add(new PartPin(numeratorNode, numOrder2 + 2));
            }
            loops2.add(pins2.toArray(new PartPin[pins2.size()]));
            // Grouping these with inputNode pin 1 places every collected return pin on the
            // inputNode net, which is created with the name "0".
            if (!eqns1.isEmpty()) {
                eqns1.add(new PartPin(inputNode, 1));
                loops2.add(eqns1.toArray(new PartPin[eqns1.size()]));
            }

            this.loops = loops2.toArray(new PartPin[loops2.size()][]);
            this.children = els.toArray(new CircuitElement[els.size()]);
            // setState runs only for summers placed among the children, and the denominator summer
            // is left out when numOrder2 is 0.
            if (numOrder2 > 0)
                denominatorNode.setState(simulator);
            numeratorNode.setState(simulator);
        }
        SummingGain params = new SummingGain();
        SummingGain params2 = new SummingGain();
        // The numerator summer takes numOrder2 state inputs plus denOrder2+1 direct terms. The
        // denominator summer takes the input plus numOrder2 feedback terms. Example: numOrder2 2
        // and denOrder2 0 give 3 inputs to each.
        SummingGain.numberOfInputs.setValue(params, numOrder2 + denOrder2 + 1);
        SummingGain.numberOfInputs.setValue(params2, numOrder2 + 1);
        new SummingGainInitializer(params);
        new SummingGainInitializer(params2);
        // feedback gains: negated denominator coefficients, scaled by the leading coefficient
        List<Double> coefficients = rationalFunction.divisor.coefficients;
        // The last divisor coefficient is treated as the leading one; if it is 0.0, gainScale
        // becomes infinite.
        double gainScale = 1 / coefficients.get(coefficients.size() - 1);
        // Gain i gets -divisor[numOrder2-i]·gainScale. Example: divisor coefficients [2, 3, 1]
        // give gainScale 1, gain 1 = -3 and gain 2 = -2; gain 0 is not set in this loop.
        for (int i = 1; i <= numOrder2; i++) {
            ComponentProperty prop = params2.getGain(i);
            int idx = numOrder2 - i;
            double value = 0;
            if (idx < rationalFunction.divisor.coefficients.size())
                value = -rationalFunction.divisor.coefficients.get(idx) * gainScale;
            prop.setValue(params2, new Quantity(value, prop.unit));
        }
        // Numerator gain i-1 gets remainder[numOrder2-i]·gainScale, or 0 when that index is past
        // the remainder's end. Example: with numOrder2 2 and remainder [1], gain 0 is 0 and gain 1
        // is 1.
        for (int i = 1; i <= numOrder2; i++) {
            ComponentProperty prop = params.getGain(i - 1);
            int idx = numOrder2 - i;
            if (rationalFunction.remainder == null)
                rationalFunction.divide();
            double value = 0;
            if (idx < rationalFunction.remainder.coefficients.size()) {
                value = rationalFunction.remainder.coefficients.get(idx) * gainScale;
            }
            prop.setValue(params, new Quantity(value, prop.unit));
        }
        if (numOrder2 > 0)
            denominatorNode.setProperties(params2);
        // The remaining numerator gains take the quotient coefficients unscaled: gain numOrder2+i
        // comes from quotient entry i.
        for (int i = 0; i <= denOrder2; i++) {
            ComponentProperty prop = params.getGain(numOrder2 + i);
            if (rationalFunction.quotient == null)
                rationalFunction.divide();
            double value = rationalFunction.quotient.coefficients.get(i);
            prop.setValue(params, new Quantity(value, prop.unit));
        }
        numeratorNode.setProperties(params);
        // This local variable shadows the field and holds a capacitance. Every capacitor gets
        // 1/(2π·frequency), about 0.159 for frequency 1.
        double frequency = 1 / (2 * Math.PI * this.frequency);
        for (CircuitElement ce : children) {
            if (ce instanceof Capacitor)
                ((Capacitor) ce).setCapacitance(frequency);
        }
    }

    @Override
    public Object clone() {
        // The clone's fields are re-pointed to the children at matching indexes. When numOrder2 is
        // 0, the denominator summer is not a child, so the field would still be shared; the clone
        // then gets a fresh SummerBlock instead.
        LaplaceBlock c = (LaplaceBlock) super.clone();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == inputNode)
                c.inputNode = (Node) c.children[i];
            if (children[i] == denominatorNode)
                c.denominatorNode = c.children[i];
            if (children[i] == numeratorNode)
                c.numeratorNode = c.children[i];
        }
        if (c.denominatorNode == denominatorNode)
            c.denominatorNode = new SummerBlock();
        return c;
    }


    @Override
    public boolean checkLocalState() throws SimulationError {
        // Raises the message stored by loadParameters; with no message it returns false.
        if (errorMessage != null)
            throw new SimulationError("SpiceExpressionEvaluationException: " + errorMessage);
        return false;
    }

    @Override
    public boolean isAnalog() {
        return false;
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_2;
    }

    @Override
    public String getType() {
        return "LB";
    }

    @Override
    public String getSourceName() {
        String inst = spiceName("A") + " " + getPinSignal(2).node.netName + " " +
                getPinSignal(1).node.netName;
        String val = Element2.nextName();
        inst += " LB" + val + "\n";
        // Two constant polynomials reduce to a plain gain model with their ratio, e.g. 6 over 2
        // gives gain=3.0.
        if (rationalFunction.dividend.coefficients.size() == 1 &&
                rationalFunction.divisor.coefficients.size() == 1) {
            inst += ".model LB" + val + " gain gain=" +
                    rationalFunction.dividend.coefficients.get(0) /
                            rationalFunction.divisor.coefficients.get(0) +
                    " in_offset=0 out_offset=0";
        } else {
            // Coefficient lists are written from the last entry to the first, so divisor [2, 3, 1]
            // becomes den_coeff=[1.0 3.0 2.0].
            inst += ".model LB" + val + " s_xfer num_coeff=[";
            for (int i = rationalFunction.dividend.coefficients.size() - 1; i >= 0; i--) {
                if (i != rationalFunction.dividend.coefficients.size() - 1)
                    inst += " ";
                inst += rationalFunction.dividend.coefficients.get(i);
            }
            inst += "] den_coeff=[";
            for (int i = rationalFunction.divisor.coefficients.size() - 1; i >= 0; i--) {
                if (i != rationalFunction.divisor.coefficients.size() - 1)
                    inst += " ";
                inst += rationalFunction.divisor.coefficients.get(i);
            }
            inst += "] int_ic=[";
            // Writes one zero initial condition per divisor degree, e.g. "0 0" for a three-entry
            // divisor.
            for (int i = rationalFunction.divisor.coefficients.size() - 1; i > 0; i--) {
                if (i != rationalFunction.divisor.coefficients.size() - 1)
                    inst += " ";
                inst += "0";
            }
            // denormalized_freq is 2π·frequency, the reciprocal of the capacitance used in the
            // built-in network.
            inst += "] denormalized_freq=" + (2 * Math.PI * frequency);
        }
        return inst;
    }

    /**
     * Link 0 maps to null and links 1 and 2 to NO_PINS; any other link throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public int[] getPinMap(int link) {
        return pinMaps[link];
    }
}
