package app.expr;

import app.automaton.AcElement;
import app.automaton.BaseCircuit;
import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.automaton.ElementModel;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.VoltageCurrentSource;
import b.d.a.l7.xspice.LaplaceBlock;
import app.circuit.editor.CircuitState;
import app.circuit.parts.ElementInterface;
import circuit.element.FilterComponent;
import circuit.element.Quantity;
import circuit.element.SourceElement;
import circuit.element.VoltageSource2;
import app.expr.BinaryExpression.BinaryOperator;
import app.matrix.Complex;
import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static app.expr.BinaryExpression.BinaryOperator.ADD;
import static app.expr.BinaryExpression.BinaryOperator.DIVIDE;
import static app.expr.BinaryExpression.BinaryOperator.LESS_THAN;
import static app.expr.BinaryExpression.BinaryOperator.MULTIPLY;
import static app.expr.BinaryExpression.BinaryOperator.SUBTRACT;
import static app.expr.FunctionNode.FunctionType.*;
import static app.expr.UnaryExpression.UnaryOperator.NEGATE;

public class FunctionNode extends AbstractExpression {
    /**
     * Maps each accepted name to its type, and several names can share one type: "LOG" and "LN"
     * both map to LOG, so no name maps to the LN type.
     */
    public final static Map<String, FunctionType> functionsByName = new HashMap<>();
    /**
     * Reverse map used by getText, toString and error messages, holding a single name per type.
     */
    public final static Map<FunctionType, String> namesByFunction = new HashMap<>();
    static {
        registerFunction("ABS",   ABS);
        registerFunction("SQR",   SQR);
        registerFunction("SQRT",  SQRT);
        registerFunction("LOG10", LOG10);
        registerFunction("LOG",   LOG);
        // Registered after "LOG" for the same type, so namesByFunction maps LOG to "LN" and LOG(x)
        // prints back as LN(x).
        registerFunction("LN",    LOG);
        registerFunction("EXP",   EXP);
        registerFunction("SIN",   SIN);
        registerFunction("COS",   COS);
        registerFunction("TAN",   TAN);
        registerFunction("ASIN",  ASIN);
        registerFunction("ACOS",  ACOS);
        registerFunction("ATAN",  ATAN);
        registerFunction("SINH",  SINH);
        registerFunction("COSH",  COSH);
        registerFunction("TANH",  TANH);
        registerFunction("ASINH", ASINH);
        registerFunction("ACOSH", ACOSH);
        registerFunction("ATANH", ATANH);
        registerFunction("V",     V);
        registerFunction("I",     I);
        registerFunction("INT",   INT);
        registerFunction("FLOOR", FLOOR);
        registerFunction("CEIL",  CEIL);
        registerFunction("ROUND", ROUND);
        registerFunction("URAMP", URAMP);
        registerFunction("U",     U);
        registerFunction("SGN",   SGN);

        // These three have no direct numeric value. evaluate returns 0 for them, and
        // applyFunctions replaces them with Laplace blocks.
        registerFunction("DDT",   DDT);
        registerFunction("IDT",   IDT);
        registerFunction("SDT",   SDT);

        // Post-processing functions for AC analysis
        registerFunction("MAG",    MAG);
        registerFunction("PH",     PH);
        registerFunction("RE",     RE);
        registerFunction("IM",     IM);
    }

    public enum FunctionType { ABS, SQR, SQRT, LOG10, LOG, LN, EXP, SIN, COS, TAN, ASIN, ACOS, ATAN, SINH, COSH, TANH, ASINH, ACOSH, ATANH, V, I, INT, FLOOR, CEIL, ROUND, URAMP, U, SGN, DDT, IDT, SDT, MAG, PH, RE, IM }

    public final FunctionType type;
    /**
     * Not final, because the V cases replace a NumberLiteral argument with a VariableExpression of
     * the same text on first use.
     */
    public Expression argument;
    /**
     * Part resolved for I(...). It is reused across evaluations and is not part of equals and
     * hashCode.
     */
    public AcElement cachedPart;

