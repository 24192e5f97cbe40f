/*
 * Represents a two-operand node in an expression tree and gives several readings of it: a real
 * value, a complex value, a rational function of one variable, folded constants, a symbolic
 * derivative, and a copy rewritten for output. Most methods work on left and right first and then
 * combine the results for the current operator. Rewriting methods return new nodes or existing
 * subtrees and never assign this node's fields, but the new nodes share child objects with the old
 * tree. Comparisons and logical operators give 1 or 0 (Complex.ONE or Complex.ZERO in complex
 * form), and any nonzero operand counts as true. Results also depend on the global
 * SimulatorService.instance: its allowDivideByZero flag controls division errors, and its engine
 * type controls how duplicate rewrites operators.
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

public class BinaryExpression extends AbstractExpression {

    /**
     * Selects the branch in every switch below; evaluate and operatorSymbol cover all nineteen
     * enum values.
     */
    public BinaryOperator operator;

    /**
     * Public and replaceable; no method checks it for null, and every branch reads it.
     */
    public Expression left;

    public Expression right;

    /**
     * Operands are evaluated left to right except for DIVIDE. Logical operators short-circuit, so
     * in 0 & (1/0) the right side is never evaluated and raises no error.
     */
    @Override
    public double evaluate(CircuitState state) throws EvalException {
        switch (operator) {
            case ADD:
                return left.evaluate(state) + right.evaluate(state);
            case SUBTRACT:
                return left.evaluate(state) - right.evaluate(state);
            case MULTIPLY:
                return left.evaluate(state) * right.evaluate(state);
            case DIVIDE:
                // The divisor is evaluated first so the zero check runs before any work on the
                // left side. When division by zero is allowed, ordinary double arithmetic applies,
                // so 1/0 gives Infinity and 0/0 gives NaN.
                double rightVal = right.evaluate(state);
                if (rightVal == 0 && (SimulatorService.instance == null || !SimulatorService.instance.allowDivideByZero)) {
                    // issue an error
                    new Exception().printStackTrace();
                    throw new EvalException("Divide by 0");
                }
                return left.evaluate(state) / rightVal;
            case MODULO:
                // Java's double remainder keeps the sign of the dividend, so -7 % 3 gives -1.
                return left.evaluate(state) % right.evaluate(state);
            case POWER:
                // The base is made positive, so (-2)**3 gives 8, not -8, and (-8)**(1/3) gives 2
                // rather than NaN.
                return Math.pow(Math.abs(left.evaluate(state)), right.evaluate(state));

            case GREATER_THAN:
                return left.evaluate(state) > right.evaluate(state) ? 1 : 0;
            case LESS_THAN:
                return left.evaluate(state) < right.evaluate(state) ? 1 : 0;
            case GREATER_THAN_OR_EQUAL:
                return left.evaluate(state) >= right.evaluate(state) ? 1 : 0;
            case LESS_THAN_OR_EQUAL:
                return left.evaluate(state) <= right.evaluate(state) ? 1 : 0;
            case EQUAL:
            case EQUAL2:
                // Exact double comparison, so 0.1 + 0.2 == 0.3 gives 0.
                return left.evaluate(state) == right.evaluate(state) ? 1 : 0;
            case NOT_EQUAL:
            case NOT_EQUAL2:
                return left.evaluate(state) != right.evaluate(state) ? 1 : 0;

            case DOUBLE_AND:
            case AND:
                // AND and DOUBLE_AND act the same here: 2 & 3 gives 1, and 0 & x gives 0 without
                // evaluating x.
                return left.evaluate(state) == 0 ? 0 : (right.evaluate(state) == 0 ? 0 : 1);
            case DOUBLE_OR:
            case OR:
                // OR and DOUBLE_OR act the same here: once left is nonzero, right is not
                // evaluated.
                return left.evaluate(state) != 0 ? 1 : (right.evaluate(state) != 0 ? 1 : 0);
            case XOR:
                // Compares truth values, not bits: 2 ^ 3 gives 0 because both are true, and 0 ^ 5
                // gives 1.
                return ((left.evaluate(state) == 0) == (right.evaluate(state) == 0)) ? 0 : 1;

            default:
                throw new AssertionError();
        }
    }

    @Override
    public Expression reduce() {
        // Both children are reduced first; folding happens only when both become number literals.
        Expression reducedLeft = left.reduce();
        Expression reducedRight = right.reduce();
        if (reducedLeft instanceof NumberLiteral && reducedRight instanceof NumberLiteral) {
            try {
                // The temporary node is built from the reduced children because this node's own
                // children may still be unreduced trees. It is evaluated with a null state, so
                // only nodes whose operands are literals reach this call. For example, 2 * 3
                // becomes the literal 6.
                return new NumberLiteral(new BinaryExpression(operator, reducedLeft, reducedRight).evaluate(null));
            } catch (EvalException e) {
                // A failing fold, such as 1 / 0 when division by zero is not allowed, is reported
                // to the user and becomes a NaN literal instead of propagating.
                SimulatorService.showError("", e);
                return new NumberLiteral(Double.NaN);
            }
        } else {
            // When the operands cannot both be folded, the original node with its original
            // children is returned.
            return this;
        }
    }

    @Override
    public PolyDivision toRationalFunction(CircuitState state, VariableExpression variable) throws EvalException {
        // Both operands are converted before the operator is checked, so an unsupported child
        // throws even when the operator itself is supported. Each PolyDivision is dividend over
        // divisor.
        PolyDivision leftPoly = left.toRationalFunction(state, variable);
        PolyDivision rightPoly = right.toRationalFunction(state, variable);
        switch (operator) {
            case ADD:
                // a/b + c/d becomes (a*d + c*b)/(b*d) with no cancellation; for example x/1 + 1/x
                // becomes (x*x + 1*1)/(1*x). Denominators grow with each operation.
                return new PolyDivision(leftPoly.dividend.multiply(rightPoly.divisor).add(rightPoly.dividend.multiply(leftPoly.divisor)),
                        leftPoly.divisor.multiply(rightPoly.divisor));
            case SUBTRACT:
                // Same as ADD, with the second cross product negated: (a*d - c*b)/(b*d).
                return new PolyDivision(leftPoly.dividend.multiply(rightPoly.divisor).add(rightPoly.dividend.multiply(leftPoly.divisor).negate()),
                        leftPoly.divisor.multiply(rightPoly.divisor));
            case MULTIPLY:
                return new PolyDivision(leftPoly.dividend.multiply(rightPoly.dividend), leftPoly.divisor.multiply(rightPoly.divisor));
            case DIVIDE:
                // (a/b)/(c/d) becomes (a*d)/(b*c); a divisor that may become zero is not checked
                // here.
                return new PolyDivision(leftPoly.dividend.multiply(rightPoly.divisor), leftPoly.divisor.multiply(rightPoly.dividend));

            case POWER:
                // Only a constant exponent can be expanded into polynomial products.
                if (!rightPoly.isConstant()) {
                    throw new EvalException("The laplace transfer function for the specified expression is not implemented");
                }
                // Coefficient 0 is the constant term; for a constant exponent it is the whole
                // divisor.
                if (rightPoly.divisor.coefficients.get(0) == 0 && (SimulatorService.instance == null || !SimulatorService.instance.allowDivideByZero)) {
                    throw new EvalException("Divide by 0");
                }
                // For example, a constant 6/2 gives exponent 3.
                double exponent = rightPoly.dividend.coefficients.get(0) / rightPoly.divisor.coefficients.get(0);
                // Only whole exponents are supported: 2.0 passes and 2.5 throws below.
                if (Math.round(exponent) == exponent) {
                    PolyDivision result = new PolyDivision(new Polynomial(1.0), new Polynomial(1.0));
                    long exponent2 = Math.round(exponent);
                    // A negative exponent swaps the base's dividend and divisor, so (x+1)**-2 is
                    // built as (1/(x+1)) multiplied twice.
                    if (exponent2 < 0) {
                        leftPoly = new PolyDivision(leftPoly.divisor, leftPoly.dividend);
                        exponent2 = -exponent2;
                    }
                    // Repeated multiplication; an exponent of 0 leaves the initial 1/1.
                    for (long i = 0; i < exponent2; i++) {
                        result = new PolyDivision(result.dividend.multiply(leftPoly.dividend), result.divisor.multiply(leftPoly.divisor));
                    }
                    return result;
                } else {
                    throw new EvalException("The laplace transfer function for the specified expression is not implemented");
                }

            default:
                // Comparisons, logical operators and MODULO are supported only when both sides are
                // constant. The whole node is then evaluated numerically with the state, not
                // computed from the polynomials.
                if (leftPoly.isConstant() && rightPoly.isConstant()) {
                    return new PolyDivision(new Polynomial(evaluate(state)), new Polynomial(1.0));
                }
                throw new EvalException("The laplace transfer function for the specified expression is not implemented");
        }
    }

    @Override
    public Complex toComplex(CircuitState state) throws EvalException {
        // Truth values for comparisons and logical operators in complex form.
        Complex complexTrue = Complex.ONE, complexFalse = Complex.ZERO;

        switch (operator) {
            case ADD:
                return left.toComplex(state).add(right.toComplex(state));
            case SUBTRACT:
                return left.toComplex(state).subtract(right.toComplex(state));
            case MULTIPLY:
                return left.toComplex(state).multiply(right.toComplex(state));
            case DIVIDE:
                Complex rightVal = right.toComplex(state);
                // Zero means both the real and the imaginary part are zero; 0+1i is an allowed
                // divisor.
                if (rightVal.real == 0 && rightVal.imaginary == 0 && (SimulatorService.instance == null || !SimulatorService.instance.allowDivideByZero)) {
                    // issue an error
                    new Exception().printStackTrace();
                    throw new EvalException("Divide by 0");
                }
                return left.toComplex(state).divide(rightVal);
            case MODULO:
                // % only defined for real numbers!
                Complex leftVal = left.toComplex(state);
                rightVal = right.toComplex(state);
                if (leftVal.imaginary != 0 || rightVal.imaginary != 0) {
                    throw new EvalException("% is not implemented for complex numbers");
                }
                // Result is always real, using the same sign rule as the real remainder.
                return new Complex(leftVal.real % rightVal.real, 0);
            case POWER:
                leftVal = left.toComplex(state);
                rightVal = right.toComplex(state);
                // Only real exponents are supported; the imaginary part of the exponent must be
                // exactly zero.
                if (rightVal.imaginary != 0) {
                    throw new EvalException("** is not implemented for complex powers");
                }
                // A non-real base uses polar form |z|^p at angle p*arg(z). For example, i**2 has
                // magnitude 1 and angle pi, which gives about -1.
                if (leftVal.imaginary != 0) {
                    return Complex.fromPolar(Math.pow(leftVal.abs(), rightVal.real), leftVal.arg() * rightVal.real);
                }
                // A real base follows evaluate and uses its absolute value, so (-2)**3 gives 8.
                return new Complex(Math.pow(Math.abs(leftVal.real), rightVal.real), 0);

            case GREATER_THAN:
                // Only real parts are compared and imaginary parts are ignored, so (1+5i) == 1 is
                // true.
                return left.toComplex(state).real > right.toComplex(state).real ? complexTrue : complexFalse;
            case LESS_THAN:
                return left.toComplex(state).real < right.toComplex(state).real ? complexTrue : complexFalse;
            case GREATER_THAN_OR_EQUAL:
                return left.toComplex(state).real >= right.toComplex(state).real ? complexTrue : complexFalse;
            case LESS_THAN_OR_EQUAL:
                return left.toComplex(state).real <= right.toComplex(state).real ? complexTrue : complexFalse;
            case EQUAL:
            case EQUAL2:
                return left.toComplex(state).real == right.toComplex(state).real ? complexTrue : complexFalse;
            case NOT_EQUAL:
            case NOT_EQUAL2:
                return left.toComplex(state).real != right.toComplex(state).real ? complexTrue : complexFalse;

            case DOUBLE_AND:
            case AND:
                // Unlike evaluate, both operands are computed before testing, so an error on the
                // right is raised even when the left is zero.
                leftVal = left.toComplex(state);
                rightVal = right.toComplex(state);
                return (leftVal.real == 0 && leftVal.imaginary == 0) ? complexFalse :
                        (rightVal.real == 0 && rightVal.imaginary == 0) ? complexFalse : complexTrue;
            case DOUBLE_OR:
            case OR:
                leftVal = left.toComplex(state);
                rightVal = right.toComplex(state);
                return (leftVal.real != 0 || leftVal.imaginary != 0) ? complexTrue :
                        (rightVal.real != 0 || rightVal.imaginary != 0) ? complexTrue : complexFalse;
            case XOR:
                leftVal = left.toComplex(state);
                rightVal = right.toComplex(state);
                // True when exactly one operand is nonzero in either part.
                return ((leftVal.real == 0 && leftVal.imaginary == 0) == (rightVal.real == 0 && rightVal.imaginary == 0)) ? complexFalse : complexTrue;

            default:
                throw new AssertionError();
        }
    }

    @Override
    public Expression duplicate(CircuitState state) throws EvalException {
        BinaryExpression binaryThis;
        // The new tree keeps the original left and right; calling duplicate on it copies them and
        // applies the != rules, which the SPICE3F5 branch rewrites further.
        if (operator == BinaryOperator.XOR) {
            // XOR is written as (left != 0) != (right != 0)
            binaryThis = new BinaryExpression(BinaryOperator.NOT_EQUAL, new Parenthesized(left),
                    new NumberLiteral(0));
            BinaryExpression binaryThis2 = new BinaryExpression(BinaryOperator.NOT_EQUAL, new Parenthesized(right), new NumberLiteral(0));
            binaryThis = new BinaryExpression(BinaryOperator.NOT_EQUAL, new Parenthesized(binaryThis), new Parenthesized(binaryThis2));
            return new Parenthesized(binaryThis.duplicate(state));
        }

        // The engine-specific rewrites apply only when a simulator instance exists and its engine
        // is SPICE3F5; otherwise control goes straight to the generic copy.
        if (SimulatorService.instance != null) {
            SimulatorService simulator = SimulatorService.instance;
            if (simulator.engineType == CircuitSolver.EngineType.SPICE3F5) {
                // for SPICE3F5 these operators are rewritten with u(), abs(), exp() and log()
                switch (operator) {
                    case POWER:
                        // a**b becomes exp(b * log(abs(a))), keeping the absolute-value base used
                        // by evaluate; 2**3 becomes exp(3*log(2)), which is 8.
                        return new FunctionNode(FunctionNode.FunctionType.EXP, new BinaryExpression(BinaryOperator.MULTIPLY,
                                new Parenthesized(right.duplicate(state)),
                                new FunctionNode(FunctionNode.FunctionType.LOG,
                                        new FunctionNode(FunctionNode.FunctionType.ABS, left.duplicate(state)))));
                    case GREATER_THAN:
                        // Each comparison becomes a test on u(left - right), and the result goes
                        // through duplicate again so its == or != node is rewritten as well.
                        binaryThis = new BinaryExpression(BinaryOperator.EQUAL,
                                new FunctionNode(FunctionNode.FunctionType.U,
                                        new BinaryExpression(BinaryOperator.SUBTRACT, new Parenthesized(left), new Parenthesized(right))), new NumberLiteral(1));
                        return new Parenthesized(binaryThis.duplicate(state));
                    case LESS_THAN:
                        binaryThis = new BinaryExpression(BinaryOperator.EQUAL,
                                new FunctionNode(FunctionNode.FunctionType.U,
                                        new BinaryExpression(BinaryOperator.SUBTRACT, new Parenthesized(left), new Parenthesized(right))), new NumberLiteral(0));
                        return new Parenthesized(binaryThis.duplicate(state));
                    case GREATER_THAN_OR_EQUAL:
                        binaryThis = new BinaryExpression(BinaryOperator.NOT_EQUAL,
                                new FunctionNode(FunctionNode.FunctionType.U,
                                        new BinaryExpression(BinaryOperator.SUBTRACT, new Parenthesized(left), new Parenthesized(right))), new NumberLiteral(0));
                        return new Parenthesized(binaryThis.duplicate(state));
                    case LESS_THAN_OR_EQUAL:
                        binaryThis = new BinaryExpression(BinaryOperator.NOT_EQUAL,
                                new FunctionNode(FunctionNode.FunctionType.U,
                                        new BinaryExpression(BinaryOperator.SUBTRACT, new Parenthesized(left), new Parenthesized(right))), new NumberLiteral(1));
                        return new Parenthesized(binaryThis.duplicate(state));
                    // Only EQUAL is rewritten, as 1 - (left != right); EQUAL2 falls to the generic
                    // copy.
                    case EQUAL:
                        binaryThis = new BinaryExpression(BinaryOperator.SUBTRACT, new NumberLiteral(1),
                                new BinaryExpression(BinaryOperator.NOT_EQUAL, left, right));
                        return new Parenthesized(binaryThis.duplicate(state));
                    case NOT_EQUAL:
                        // Becomes abs(u(left - right) - 0.5) * 2. By arithmetic this is 1 when
                        // u(...) is 0 or 1, and 0 only when u(...) is 0.5. Only NOT_EQUAL is
                        // rewritten here, not NOT_EQUAL2.
                        binaryThis = new BinaryExpression(BinaryOperator.MULTIPLY,
                                new FunctionNode(FunctionNode.FunctionType.ABS,
                                        new BinaryExpression(BinaryOperator.SUBTRACT,
                                                new FunctionNode(FunctionNode.FunctionType.U,
                                                        new BinaryExpression(BinaryOperator.SUBTRACT, new Parenthesized(left),
                                                                new Parenthesized(right))),
                                                new NumberLiteral(0.5))),
                                new NumberLiteral(2));
                        return new Parenthesized(binaryThis.duplicate(state));
                    case AND:
                        // True when the product is nonzero, so 2 & 3 gives abs(6) != 0. DOUBLE_AND
                        // is not rewritten here.
                        binaryThis = new BinaryExpression(BinaryOperator.NOT_EQUAL,
                                new FunctionNode(FunctionNode.FunctionType.ABS, new BinaryExpression(BinaryOperator.MULTIPLY,
                                        new Parenthesized(left), new Parenthesized(right))), new NumberLiteral(0));
                        return new Parenthesized(binaryThis.duplicate(state));
                    case OR:
                        // True when either magnitude is nonzero; the sum of absolute values cannot
                        // cancel out to zero.
                        binaryThis = new BinaryExpression(BinaryOperator.NOT_EQUAL,
                                new BinaryExpression(BinaryOperator.ADD,
                                        new FunctionNode(FunctionNode.FunctionType.ABS, left),
                                        new FunctionNode(FunctionNode.FunctionType.ABS, right)), new NumberLiteral(0));
                        return new Parenthesized(binaryThis.duplicate(state));
                    // Other operators fall through to the generic copy below.
                    default:
                }
            }
        }

        // Single-character & and | are written out as && and ||. XOR was already handled above, so
        // ^ never reaches this point.
        BinaryOperator myOperator = operator;
        if (myOperator == BinaryOperator.OR)
            myOperator = BinaryOperator.DOUBLE_OR;
        else if (myOperator == BinaryOperator.AND)
            myOperator = BinaryOperator.DOUBLE_AND;

        return new BinaryExpression(myOperator, left.duplicate(state), right.duplicate(state));
    }

    /**
     * Stores the arguments directly without copying, so subtrees may be shared between trees.
     */
    public BinaryExpression(BinaryOperator operator, Expression left, Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public String getText() {
        // No parentheses are added. MULTIPLY(ADD(a, b), c) prints as "a + b * c" unless a
        // Parenthesized node is in the tree, which is why the rewrites above wrap their operands.
        return left.getText() + " " + operatorSymbol() + " " + right.getText();
    }

    @Override
    public Expression substitute(Map<String, String> variables) {
        return new BinaryExpression(operator, left.substitute(variables), right.substitute(variables));
    }

    @Override
    public void collectVariables(Set<Expression> collector) {
        left.collectVariables(collector);
        right.collectVariables(collector);
    }

    @Override
    public Expression bind(CircuitState state) throws EvalException {
        return new BinaryExpression(operator, left.bind(state), right.bind(state));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && BinaryExpression.class == obj.getClass()) {
            BinaryExpression other = (BinaryExpression) obj;
            return operator == other.operator && left.equals(other.left) && right.equals(other.right);
        } else {
            return false;
        }
    }

    @Override
    public Expression simplify(CircuitState state) throws EvalException {
        return new BinaryExpression(operator, left.simplify(state), right.simplify(state));
    }

    @Override
    public Expression expand(CircuitState state) throws EvalException {
        // Unlike reduce, this folds with the given state, and an EvalException such as division by
        // zero propagates to the caller.
        Expression leftExpanded = left.expand(state);
        Expression rightExpanded = right.expand(state);
        if (leftExpanded instanceof NumberLiteral && rightExpanded instanceof NumberLiteral) {
            return new NumberLiteral(new BinaryExpression(operator, leftExpanded, rightExpanded).evaluate(state));
        }

        switch (operator) {
            case ADD:
                // Drops the identities 0 + x and x + 0, comparing against a new literal with
                // equals.
                if (leftExpanded.equals(new NumberLiteral(0))) {
                    return rightExpanded;
                }
                if (rightExpanded.equals(new NumberLiteral(0))) {
                    return leftExpanded;
                }
                if (leftExpanded instanceof NumberLiteral
                        && rightExpanded instanceof NumberLiteral) {
                    return new NumberLiteral(evaluate(CircuitState.defaultState));
                }
                return new BinaryExpression(BinaryOperator.ADD, leftExpanded, rightExpanded);
            case SUBTRACT:
                if (leftExpanded.equals(new NumberLiteral(0))) {
                    // 0 - x becomes -(x); the parentheses keep a compound right side grouped when
                    // printed.
                    return new UnaryExpression(UnaryExpression.UnaryOperator.NEGATE,
                            new Parenthesized(rightExpanded));
                }
                if (rightExpanded.equals(new NumberLiteral(0))) {
                    return leftExpanded;
                }
                if (leftExpanded instanceof NumberLiteral
                        && rightExpanded instanceof NumberLiteral) {
                    return new NumberLiteral(evaluate(CircuitState.defaultState));
                }
                return new BinaryExpression(BinaryOperator.SUBTRACT, leftExpanded, rightExpanded);
            case MULTIPLY:
                // A zero factor discards the other operand entirely, even a non-constant one.
                if (leftExpanded.equals(new NumberLiteral(0))
                        || rightExpanded.equals(new NumberLiteral(0))) {
                    return new NumberLiteral(0);
                }
                if (leftExpanded.equals(new NumberLiteral(1))) {
                    return rightExpanded;
                }
                if (rightExpanded.equals(new NumberLiteral(1))) {
                    return leftExpanded;
                }
                if (leftExpanded instanceof NumberLiteral
                        && rightExpanded instanceof NumberLiteral) {
                    return new NumberLiteral(evaluate(CircuitState.defaultState));
                }
                return new BinaryExpression(BinaryOperator.MULTIPLY, leftExpanded, rightExpanded);
            case DIVIDE:
                // 0 / x becomes 0 only when x is not the literal 0.
                if (leftExpanded.equals(new NumberLiteral(0))
                        && !rightExpanded.equals(new NumberLiteral(0))) {
                    return new NumberLiteral(0);
                }
                if (rightExpanded.equals(new NumberLiteral(1))) {
                    return leftExpanded;
                }
                if (leftExpanded instanceof NumberLiteral
                        && rightExpanded instanceof NumberLiteral) {
                    return new NumberLiteral(evaluate(CircuitState.defaultState));
                }
                return new BinaryExpression(BinaryOperator.DIVIDE, leftExpanded, rightExpanded);
            default:
                // Operators other than the four arithmetic ones keep their expanded operands with
                // no identity rules.
                return new BinaryExpression(operator, leftExpanded, rightExpanded);
        }
    }

    @Override
    public Expression differentiate(Expression vx, CircuitState state) throws EvalException {
        switch (operator) {
            case ADD:
                return new BinaryExpression(BinaryOperator.ADD,
                        new Parenthesized(left.differentiate(vx, state)),
                        new Parenthesized(right.differentiate(vx, state)));
            case SUBTRACT:
                return new BinaryExpression(BinaryOperator.SUBTRACT,
                        new Parenthesized(left.differentiate(vx, state)),
                        new Parenthesized(right.differentiate(vx, state)));
            case MULTIPLY:
                // Product rule: (l') * r + (r') * l.
                return new BinaryExpression(BinaryOperator.ADD,
                        new BinaryExpression(BinaryOperator.MULTIPLY,
                                new Parenthesized(left.differentiate(vx, state)), right),
                        new BinaryExpression(BinaryOperator.MULTIPLY,
                                new Parenthesized(right.differentiate(vx, state)), left));
            case DIVIDE:
                // Quotient rule: ((l') * r - (r') * l) / (r) ** 2.
                return new BinaryExpression(BinaryOperator.DIVIDE,
                        new Parenthesized(new BinaryExpression(BinaryOperator.SUBTRACT,
                                new BinaryExpression(BinaryOperator.MULTIPLY,
                                        new Parenthesized(left.differentiate(vx, state)), right),
                                new BinaryExpression(BinaryOperator.MULTIPLY,
                                        new Parenthesized(right.differentiate(vx, state)), left))),
                        new BinaryExpression(BinaryOperator.POWER,
                                new Parenthesized(right), new NumberLiteral(2)));
            case POWER:
                // The exponent must expand to a number literal; a variable exponent throws.
                Expression rightSimplified = right.expand(state);
                if (!(rightSimplified instanceof NumberLiteral)) {
                    throw new EvalException("The derivative of non-constant powers is not implemented");
                }
                // sign is -1 for a negative base and 1 otherwise, so sign * left is |left|.
                // Differentiating that product matches the absolute-value base used by evaluate.
                Expression sign = new TernaryExpression(
                        new BinaryExpression(BinaryOperator.LESS_THAN,
                                new Parenthesized(left), new NumberLiteral(0)),
                        new NumberLiteral(-1), new NumberLiteral(1));
                // Builds 1 * (n * (left) ** (n - 1) * d(sign * left)). For n = 3 and left = x this
                // is 3 * (x) ** 2 times the derivative of sign * x.
                return new BinaryExpression(BinaryOperator.MULTIPLY, new NumberLiteral(1),
                        new BinaryExpression(BinaryOperator.MULTIPLY,
                                new BinaryExpression(BinaryOperator.MULTIPLY,
                                        rightSimplified,
                                        new BinaryExpression(BinaryOperator.POWER,
                                                new Parenthesized(left),
                                                new NumberLiteral(rightSimplified.evaluate(CircuitState.defaultState) - 1))),
                                new BinaryExpression(BinaryOperator.MULTIPLY,
                                        sign, new Parenthesized(left)).differentiate(vx, state)));

            case GREATER_THAN:
            case LESS_THAN:
            case GREATER_THAN_OR_EQUAL:
            case LESS_THAN_OR_EQUAL:
            case EQUAL:
            case NOT_EQUAL:
            case AND:
            case OR:
            case XOR:
            case EQUAL2:
            case NOT_EQUAL2:
                // Comparisons and the listed logical operators only take step values, so their
                // derivative is taken as 0. DOUBLE_AND, DOUBLE_OR and MODULO are not listed and
                // throw below.
                return new NumberLiteral(0);

            default:
                throw new EvalException("The derivative of a binary operator in this expression is not implemented");
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(operator, left, right);
    }

    @Override
    public Expression applyFunctions(CircuitState state, List<CircuitElement> list) {
        // Rebuilds the node with the operator unchanged and both operands transformed.
        return new BinaryExpression(operator, left.applyFunctions(state, list), right.applyFunctions(state, list));
    }

    @Override
    public Expression substituteVariable(VariableExpression vx, Expression ex) throws EvalException {
        return new BinaryExpression(operator, left.substituteVariable(vx, ex), right.substituteVariable(vx, ex));
    }

    /**
     * Gives the text form used by getText and toString. EQUAL2 and NOT_EQUAL2 are the alternate
     * spellings = and <>, which evaluate like == and !=.
     */
    public final String operatorSymbol() {
        switch (operator) {
            case ADD:
                return "+";
            case SUBTRACT:
                return "-";
            case MULTIPLY:
                return "*";
            case DIVIDE:
                return "/";
            case MODULO:
                return "%";
            case POWER:
                return "**";
            case GREATER_THAN:
                return ">";
            case LESS_THAN:
                return "<";
            case GREATER_THAN_OR_EQUAL:
                return ">=";
            case LESS_THAN_OR_EQUAL:
                return "<=";
            case EQUAL:
                return "==";
            case NOT_EQUAL:
                return "!=";
            case AND:
                return "&";
            case OR:
                return "|";
            case XOR:
                return "^";
            case DOUBLE_OR:
                return "||";
            case DOUBLE_AND:
                return "&&";
            case EQUAL2:
                return "=";
            case NOT_EQUAL2:
                return "<>";
            default:
                throw new AssertionError();
        }
    }

    @Override
    public String toString() {
        return left.toString() + " " + operatorSymbol() + " " + right.toString();
    }

    /**
     * AND/DOUBLE_AND and OR/DOUBLE_OR evaluate identically. They differ in their printed symbol,
     * in duplicate, where the single forms are renamed or rewritten, and in differentiate, where
     * only the single forms give 0.
     */
    public enum BinaryOperator {
        ADD,
        SUBTRACT,
        MULTIPLY,
        DIVIDE,
        MODULO,
        POWER,
        GREATER_THAN,
        LESS_THAN,
        GREATER_THAN_OR_EQUAL,
        LESS_THAN_OR_EQUAL,
        EQUAL,
        NOT_EQUAL,
        AND,
        OR,
        XOR,
        DOUBLE_OR,
        DOUBLE_AND,
        EQUAL2,
        NOT_EQUAL2,
    }
}
