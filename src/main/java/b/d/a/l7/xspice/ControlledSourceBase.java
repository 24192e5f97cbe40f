/*
 * Abstract base for composite blocks built around one output Node that each subclass supplies.
 * loadParameters names that node from the element's text setting. readInputValue reads the voltage
 * at the node's first pin: it gives 0 when no net or solver node is attached, and it throws
 * SolverException when that solver node's matrixIndex is not -2.
 */
package b.d.a.l7.xspice;

import app.util.PreconditionUtils;
import circuit.element.TextSettingElement;
import app.automaton.CircuitSolver;
import app.automaton.CompositeElement;
import app.automaton.Node;
import app.automaton.SolverException;

public abstract class ControlledSourceBase extends CompositeElement {

    @Override
    public void loadParameters() {
        String textValues = ((TextSettingElement) node).text.text;
        getOutputNode().setName(textValues);
    }

    public abstract Node getOutputNode();

    /**
     * The precondition check fails before any lookup if the subclass has not created its output
     * node.
     */
    public double readInputValue() throws SolverException {
        PreconditionUtils.check(getOutputNode() != null);
        CircuitSolver.Net pinSignal = getOutputNode().getPinSignal(1);
        if (pinSignal == null)
            return 0;
        CircuitSolver.Node node = pinSignal.node;
        if (node == null) return 0;
        // the output reference has to sit on the ground net
        if (node.matrixIndex != -2)
            throw new SolverException(getLabel() + " ground improperly connected");
        return pinSignal.node.voltage;
    }

    public abstract boolean updateState();

    public boolean isSourceNode() {
        return true;
    }

    @Override
    public String getType() {
        return "U";
    }

    @Override
    public boolean isFinished() {
        return true;
    }
}
