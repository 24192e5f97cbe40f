/*
 * Multiplies the voltages on pins 2 and 3 and drives the product onto pin 1. Inside, pins 2 and 3
 * are tied to two freshly named nodes, and a BehavioralSource sits between pin 1 and the output
 * reference node. loadParameters gives that source the expression V(a)*V(b) over those node names.
 * For netlist engines, getSourceName writes an XSpice mult model line instead.
 */
package b.d.a.l7.xspice;

import circuit.element.GainElement2;
import circuit.element.Quantity;
import circuit.element.VoltageSourceModel;
import app.expr.BinaryExpression;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.FunctionNode;
import app.expr.VariableExpression;
import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.CompositeElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.sim.controlled.BehavioralSource;

import com.taldavan.circuitsafari.SimulatorService;

public class MultiplierBlock extends CompositeElement {
    public Node inputA, inputB, outputNode;
    public BehavioralSource outputStage;

    {
        // Distinct names from Node.nextNodeName let the behavioral expression refer to each input
        // by name.
        inputA = new Node(Node.nextNodeName());
        inputB = new Node(Node.nextNodeName());
        outputNode = new Node("0");
        children =
                new CircuitElement[]{
                        this, outputStage = new BehavioralSource(false, null), outputNode, inputA, inputB,
                };
        // Block pin 1 meets the source's pin 1, pins 2 and 3 meet the input nodes, and the
        // source's pin 2 meets the output reference node.
        loops = new PartPin[][]{
                {new PartPin(this, 1), new PartPin(outputStage, 1)},
                {new PartPin(this, 2), new PartPin(inputA, 1)},
                {new PartPin(this, 3), new PartPin(inputB, 1)},
                {new PartPin(outputNode, 1), new PartPin(outputStage, 2)},
        };
    }

    public MultiplierBlock() {
    }

    @Override
    public Object clone() {
        // Each field is re-pointed, by identity match, to the clone's child at the same index, so
        // the fields follow the clone's children array.
        MultiplierBlock c = (MultiplierBlock) super.clone();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == outputNode)
                c.outputNode = (Node) c.children[i];
            if (children[i] == inputA)
                c.inputA = (Node) c.children[i];
            if (children[i] == inputB)
                c.inputB = (Node) c.children[i];
            if (children[i] == outputStage)
                c.outputStage = (BehavioralSource) c.children[i];
        }
        return c;
    }

    @Override
    public void loadParameters() {
        double gain = ((GainElement2) node).gain.numericValue;
        Expression expr = new BinaryExpression(BinaryExpression.BinaryOperator.MULTIPLY,
                new FunctionNode(FunctionNode.FunctionType.V, new VariableExpression(inputA.name)),
                new FunctionNode(FunctionNode.FunctionType.V, new VariableExpression(inputB.name)));
        VoltageSourceModel prop = new VoltageSourceModel();
        VoltageSourceModel.voltageParam.setValue(prop, new Quantity(expr.getText(), expr.getText(), expr, Double.NaN, "V"));
        prop.owner = this;
        // An evaluation failure is only shown to the user; the properties are still handed to the
        // output stage below.
        try {
            prop.prepareNetlist(simulator);
        } catch (EvalException ex) {
            SimulatorService.showError(ex.getMessage(), ex);
        }
        outputStage.setProperties(prop);
    }

    @Override
    public boolean isAnalog() {
        return SimulatorService.instance.engineType == CircuitSolver.EngineType.XSPICE;
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_3;
    }

    @Override
    public String getType() {
        return "MUL";
    }

    @Override
    public String getSourceName() {
        // Both inputs go in one bracketed vector ahead of the output net, e.g. "[n1 n2] n3" for
        // the mult model.
        String inst = spiceName("A") + " [" + getPinSignal(2).node.netName + " " +
                getPinSignal(3).node.netName + "] " + getPinSignal(1).node.netName;
        String val = Element2.nextName();
        inst += " MULT" + val + "\n";
        inst += ".model MULT" + val + " mult";
        return inst;
    }
}
