/*
 * Represents a single-operand node for negation, logical not in two spellings, and the unit step.
 * Each Expression operation recurses into the operand and then applies the operator. Structural
 * operations such as substitute, bind and simplify rebuild a new node, while expand and reduce
 * fold the node into a NumberLiteral once the operand becomes one. NOT and EXCLAMATION compute the
 * same value and differ only in the printed symbol.
 */
package app.expr;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.circuit.editor.CircuitState;
import app.matrix.Complex;
import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class UnaryExpression extends AbstractExpression
{
	public enum UnaryOperator { NEGATE, NOT, UNIT_STEP, EXCLAMATION }

	public UnaryOperator operator;

	public Expression operand;

	public UnaryExpression(UnaryOperator operator, Expression operand) {
		this.operator = operator;
		this.operand = operand;
	}

	/**
	 * Under SPICE3F5, NOT becomes (1 - ((operand) != 0)), and that tree is duplicated in turn; for
	 * operand 3 this gives 1 - 1 = 0. Other engines keep the operator but spell NOT as
	 * EXCLAMATION.
	 */
	public Expression duplicate(CircuitState state) throws EvalException {
		if (SimulatorService.instance.engineType == CircuitSolver.EngineType.SPICE3F5 && operator == UnaryOperator.NOT)
			return new Parenthesized(new BinaryExpression(BinaryExpression.BinaryOperator.SUBTRACT, new NumberLiteral(1),
				new BinaryExpression(BinaryExpression.BinaryOperator.NOT_EQUAL, new Parenthesized(operand), new NumberLiteral(0)))).duplicate(state);
		else
			return new UnaryExpression(operator == UnaryOperator.NOT ? UnaryOperator.EXCLAMATION : operator, operand.duplicate(state));
	}

	public Expression expand(CircuitState ctx) throws EvalException {
		Expression expandedOperand = operand.expand(ctx);

		switch (operator) {
		case NEGATE:
		case NOT:
		case UNIT_STEP:
		case EXCLAMATION:
			// Constant folding: a literal operand is evaluated, and an EvalException here is
			// treated as impossible and becomes AssertionError. A NaN operand gives 0.5 for
			// UNIT_STEP, because both comparisons fail, and 0 for NOT.
			if (expandedOperand instanceof NumberLiteral) {
				double value;
				try {
					switch (operator) {
					case NEGATE:
						value = -expandedOperand.evaluate(ctx);
						break;
					case NOT:
					case EXCLAMATION:
						value = expandedOperand.evaluate(ctx) == 0 ? 1 : 0;
						break;
					case UNIT_STEP: {
						double evaluatedOperand = expandedOperand.evaluate(ctx);
						if (evaluatedOperand < 0)
							value = 0;
						else if (evaluatedOperand > 0)
							value = 1;
						else
							value = 0.5;
						break;
					}
					default:
						throw new AssertionError();
					}
				}
                catch (EvalException e) { throw new AssertionError(); }
				return new NumberLiteral(value);
			}
			else
				return new UnaryExpression(operator, expandedOperand);
		default:
			throw new AssertionError();
		}
	}
	
	public Expression reduce() {
		// Evaluates with a null state, so only operands that reduce to literals are folded. A
		// failure is reported through SimulatorService.showError and yields a NaN literal. A
		// non-literal operand leaves the original node returned.
		Expression rOperand = operand.reduce();

		if (rOperand instanceof NumberLiteral) {
			double value;
			try {
				switch (operator) {
				case NEGATE:
					value = -rOperand.evaluate(null);
					break;
				case NOT:
				case EXCLAMATION:
					value = rOperand.evaluate(null) == 0 ? 1 : 0;
					break;
				case UNIT_STEP: {
					double evaluatedOperand = rOperand.evaluate(null);
					if (evaluatedOperand < 0)
						value = 0;
					else if (evaluatedOperand > 0)
						value = 1;
					else
						value = 0.5;
					break;
				}
				default:
					throw new AssertionError();
				}
			}
	        catch (EvalException e) {
	        	SimulatorService.showError("", e);
	        	return new NumberLiteral(Double.NaN);
	        }
			return new NumberLiteral(value);
		}
		else
			return this;
	}

	/**
	 * UNIT_STEP returns 0 below zero, 1 above and 0.5 at exactly zero, e.g. u(-2)=0 and u(0)=0.5.
	 */
	public double evaluate(CircuitState ctx) throws EvalException {
		switch (operator) {
		case NEGATE:
			return -operand.evaluate(ctx);
		case NOT:
		case EXCLAMATION:
			return operand.evaluate(ctx) == 0 ? 1 : 0;
		case UNIT_STEP: {
			double evaluatedOperand = operand.evaluate(ctx);
			if (evaluatedOperand < 0)
				return 0;
			else if (evaluatedOperand > 0)
				return 1;
			else
				return 0.5;
		}
		default:
			throw new AssertionError();
		}
	}

	/**
	 * Negation flips the dividend's sign over the same divisor. The other operators are accepted
	 * only when the operand's rational form is constant; the node is then evaluated and returned
	 * as that value over 1.
	 */
	public PolyDivision toRationalFunction(CircuitState ctx, VariableExpression variable) throws EvalException {
		PolyDivision poly = operand.toRationalFunction(ctx, variable);
		
		switch (operator) {
		case NEGATE:
			return new PolyDivision(poly.dividend.negate(), poly.divisor);
		case NOT:
		case UNIT_STEP:
		case EXCLAMATION:
			if (poly.isConstant())
				return new PolyDivision(new Polynomial(evaluate(ctx)), new Polynomial(1.0));
			else
				throw new EvalException(AbstractExpression.MESSAGE_LAPLACE);
		default:
			throw new AssertionError();
		}
	}

	public Expression substitute(Map<String, String> substitutions) {
		return new UnaryExpression(operator, operand.substitute(substitutions));
	}

	public Expression bind(CircuitState ctx) throws EvalException {
		return new UnaryExpression(operator, operand.bind(ctx));
	}

	public Expression substituteVariable(VariableExpression var, Expression replacement) throws EvalException {
		return new UnaryExpression(operator, operand.substituteVariable(var, replacement));
	}

	public Expression simplify(CircuitState ctx) throws EvalException {
		return new UnaryExpression(operator, operand.simplify(ctx));
	}

	public Expression differentiate(Expression dVar, CircuitState ctx) throws EvalException {
		switch (operator) {
		case NEGATE:
			return new UnaryExpression(UnaryOperator.NEGATE, operand.differentiate(dVar, ctx));
		case NOT:
		case UNIT_STEP:
		case EXCLAMATION:
			// Only negation is differentiable: d(-f) = -(df).
			throw new EvalException("The derivative of the " + mFunName(operator) + " function is not implemented");
		default:
			throw new AssertionError();
		}
	}

	@Override public Expression applyFunctions(CircuitState ctx, List<CircuitElement> instances) {
		return new UnaryExpression(operator, operand.applyFunctions(ctx, instances));
	}

	public Complex toComplex(CircuitState ctx) throws EvalException {
		// Logical not treats a complex value as false only when both parts are zero. The unit step
		// accepts only a zero imaginary part.
		Complex op = operand.toComplex(ctx);
		
		switch (operator) {
		case NEGATE:
			return new Complex(-op.real, -op.imaginary);
		case NOT:
		case EXCLAMATION:
			return new Complex(op.real == 0 && op.imaginary == 0 ? 1 : 0, 0);
		case UNIT_STEP: {
			if (op.imaginary != 0)
				throw new EvalException("u is not implemented for complex numbers");
			double value;
			if (op.real < 0)
				value = 0;
			else if (op.real > 0)
				value = 1;
			else
				value = 0.5;
			return new Complex(value, 0);
		}
		default:
			throw new AssertionError();
		}
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		else if (o == null || getClass() != o.getClass())
			return false;
		else {
			UnaryExpression e = (UnaryExpression)o;
			// Equality is structural on operator and operand, matching hashCode, so NOT and
			// EXCLAMATION nodes are unequal even though they evaluate alike.
			return operator == e.operator && operand.equals(e.operand);
		}
	}

	public int hashCode() {
		return Objects.hash(operator, operand);
	}
	
	@Override public void collectVariables(Set<Expression> result) {
		operand.collectVariables(result);
	}

	/**
	 * UNIT_STEP has no prefix symbol; toString and getText print it as u(operand) and call this
	 * only for the other operators.
	 */
	public final String symbol() {
		switch (operator) {
		case NEGATE:
			return "-";
		case NOT:
			return "~";
		case EXCLAMATION:
			return "!";
		case UNIT_STEP:
			throw new AssertionError();
		default:
			throw new AssertionError();
		}
	}

	/**
	 * Names the operator for error messages; both not spellings share one name.
	 */
	private String mFunName(UnaryOperator op) {
		switch (op) {
		case NEGATE: return "negation";
		case NOT: return "logical not";
		case EXCLAMATION: return "logical not";
		case UNIT_STEP: return "unit step";
		default: throw new AssertionError();
		}
	}

	public String toString() {
		return operator == UnaryOperator.UNIT_STEP ? "u(" + operand.toString() + ")" : symbol() + operand.toString();
	}

	@Override
	public String getText() {
		return operator == UnaryOperator.UNIT_STEP ? PaintUtil.builder("u(").append(operand.getText()).append(")").toString() :
			new StringBuilder().append(symbol()).append(operand.getText()).toString();
	}
}
