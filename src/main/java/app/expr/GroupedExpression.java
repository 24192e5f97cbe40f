/*
 * A brace-wrapped node that hands nearly every operation to its inner expression. Its text uses
 * braces. Evaluation, complex form, rational-function conversion and variable substitution return
 * the inner result with no wrapper. reduce and duplicate replace the braces with a Parenthesized
 * node, so later output shows ordinary parentheses. expand and reduce drop the wrapper completely
 * when the inner part becomes a number literal.
 */
package app.expr;

import app.automaton.CircuitElement;
import app.circuit.editor.CircuitState;
import app.matrix.Complex;

import app.util.PaintUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class GroupedExpression extends AbstractExpression {

    public Expression inner;

    /**
     * The inner expression is stored without being copied.
     */
    public GroupedExpression(Expression inner ) {
        this.inner = inner;
    }

    @Override
    public String getText() {
        return PaintUtil.newBuilder("{").append(inner.getText()).append("}").toString();
    }

    @Override
    public double evaluate(CircuitState state) throws EvalException {
        return inner.evaluate(state);
    }

    @Override
    public Expression substitute(Map<String, String> variables) {
        return new GroupedExpression(inner.substitute(variables));
    }

    @Override
    public void collectVariables(Set<Expression> collector) {
        inner.collectVariables(collector);
    }

    @Override
    public Expression bind(CircuitState state) throws EvalException {
        return new GroupedExpression(inner.bind(state));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equal only to another GroupedExpression with an equal inner part, not to a Parenthesized
        // node around the same expression.
        if (obj != null && GroupedExpression.class == obj.getClass()) {
            GroupedExpression other = (GroupedExpression) obj;
            return inner.equals(other.inner);
        } else {
            return false;
        }
    }

    @Override
    public Expression simplify(CircuitState state) throws EvalException {
        return new GroupedExpression(inner.simplify(state));
    }

    @Override
    public Expression expand(CircuitState state) throws EvalException {
        Expression innerExpanded = inner.expand(state);
        // A literal needs no grouping, so {2 + 3} expands to the bare literal 5.
        if (innerExpanded instanceof NumberLiteral) {
            return innerExpanded;
        } else {
            return new GroupedExpression(innerExpanded);
        }
    }

    @Override
    public Expression differentiate(Expression vx, CircuitState state) throws EvalException {
        return new GroupedExpression(inner.differentiate(vx, state));
    }

    @Override
    public int hashCode() {
        return Objects.hash(inner);
    }

    @Override
    public Expression reduce() {
        Expression reducedInner = inner.reduce();
        if (reducedInner instanceof NumberLiteral) {
            return reducedInner;
        } else {
            // When the inner part does not reduce to a literal, the wrapper becomes a
            // Parenthesized node instead of a new GroupedExpression.
            return new Parenthesized(reducedInner);
        }
    }

    @Override
    public PolyDivision toRationalFunction(CircuitState state, VariableExpression vx) throws EvalException {
        return inner.toRationalFunction(state, vx);
    }

    @Override
    public Expression applyFunctions(CircuitState state, List<CircuitElement> list) {
        return new GroupedExpression(inner.applyFunctions(state, list));
    }

    @Override
    public Expression substituteVariable(VariableExpression vx, Expression ex) throws EvalException {
        // Unlike substitute, this returns the inner result without the braces.
        return inner.substituteVariable(vx, ex);
    }

    @Override
    public Complex toComplex(CircuitState state) throws EvalException {
        return inner.toComplex(state);
    }

    @Override
    public Expression duplicate(CircuitState state) throws EvalException {
        // Output copies always use parentheses, so the braces never reach the duplicated tree.
        return new Parenthesized(inner.duplicate(state));
    }

    @Override
    public String toString() {
        return PaintUtil.newBuilder("{").append(inner.toString()).append("}").toString();
    }
}
