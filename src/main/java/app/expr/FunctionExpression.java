package app.expr;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.automaton.Node;
import app.circuit.editor.CircuitState;
import app.circuit.element.Measurable;
import app.circuit.parts.ElementInterface;
import app.matrix.Complex;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class FunctionExpression extends AbstractExpression {
    /**
     * Cache for I: findPin fills it. While the simulator has no solution it is looked up again on
     * every evaluation; once a solution exists, a non-null value is reused.
     */
    public Measurable pin;

    public static enum FunctionKind {
        MAX, MIN, V, ATAN2, PWR, PWRS, UNIF,
        IDT, SDT,
        DELAY, ABSDELAY, // time delay
        I;  // Current

    }

    /**
     * Parser-facing lookup from upper-case function name to kind; the static block below registers
     * all twelve kinds, so every kind also has a name in kindToName.
     */
    public static final Map<String, FunctionKind> nameToKind = new HashMap<String, FunctionKind>();
    public static final Map<FunctionKind, String> kindToName = new HashMap<FunctionKind, String>();
    /**
     * Shared generator drawn from by every UNIF evaluation, so results differ between calls and
     * between instances.
     */
    public static Random random = new Random();

    static {
        register("MAX", FunctionKind.MAX);
        register("MIN", FunctionKind.MIN);
        register("ATAN2", FunctionKind.ATAN2);
        register("PWR", FunctionKind.PWR);
        register("PWRS", FunctionKind.PWRS);
        register("V", FunctionKind.V);
        register("UNIF", FunctionKind.UNIF);
        register("IDT", FunctionKind.IDT);
        register("SDT", FunctionKind.SDT);
        register("DELAY", FunctionKind.DELAY);
        register("ABSDELAY", FunctionKind.ABSDELAY);
        register("I", FunctionKind.I);
    }

    public final FunctionKind kind;
    public Expression left;
    public Expression right;

    public FunctionExpression(FunctionKind kind, Expression left, Expression right) {
        this.kind = kind;
        this.left = left;
        this.right = right;
    }

    public static void register(String name, FunctionKind kind) {
        // Both maps are written together so getText and toString can turn a kind back into the
        // name it was parsed from; registering a name again overwrites the earlier pairing.
        nameToKind.put(name, kind);
        kindToName.put(kind, name);
    }

    @Override
    public String getText() {
        // Prints, for example, MAX(a, b); it relies on every kind having an entry in kindToName.
        return kindToName.get(kind) + "(" + left.getText() + ", " + right.getText() + ")";
    }

    @Override
    public Expression substitute(Map<String, String> vars) {
        return new FunctionExpression(kind, left.substitute(vars), right.substitute(vars));
    }

    @Override
    public void collectVariables(Set<Expression> vars) {
        switch (kind) {
            case V:
            case I:
                vars.add(this);
                break;
            default:
                left.collectVariables(vars);
                right.collectVariables(vars);
        }
    }

    @Override
    public Expression bind(CircuitState circuitState) throws EvalException {
        if (kind == FunctionKind.V) return this;
        if (kind == FunctionKind.I) return this;
        return new FunctionExpression(kind, left.bind(circuitState), right.bind(circuitState));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance is never equal to a
        // FunctionExpression, even with the same kind and arguments.
        if (o == null || FunctionExpression.class != o.getClass()) return false;

        FunctionExpression that = (FunctionExpression) o;

        if (kind != that.kind) return false;
        if (!left.equals(that.left)) return false;
        if (!right.equals(that.right)) return false;

        return true;
    }

    @Override
    public Expression simplify(CircuitState bindings) throws EvalException {
        // Every kind is listed, so the default branch is reached only if a kind is added to the
        // enum without being handled here.
        switch (kind) {
            case MAX:
            case MIN:
            case PWR:
            case PWRS:
            case ATAN2:
            case SDT:
            case IDT:
            case DELAY:
            case ABSDELAY:
                return new FunctionExpression(kind, left.simplify(bindings), right.simplify(bindings));
            case V:
            case I:
                return this;
            case UNIF:
                // UNIF is sampled once here and frozen into a literal, so the simplified
                // expression no longer varies between evaluations.
                return new NumberLiteral(evaluate(bindings));
            default:
                throw new AssertionError();

        }
    }

    @Override
    public Expression expand(CircuitState circuitState) throws EvalException {
        if (kind == FunctionKind.V) return this;
        if (kind == FunctionKind.I) return this;
        Expression leftExpanded = left.expand(circuitState);
        Expression rightExpanded = right.expand(circuitState);
        // Constant folding: when both expanded arguments are literals the whole call is evaluated,
        // for example MAX(2, 3) becomes 3. UNIF is excluded so its randomness is not fixed. IDT,
        // SDT, DELAY and ABSDELAY fold to 0 because evaluate returns 0 for them.
        if (kind != FunctionKind.UNIF && leftExpanded instanceof NumberLiteral && rightExpanded instanceof NumberLiteral) {
            try {
                return new NumberLiteral(evaluate(circuitState));
            } catch (EvalException e) {
                // Evaluation of literal arguments is expected not to fail here, so an
                // EvalException is turned into an AssertionError instead of being passed to the
                // caller.
                throw new AssertionError();
            }
        }
        return new FunctionExpression(kind, leftExpanded, rightExpanded);
    }

    @Override
    public int hashCode() {
        // Combines the same three parts equals compares, keeping equal nodes in the same hash
        // bucket for the variable sets built by collectVariables.
        int result = kind.hashCode();
        result = 31 * result + left.hashCode();
        result = 31 * result + right.hashCode();
        return result;
    }

    @Override
    public Expression substituteVariable(VariableExpression var, Expression value) throws EvalException {
        return new FunctionExpression(kind, left.substituteVariable(var, value), right.substituteVariable(var, value));
    }

    // Builds atan2(left, right) out of atan, abs and conditional expressions.
    public final Expression buildAtan2(Expression left, Expression right) {
        // The result is nested conditionals. If |r| > |l| and r >= 0 the value is atan(l / r), and
        // if r < 0 it is offset from plus or minus pi by atan(l / |r|). Otherwise l == 0 gives 0,
        // and l > 0 gives pi/2 - atan(r / l). Example l = 1, r = 2 gives atan(0.5); l = 2, r = 1
        // gives pi/2 - atan(0.5). Each argument is wrapped once and the same wrapper is reused in
        // every branch.
        Parenthesized r = new Parenthesized(right);
        Parenthesized l = new Parenthesized(left);
        Expression code = new TernaryExpression(
                new BinaryExpression(BinaryExpression.BinaryOperator.GREATER_THAN, new FunctionNode(FunctionNode.FunctionType.ABS, r),
                        new FunctionNode(FunctionNode.FunctionType.ABS, l)),
                new Parenthesized(new TernaryExpression(
                        new BinaryExpression(BinaryExpression.BinaryOperator.LESS_THAN, r, new NumberLiteral(0)),
                        new Parenthesized(new TernaryExpression(
                                new BinaryExpression(BinaryExpression.BinaryOperator.LESS_THAN, l, new NumberLiteral(0)),
                                new BinaryExpression(BinaryExpression.BinaryOperator.SUBTRACT, new NumberLiteral(-Math.PI),
                                        new FunctionNode(FunctionNode.FunctionType.ATAN, new BinaryExpression(BinaryExpression.BinaryOperator.DIVIDE, l,
                                                new FunctionNode(FunctionNode.FunctionType.ABS, r)))),
                                new BinaryExpression(BinaryExpression.BinaryOperator.SUBTRACT, new NumberLiteral(Math.PI),
                                        new FunctionNode(FunctionNode.FunctionType.ATAN, new BinaryExpression(BinaryExpression.BinaryOperator.DIVIDE, l,
                                                new FunctionNode(FunctionNode.FunctionType.ABS, r)))))),
                        new FunctionNode(FunctionNode.FunctionType.ATAN, new BinaryExpression(BinaryExpression.BinaryOperator.DIVIDE, l, r)))),
                new Parenthesized(new TernaryExpression(
                        new BinaryExpression(BinaryExpression.BinaryOperator.EQUAL, l, new NumberLiteral(0)),
                        new NumberLiteral(0),
                        new BinaryExpression(BinaryExpression.BinaryOperator.SUBTRACT, new NumberLiteral(Math.PI / 2),
                                new Parenthesized(new TernaryExpression(
                                        new BinaryExpression(BinaryExpression.BinaryOperator.LESS_THAN, l, new NumberLiteral(0)),
                                        new Parenthesized(new TernaryExpression(
                                                new BinaryExpression(BinaryExpression.BinaryOperator.LESS_THAN, r, new NumberLiteral(0)),
                                                new BinaryExpression(BinaryExpression.BinaryOperator.SUBTRACT, new NumberLiteral(Math.PI),
                                                        new FunctionNode(FunctionNode.FunctionType.ATAN, new BinaryExpression(BinaryExpression.BinaryOperator.DIVIDE,
                                                                new FunctionNode(FunctionNode.FunctionType.ABS, r), l))),
                                                new BinaryExpression(BinaryExpression.BinaryOperator.SUBTRACT,
                                                        new FunctionNode(FunctionNode.FunctionType.ATAN, new BinaryExpression(BinaryExpression.BinaryOperator.DIVIDE,
                                                                new FunctionNode(FunctionNode.FunctionType.ABS, r), l)),
                                                        new NumberLiteral(-Math.PI)))),
                                        new FunctionNode(FunctionNode.FunctionType.ATAN, new BinaryExpression(BinaryExpression.BinaryOperator.DIVIDE,
                                                r, l))))))));
        // The outer Parenthesized wrapper is stripped again by callers through inner before they
        // differentiate or duplicate the tree.
        return new Parenthesized(code);
    }

    @Override
    public String toString() {
        return kindToName.get(kind) + "(" + left.toString() + ", " + right.toString() + ")";
    }

    @Override
    public Expression differentiate(Expression var, CircuitState bindings) throws EvalException {
        BinaryExpression.BinaryOperator power = BinaryExpression.BinaryOperator.POWER;
        BinaryExpression.BinaryOperator multiply = BinaryExpression.BinaryOperator.MULTIPLY;
        BinaryExpression.BinaryOperator lt = BinaryExpression.BinaryOperator.LESS_THAN;
        switch (kind) {
            case MAX:
                // Uses the derivative of whichever argument is currently larger; when left equals
                // right the comparison is false and the right derivative is taken. MIN below does
                // the same with less-than.
                return new Parenthesized(new TernaryExpression(new BinaryExpression(BinaryExpression.BinaryOperator.GREATER_THAN, new Parenthesized(left), new Parenthesized(right)),
                        new Parenthesized(left.differentiate(var, bindings)), new Parenthesized(right.differentiate(var, bindings))));
            case MIN:
                return new Parenthesized(new TernaryExpression(new BinaryExpression(lt, new Parenthesized(left), new Parenthesized(right)),
                        new Parenthesized(left.differentiate(var, bindings)), new Parenthesized(right.differentiate(var, bindings))));
            case ATAN2:
                // ATAN2 has no direct rule; it is first rewritten into atan, abs and conditionals
                // by buildAtan2, and that tree is differentiated instead.
                Expression code = buildAtan2(left, right);
                Expression differentiated = ((Parenthesized) code).inner.differentiate(var, bindings);
                return new Parenthesized(differentiated);
            case I:
            case V:
                return new NumberLiteral(equals(var) ? 1 : 0);
            case PWR: {
                // Only exponents that expand to a literal are supported. The exponent n is
                // evaluated in the default state so n - 1 can be stored as a literal, and the
                // result is n times left raised to n - 1, times the derivative of sign times left,
                // where sign is -1 for negative left and 1 otherwise. For n = 3 this is 3 *
                // (left)^2 * d(sign * left).
                Expression expanded = right.expand(bindings);
                if (expanded instanceof NumberLiteral) {
                    Expression sign = new TernaryExpression(new BinaryExpression(lt, new Parenthesized(left), new NumberLiteral(0)), new NumberLiteral(-1), new NumberLiteral(1));
                    Expression result = new Parenthesized(
                            new BinaryExpression(multiply,
                                    new BinaryExpression(multiply,
                                            new Parenthesized(expanded),
                                            new BinaryExpression(power, new Parenthesized(left),
                                                    new NumberLiteral(expanded.evaluate(CircuitState.defaultState) - 1))),
                                    new BinaryExpression(multiply,
                                            sign,
                                            new Parenthesized(left))
                                            .differentiate(var, bindings)));
                    return result;
                } else {
                    throw new EvalException("The derivative of non-constant powers is not implemented");
                }
            }
            case PWRS: {
                Expression expanded = right.expand(bindings);
                if (expanded instanceof NumberLiteral) {
                    // Same construction as PWR, multiplied once more by the sign of left, since
                    // evaluate gives PWRS the sign of its base.
                    Expression sign = new Parenthesized(new TernaryExpression(new BinaryExpression(lt, new Parenthesized(left), new NumberLiteral(0)), new NumberLiteral(-1), new NumberLiteral(1)));
                    Expression result = new Parenthesized(
                            new BinaryExpression(multiply,
                                    sign,
                                    new BinaryExpression(multiply,
                                            new BinaryExpression(multiply,
                                                    new Parenthesized(expanded),
                                                    new BinaryExpression(power, new Parenthesized(left),
                                                            new NumberLiteral(expanded.evaluate(CircuitState.defaultState) - 1))),
                                            new BinaryExpression(multiply,
                                                    sign,
                                                    new Parenthesized(left))
                                                    .differentiate(var, bindings))));
                    return result;
                } else {
                    throw new EvalException("The derivative of non-constant powers is not implemented");
                }
            }
            default:
                // IDT, SDT, UNIF, DELAY and ABSDELAY have no derivative rule and end here with an
                // error naming the expression.
                throw new EvalException("The derivative of " + toString() + " is not implemented");
        }
    }

    @Override
    public Expression reduce() {
        if (kind == FunctionKind.V) return this;
        if (kind == FunctionKind.I) return this;
        Expression left2 = left.reduce();
        Expression right2 = right.reduce();
        if (kind != FunctionKind.UNIF && left2 instanceof NumberLiteral && right2 instanceof NumberLiteral) {
            try {
                // A null state is passed; at this point both arguments are literals, so evaluate
                // reaches no circuit lookup for the kinds that fold here. UNIF is excluded so it
                // keeps varying.
                return new NumberLiteral(evaluate(null));
            } catch (EvalException e) {
                // A failed fold is reported to the user and replaced by NaN instead of stopping
                // the reduction.
                SimulatorService.showError("", e);
                return new NumberLiteral(Double.NaN);
            }
        }
        return new FunctionExpression(kind, left2, right2);
    }

    @Override
    public Expression applyFunctions(CircuitState circuitState, List<CircuitElement> additionalElements) {
        // IDT and SDT are both rewritten as an SDT FunctionNode over the first argument plus the
        // second argument. The SDT node is passed through applyFunctions itself, so any element it
        // needs is appended to additionalElements.
        if (kind == FunctionKind.IDT || kind == FunctionKind.SDT) {
            BinaryExpression.BinaryOperator add = BinaryExpression.BinaryOperator.ADD;
            Expression expr = new FunctionNode(FunctionNode.FunctionType.SDT, left);
            Expression right2 = right;
            Expression applied = expr.applyFunctions(circuitState, additionalElements);
            return new Parenthesized(new BinaryExpression(add, applied,
                    new Parenthesized(right2.applyFunctions(circuitState, additionalElements))));
        } else if (kind == FunctionKind.DELAY || kind == FunctionKind.ABSDELAY) {
            Expression right2 = right;

            // DELAY and ABSDELAY become an extra circuit element driving a freshly named node. The
            // element is added to additionalElements, and the expression now reads V of that node,
            // so the returned expression is only meaningful once the caller places those elements
            // into the circuit.
            String newNodeName = Node.nextNodeName();
            CompositeElement compositeElement = new DelayExpression(this, circuitState, newNodeName, right2, additionalElements);
            // The description prefix plus a counter-based name keeps each generated delay
            // element's description distinct.
            compositeElement.setDescription("DELAY$" + Element2.nextName());
            compositeElement.setState(circuitState);
            additionalElements.add(compositeElement);
            return new FunctionNode(FunctionNode.FunctionType.V, new VariableExpression(newNodeName));
        } else return new FunctionExpression(kind, left.applyFunctions(circuitState, additionalElements), right.applyFunctions(circuitState, additionalElements));
    }

    @Override
    public Complex toComplex(CircuitState circuitState) throws EvalException {
        switch (kind) {
            case MAX:
            case MIN:
            case ATAN2:
            case PWR:
            case PWRS:
            case UNIF:
            case IDT:
            case SDT:
            case DELAY:
            case ABSDELAY:
                Complex a = left.toComplex(circuitState);
                Complex b = right.toComplex(circuitState);
                // These kinds are computed on real values only: any nonzero imaginary part in
                // either argument is rejected, and otherwise the real parts are wrapped as
                // literals and passed through evaluate. UNIF therefore draws a new random value
                // here as well.
                if (a.imaginary != 0 || b.imaginary != 0) {
                    throw new EvalException(kindToName.get(kind) + " is not implemented for complex numbers");
                }
                return new Complex(new FunctionExpression(kind, new NumberLiteral(a.real), new NumberLiteral(b.real)).evaluate(circuitState), 0);
            case V:
                Expression leftEx = left;
                // A net given as a number is parsed as a literal; it is turned into a
                // VariableExpression built from its text. This replaces the field itself, so later
                // calls see the variable form.
                if (leftEx instanceof NumberLiteral) {
                    left = new VariableExpression(leftEx.getText());
                }

                Expression rightEx = right;
                if (rightEx instanceof NumberLiteral) {
                    right = new VariableExpression(rightEx.getText());
                }


                leftEx = left;
                if (leftEx instanceof VariableExpression) {
                    rightEx = right;
                    if (rightEx instanceof VariableExpression) {
                        VariableExpression var1 = (VariableExpression) leftEx;
                        VariableExpression var2 = (VariableExpression) rightEx;
                        // The result is the complex potential difference between the two nets,
                        // first net minus second.
                        return var1.getComplexValue(circuitState).subtract(var2.getComplexValue(circuitState));
                    }
                }
                throw new EvalException("V takes net names as arguments");

            case I:
                // Before a solution exists the pin is looked up again each time, so a bad
                // designator or pin number is reported early, and the current is reported as zero.
                if (!SimulatorService.instance.hasSolution()) {
                    pin = findPin(circuitState);
                    return Complex.ZERO;
                } else {
                    if (pin == null) pin = findPin(circuitState);
                    // In AC analysis the pin's complex value is returned; in any other analysis
                    // type its scalar value becomes the real part.
                    if (SimulatorService.instance.analysisType == CircuitSolver.AnalysisType.AC) {
                        return pin.getComplexValue();
                    } else {
                        return new Complex(pin.getScalarValue(), 0);
                    }
                }

            default:
                throw new AssertionError();
        }
    }

    @Override
    public double evaluate(CircuitState circuitState) throws EvalException {
        switch (kind) {
            case MAX:
                return Math.max(left.evaluate(circuitState), right.evaluate(circuitState));
            case MIN:
                return Math.min(left.evaluate(circuitState), right.evaluate(circuitState));
            case ATAN2:
                return Math.atan2(left.evaluate(circuitState), right.evaluate(circuitState));
            case PWR:
                // PWR raises the absolute value of the base, while PWRS restores the sign: PWR(-2,
                // 3) is 8 and PWRS(-2, 3) is -8.
                return Math.pow(Math.abs(left.evaluate(circuitState)), right.evaluate(circuitState));
            case PWRS: {
                double a = left.evaluate(circuitState);
                double sign = a < 0 ? -1 : 1;
                return sign * Math.pow(Math.abs(a), right.evaluate(circuitState));
            }
            case UNIF: {
                double a = left.evaluate(circuitState);
                // The value is uniform around a with half-width a * right. For UNIF(10, 0.1) the
                // width is 2, and nextDouble in [0, 1) gives results in [9, 11).
                double width = right.evaluate(circuitState) * a * 2;
                return a + width * (random.nextDouble() - 0.5);
            }
            case IDT:
            case SDT:
            case DELAY:
            case ABSDELAY:
                // These kinds evaluate to 0 here; their time behaviour comes from the rewrites in
                // applyFunctions.
                return 0;

            case V:
                Expression leftEx = left;
                if (leftEx instanceof NumberLiteral) {
                    left = new VariableExpression(leftEx.getText());
                }

                Expression rightEx = right;
                if (rightEx instanceof NumberLiteral) {
                    right = new VariableExpression(rightEx.getText());
                }


                leftEx = left;
                if (leftEx instanceof VariableExpression) {
                    rightEx = right;
                    if (rightEx instanceof VariableExpression) {
                        VariableExpression var1 = (VariableExpression) leftEx;
                        VariableExpression var2 = (VariableExpression) rightEx;
                        // Same net handling as in toComplex, but on real node values: the
                        // potential of the first net minus the second.
                        return var1.getNumericValue(circuitState) - var2.getNumericValue(circuitState);
                    }
                }
                throw new EvalException("V takes net names as arguments");

            case I:
                if (!SimulatorService.instance.hasSolution()) {
                    pin = findPin(circuitState);
                    return 0;
                } else {
                    // Once a solution exists a cached pin is reused, so a pin found during an
                    // earlier evaluation without a solution is not looked up again.
                    if (pin == null) pin = findPin(circuitState);
                    return pin.getScalarValue();
                }

            default:
                throw new AssertionError();
        }
    }

    public Measurable findPin(CircuitState circuitState) throws EvalException {
        // Pin currents are read only when the current-flow setting is on, and the error tells the
        // user which setting to enable.
        if (!SimulatorService.instance.currentFlowEnabled) {
            throw new EvalException("The evaluation of I(" + left + ", " + right + ") requires turning on \"Show current dots\" in \"File->Settings\"");
        }

        Expression refDes = left;
        if (!(refDes instanceof VariableExpression)) {
            throw new EvalException("I(" + left + ", " + right + ") does not have a reference designator as the first argument");
        }
        String refDesString = ((VariableExpression) refDes).name;
        // Layers are searched in index order and the first layer whose part map holds the
        // designator is used; other layers with the same designator are never examined.
        for (int layer = 0; layer < circuitState.getLayerCount(); layer++) {
            ElementInterface element = circuitState.getPartMap(layer).get(refDesString);
            if (element != null) {
                // The pin number is evaluated and truncated to an int, then looked up by its
                // decimal text in the node's pin map. Without an entry the number itself is used
                // as the index, so I(R1, 2) falls back to index 2 when "2" is not mapped.
                int pin = (int) right.evaluate(circuitState);
                String pinName = Integer.toString(pin);
                Integer nodeIndex = element.getNode().pinMapIndex.get(pinName);
                if (nodeIndex == null) {
                    nodeIndex = pin;
                }
                // The index must be one of the model's pin indexes, otherwise the first range
                // error is thrown. A known index whose model has no pin label graphic gives the
                // second range error.
                int[] indexes = ((Element2) element.getModel()).getPinIndexes();

                boolean found = false;
                for (int i : indexes) {
                    if (i == nodeIndex) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new EvalException("Pin number is out of range (1)");
                }

                Measurable pinLabelGraphic = element.getModel().getPinLabelGraphic(nodeIndex);
                if (pinLabelGraphic != null) {
                    return pinLabelGraphic;
                }
                throw new EvalException("Pin number is out of range (2)");
            }
        }
        throw new EvalException("Part with reference designator " + refDesString + " not found");
    }

    @Override
    public Expression duplicate(CircuitState bindings) throws EvalException {
        BinaryExpression.BinaryOperator subtract = BinaryExpression.BinaryOperator.SUBTRACT;
        BinaryExpression.BinaryOperator add = BinaryExpression.BinaryOperator.ADD;
        CircuitSolver.EngineType ngspice = CircuitSolver.EngineType.SPICE3F5;
        BinaryExpression.BinaryOperator multiply1 = BinaryExpression.BinaryOperator.MULTIPLY;
        switch (kind) {
            case MIN: {
                // For the SPICE3F5 engine MIN is rewritten as u(left - right) * right + u(right -
                // left) * left, and MAX below with the differences swapped. Each argument is
                // duplicated separately for every place it appears, so no subtree is shared. Other
                // engines keep the function call.
                if (SimulatorService.instance.engineType == ngspice) {
                    return new Parenthesized(new BinaryExpression(add,
                            new BinaryExpression(multiply1, new FunctionCall("u", new BinaryExpression(subtract, new Parenthesized(left.duplicate(bindings)), new Parenthesized(right.duplicate(bindings)))), new Parenthesized(right.duplicate(bindings))),
                            new BinaryExpression(multiply1, new FunctionCall("u", new BinaryExpression(subtract, new Parenthesized(right.duplicate(bindings)), new Parenthesized(left.duplicate(bindings)))), new Parenthesized(left.duplicate(bindings)))));
                } else {
                    return new FunctionExpression(kind, left.duplicate(bindings), right.duplicate(bindings));
                }
            }
            case MAX: {
                if (SimulatorService.instance.engineType == ngspice) {
                    return new Parenthesized(new BinaryExpression(add,
                            new BinaryExpression(multiply1, new FunctionCall("u", new BinaryExpression(subtract, new Parenthesized(right.duplicate(bindings)), new Parenthesized(left.duplicate(bindings)))), new Parenthesized(right.duplicate(bindings))),
                            new BinaryExpression(multiply1, new FunctionCall("u", new BinaryExpression(subtract, new Parenthesized(left.duplicate(bindings)), new Parenthesized(right.duplicate(bindings)))), new Parenthesized(left.duplicate(bindings)))));
                } else {
                    return new FunctionExpression(kind, left.duplicate(bindings), right.duplicate(bindings));
                }
            }
            case ATAN2:
                // ATAN2 is exported as the conditional tree from buildAtan2, duplicated without
                // its outer wrapper and wrapped again.
                Expression code = buildAtan2(left, right);
                Parenthesized code2 = (Parenthesized) code;
                Expression duplicate = code2.inner.duplicate(bindings);
                return new Parenthesized(duplicate);
            case I:
                throw new EvalException("I(refDes, pinNumber) is not implemented when the simulator implementation is not set to Voltaro");
            case V:
                Expression leftEx = left;
                if (leftEx instanceof NumberLiteral) {
                    left = new VariableExpression(leftEx.getText());
                }

                Expression rightEx = right;
                if (rightEx instanceof NumberLiteral) {
                    right = new VariableExpression(rightEx.getText());
                }


                leftEx = left;
                if (leftEx instanceof VariableExpression) {
                    rightEx = right;
                    if (rightEx instanceof VariableExpression) {
                        VariableExpression var1 = (VariableExpression) leftEx;
                        VariableExpression var2 = (VariableExpression) rightEx;
                        // After the same literal-to-variable conversion as in evaluate, each net
                        // name is converted through asNodeRef so the exported V call refers to
                        // nodes as the target expects.
                        return new FunctionExpression(kind, var1.asNodeRef(bindings), var2.asNodeRef(bindings));

                    }
                }
                throw new EvalException("V takes net names as arguments");
            case PWR: {
                // PWR is exported as an ordinary power operator on the two arguments, then
                // duplicated as a whole.
                Expression newExpr = new BinaryExpression(BinaryExpression.BinaryOperator.POWER, new Parenthesized(left), new Parenthesized(right));
                Expression duplicate1 = newExpr.duplicate(bindings);
                return new Parenthesized(duplicate1);
            }
            case PWRS: {

                Expression sign = new Parenthesized(
                        new TernaryExpression(new BinaryExpression(BinaryExpression.BinaryOperator.LESS_THAN, new Parenthesized(left), new NumberLiteral(0)),
                                new NumberLiteral(-1), new NumberLiteral(1)));
                // PWRS is expressed as a sign factor times a PWR call on the same arguments, and
                // that product is duplicated as a whole.
                Expression newExpr = new BinaryExpression(multiply1, sign, new FunctionExpression(FunctionKind.PWR, left, right));
                Expression duplicate1 = newExpr.duplicate(bindings);
                return new Parenthesized(duplicate1);
            }
            case UNIF:
                // UNIF keeps its function form, only its arguments being duplicated.
                return new FunctionExpression(kind, left.duplicate(bindings), right.duplicate(bindings));
            default:
                throw new AssertionError();
        }
    }
}
