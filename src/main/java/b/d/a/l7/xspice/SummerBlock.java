/*
 * Forms a weighted sum of any number of input voltages. Each input pin feeds its own named node,
 * and a BehavioralSource between pin 1 and the output reference node is given the expression
 * gain0·V(in0) + gain1·V(in1) + …. loadParameters reads the input count and gains, resizes the
 * input nodes when the count changes, rebuilds children, loops and expression, and then installs
 * that expression on the output stage. getSourceName writes an XSpice gain model for one input and
 * a summer model otherwise.
 */
package b.d.a.l7.xspice;

import circuit.element.Quantity;
import circuit.element.SummingGain;
import circuit.element.VoltageSourceModel;
import app.expr.BinaryExpression;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.FunctionNode;
import app.expr.NumberLiteral;
import app.expr.VariableExpression;
import app.automaton.CircuitElement;
import app.automaton.Element2;
import app.automaton.CompositeElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.sim.controlled.BehavioralSource;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.List;

public class SummerBlock extends CompositeElement {
    // pin lists indexed by the number of inputs
    public static final int[][] portTable = new int[][]{
            Element2.PINS_1, Element2.PINS_2, Element2.PINS_3,
            Element2.PINS_4, Element2.PINS_5, Element2.PINS_6, Element2.PINS_7, Element2.PINS_8,
            Element2.PINS_9, Element2.PINS_10, Element2.PINS_11, Element2.PINS_12, Element2.PINS_13,
            Element2.PINS_14, Element2.PINS_15, Element2.PINS_16, Element2.PINS_17
    };
    /**
     * Holds one node per input, in pin order; it must hold at least numInputs nodes before
     * rebuildNetwork runs.
     */
    public List<Node> inputNodes;
    public Node outNode = new Node("0");
    public BehavioralSource outputStage = new BehavioralSource(false, null);
    public int numInputs = 1;
    /**
     * gains[i] weights input i, and rebuildNetwork reads the first numInputs entries.
     */
    public double[] gains;
    /**
     * A left-nested sum, rebuilt by rebuildNetwork and read by loadParameters.
     */
    public Expression sumExpression;

    public SummerBlock() {
        inputNodes = new ArrayList<>();
        inputNodes.add(new Node(Node.nextNodeName()));
        // Starts with one input at gain 0 until loadParameters sets the values.
        gains = new double[1];
        rebuildNetwork();
    }

    @Override
    public Object clone() {
        SummerBlock c = (SummerBlock) super.clone();
        // The clone gets a fresh list of numInputs slots. Each slot is filled with the clone's
        // child at the index where the original's input node sits, and a slot whose node is not a
        // child stays null.
        c.inputNodes = new ArrayList<>();
        for (int i = 0; i < numInputs; i++)
            c.inputNodes.add(null);
        for (int i = 0; i < children.length; i++) {
            if (children[i] == outNode)
                c.outNode = (Node) c.children[i];
            if (children[i] == outputStage)
                c.outputStage = (BehavioralSource) c.children[i];
            for (int j = 0; j < inputNodes.size(); j++) {
                CircuitElement n = inputNodes.get(j);
                if (children[i] == n)
                    c.inputNodes.set(j, (Node) c.children[i]);
            }
        }
        return c;
    }

    @Override
    public void loadParameters() {
        SummingGain prop = (SummingGain) node;
        // Nodes are replaced only when the count changes, so node names, and therefore the
        // expression text, stay the same across reloads with the same count.
        if (numInputs != prop.inputCount) {
            numInputs = prop.inputCount;
            inputNodes = new ArrayList<>();
            for (int i = 0; i < numInputs; i++)
                inputNodes.add(new Node(Node.nextNodeName()));
        }
        // Gains are re-read on every call, even when the count is unchanged.
        gains = new double[numInputs];
        for (int i = 0; i < numInputs; i++)
            gains[i] = prop.getGainValue(i);

        // The network and sumExpression must be rebuilt first so that the new gains and nodes
        // reach the output stage.
        rebuildNetwork();
        VoltageSourceModel prop2 = new VoltageSourceModel();
        VoltageSourceModel.voltageParam.setValue(prop2, new Quantity(sumExpression.getText(),
                sumExpression.getText(), sumExpression, Double.NaN, "V"));
        prop2.owner = this;
        try {
            prop2.prepareNetlist(simulator);
        } catch (EvalException e) {
            SimulatorService.showError(e.getMessage(), e);
        }
        outputStage.setProperties(prop2);
    }

