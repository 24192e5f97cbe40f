/*
 * Stands in a numeric expression tree wherever parsing failed, keeping the offending text and its
 * message. Substitution, binding, expansion, reduction and function application return the node
 * itself, so the error survives every rewrite of the tree. It surfaces only when a value is
 * demanded, because evaluation, simplification and conversion to a complex number throw an
 * EvalException carrying the stored message.
 */
package app.expr;

import app.automaton.CircuitElement;
import app.circuit.editor.CircuitState;
import app.matrix.Complex;

import app.util.PaintUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a part of an expression that has a syntax error. Contains an error message and
 * text of the part of the expression that contains the error.
 */
public class NumericSyntaxError extends AbstractExpression {
    public String message;
    public String source;

    public NumericSyntaxError(String message, String source) {
        this.message = message;
        this.source = source;
    }

    /**
     * Returns the raw source text rather than a rebuilt form, so the user sees exactly what failed
     * to parse.
     */
    @Override
    public String getText() {
        return source;
    }

    @Override
    public double evaluate(CircuitState state) throws EvalException {
        throw new EvalException(message);
    }

    @Override
    public Expression substitute(Map<String, String> values) {
        return this;
    }

    /**
     * Contributes no variables, since the unparsed text has none that can be bound.
     */
    @Override
    public void collectVariables(Set<Expression> variables) {

    }

    @Override
    public Expression bind(CircuitState state) {
        return this;
    }

    @Override
    public Expression simplify(CircuitState state) throws EvalException {
        throw new EvalException(message);
    }

    @Override
    public Expression expand(CircuitState state) {
        return this;
    }

    @Override
    public Expression differentiate(Expression variable, CircuitState state) {
        throw new AssertionError();
    }

    @Override
    public Expression reduce() {
        return this;
    }

    @Override
    public Expression applyFunctions(CircuitState state, List<CircuitElement> stack) {
        return this;
    }

    @Override
    public Complex toComplex(CircuitState state) throws EvalException {
        throw new EvalException(message);
    }

    @Override
    public Expression duplicate(CircuitState state) throws EvalException {
        throw new EvalException("Syntax error");
    }

    @Override
    public String toString() {
        return PaintUtil.appendToString(PaintUtil.newBuilder("SyntaxError("), message, ")");
    }
}
