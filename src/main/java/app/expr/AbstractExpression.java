/*
 * Gives expression types default behaviour: substituting a variable and building a rational
 * transfer function both throw EvalException. Subclasses override only the operations they
 * support.
 */
package app.expr;

import app.circuit.editor.CircuitState;
import app.util.PaintUtil;

public abstract class AbstractExpression implements Expression
{
	/**
	 * Shared message, also thrown by UnaryExpression when it can't build a Laplace form.
	 */
	public static final String MESSAGE_LAPLACE = "The laplace transfer function for the specified expression is not implemented";
	private static final String MESSAGE_SUBSTITUTE = "A substitution for ";

	public Expression substituteVariable(VariableExpression var, Expression replacement) throws EvalException {
		throw new EvalException(PaintUtil.concat(PaintUtil.builder(MESSAGE_SUBSTITUTE), var.name,
			" in the specified expression is not implemented"));
	}

	public PolyDivision toRationalFunction(CircuitState ctx, VariableExpression variable) throws EvalException {
		throw new EvalException(MESSAGE_LAPLACE);
	}
}