    public final void rebuildNetwork() {
        ArrayList<PartPin[]> loops2 = new ArrayList<>();
        ArrayList<CircuitElement> els = new ArrayList<>();
        els.add(this);
        els.add(outputStage);
        els.add(outNode);
        PartPin[] loop = new PartPin[2];
        loop[0] = new PartPin(this, 1);
        loop[1] = new PartPin(outputStage, 1);
        loops2.add(loop);
        loop = new PartPin[2];
        loop[0] = new PartPin(outNode, 1);
        loop[1] = new PartPin(outputStage, 2);
        loops2.add(loop);
        // Reset so that the first input starts a new sum instead of extending the previous one.
        sumExpression = null;
        for (int i = 0; i < numInputs; i++) {
            Node inp = inputNodes.get(i);
            els.add(inp);
            loop = new PartPin[2];
            // Input i uses block pin i+2, because pin 1 is the output.
            loop[0] = new PartPin(this, i + 2);
            loop[1] = new PartPin(inp, 1);
            loops2.add(loop);
            Expression expr = new NumberLiteral(gains[i]);
            Expression inputGainExpr =
                    new BinaryExpression(BinaryExpression.BinaryOperator.MULTIPLY, expr,
                            new FunctionNode(FunctionNode.FunctionType.V, new VariableExpression(inp.name)));
            // Example: gains [2, -1] over nodes a and b build (2·V(a)) + (-1·V(b)); a third input
            // would wrap that whole sum as the left operand.
            if (sumExpression == null)
                sumExpression = inputGainExpr;
            else
                sumExpression = new BinaryExpression(BinaryExpression.BinaryOperator.ADD, sumExpression,
                        inputGainExpr);
        }
        children = els.toArray(new CircuitElement[els.size()]);
        loops = loops2.toArray(new PartPin[loops2.size()][]);
    }

    @Override
    public boolean isAnalog() {
        return false;
    }

    @Override
    public int[] getPinIndexes() {
        // portTable covers counts up to 16. Larger counts get a built list from 1 to numInputs+1,
        // e.g. 17 inputs give pins 1 to 18.
        if (numInputs < portTable.length)
            return portTable[numInputs];
        int[] all = new int[numInputs + 1];
        for (int i = 0; i < numInputs + 1; i++)
            all[i] = i + 1;
        return all;
    }

    @Override
    public String getType() {
        return "U";
    }

    @Override
    public String getSourceName() {
        // A single input maps to the gain model, whose input and output nets follow pin 2 and pin
        // 1.
        if (numInputs == 1) {
            String inst = spiceName("A") + " " + getPinSignal(2).node.netName + " " + getPinSignal(1).node.netName;
            String val = Element2.nextName();
            inst += " GAIN" + val + "\n";
            inst += ".model GAIN" + val + " gain gain=" + gains[0];
            return inst;
        }
        // Inputs go in one bracketed vector in pin order, and in_gain lists the gains in the same
        // order, e.g. gains [1.0, -0.5] give in_gain=[1.0 -0.5].
        String inst = spiceName("A") + " [" + getPinSignal(2).node.netName;
        for (int i = 1; i < numInputs; i++)
            inst += " " + getPinSignal(i + 2).node.netName;
        inst += "] " + getPinSignal(1).node.netName;
        String val = Element2.nextName();
        inst += " SUM" + val + "\n";
        inst += ".model SUM" + val + " summer in_gain=[" + gains[0];
        for (int i = 1; i < numInputs; i++)
            inst += " " + gains[i];
        inst += "]";
        return inst;
    }
}
