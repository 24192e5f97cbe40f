package circuit.element;

import app.automaton.BaseCircuit;
import app.automaton.CircuitElement;
import app.automaton.ElementModel;
import app.automaton.Node;
import app.circuit.editor.CircuitState;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.GroundSymbol;
import app.circuit.parts.NetNameSymbol;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.FunctionExpression;
import app.expr.VariableExpression;
import app.util.PaintUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Behavioural source: its output is an expression of net voltages V(a,b) and element currents
 * I(x). For the solver the expression f is linearised around the present operating point,
 *
 *   f = residual + sum gains[i] * V(positiveTerminals[i], negativeTerminals[i])
 *                + sum currentGains[j] * I(controlVoltageSources[j]),
 *
 * where the gains are the partial derivatives of f at that point.
 */
public abstract class SourceComponent extends Part {
	public Quantity transferFunctionValue;
	/**
	 * The composite element whose named nodes the V() terms refer to first; null for a
	 * stand-alone source.
	 */
	public CircuitElement owner;
	/**
	 * One entry per V(a,b) term of the expression, in the order the terms were collected.
	 */
	public Node[] positiveTerminals = new Node[0];
	public Node[] negativeTerminals = new Node[0];
	/**
	 * One entry per I(x) term of the expression.
	 */
	public ElementModel[] controlVoltageSources = new ElementModel[0];
	/**
	 * The expression and its partial derivatives, bound by prepareNetlist.
	 */
	public Expression function;
	public Expression[] voltageTerms = new Expression[0];
	public Expression[] voltageDerivatives = new Expression[0];
	public Expression[] currentTerms = new Expression[0];
	public Expression[] currentDerivatives = new Expression[0];
	public CircuitState context;

	/**
	 * Splits the expression into its V() and I() dependencies, resolves their nets and elements and
	 * builds the partial derivative of the expression by each.
	 */
	public void prepareNetlist(CircuitState context) throws EvalException {
		this.context = context;
		function = transferFunctionValue.parsedValue;
		Set<Expression> variables = new LinkedHashSet<>();
		function.collectVariables(variables);
		List<Expression> voltages = new ArrayList<>();
		List<Expression> currents = new ArrayList<>();
		for (Expression variable : variables) {
			if (((FunctionExpression) variable).kind == FunctionExpression.FunctionKind.V)
				voltages.add(variable);
			else
				currents.add(variable);
		}
		Node[] positive = new Node[voltages.size()];
		Node[] negative = new Node[voltages.size()];
		Expression[] voltageDerivatives = new Expression[voltages.size()];
		for (int i = 0; i < voltages.size(); i++) {
			FunctionExpression v = (FunctionExpression) voltages.get(i);
			positive[i] = findNode(v.left, context);
			negative[i] = findNode(v.right, context);
			voltageDerivatives[i] = function.differentiate(v, context);
		}
		ElementModel[] sources = new ElementModel[currents.size()];
		Expression[] currentDerivatives = new Expression[currents.size()];
		for (int j = 0; j < currents.size(); j++) {
			FunctionExpression c = (FunctionExpression) currents.get(j);
			sources[j] = findSource(c.left, context);
			currentDerivatives[j] = function.differentiate(c, context);
		}
		positiveTerminals = positive;
		negativeTerminals = negative;
		controlVoltageSources = sources;
		voltageTerms = voltages.toArray(new Expression[0]);
		this.voltageDerivatives = voltageDerivatives;
		currentTerms = currents.toArray(new Expression[0]);
		this.currentDerivatives = currentDerivatives;
	}

	/**
	 * The constant part of the linearised expression: its value minus the gain terms at the
	 * present operating point.
	 */
	public double computeResidual() throws EvalException {
		double value = function.evaluate(context);
		for (int i = 0; i < voltageTerms.length; i++)
			value -= voltageDerivatives[i].evaluate(context) * voltageTerms[i].evaluate(context);
		for (int j = 0; j < currentTerms.length; j++)
			value -= currentDerivatives[j].evaluate(context) * currentTerms[j].evaluate(context);
		return value;
	}

	/**
	 * The partial derivatives by the I() terms, in the order of controlVoltageSources.
	 */
	public double[] getControlCurrentValues() throws EvalException {
		double[] values = new double[currentDerivatives.length];
		for (int j = 0; j < values.length; j++)
			values[j] = currentDerivatives[j].evaluate(context);
		return values;
	}

	/**
	 * The partial derivatives by the V() terms, in the order of positiveTerminals.
	 */
	public double[] getNodeValues() throws EvalException {
		double[] values = new double[voltageDerivatives.length];
		for (int i = 0; i < values.length; i++)
			values[i] = voltageDerivatives[i].evaluate(context);
		return values;
	}

	/**
	 * A net is looked up by name among the owner's nodes, then among the net labels and grounds
	 * of the schematic, then inside the other parts' models.
	 */
	public Node findNode(Expression net, CircuitState context) throws EvalException {
		String name = (net instanceof VariableExpression) ? ((VariableExpression) net).name : net.getText();
		Node node;
		if (owner != null && (node = owner.findPart(name)) != null)
			return node;
		for (int layer = 0; layer < context.getLayerCount(); layer++) {
			for (Iterator<ElementInterface> i = PaintUtil.layerIterator(context, layer); i.hasNext();) {
				ElementInterface element = i.next();
				if (element instanceof NetNameSymbol || element instanceof GroundSymbol) {
					if (((NetElement) element.getNode()).netName.displayText.equals(name))
						return (Node) element.getModel();
				} else if (!(element.getModel() instanceof BaseCircuit)
						&& (node = element.getModel().findPart(name)) != null)
					return node;
			}
		}
		throw new EvalException("Net name " + name + " not found");
	}

	/**
	 * The element named by the reference designator of an I() term.
	 */
	public ElementModel findSource(Expression designator, CircuitState context) throws EvalException {
		String name = (designator instanceof VariableExpression) ? ((VariableExpression) designator).name : designator.getText();
		ElementInterface element = context.findPart(name);
		if (element == null || !(element.getModel() instanceof ElementModel))
			throw new EvalException("I(" + name + ") does not name a source in the circuit");
		return (ElementModel) element.getModel();
	}
}
