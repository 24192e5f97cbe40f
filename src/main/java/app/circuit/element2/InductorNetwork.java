/*
 * Builds a two-pin composite network from separate parts. A main capacitor can have series
 * resistance split over two resistors and an inductor with its own shunt resistor; parallel
 * resistance and capacitance sit across the core, and a capacitance runs from one end to an
 * internal ground node. loadParameters copies each value from the CapacitorModel into the matching
 * part and sets three presence flags. rebuildTopology then uses those flags to choose which parts
 * become children and how loops join their pins. getBranchCurrent and getAdmittance read results
 * back from the parts, and clone rebinds every part field to its copy.
 */
package app.circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.Component;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.circuit.element.PhasorElement;
import app.circuit.element.Steppable;
import circuit.element.CapacitorModel;
import circuit.element.Quantity;
import app.expr.Expression;
import app.expr.NumberLiteral;
import app.matrix.Complex;
import app.util.PaintUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class InductorNetwork extends PhasorElement implements Steppable, Component {
    public Capacitor capacitor, parallelCapacitor, groundCapacitor;
    public Resistor seriesResistor, seriesResistor2, parallelResistor, inductorParallelResistor;
    public Inductor inductor;
    public Node groundNode;
    /**
     * These flags start false and are set only in loadParameters; rebuildTopology,
     * getBranchCurrent and getAdmittance read them, so a rebuild before loadParameters wires only
     * the plain core.
     */
    public boolean hasSeriesResistor, hasInductor, hasGroundResistor;
    
    public InductorNetwork(CapacitorModel model0) {
        capacitor = new Capacitor(new CapacitorModel());
        parallelCapacitor = new Capacitor(new CapacitorModel());
        groundCapacitor = new Capacitor(new CapacitorModel());
        groundNode = new Node("0");
        // Series resistors start at 0 and parallel ones at infinite resistance, so each default is
        // a short or an open.
        seriesResistor = new Resistor(PaintUtil.createResistor(0.0));
        seriesResistor2 = new Resistor(PaintUtil.createResistor(0.0));
        parallelResistor = new Resistor(PaintUtil.createResistor(Double.POSITIVE_INFINITY));
        inductorParallelResistor = new Resistor(PaintUtil.createResistor(Double.POSITIVE_INFINITY));
        circuit.element.Inductor inductorModel = new circuit.element.Inductor();
        inductorModel.setInductance(0);
        inductor = new Inductor(inductorModel);
        
        inductor.setDescription("inductor");
        seriesResistor.setDescription("seriesResistor");
        seriesResistor2.setDescription("seriesResistor2");
        parallelResistor.setDescription("parallelResistor");
        parallelCapacitor.setDescription("parallelCapacitor");
        groundCapacitor.setDescription("groundCapacitor");
        inductorParallelResistor.setDescription("inductorParallelResistor");
        capacitor.setDescription("Capacitor");

        // With every flag still false here, this first build leaves out both series resistors, the
        // inductor and its shunt, and it fills children and loops before setProperties receives
        // model0.
        rebuildTopology();
        setProperties(model0);
    }
    
    
    @Override
    public String getType() {
        return "C";
    }
    
    @Override
    public void stampAc() {
        m_real = getBranchCurrent();
    }
    
    @Override
    public void stampDc() {
        Complex g = getAdmittance();
        setComplex2(g);
    }
    
    @Override
    public void loadParameters() {
        CapacitorModel m0 = (CapacitorModel) this.node;
        
        // Each part's model is copied and cloned, given the new value, and then handed back to the
        // part through setProperties.
        CapacitorModel mainCapModel = (CapacitorModel) capacitor.copyModel().clone();
        CapacitorModel.capacitanceProperty.setValue(mainCapModel, m0.capacitance);
        // The initial condition is rebuilt as a new Quantity from its numeric value and the
        // property's own unit.
        CapacitorModel.initialConditionProperty.setValue(mainCapModel,
                new Quantity(m0.initialCondition.numericValue, CapacitorModel.initialConditionProperty.unit));
        capacitor.setProperties(mainCapModel);

        CapacitorModel parallelCapModel = (CapacitorModel) parallelCapacitor.copyModel().clone();
        CapacitorModel.capacitanceProperty.setValue(parallelCapModel, m0.parallelCapacitance);
        parallelCapacitor.setProperties(parallelCapModel);

        Expression e = m0.capacitanceToGround.parsedValue;
        // hasGroundResistor comes from capacitanceToGround. A value counts as present unless it
        // parsed to a number literal equal to 0, so any expression that is not a literal sets the
        // flag even if it would evaluate to 0.
        hasGroundResistor = (!(e instanceof NumberLiteral) || ((NumberLiteral) e).value != 0);
        CapacitorModel groundCapModel = (CapacitorModel) groundCapacitor.copyModel().clone();
        CapacitorModel.capacitanceProperty.setValue(groundCapModel, m0.capacitanceToGround);
        groundCapacitor.setProperties(groundCapModel);

        e = m0.seriesResistance.parsedValue;
        hasSeriesResistor = (!(e instanceof NumberLiteral) || ((NumberLiteral) e).value != 0);
        circuit.element.Resistor seriesResistorM = (circuit.element.Resistor) seriesResistor.copyModel().clone();
        // with a ground capacitance the series resistance is split over both ends
        if (hasSeriesResistor && hasGroundResistor) {
            // Example: 10 with a nonzero ground capacitance puts 5 in each series resistor;
            // otherwise the full 10 goes into the model.
            circuit.element.Resistor.resistanceProp.setValue(seriesResistorM,
                    new Quantity(m0.seriesResistance.numericValue / 2, circuit.element.Resistor.resistanceProp.unit));
        } else {
            circuit.element.Resistor.resistanceProp.setValue(seriesResistorM, m0.seriesResistance);
        }
        // Both series resistors receive the same model object, but rebuildTopology wires
        // seriesResistor2 in only when hasSeriesResistor and hasGroundResistor are both true.
        seriesResistor.setProperties(seriesResistorM);
        seriesResistor2.setProperties(seriesResistorM);

        circuit.element.Resistor parallelResistorM = (circuit.element.Resistor) parallelResistor.copyModel().clone();
        circuit.element.Resistor.resistanceProp.setValue(parallelResistorM, m0.parallelResistance);
        parallelResistor.setProperties(parallelResistorM);

        circuit.element.Resistor inductorParallelResistorM = (circuit.element.Resistor) inductorParallelResistor.copyModel().clone();
        // shuntResistance goes into the resistor that rebuildTopology places across the inductor.
        circuit.element.Resistor.resistanceProp.setValue(inductorParallelResistorM, m0.shuntResistance);
        inductorParallelResistor.setProperties(inductorParallelResistorM);
        
        e = m0.inductance.parsedValue;
        // Same presence rule as above: only a literal 0 inductance leaves the inductor and its
        // shunt out.
        hasInductor = (!(e instanceof NumberLiteral) || ((NumberLiteral) e).value != 0);
        circuit.element.Inductor inductorModel = (circuit.element.Inductor) inductor.node.clone();
        inductorModel = (circuit.element.Inductor) inductorModel.clone();
        circuit.element.Inductor.inductanceProp.setValue(inductorModel, m0.inductance);
        inductor.setProperties(inductorModel);
        
        // Rebuilding last lets the flags just set decide which parts are wired.
        rebuildTopology();
    }

    public final void rebuildTopology() {
        // capacitor, both parallel parts, groundCapacitor and groundNode are always children; the
        // optional parts are appended only when a branch below wires them.
        ArrayList<CircuitElement> elements = new ArrayList<>(Arrays.asList(
            new CircuitElement[] {this, capacitor,
                parallelResistor, parallelCapacitor, groundCapacitor, groundNode }
        ));
        ArrayList<PartPin[]> conn = new ArrayList<>(Arrays.asList(
            new PartPin[][] {
                { new PartPin(groundCapacitor, 2), new PartPin(groundNode, 1)}
            }
        ));
        // lpin holds the pin that the next node attaches to while the chain is walked from outer
        // pin 2 toward outer pin 1.
        PartPin lpin = new PartPin(this, 2);
        if (hasSeriesResistor) {
            elements.add(seriesResistor);
            conn.add(new PartPin[] {lpin, new PartPin(seriesResistor, 2)});
            lpin = new PartPin(seriesResistor, 1);
        }
        // This node joins capacitor pin 2 with one end of groundCapacitor, parallelResistor and
        // parallelCapacitor, either at outer pin 2 or behind seriesResistor.
        conn.add(new PartPin[] {lpin, new PartPin(capacitor, 2),
                    new PartPin(groundCapacitor, 1), new PartPin(parallelResistor, 2),
                    new PartPin(parallelCapacitor, 2)});
        lpin = new PartPin(capacitor, 1);
        // Capacitor pin 1 joins inductor pin 2 and inductorParallelResistor pin 2, which puts the
        // shunt resistor across the inductor.
        if (hasInductor) {
            elements.add(inductor);
            elements.add(inductorParallelResistor);
            conn.add(new PartPin[] {lpin, new PartPin(inductor, 2), new PartPin(inductorParallelResistor, 2)});
            // Example: nonzero inductance, series resistance and ground capacitance give the chain
            // outer 2, seriesResistor, capacitor, inductor, seriesResistor2, outer 1, with the
            // parallel parts running from capacitor pin 2 to inductor pin 1.
            if (hasGroundResistor && hasSeriesResistor) {
                elements.add(seriesResistor2);
                conn.add(new PartPin[] {new PartPin(inductor, 1), new PartPin(inductorParallelResistor, 1),
                        new PartPin(seriesResistor2, 2), new PartPin(parallelResistor, 1),
                        new PartPin(parallelCapacitor, 1)});
                conn.add(new PartPin[] {new PartPin(seriesResistor2, 1), new PartPin(this, 1)});
            } else {
                conn.add(new PartPin[] {new PartPin(this, 1), new PartPin(inductor, 1),
                        new PartPin(inductorParallelResistor, 1), new PartPin(parallelResistor, 1),
                        new PartPin(parallelCapacitor, 1)});
            }
        }  else if (hasGroundResistor && hasSeriesResistor) {
            elements.add(seriesResistor2);
            conn.add(new PartPin[] {lpin, new PartPin(seriesResistor2, 2)});
            conn.add(new PartPin[] {new PartPin(seriesResistor2, 1), new PartPin(this, 1),
                    new PartPin(parallelResistor, 1), new PartPin(parallelCapacitor, 1)});
        } else {
            conn.add(new PartPin[] {new PartPin(this, 1), lpin, new PartPin(parallelResistor, 1),
                    new PartPin(parallelCapacitor, 1)});
        }
        
        // children and loops are replaced together, so every pin in loops refers to an element in
        // the new children.
        this.children = elements.toArray(new CircuitElement[0]);
        loops = conn.toArray(new PartPin[0][]);
        setState(simulator);

    }
    
    public void setInductance(double h) {
        CapacitorModel m = (CapacitorModel) node.clone();
        m.setCapacitance(h);
        setProperties(m);
    }
    
    /**
     * Two outer pins, 1 and 2, which are the only pins of this element that rebuildTopology wires.
     */
    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_2;
    }
    
    @Override
    public double getBranchCurrent() {
        // All current entering at outer pin 2 passes through seriesResistor when it is present, so
        // that part's current is returned; otherwise parallelResistor's current is added to the
        // historyCurrent of both capacitors.
        if (hasSeriesResistor)
            return seriesResistor.getBranchCurrent();
        else {
            double gCap = capacitor.historyCurrent;
            return parallelResistor.getBranchCurrent() + gCap
                    + parallelCapacitor.historyCurrent;
        }
    }
    
    @Override
    public Complex getAdmittance() {
        // Follows the same split as getBranchCurrent: seriesResistor's admittance alone, or else
        // the sum of the capacitor, parallelResistor and parallelCapacitor admittances.
        if (hasSeriesResistor)
            return seriesResistor.getAdmittance();
        else
            return capacitor.getAdmittance()
                    .add(parallelResistor.getAdmittance())
                    .add(parallelCapacitor.getAdmittance());
    }

    /**
     * Parts present in the current elements are rebound to the copy's instances. Parts the
     * topology left out are cloned, so a later rebuild of the copy wires in its own.
     */
    @Override
    public Object clone() {
        InductorNetwork o = (InductorNetwork) super.clone();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == capacitor)
                o.capacitor = (Capacitor) (o.children[i]);
            if (children[i] == seriesResistor)
                o.seriesResistor = (Resistor) (o.children[i]);
            if (children[i] == seriesResistor2)
                o.seriesResistor2 = (Resistor) (o.children[i]);
            if (children[i] == parallelCapacitor)
                o.parallelCapacitor = (Capacitor) (o.children[i]);
            if (children[i] == parallelResistor)
                o.parallelResistor = (Resistor) (o.children[i]);
            if (children[i] == groundCapacitor)
                o.groundCapacitor = (Capacitor) (o.children[i]);
            if (children[i] == groundNode)
                o.groundNode = (Node) (o.children[i]);
            if (children[i] == inductorParallelResistor)
                o.inductorParallelResistor = (Resistor) (o.children[i]);
            if (children[i] == inductor)
                o.inductor = (Inductor) (o.children[i]);
        }
        // capacitor, the parallel parts, groundCapacitor and groundNode are always in children, so
        // only these four optional parts can still match the original and need their own clone.
        if (o.seriesResistor == seriesResistor)
            o.seriesResistor = (Resistor) seriesResistor.clone();
        if (o.seriesResistor2 == seriesResistor2)
            o.seriesResistor2 = (Resistor) seriesResistor2.clone();
        if (o.inductorParallelResistor == inductorParallelResistor)
            o.inductorParallelResistor = (Resistor) inductorParallelResistor.clone();
        if (o.inductor == inductor)
            o.inductor = (Inductor) inductor.clone();
        return o;
    }
}
