/*
 * Expression node for c ? t : f, where any nonzero condition counts as true. Most tree operations
 * build a new node from transformed children. reduce and expand keep only the chosen branch once
 * the condition folds to a NumberLiteral. evaluate, differentiate and toComplex pick a branch from
 * the condition's current value. For the SPICE3F5 engine, duplicate rewrites the node into an
 * arithmetic sum.
 */
package app.expr;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.circuit.editor.CircuitState;
import app.matrix.Complex;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TernaryExpression extends AbstractExpression {

    /**
     * The children are public and mutable, and equals and hashCode read them, so changing a node
     * that is already in a hash set breaks lookups.
     */
    public Expression condition;
    public Expression trueBranch;
    public Expression falseBranch;


    public TernaryExpression(Expression condition, Expression trueBranch, Expression falseBranch) {
        this.condition = condition;
        this.trueBranch = trueBranch;
        this.falseBranch = falseBranch;
    }

    @Override
    public Expression reduce() {
        Expression foldedCondition = condition.reduce();
        if (foldedCondition instanceof NumberLiteral) {
            // Condition is constant, so only the selected branch remains
            try {
                // A folded literal needs no circuit state, so null is passed: a condition that
                // folds to 1 keeps trueBranch and one that folds to 0 keeps falseBranch.
                Expression selectedBranch = (foldedCondition.evaluate(null) != 0.0) ? trueBranch : falseBranch;
                return selectedBranch.reduce();
            } catch (EvalException e) {
                // reduce declares no checked exception, so the error is shown and NaN stands in
                // for the result.
                SimulatorService instance = SimulatorService.instance;
                SimulatorService.showError("", e);
                return new NumberLiteral(Double.NaN);
            }
        }

        // A condition that still depends on something keeps both branches, each reduced
        // separately.
        return new TernaryExpression(foldedCondition, trueBranch.reduce(), falseBranch.reduce());
    }

    @Override
    public Expression duplicate(CircuitState circuitState) throws EvalException {
        if (SimulatorService.instance.engineType == CircuitSolver.EngineType.SPICE3F5) {
            // Rewritten as (c != 0) * t + (1 - (c != 0)) * f
            BinaryExpression isTrue = new BinaryExpression(BinaryExpression.BinaryOperator.NOT_EQUAL, new Parenthesized(condition), new NumberLiteral(0.0));
            // If isTrue yields 1 or 0, the sum is 1*t + 0*f or 0*t + 1*f.
            BinaryExpression trueTerm = new BinaryExpression(BinaryExpression.BinaryOperator.MULTIPLY, new Parenthesized(isTrue), new Parenthesized(trueBranch));
            BinaryExpression falseTerm = new BinaryExpression(BinaryExpression.BinaryOperator.MULTIPLY,
                    new Parenthesized(new BinaryExpression(BinaryExpression.BinaryOperator.SUBTRACT, new NumberLiteral(1.0), new Parenthesized(isTrue))),
                    new Parenthesized(falseBranch));
            // The rebuilt tree is duplicated itself, so the copy is an addition and no longer a
            // ternary.
            return new Parenthesized(new BinaryExpression(BinaryExpression.BinaryOperator.ADD, trueTerm, falseTerm)).duplicate(circuitState);
        }

        // Other engines keep the ternary, with each part duplicated.
        return new TernaryExpression(condition.duplicate(circuitState), trueBranch.duplicate(circuitState), falseBranch.duplicate(circuitState));
    }

    @Override
    public String getText() {
        return condition.getText() + " ? " + trueBranch.getText() + " : " + falseBranch.getText();
    }

    @Override
    public double evaluate(CircuitState circuitState) throws EvalException {

        // Only exact zero is false. NaN != 0 is true, so a NaN condition selects trueBranch. The
        // branch that is not chosen is never evaluated, so its errors never surface.
        final boolean conditionIsTrue = (condition.evaluate(circuitState) != 0);
        Expression resultBranch = conditionIsTrue ? trueBranch : falseBranch;
        return resultBranch.evaluate(circuitState);
    }

    @Override
    public Expression substitute(Map<String, String> variables) {
        return new TernaryExpression(condition.substitute(variables), trueBranch.substitute(variables), falseBranch.substitute(variables));
    }

    @Override
    public void collectVariables(Set<Expression> variableExpressions) {
        condition.collectVariables(variableExpressions);
        trueBranch.collectVariables(variableExpressions);
        falseBranch.collectVariables(variableExpressions);
    }

    @Override
    public Expression bind(CircuitState circuitState) throws EvalException {
        // Each bound part is wrapped because getText adds no parentheses, which keeps nested
        // operators grouped in the text.
        return new TernaryExpression(new Parenthesized(condition.bind(circuitState)), new Parenthesized(trueBranch.bind(circuitState)), new Parenthesized(falseBranch.bind(circuitState)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so a subclass instance never equals a TernaryExpression.
        if (o == null || TernaryExpression.class != o.getClass()) return false;
        TernaryExpression that = (TernaryExpression) o;
        return condition.equals(that.condition) &&
                trueBranch.equals(that.trueBranch) &&
                falseBranch.equals(that.falseBranch);
    }

    @Override
    public Expression simplify(CircuitState circuitState) throws EvalException {
        return new TernaryExpression(condition.simplify(circuitState), trueBranch.simplify(circuitState), falseBranch.simplify(circuitState));
    }

    @Override
    public Expression expand(CircuitState circuitState) throws EvalException {
        Expression e = condition.expand(circuitState);
        // Unlike reduce, this passes circuitState to the branch choice and lets an EvalException
        // propagate.
        if (e instanceof NumberLiteral) {
            // Value is now known, so optimize by removing non- selected branch
            Expression selectedBranch = (e.evaluate(circuitState) != 0.0) ? trueBranch : falseBranch;
            return selectedBranch.expand(circuitState);
        }

        // The branches are wrapped so that their text stays grouped, while the condition is left
        // as expanded.
        return new TernaryExpression(e, new Parenthesized(trueBranch.expand(circuitState)), new Parenthesized(falseBranch.expand(circuitState)));
    }

    @Override
    public Expression differentiate(Expression diffVariable, CircuitState circuitState) throws EvalException {
        final String conditionText = condition.toString();
        final double conditionValue = condition.evaluate(circuitState);
        // Only the chosen branch is differentiated, with the condition held at its current value.
        // The result is the slope of one side, and the condition adds no term of its own.
        Expression deriv = (condition.evaluate(circuitState) != 0.0) ? trueBranch.differentiate(diffVariable, circuitState) : falseBranch.differentiate(diffVariable, circuitState);
        return new Parenthesized(deriv);
    }

    @Override
    public int hashCode() {
        // Hashes the same three parts that equals compares, so equal nodes hash alike.
        return Objects.hash(condition, trueBranch, falseBranch);
    }

    @Override
    public Expression applyFunctions(CircuitState circuitState, List<CircuitElement> circuitCommands) {
        return new TernaryExpression(condition.applyFunctions(circuitState, circuitCommands), trueBranch.applyFunctions(circuitState, circuitCommands), falseBranch.applyFunctions(circuitState, circuitCommands));
    }

    @Override
    public Expression substituteVariable(VariableExpression variableExpression, Expression replacement) throws EvalException {
        return new TernaryExpression(condition.substituteVariable(variableExpression, replacement), trueBranch.substituteVariable(variableExpression, replacement), falseBranch.substituteVariable(variableExpression, replacement));
    }

    @Override
    public Complex toComplex(CircuitState circuitState) throws EvalException
    {
        final Complex conditionComplex = condition.toComplex(circuitState);
        // A nonzero real or imaginary part counts as true, so 0 + 2i selects trueBranch.
        final boolean cndResult = (conditionComplex.real != 0.0) || (conditionComplex.imaginary != 0.0);
        return (cndResult ? trueBranch : falseBranch).toComplex(circuitState);
    }

    @Override
    public String toString() {
        // Matches getText except that it calls toString on each part.
        return condition.toString() + " ? " + trueBranch.toString() + " : " + falseBranch.toString();
    }

}
