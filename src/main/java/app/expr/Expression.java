package app.expr;

import app.automaton.CircuitElement;
import app.circuit.editor.CircuitState;
import app.matrix.Complex;

import java.util.List;
import java.util.Map;
import java.util.Set;

// Abstract syntax tree for an expression

public interface Expression {
	// Return the text representation of this expression, that is, something that can be parsed to create
	// the same expression again
	public String getText();
	
	// Evaluate the expression in the given state
	public double evaluate(CircuitState state) throws EvalException;
	
	// Create a new expression with the variables substituted using the given dictionary
	public Expression substitute(Map<String, String> substitutions);
	
	// Adds all variables in this and all sub-expressions to the given set.
	public void collectVariables(Set<Expression> variables);
	
	// Substitute any variables for their value.
	public Expression bind(CircuitState context) throws EvalException;

	// Try to simplify this expression
	public Expression simplify(CircuitState context) throws EvalException;
	
	// Expand all products
	public Expression expand(CircuitState context) throws EvalException;
	
	// Calculate the derivative with respect to the given variable
	public Expression differentiate(Expression variable, CircuitState context) throws EvalException;
	
	// Reduce the expression to a simpler form
	public Expression reduce();
	
	// Try to write the expression in the form
	//         a * x^n + b * x^(n-1) + ...
	//         -----------------------------
	//         c * x^m + d * x^(m-1) + ...
	public PolyDivision toRationalFunction(CircuitState context, VariableExpression elementName) throws EvalException;
	
	/**
	 * The implementations shown return a node of the same shape with the call passed down to their
	 * sub-expressions. A literal returns itself.
	 */
	public Expression applyFunctions(CircuitState context, List<CircuitElement> elements);
	
	// Try to replace replaceVariable with replaceExpression in this expression.
	public Expression substituteVariable(VariableExpression replaceVariable, Expression replaceExpression) throws EvalException;

	// Convert this expression into a complex number
	public Complex toComplex(CircuitState context) throws EvalException;
	
	// Create a copy of this expression
	public Expression duplicate(CircuitState context) throws EvalException;
}