    public FunctionNode(FunctionType type, Expression argument) {
        this.type = type;
        this.argument = argument;
    }

    /**
     * Each call overwrites any earlier entry in both maps, so when two names share a type,
     * registration order decides which name is printed.
     */
    public static void registerFunction(String name, FunctionType function) {
        functionsByName.put(name, function);
        namesByFunction.put(function, name);
    }

    @Override
    public String getText() {
        // Differs from toString only in using getText on the argument.
        return namesByFunction.get(type) + "("+argument.getText()+")";
    }

    @Override
    public void collectVariables(Set<Expression> result) {
        switch (type) {
            case I:
            case V:
                result.add(this);
                break;
            default:
                argument.collectVariables(result);
        }
    }

    @Override
    public Expression simplify(CircuitState context) throws EvalException {
        // Simplifies only the argument. The function itself is kept even when the argument becomes
        // constant.
        return new FunctionNode(type, argument.simplify(context));
    }

    @Override
    public double evaluate(CircuitState context) throws EvalException {
        // Each case first evaluates the argument as a real number in context, then applies the
        // function to that value.
        switch (type) {
            case ABS:
                return Math.abs(argument.evaluate(context));
            case SQR:
                double val0 = argument.evaluate(context);
                return val0*val0;
            case SQRT:
                // Takes the root of the absolute value, so SQRT(-4) evaluates to 2 rather than
                // NaN. toComplex treats negative input differently.
                return Math.sqrt(Math.abs(argument.evaluate(context)));
            case LOG10:
                double val1 = argument.evaluate(context);
                // With ignoreMathErrors set, the check is skipped and Math.log10 yields -Infinity
                // for 0 and NaN for negative input. The LOG case below follows the same rule.
                if (val1 <= 0 && !SimulatorService.instance.ignoreMathErrors)
                    throw new EvalException("Attempt to evaluate log10 of a non-positive number");
                return Math.log10(val1);
            case LOG:
            case LN:
                double val2 = argument.evaluate(context);
                if (val2 <= 0 && !SimulatorService.instance.ignoreMathErrors)
                    throw new EvalException("Attempt to evaluate log of a non-positive number");
                return Math.log(val2);
            case EXP:
                return Math.exp(argument.evaluate(context));
            case SIN:
                return Math.sin(argument.evaluate(context));
            case COS:
                return Math.cos(argument.evaluate(context));
            case TAN:
                return Math.tan(argument.evaluate(context));
            case ASIN:
                return Math.asin(argument.evaluate(context));
            case ACOS:
                return Math.acos(argument.evaluate(context));
            case ATAN:
                return Math.atan(argument.evaluate(context));
            case SINH:
                return Math.sinh(argument.evaluate(context));
            case COSH:
                return Math.cosh(argument.evaluate(context));
            case TANH:
                return Math.tanh(argument.evaluate(context));
            case ASINH:
                double valN1 = argument.evaluate(context);
                // Computes ln(sqrt(x*x+1)+x). For x = 0 this is ln(1) = 0.
                return Math.log(Math.sqrt(valN1*valN1+1) + valN1);
            case ACOSH:
                double valN2 = argument.evaluate(context);
                // Computes ln(sqrt(x*x-1)+x). ACOSH(1) = ln(0+1) = 0, and for |x| < 1 the square
                // root of a negative number gives NaN.
                return Math.log(Math.sqrt(valN2*valN2-1) + valN2);
            case ATANH:
                double valN3 = argument.evaluate(context);
                // Computes 0.5*ln((1+x)/(1-x)). ATANH(0.5) = 0.5*ln(3) ≈ 0.549, and x = 1 divides
                // by zero, giving Infinity.
                return 0.5*Math.log((valN3+1)/(1-valN3));
            case INT:
                // The cast to long truncates toward zero, so INT(-2.7) is -2 while FLOOR gives -3.
                return (long) argument.evaluate(context);
            case FLOOR:
                return Math.floor(argument.evaluate(context));
            case CEIL:
                return Math.ceil(argument.evaluate(context));
            case ROUND:
                // Math.round rounds halves upward, so ROUND(2.5) is 3 and ROUND(-2.5) is -2.
                return Math.round(argument.evaluate(context));
            case URAMP:
                double valN4 = argument.evaluate(context);
                // Unit ramp: negative input gives 0, and any other value passes through unchanged.
                return valN4 < 0 ? 0 : valN4;
            case U:
                double valN = argument.evaluate(context);
                // Unit step that returns exactly 0.5 when the argument is zero.
                return valN > 0 ? 1 : valN < 0 ? 0 : 0.5;
            case SGN:
                double val = argument.evaluate(context);
                return val > 0 ? 1 : val < 0 ? -1 : 0;
            case V:
                // A literal argument such as V(5) is turned into a variable named by the literal's
                // getText. The field is overwritten, so later calls and copies see the variable
                // form.
                if (argument instanceof NumberLiteral)  {
                    argument = new VariableExpression(argument.getText());
                }
                if (argument instanceof VariableExpression) {
                    return ((VariableExpression) argument).getNumericValue(context);
                }
                throw new EvalException("V takes a net name as an argument");
            case I:
                // Before a solution exists, the part is still resolved and cached, so a bad
                // designator raises an EvalException here, and 0 is returned as the current.
                if (!SimulatorService.instance.hasSolution()) {
                    cachedPart = findReferencedPart(context);
                    return 0;
                }
                // After the first lookup, the cached part is reused. substitute and duplicate can
                // also set or carry it.
                if (cachedPart == null) {
                    cachedPart = findReferencedPart(context);
                }
                // The branch current is read through getBranchCurrent of the resolved element.
                return cachedPart.getBranchCurrent();

            case DDT:
            case IDT:
            case SDT:
                // No direct value. Their working form comes from applyFunctions, which swaps them
                // for the output voltage of a Laplace block.
                return 0;

            case MAG:
                // MAG, PH, RE and IM read the argument through toComplex, so they can take apart
                // AC phasors while still returning a real number.
                return argument.toComplex(context).abs();
            case PH:
                // Phase in degrees, as in toComplex.
                return 180*argument.toComplex(context).arg()/Math.PI;
            case RE:
                return argument.toComplex(context).real;
            case IM:
                return argument.toComplex(context).imaginary;

            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public Complex toComplex(CircuitState context) throws EvalException {
        // Functions without a complex form accept only a purely real argument. They reuse evaluate
        // on a literal of its real part, and any nonzero imaginary part raises an EvalException.
        switch (type) {
            case ABS:
            case LOG10:
            case LOG:
            case LN:
            case EXP:
            case SIN:
            case COS:
            case TAN:
            case ASIN:
            case ACOS:
            case ATAN:
            case SINH:
            case COSH:
            case TANH:
            case ASINH:
            case ACOSH:
            case ATANH:
            case INT:
            case FLOOR:
            case CEIL:
            case ROUND:
            case URAMP:
            case U:
            case SGN:
            case DDT:
            case IDT:
            case SDT:
                Complex val = argument.toComplex(context);
                if (val.imaginary != 0)
                    throw new EvalException(namesByFunction.get(type) + " is not implemented for complex numbers");
                // For example, EXP of 1+0i becomes a fresh EXP(1) evaluated to about 2.718,
                // returned with imaginary part 0.
                return new Complex(new FunctionNode(type, new NumberLiteral(val.real)).evaluate(context), 0.0);

            case SQRT:
                Complex complexValue = argument.toComplex(context);
                // Principal root in polar form: for -4+0i, with abs 4 and arg pi, this gives
                // magnitude 2 at angle pi/2, i.e. 2i, whereas evaluate would return 2.
                return Complex.fromPolar(Math.sqrt(complexValue.abs()), 0.5*complexValue.arg());
            case SQR:
                Complex argComplex = argument.toComplex(context);
                return argComplex.multiply(argComplex);
            case V:
                if (argument instanceof NumberLiteral)  {
                    argument = new VariableExpression(argument.getText());
                }
                if (argument instanceof VariableExpression) {
                    return ((VariableExpression) argument).getComplexValue(context);
                }
                throw new EvalException("V takes a net name as an argument");
            case I:
                // Uses the same lookup-and-cache rule as evaluate, and the current is zero until a
                // solution exists.
                if (!SimulatorService.instance.hasSolution()) {
                    this.cachedPart = findReferencedPart(context);
                    return Complex.ZERO;
                }
                if (this.cachedPart == null) {
                    this.cachedPart = findReferencedPart(context);
                }
                // AC analysis reads the phasor current (getAdmittance). Other analyses read the
                // real branch current.
                if (SimulatorService.instance.analysisType == CircuitSolver.AnalysisType.AC)
                    return this.cachedPart.getAdmittance();
                else
                    return new Complex(this.cachedPart.getBranchCurrent(), 0.0);
            case MAG:
                // Post-processing results are real values wrapped with a zero imaginary part, so
                // they can feed the real-only functions above.
                return new Complex(argument.toComplex(context).abs(), 0.0);
            case PH:
                return new Complex(180*argument.toComplex(context).arg()/Math.PI, 0.0);
            case RE:
                return new Complex(argument.toComplex(context).real, 0.0);
            case IM:
                return new Complex(argument.toComplex(context).imaginary, 0.0);

            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public Expression bind(CircuitState context) throws EvalException {
        switch (type) {
            case V:
            case I:
                return this;
            default:
                Expression argument2 = argument.bind(context);
                return new FunctionNode(type, argument2);
        }
    }

    @Override
    public Expression applyFunctions(CircuitState context, List<CircuitElement> newParts) {
        // Recurses through the tree so nested operators are replaced too. Each DDT, IDT or SDT
        // adds one block to newParts.
        switch (type) {
            case DDT:
                // DDT uses the transfer function s (differentiation), while IDT and SDT share 1/s
                // (integration).
                return addLaplaceSource(context, newParts, "s");
            case IDT:
            case SDT:
                return addLaplaceSource(context, newParts, "1 / s");
            default:
                return new FunctionNode(type, argument.applyFunctions(context, newParts));
        }
    }

    @Override
    public Expression substitute(Map<String, String> substitutions) {
        if (type.equals(I)) {
            String subst = substitutions.get(((VariableExpression) this.argument).name);
            if (subst == null) {
                subst = "";
            }
            FunctionNode fn = new FunctionNode(type, new VariableExpression(subst));
            fn.cachedPart = this.cachedPart;
            return fn;
        } else
            return new FunctionNode(type, argument.substitute(substitutions));
    }

    @Override
    public Expression duplicate(CircuitState context) throws EvalException {
        // Builds an equivalent tree for a copied circuit. Several functions are rewritten into
        // other forms, which are then duplicated in turn.
        switch (type) {
            case ABS:
            case LOG10:
            case LOG:
            case EXP:
            case SIN:
            case COS:
            case TAN:
            case ASIN:
            case ACOS:
            case ATAN:
            case SINH:
            case COSH:
            case TANH:
            case ASINH:
            case ACOSH:
            case ATANH:
            case SQRT:
            case FLOOR:
            case CEIL:
            case U:
            case URAMP:
            case SGN:
                return new FunctionNode(type, argument.duplicate(context));
            case SQR:
                // SQR(x) is rewritten as a PWR FunctionExpression of (x) and 2.
                return new FunctionExpression(FunctionExpression.FunctionKind.PWR, new Parenthesized(argument), new NumberLiteral(2)).duplicate(context);
            case LN:
                // LN is normalised to the LOG type.
                return new FunctionNode(LOG, argument.duplicate(context));
            case V:
                if (argument instanceof NumberLiteral) {
                    argument = new VariableExpression(argument.getText());
                }
                if (argument instanceof VariableExpression) {
                    VariableExpression variable = (VariableExpression) argument;
                    // The net name is replaced by the node reference that asNodeRef returns for
                    // this context.
                    return new FunctionNode(type, variable.asNodeRef(context));
                }
                throw new EvalException("V takes a net name as an argument");
            case I:
                // The part is looked up again when the circuit needs a rebuild. The copy names it
                // by getComment (its netlist instance name) rather than by the written designator.
                if (SimulatorService.instance.recompileNeeded || cachedPart == null)
                    cachedPart = findReferencedPart(context);
                return new FunctionNode(type, new VariableExpression(cachedPart.getComment()));
            case INT:
                // INT(x) is rebuilt as (x < 0 ? CEIL(x) : FLOOR(x)), matching the truncating long
                // cast in evaluate. For -2.7 this picks CEIL, giving -2.
                return new Parenthesized(new TernaryExpression(new BinaryExpression(LESS_THAN, new Parenthesized(argument), new NumberLiteral(0)), new FunctionNode(CEIL, argument), new FunctionNode(FLOOR, argument))).duplicate(context);
            case ROUND:
                // ROUND(x) becomes FLOOR(x + 0.5). For 2.5 this gives 3, and for -2.5 it gives
                // FLOOR(-2.0) = -2, matching Math.round.
                return new Parenthesized(new FunctionNode(FLOOR, new BinaryExpression(ADD, new Parenthesized(argument), new NumberLiteral(0.5)))).duplicate(context);
            case MAG:
            case PH:
            case RE:
            case IM:
                return new FunctionNode(type, argument.duplicate(context));
            default:
                // DDT, IDT and SDT have no case above and reach this default.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public Expression expand(CircuitState context) throws EvalException {
        switch (type) {
            case V:
            case I:
                return this;
            default:
                Expression expandedArg = argument.expand(context);
                // When the argument expands to a literal, the whole call is folded into a number.
                // Note that evaluate reads this node's own argument, not expandedArg.
                if (expandedArg instanceof NumberLiteral) {
                    try {
                        return new NumberLiteral(evaluate(context));
                    } catch (EvalException e) {
                        throw e;
                    }
                } else {
                    return new FunctionNode(type, expandedArg);
                }
        }
    }

    @Override
    public Expression differentiate(Expression variable, CircuitState context) throws EvalException {
        // Each case applies the chain rule, multiplying the outer derivative by the argument's
        // derivative. Results are wrapped in Parenthesized so they compose inside larger
        // expressions.
        switch (type) {
            case ABS:
                // d|u| is -du where u < 0 and du otherwise, chosen when the resulting ternary is
                // evaluated.
                return new Parenthesized(new TernaryExpression(new BinaryExpression(LESS_THAN, new Parenthesized(argument), new NumberLiteral(0)), new UnaryExpression(NEGATE, new Parenthesized(argument.differentiate(variable, context))), new Parenthesized(argument.differentiate(variable, context))));
            case SQR:
                return new Parenthesized(new BinaryExpression(MULTIPLY, new BinaryExpression(MULTIPLY, new NumberLiteral(2), argument), new Parenthesized(argument.differentiate(variable, context))));
            case SQRT:
                // d sqrt(u) = 0.5 * u^-0.5 * du, built with the POWER operator.
                return new Parenthesized(new BinaryExpression(MULTIPLY, new BinaryExpression(MULTIPLY, new NumberLiteral(0.5), new BinaryExpression(BinaryOperator.POWER, new Parenthesized(argument), new NumberLiteral(-0.5))), new Parenthesized(argument.differentiate(variable, context))));
            case LOG10:
                // d log10(u) = du / (u * ln 10). The constant 1/ln 10 ≈ 0.4343 is folded into a
                // literal.
                return new Parenthesized(new BinaryExpression(MULTIPLY, new NumberLiteral(1/Math.log(10)), new BinaryExpression(DIVIDE, new Parenthesized(argument.differentiate(variable, context)), new Parenthesized(argument))));
            case LN:
            case LOG:
                return new Parenthesized(new BinaryExpression(DIVIDE, new Parenthesized(argument.differentiate(variable, context)), new Parenthesized(argument)));
            case EXP:
                // d exp(u) = du * exp(u), reusing this node itself as exp(u).
                return new Parenthesized(new BinaryExpression(MULTIPLY, new Parenthesized(argument.differentiate(variable, context)), new Parenthesized(this)));
            case SIN:
                return new Parenthesized(new BinaryExpression(MULTIPLY, new FunctionNode(COS, argument), argument.differentiate(variable, context)));
            case COS:
                return new Parenthesized(new BinaryExpression(MULTIPLY, new UnaryExpression(NEGATE, new FunctionNode(SIN, argument)), new Parenthesized(argument.differentiate(variable, context))));
            case TAN:
                // d tan(u) = du / cos²(u), with the square expressed through SQR.
                return new Parenthesized(new BinaryExpression(DIVIDE, new Parenthesized(argument.differentiate(variable, context)), new FunctionNode(SQR, new FunctionNode(COS, argument))));
            case ASIN:
                // d asin(u) = du / sqrt(1 - u²), and ACOS below is the same with the numerator
                // negated.
                return new Parenthesized(new BinaryExpression(DIVIDE, new Parenthesized(argument.differentiate(variable, context)), new FunctionNode(SQRT, new BinaryExpression(SUBTRACT, new NumberLiteral(1), new FunctionNode(SQR, argument)))));
            case ACOS:
                return new Parenthesized(new BinaryExpression(DIVIDE, new UnaryExpression(NEGATE, new Parenthesized(argument.differentiate(variable, context))), new FunctionNode(SQRT, new BinaryExpression(SUBTRACT, new NumberLiteral(1), new FunctionNode(SQR, argument)))));
            case ATAN:
                return new Parenthesized(new BinaryExpression(DIVIDE, new Parenthesized(argument.differentiate(variable, context)), new Parenthesized(new BinaryExpression(ADD, new NumberLiteral(1), new FunctionNode(SQR, argument)))));
            case SINH:
                return new Parenthesized(new BinaryExpression(MULTIPLY, new FunctionNode(COSH, argument), new Parenthesized(argument.differentiate(variable, context))));
            case COSH:
                return new Parenthesized(new BinaryExpression(MULTIPLY, new FunctionNode(SINH, argument), new Parenthesized(argument.differentiate(variable, context))));
            case TANH:
                // d tanh(u) = du * (1 - tanh²(u)).
                return new Parenthesized(new BinaryExpression(MULTIPLY, new Parenthesized(argument.differentiate(variable, context)), new Parenthesized(new BinaryExpression(SUBTRACT, new NumberLiteral(1), new FunctionNode(SQR, new FunctionNode(TANH, argument))))));
            case ASINH:
                return new Parenthesized(new BinaryExpression(DIVIDE, new Parenthesized(argument.differentiate(variable, context)), new FunctionNode(SQRT, new BinaryExpression(ADD, new FunctionNode(SQR, argument), new NumberLiteral(1)))));
            case ACOSH:
                // d acosh(u) = du / sqrt(u² - 1).
                return new Parenthesized(new BinaryExpression(DIVIDE, new Parenthesized(argument.differentiate(variable, context)), new FunctionNode(SQRT, new BinaryExpression(SUBTRACT, new FunctionNode(SQR, argument), new NumberLiteral(1)))));
            case ATANH:
                return new Parenthesized(new BinaryExpression(DIVIDE, new Parenthesized(argument.differentiate(variable, context)), new Parenthesized(new BinaryExpression(SUBTRACT, new NumberLiteral(1), new FunctionNode(SQR, argument)))));
            case V:
            case I:
                // 1 only for a node equal to the variable, which means same type and argument.
                return new NumberLiteral(equals(variable) ? 1 : 0);
            case INT:
            case FLOOR:
            case CEIL:
            case ROUND:
                // Piecewise-constant functions get a derivative of 0, and their jumps are not
                // represented.
                return new NumberLiteral(0);
            case URAMP:
                // The slope is evaluated now at the current argument value, giving a constant 0 or
                // 1 instead of a step expression. At exactly 0 it is 1.
                return new NumberLiteral(argument.evaluate(context) < 0 ? 0 : 1);
            case U:
                return new NumberLiteral(0);
            case SGN:
                return new NumberLiteral(0);
            default:
                // DDT, IDT, SDT, MAG, PH, RE and IM have no derivative case and land here.
                throw new EvalException("The derivative of function "+toString()+" is not implemented");
        }
    }

    /**
     * Resolves the argument name to a circuit element. It searches the top-level parts of every
     * layer in order first, then the children of composite parts. The first match wins, so a
     * top-level part always takes precedence over a child with the same name.
     */
    public AcElement findReferencedPart(CircuitState context) throws EvalException {
        if (!(argument instanceof VariableExpression)) {
            throw new EvalException("I(" + argument + ") does not have a reference designator as an argument");
        }
        String name = ((VariableExpression) argument).name;

        for (int layer = 0; layer < context.getLayerCount(); ++layer) {
            ElementInterface copy = context.getPartMap(layer).get(name);
            // Parts whose model is not an AcElement are skipped, and the search continues in later
            // layers. For a voltage/current source, its active model is returned and must be
            // non-null.
            if (copy != null && copy.getModel() instanceof AcElement) {
                if (copy.getModel() instanceof VoltageCurrentSource) {
                    PreconditionUtils.check(((VoltageCurrentSource) copy.getModel()).activeModel() != null);
                    return ((VoltageCurrentSource) copy.getModel()).activeModel();
                } else {
                    return (AcElement) copy.getModel();
                }
            }
        }

        // Search child elements, i.e. parts inside composite parts
        for (int layer = 0; layer < context.getLayerCount(); ++layer) {
            for (Iterator<ElementInterface> iterator = context.getPartMap(layer).values().iterator(); iterator.hasNext(); ) {
                ElementInterface copy = iterator.next();
                // BaseCircuit composites are excluded. Children match by getText and are returned
                // only if they are ElementModel instances.
                if (copy.getModel() instanceof CompositeElement && !(copy.getModel() instanceof BaseCircuit)) {
                    for (CircuitElement child : ((CompositeElement) copy.getModel()).children) {
                        if (child.getText().equals(name) && child instanceof ElementModel) {
                            return (ElementModel) child;
                        }
                    }
                }
            }
        }
        // Reached when neither pass found a match in any layer.
        throw new EvalException("Two pin part with reference designator " + name + " not found");
    }

    /**
     * Builds a composite block in which a behavioral source drives a Laplace block, and returns V
     * of the block's output net in place of this node. The argument goes through applyFunctions
     * inside the initializer, so nested DDT/IDT/SDT add their blocks to parts before this block is
     * added.
     */
    public final Expression addLaplaceSource(CircuitState context, List<CircuitElement> parts, String transferFunction) {
        // Implement DDT/IDT/SDT using a Laplace block with the given transfer function
        final String outputName = Node.nextNodeName();
        final CompositeElement sourceBlock = new CompositeElement() {
            public int[][] pinMaps;

            {
                // Node children for ground "0" and for the new output net, which the loops below
                // connect to the source and block pins.
                Element2 wire0 = new Node("0");
                wire0.setState(context);
                Element2 outputNode = new Node(outputName);
                outputNode.setState(context);

                final LaplaceBlock laplaceBlock = new LaplaceBlock();
                FilterComponent laplaceSpec = new FilterComponent();
                FilterComponent.laplaceTransferFunction.apply(laplaceSpec, transferFunction);
                // 1 / (2 * pi)
                FilterComponent.denormalizedFrequency.setValue(laplaceSpec, new Quantity(0.15915494309189535, FilterComponent.denormalizedFrequency.unit));
                laplaceBlock.setProperties(laplaceSpec);
                laplaceBlock.invalidate();
                laplaceBlock.setState(context);
                // Element2.nextName keeps the description distinct for each block created.
                laplaceBlock.setDescription("LB$" + Element2.nextName());

                VoltageCurrentSource vsrc = new VoltageCurrentSource(false);
                vsrc.setState(context);
                VoltageSource2 source = new VoltageSource2();
                source.initialize();
                // The source is set to behavioral mode, with the argument's expression text as its
                // equation.
                SourceElement.modeProperty.apply(source, "BEHAVIORAL_SOURCE");
                source.equationProperty.apply(source, FunctionNode.this.argument.applyFunctions(context, parts).getText());
                vsrc.setProperties(source);

                children = new CircuitElement[] { vsrc, laplaceBlock, wire0, outputNode };
                // Connections: Laplace pin 2 to source pin 1, source pin 2 to ground, and Laplace
                // pin 1 to the output node.
                loops = new PartPin[][] {
                        { new PartPin(laplaceBlock, 2), new PartPin(vsrc, 1)},
                        { new PartPin(vsrc, 2), new PartPin(wire0, 1)},
                        { new PartPin(laplaceBlock, 1), new PartPin(outputNode, 1)},
                };
                // A single null entry, so getPinMap(0) returns null and any other index throws
                // ArrayIndexOutOfBoundsException.
                pinMaps = new int[][] { null };
            }

            @Override
            public int[] getPinIndexes() {
                // The composite reports no external pins.
                return Element2.NO_PINS;
            }

            @Override
            public String getType() {
                return "LAPLACE";
            }

            @Override
            public int[] getPinMap(int index) {
                return pinMaps[index];
            }
        };
        sourceBlock.setDescription("LAPLACE" + "$" + Element2.nextName());
        sourceBlock.setState(context);
        // Appending to parts places the block in the list the caller is building. The returned V
        // expression then reads its output net.
        parts.add(sourceBlock);
        return new FunctionNode(V, new VariableExpression(outputName));
    }

    @Override
    public String toString() {
        // Unlike getText, formats the argument with toString.
        return namesByFunction.get(type) + "("+argument.toString()+")";
    }

    @Override
    public Expression reduce() {
        if (type == V || type == I) return this;
        Expression expression = argument.reduce();
        if (expression instanceof NumberLiteral) {
            try {
                // evaluate runs on this node's original argument with a null context. An
                // EvalException, such as LOG10 of 0 without ignoreMathErrors, is shown, and the
                // result becomes NaN.
                return new NumberLiteral(evaluate(null));
            } catch (EvalException e) {
                SimulatorService.showError("", e);
                return new NumberLiteral(Double.NaN);
            }
        } else {
            return new FunctionNode(type, expression);
        }
    }

    @Override
    public Expression substituteVariable(VariableExpression v, Expression expression) throws EvalException {
        // Substitutes inside the argument for every function type, including V and I, and builds
        // the new node without cachedPart.
        return new FunctionNode(type, this.argument.substituteVariable(v, expression));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a plain
        // FunctionNode.
        if (o == null || getClass() != o.getClass()) return false;

        FunctionNode that = (FunctionNode) o;

        if (type != that.type) return false;
        return argument.equals(that.argument);
    }

    @Override
    public int hashCode() {
        // Computes 31 * typeHash + argumentHash from the same two fields as equals, so equal nodes
        // hash alike.
        int result = type.hashCode();
        result = 31 * result + argument.hashCode();
        return result;
    }
}
