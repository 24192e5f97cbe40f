/*
 * Leaf expression holding a constant, with the value used for evaluation and the source text used
 * to print it back. Every tree operation returns the literal itself or a fresh constant, so it
 * ends the recursion of composite expressions.
 */
package app.expr;

import app.tasks.TextUtil;
import app.automaton.CircuitElement;
import app.circuit.editor.CircuitState;
import app.matrix.Complex;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class NumberLiteral extends AbstractExpression {
	public String text;
	public double value;
	
	public NumberLiteral(double value) {
		// The text comes from Double.toString, e.g. 0.5 gives "0.5" and 1e-4 gives "1.0E-4".
		text = Double.toString(value);
		this.value = value;
	}
	
	public NumberLiteral(String text, double value) {
		this.text = text;
		this.value = value;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public double evaluate(CircuitState context) {
		return value;
	}

	@Override
	public Expression substitute(Map<String, String> substitutions) {
		return this;
	}
	
	@Override
	public void collectVariables(Set<Expression> variables) {		
	}

	@Override
	public Expression bind(CircuitState context) {
		// This expression is already "bound"
		return this; 
	}
	
	@Override
	public Expression simplify(CircuitState context) {
		return this;
	}
	
	@Override
	public Expression expand(CircuitState context) {
		return this;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		NumberLiteral other = (NumberLiteral) obj;
		// Equality ignores the text, so literals parsed from "1k" and "1000" are equal.
		// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
		// matches the bit-based hashCode.
		return Double.compare(other.value, value) == 0;
	}
	
	@Override
	public Expression differentiate(Expression variable, CircuitState context) {
		// A constant's derivative is zero whatever the variable.
		return new NumberLiteral(0);
	}
	
	@Override
	public int hashCode() {
		long temp = Double.doubleToLongBits(value);
		return (int) (temp ^ (temp >>> 32));
	}
	
	@Override
	public Expression reduce() {
		return this;
	}
	
	@Override
	public PolyDivision toRationalFunction(CircuitState context, VariableExpression elementName) {
		// The constant polynomial value over the constant polynomial 1.
		return new PolyDivision(new Polynomial(value), new Polynomial(1.0));
	}
	
	@Override
	public Expression applyFunctions(CircuitState context, List<CircuitElement> elements) {
		return this;
	}

	@Override
	public Expression substituteVariable(VariableExpression replaceVariable, Expression replaceExpression) {
		return this;
	}

	@Override
	public Complex toComplex(CircuitState context) {
		return new Complex(value, 0.0);
	}
	
	@Override
	public Expression duplicate(CircuitState context) {
		// The copy loses the source text; its text becomes Double.toString of the value.
		return new NumberLiteral(value);
	}
	
	public double getValue() {
		return value;
	}
	
	public boolean isEmpty() {
		return text.equals("");
	}

	@Override
	public String toString() {
		// An SI-formatted value with 4 significant digits, which can differ from getText; getText
		// gives the re-parsable form.
		return TextUtil.formatSi(value, 4, "");
	}
}
