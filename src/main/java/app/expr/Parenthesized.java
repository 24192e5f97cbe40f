/*
 * Wraps an inner expression so that the printed text keeps the brackets the user wrote. Most
 * operations recurse into the inner expression and rewrap the result. expand and reduce drop the
 * wrapper once the inner result is a NumberLiteral. substituteVariable, toRationalFunction and
 * toComplex return the inner result without the wrapper.
 */
package app.expr;

import app.automaton.CircuitElement;
import app.circuit.editor.CircuitState;
import app.matrix.Complex;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

// A parenthesized subexpression
public class Parenthesized extends AbstractExpression {
	public Expression inner;

	public Parenthesized(Expression inner) {
		this.inner = inner;
	}

	@Override
	public String getText() {
		// Re-emitting the brackets keeps the grouping when the text is parsed again, since the
		// parser builds this node for every "(...)".
		return "(" + inner.getText() + ")";
	}

	@Override
	public double evaluate(CircuitState state) throws EvalException {
		return inner.evaluate(state);
	}

	@Override
	public Expression substitute(Map<String, String> substitutions) {
		return new Parenthesized(inner.substitute(substitutions));
	}

	@Override
	public void collectVariables(Set<Expression> variables) {
		inner.collectVariables(variables);
	}

	@Override
	public Expression bind(CircuitState context) throws EvalException {
		Expression innerBound = inner.bind(context);
		return new Parenthesized(innerBound);
	}
	
	@Override
	public Expression simplify(CircuitState context) throws EvalException {
		return new Parenthesized(inner.simplify(context));
	}

	@Override
	public Expression expand(CircuitState context) throws EvalException {
		Expression innerExpanded = inner.expand(context);
		// A wrapper around a constant adds nothing, e.g. "(2)" expands to the bare literal 2.
		if (innerExpanded instanceof NumberLiteral)
			return innerExpanded;
		else
			return new Parenthesized(innerExpanded);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		Parenthesized that = (Parenthesized) obj;
		// Equality is structural and requires the same class, so (x) is not equal to x.
		return inner.equals(that.inner);
	}
	
	@Override
	public Expression differentiate(Expression variable, CircuitState context) throws EvalException {
		return new Parenthesized(inner.differentiate(variable, context));
	}
	
	@Override
	public int hashCode() {
		// Hashes only the inner expression, consistent with equals.
		return Objects.hash(inner);
	}
	
	@Override
	public Expression reduce() {
		Expression innerReduced = inner.reduce();
		if (innerReduced instanceof NumberLiteral)
			return innerReduced;
		else
			return new Parenthesized(innerReduced);
	}
	
	@Override
	public PolyDivision toRationalFunction(CircuitState context, VariableExpression elementName) throws EvalException {
		return inner.toRationalFunction(context, elementName);
	}
	
	@Override
	public Expression applyFunctions(CircuitState context, List<CircuitElement> elements) {
		return new Parenthesized(inner.applyFunctions(context, elements));
	}
	
	@Override
	public Expression substituteVariable(VariableExpression replaceVariable, Expression replaceExpression) throws EvalException {
		// The result is not rewrapped, so the brackets around the replaced part are lost in the
		// text.
		return inner.substituteVariable(replaceVariable, replaceExpression);
	}
	
	@Override
	public Complex toComplex(CircuitState context) throws EvalException {
		return inner.toComplex(context);
	}
	
	@Override
	public Expression duplicate(CircuitState context) throws EvalException {
		return new Parenthesized(inner.duplicate(context));
	}

	@Override
	public String toString() {
		return "(" + inner.toString() + ")";
	}
}
