/*
 * Represents a named call with argument expressions and gives it each operation an expression node
 * offers: real and complex evaluation, binding, reduction, expansion, copying, differentiation and
 * text output. TABLE, TERNARY_FCN, IF and LIMIT are recognised by name in most operations, and SUM
 * and PRODUCT are unrolled by expand. Any other name is resolved as a Lambda by walking the
 * CircuitState chain through parentState. Evaluation binds argument values as temporary parameters
 * on the given state and restores them afterwards, while bind and duplicate inline the Lambda body
 * instead. Duplicate picks arithmetic selection when the simulator runs SPICE3F5 and ternary
 * expressions otherwise.
 */
package app.expr;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.circuit.editor.CircuitState;
import circuit.element.Quantity;
import app.expr.BinaryExpression.BinaryOperator;
import app.expr.FunctionExpression.FunctionKind;
import app.expr.UnaryExpression.UnaryOperator;
import app.matrix.Complex;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every transforming method returns a new node or this unchanged; none edits the arguments array
 * in place.
 */
public class FunctionCall extends AbstractExpression {

    /**
     * Compared case-sensitively with the built-in names using equals; any other value is resolved
     * as a user function when the call is evaluated or bound.
     */
    public String functionName;
    /**
     * Positional arguments whose meaning depends on the name; for SUM and PRODUCT they are body,
     * index variable, low bound and high bound.
     */
    public Expression[] arguments;

    /**
     * Built-in names are checked before the Lambda lookup, so a user function named TABLE, IF,
     * LIMIT or TERNARY_FCN is never reached from here.
     */
    @Override
    public double evaluate(CircuitState state) throws EvalException {

	if ("TABLE".equals(functionName)) {

	    // arguments: input value followed by (x, y) pairs, interpolated linearly
	    int nargs = arguments.length;

	    // All arguments are evaluated before the count checks, so an error inside an argument is
	    // reported ahead of a wrong-count error.
	    double[] line = new double[nargs];
	    for (int i = 0; i < arguments.length; i++) {
		line[i] = arguments[i].evaluate(state);
	    }

	    if (nargs % 2 != 1) {
		throw new EvalException("TABLE function takes an odd number of arguments");
	    }

	    if (nargs == 1) {
		throw new EvalException("TABLE function takes at least 3 arguments");
	    }

	    double v = line[0];
	    double x1 = line[1];
	    double y1 = line[2];

	    // Inputs at or below the first x, and NaN inputs (the comparison is false), return the
	    // first y.
	    if (!(v > x1))
		return y1;

	    int line_index = 3;
	    while (line_index < arguments.length) {
		double x2 = line[line_index];
		double y2 = line[line_index + 1];
		// Invariant: v > x1 on entry to each pass, because the loop only advances when v > x2; so
		// once v <= x2 the denominator x2 - x1 is positive. Example TABLE(1.5, 0,0, 1,10, 2,20):
		// 1.5 > 1 skips the first pair, then ridx = (1.5 - 1) / (2 - 1) = 0.5, giving 15.
		if (v <= x2) {
		    double ridx = (v - x1) / (x2 - x1);
		    return ((1 - ridx) * y1) + (ridx * y2);
		}
		x1 = x2;
		y1 = y2;
		line_index += 2;
	    }

	    // Inputs beyond the last x keep the last y.
	    return y1;
	}

	if ("TERNARY_FCN".equals(functionName)) {
	    if (arguments.length != 3) {
		throw new EvalException("TERNARY_FCN takes 3 arguments");
	    } else {
		double val = arguments[0].evaluate(state);
		// Only the selected branch is evaluated; a NaN test counts as nonzero and picks the second
		// argument.
		Expression selected = (val != 0) ? arguments[1] : arguments[2];
		return selected.evaluate(state);
	    }
	}

	if ("IF".equals(functionName)) {
	    if (arguments.length != 3) {
		throw new EvalException("IF takes 3 arguments");
	    } else {
		double val = arguments[0].evaluate(state);
		// Same selection as TERNARY_FCN.
		Expression selected = (val != 0) ? arguments[1] : arguments[2];
		return selected.evaluate(state);
	    }
	}

	if ("LIMIT".equals(functionName)) {
	    if (arguments.length != 3) {
		throw new EvalException("LIMIT takes 3 arguments");
	    } else {
		double v = arguments[0].evaluate(state);
		double min = arguments[1].evaluate(state);
		double max = arguments[2].evaluate(state);
		// Reversed bounds are swapped, so LIMIT(5, 3, 1) clamps to [1, 3] and returns 3.
		if (max < min) {
		    double tmp = min; min = max; max = tmp;
		}
		if (v < min) {
		    return min;
		}
		if (v > max) {
		    return max;
		}
		return v;
	    }
	}

	// look up a user-defined function in this state or its parents
	Lambda fcn = null;
	// Searches this state first, then each parentState; with a null state the loop never runs and
	// the call is reported as undefined.
	CircuitState context_state = state;
	while (fcn == null && context_state != null) {
	    fcn = context_state.getFunction(functionName);
	    context_state = context_state.parentState;
	}

	if (fcn == null)
	    throw new EvalException("Function " + functionName + " is undefined");
	if (fcn.parameters.length != arguments.length) {
	    throw new EvalException("Wrong number of arguments (" + functionName + ")");
	}

	double[] values = new double[arguments.length];

	// Arguments are evaluated before any parameter is rebound, so an argument that mentions a
	// parameter name sees the caller's value, not the new binding.
	for (int i = 0; i < arguments.length; i++) {
	    values[i] = arguments[i].evaluate(state);
	}

	List<Quantity> oldparams = new ArrayList<Quantity>();

	// bind the argument values as parameters, remembering the previous ones
	int argindex = 0;
	// Parameters are bound on the calling state, not on the state where the Lambda was found;
	// previous values, which may be null, are kept in order for restoring.
	for (String param : fcn.parameters) {
	    Quantity old = state.getParameter(param);
	    oldparams.add(old);
	    // The argument is stored both as a NumberLiteral expression and as the numeric value.
	    Quantity temp = new Quantity(param, param, new NumberLiteral("function argument", values[argindex]), values[argindex], "");
	    state.putParameter(param, temp);
	    argindex++;
	}

	double retval;
	try {
	    retval = fcn.body.evaluate(state);
	} finally {
	    int index = 0;
	    for (String name : fcn.parameters) {
		state.putParameter(name, oldparams.get(index++));
	    }
	}

	return retval;
    }

    /**
     * Built-ins keep their call form with bound arguments; user functions are inlined by
     * substituting the bound arguments into the Lambda body and wrapping the result in
     * parentheses.
     */
    @Override
    public Expression bind(CircuitState state) throws EvalException {
	if ("SUM".equals(functionName) || "PRODUCT".equals(functionName) || "TABLE".equals(functionName) ||
	    "TERNARY_FCN".equals(functionName) || "IF".equals(functionName) || "LIMIT".equals(functionName)) {
	    Expression[] subexprs = new Expression[arguments.length];
	    for (int i = 0; i < arguments.length; i++) {
		subexprs[i] = arguments[i].bind(state);
	    }
	    return new FunctionCall(functionName, subexprs);
	}

	Lambda fcn = null;
	CircuitState context_state = state;
	while (fcn == null && context_state != null) {
	    fcn = context_state.getFunction(functionName);
	    context_state = context_state.parentState;
	}

	if (fcn == null)
	    throw new EvalException("Function " + functionName + " is undefined");
	if (fcn.parameters.length != arguments.length) {
	    throw new EvalException("Wrong number of arguments (" + functionName + ")");
	}

	Expression expr = fcn.body;

	int argindex = 0;
	// Two passes prevent capture. With f(a, b) = a - b called as f(b, 1), direct substitution
	// would turn a into b and then both b into 1, giving 1 - 1. Renaming each parameter to a
	// space-prefixed name first keeps argument text out of later substitutions.
	for (String name : fcn.parameters) {
	    expr = expr.substituteVariable(new VariableExpression(name), new VariableExpression(" " + name));
	}
	for (String name : fcn.parameters) {
	    // Each argument is parenthesized so its operators keep their grouping inside the body.
	    expr = expr.substituteVariable(new VariableExpression(" " + name), new Parenthesized(arguments[argindex].bind(state)));
	    argindex++;
	}
	return new Parenthesized(expr);
    }

    @Override
    public Expression reduce() {
	// SUM and PRODUCT with four arguments stay as they are until expand can unroll them with a
	// context.
	if ("PRODUCT".equals(functionName) && arguments.length == 4) {
	    return this;
	}
	if ("SUM".equals(functionName) && arguments.length == 4) {
	    return this;
	}
	if ("TABLE".equals(functionName) || "TERNARY_FCN".equals(functionName) || "IF".equals(functionName) || "LIMIT".equals(functionName)) {
	    Expression[] subexprs = new Expression[arguments.length];
	    for (int i = 0; i < arguments.length; i++) {
		subexprs[i] = arguments[i].reduce();
	    }
	    FunctionCall out = new FunctionCall(functionName, subexprs);
	    boolean all_const = true;
	    for (int i = 0; i < arguments.length; i++) {
		if (!(subexprs[i] instanceof NumberLiteral)) {
		    all_const = false;
		    break;
		}
	    }
	    // When every reduced argument is a literal the call is folded by evaluate with a null
	    // state; these four built-in branches touch the state only by passing it to their
	    // arguments.
	    if (all_const) {
		try {
		    return new NumberLiteral(out.evaluate(null));
		} catch (EvalException exc) {
		    // An evaluation error, such as a TABLE with an even argument count, is posted to the
		    // simulator's handler and the unfolded call is returned instead.
		    SimulatorService.instance.handler.post(new ExceptionReporter(exc));
		}
	    }

	    return out;
	}
	// User-defined calls are left for bind to inline.
	return this;
    }

    @Override
    public Complex toComplex(CircuitState state) throws EvalException {

	// Only arguments with zero imaginary part are accepted; their real parts become literals and
	// go through evaluate, so complex TABLE interpolates exactly as the real path does.
	if ("TABLE".equals(functionName)) {

	    int nargs = arguments.length;

	    NumberLiteral[] line = new NumberLiteral[nargs];
	    for (int i = 0; i < arguments.length; i++) {
		Complex val = arguments[i].toComplex(state);
		if (val.imaginary != 0.0) {
		    throw new EvalException("table is not implemented for complex numbers");
		}
		line[i] = new NumberLiteral(val.real);
	    }

	    if (nargs % 2 != 1) {
		throw new EvalException("TABLE function takes an odd number of arguments");
	    }

	    if (nargs == 1) {
		throw new EvalException("TABLE function takes at least 3 arguments");
	    }

	    FunctionCall temp = new FunctionCall("TABLE", line);

	    return new Complex(temp.evaluate(state), 0.0);
	}

	if ("TERNARY_FCN".equals(functionName)) {
	    if (arguments.length != 3) {
		throw new EvalException("TERNARY_FCN takes 3 arguments");
	    } else {
		Complex val = arguments[0].toComplex(state);
		// A complex test is true when either part is nonzero; 0 + 1i selects the second argument.
		boolean is_nonzero = (val.real != 0.0) || (val.imaginary != 0.0);
		Expression selected = (is_nonzero) ? arguments[1] : arguments[2];
		return selected.toComplex(state);
	    }
	}

	if ("IF".equals(functionName)) {
	    if (arguments.length != 3) {
		throw new EvalException("IF takes 3 arguments");
	    } else {
		Complex val = arguments[0].toComplex(state);
		boolean is_nonzero = (val.real != 0.0) || (val.imaginary != 0.0);
		Expression selected = (is_nonzero) ? arguments[1] : arguments[2];
		return selected.toComplex(state);
	    }
	}

	if ("LIMIT".equals(functionName)) {
	    if (arguments.length != 3) {
		throw new EvalException("LIMIT takes 3 arguments");
	    } else {
		// LIMIT rejects any argument with an imaginary part, then clamps the real parts as
		// evaluate does.
		double[] vals = new double[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
		    Complex val = arguments[i].toComplex(state);
		    if (val.imaginary != 0.0) {
			throw new EvalException("limit is not implemented for complex numbers");
		    }
		    vals[i] = val.real;
		}
		double v = vals[0];
		double min = vals[1];
		double max = vals[2];
		if (max < min) {
		    double tmp = max; max = min; min = tmp;
		}
		if (v < min) {
		    return new Complex(min, 0.0);
		}
		if (v > max) {
		    return new Complex(max, 0.0);
		}
		return new Complex(v, 0.0);
	    }
	}

	Lambda fcn = null;
	CircuitState context_state = state;
	while (fcn == null && context_state != null) {
	    fcn = context_state.getFunction(functionName);
	    context_state = context_state.parentState;
	}

	if (fcn == null)
	    throw new EvalException("Function " + functionName + " is undefined");
	if (fcn.parameters.length != arguments.length) {
	    throw new EvalException("Wrong number of arguments (" + functionName + ")");
	}

	Complex[] values = new Complex[arguments.length];

	for (int i = 0; i < arguments.length; i++) {
	    values[i] = arguments[i].toComplex(state);
	}

	List<Quantity> oldparams = new ArrayList<Quantity>();

	int argindex = 0;
	for (String param : fcn.parameters) {
	    Quantity old = state.getParameter(param);
	    oldparams.add(old);
	    // Complex arguments are bound as ComplexConstant expressions, with NaN in the numeric slot
	    // since there is no single real value.
	    Quantity temp = new Quantity(param, param, new ComplexConstant("function argument", values[argindex]), Double.NaN, "");
	    state.putParameter(param, temp);
	    argindex++;
	}

	Complex retval;
	try {
	    retval = fcn.body.toComplex(state);
	} finally {
	    int index = 0;
	    for (String name : fcn.parameters) {
		state.putParameter(name, oldparams.get(index++));
	    }
	}

	return retval;
    }

    @Override
    public Expression duplicate(CircuitState context) throws EvalException {
	// Arguments are duplicated up front; TABLE and the final user-function branch use these
	// copies, while LIMIT, IF and TERNARY_FCN duplicate the assembled expression afterwards.
	Expression[] subexprs = new Expression[arguments.length];
	for (int i = 0; i < arguments.length; i++) {
	    subexprs[i] = arguments[i].duplicate(context);
	}

	if ("TABLE".equals(functionName)) {

	    if (arguments.length % 2 != 1) {
		throw new EvalException("TABLE function takes an odd number of arguments");
	    }

	    if (arguments.length == 1) {
		throw new EvalException("TABLE function takes at least 3 arguments");
	    }

	    // retval starts as the last y, the value beyond the table; x2 holds the input value
	    // (argument 0), and x1, y1 track the right end of the segment being built.
	    Expression retval = subexprs[subexprs.length - 1];
	    Expression x2 = subexprs[0];
	    Expression x1 = subexprs[subexprs.length - 2];
	    Expression y1 = subexprs[subexprs.length - 1];

	    // build the interpolation from the last segment back to the first
	    for (int i = subexprs.length - 4; i >= -1; i -= 2) {

		Expression current = null;
		if (i == -1) {
		    current  = subexprs[2];
		} else {
                
		    Expression x = subexprs[i];
		    Expression y = subexprs[i + 1];

		    Expression num = new BinaryExpression(BinaryOperator.SUBTRACT, new Parenthesized(x2), new Parenthesized(x));
		    Expression den = new BinaryExpression(BinaryOperator.SUBTRACT, new Parenthesized(x1),  new Parenthesized(x));
		    // ridx = (v - x) / (x1 - x) is the position inside [x, x1]: 0 at the left end, 1 at
		    // the right.
		    Expression ridx = new BinaryExpression(BinaryOperator.DIVIDE, new Parenthesized(num), new Parenthesized(den)).expand(context);

		    Expression temp1 = new BinaryExpression(BinaryOperator.SUBTRACT, new NumberLiteral(1.0), ridx);
		    Expression temp2 = new BinaryExpression(BinaryOperator.MULTIPLY, new Parenthesized(temp1), y);
		    Expression temp3 = new BinaryExpression(BinaryOperator.MULTIPLY, ridx, y1);
		    // current = (1 - ridx) * y + ridx * y1, the same linear blend evaluate computes.
		    current = new BinaryExpression(BinaryOperator.ADD, temp2, temp3);
		    x1 = x;
		    y1 = y;
                
		}

		// For SPICE3F5 the choice is arithmetic: step * current + (1 - step) * previous, where
		// step is the unit step of the segment's right x minus the input.
		if (SimulatorService.instance.engineType == CircuitSolver.EngineType.SPICE3F5) {
		    // select between segments arithmetically with a unit step
		    Expression temp1 = new UnaryExpression(UnaryOperator.UNIT_STEP, new BinaryExpression(BinaryOperator.SUBTRACT, new Parenthesized(subexprs[i + 2]), new Parenthesized(x2)));
		    Expression temp3 = new BinaryExpression(BinaryOperator.MULTIPLY, temp1, new Parenthesized(current));
		    Expression temp2 = new BinaryExpression(BinaryOperator.SUBTRACT, new NumberLiteral(1.0), temp1);
		    Expression temp4 = new BinaryExpression(BinaryOperator.MULTIPLY, new Parenthesized(temp2), new Parenthesized(retval));
		    retval = new BinaryExpression(BinaryOperator.ADD, temp3, temp4);
		} else {
		    // Other engines get a ternary: input < right x ? current : previous.
		    Expression test = new BinaryExpression(BinaryOperator.LESS_THAN, new Parenthesized(x2), new Parenthesized(subexprs[i + 2]));
		    retval = new TernaryExpression(test, current, new Parenthesized(retval));
		}
	    }

	    // Expanding may fold the whole table to a literal when every part is constant; only a
	    // non-literal result is parenthesized.
	    retval = retval.expand(context);
	    if (!(retval instanceof NumberLiteral)) {

		retval = new Parenthesized(retval);
	    }
	    return retval;
	}

	if ("LIMIT".equals(functionName)) {

	    if (arguments.length != 3) {
		throw new EvalException("LIMIT takes 3 arguments");
	    }

	    Expression v = arguments[0];
	    Expression min = arguments[1];
	    Expression max = arguments[2];

	    // MIN and MAX of the bounds take the place of the swap in evaluate, so reversed bounds
	    // still clamp correctly.
	    Expression min2 = new FunctionExpression(FunctionKind.MIN, min, max).reduce();
	    Expression max2 = new FunctionExpression(FunctionKind.MAX, min, max).reduce();
	    Expression test1 = new BinaryExpression(BinaryOperator.GREATER_THAN, new Parenthesized(v), max2);
	    Expression test2 = new BinaryExpression(BinaryOperator.LESS_THAN, new Parenthesized(v), min2);
	    // Inner choice: v < min ? min : v; the upper-bound test wraps it below.
	    Expression temp = new TernaryExpression(test2, min2, new Parenthesized(v));
	    Expression retval = new Parenthesized(temp);
	    // For SPICE3F5 the outer choice becomes (test1 != 0) * max + (1 - (test1 != 0)) * inner,
	    // keeping both sides in the expression; other engines nest a second ternary.
	    if (SimulatorService.instance.engineType == CircuitSolver.EngineType.SPICE3F5) {
		Expression temp3 = new BinaryExpression(BinaryOperator.NOT_EQUAL, new Parenthesized(test1), new NumberLiteral(0.0));
		Expression temp1 = new BinaryExpression(BinaryOperator.MULTIPLY, new Parenthesized(temp3), new Parenthesized(max2));
		Expression temp2 = new BinaryExpression(BinaryOperator.SUBTRACT, new NumberLiteral(1.0), new Parenthesized(temp3));
		Expression temp4 = new BinaryExpression(BinaryOperator.MULTIPLY, new Parenthesized(temp2), new Parenthesized(retval));
		retval = new BinaryExpression(BinaryOperator.ADD, temp1, temp4);
		retval = new Parenthesized(retval).duplicate(context);
	    } else {
		test1 = test1.duplicate(context);
		max2 = max2.duplicate(context);
		retval = retval.duplicate(context);
		retval = new TernaryExpression(test1, max2, retval);
	    }
	    return new Parenthesized(retval);
	}

	if ("IF".equals(functionName)) {

	    if (arguments.length != 3) {
		throw new EvalException("IF takes 3 arguments");
	    }

	    Expression test = arguments[0];

	    test = new Parenthesized(test);
	    Expression retval = arguments[1];
	    retval = new Parenthesized(retval);
	    Expression other = arguments[2];
	    other = new Parenthesized(other);

	    // For SPICE3F5 both branches are weighted by test != 0 and its complement and added, so
	    // both stay in the result; other engines get a ternary that holds the test and the two
	    // branches.
	    if (SimulatorService.instance.engineType == CircuitSolver.EngineType.SPICE3F5) {
		Expression temp3 = new BinaryExpression(BinaryOperator.NOT_EQUAL, new Parenthesized(test), new NumberLiteral(0.0));
		Expression temp1 = new BinaryExpression(BinaryOperator.MULTIPLY, new Parenthesized(temp3), new Parenthesized(retval));
		Expression temp2 = new BinaryExpression(BinaryOperator.SUBTRACT, new NumberLiteral(1.0), new Parenthesized(temp3));
		Expression temp4 = new BinaryExpression(BinaryOperator.MULTIPLY, new Parenthesized(temp2), new Parenthesized(other));
		retval = new BinaryExpression(BinaryOperator.ADD, temp1, temp4);
		retval = new Parenthesized(retval).duplicate(context);
	    } else {
		test = test.duplicate(context);
		retval = retval.duplicate(context);
		other = other.duplicate(context);
		retval = new TernaryExpression(test, retval, other);
	    }
	    return new Parenthesized(retval);
	}

	if ("TERNARY_FCN".equals(functionName)) {

	    if (arguments.length != 3) {
		throw new EvalException("TERNARY_FCN takes 3 arguments");
	    }

	    Expression test = arguments[0];

	    test = new Parenthesized(test);
	    Expression retval = arguments[1];
	    retval = new Parenthesized(retval);
	    Expression other = arguments[2];
	    other = new Parenthesized(other);

	    // Same construction as IF.
	    if (SimulatorService.instance.engineType == CircuitSolver.EngineType.SPICE3F5) {
		Expression temp3 = new BinaryExpression(BinaryOperator.NOT_EQUAL, new Parenthesized(test), new NumberLiteral(0.0));
		Expression temp1 = new BinaryExpression(BinaryOperator.MULTIPLY, new Parenthesized(temp3), new Parenthesized(retval));
		Expression temp2 = new BinaryExpression(BinaryOperator.SUBTRACT, new NumberLiteral(1.0), new Parenthesized(temp3));
		Expression temp4 = new BinaryExpression(BinaryOperator.MULTIPLY, new Parenthesized(temp2), new Parenthesized(other));
		retval = new BinaryExpression(BinaryOperator.ADD, temp1, temp4);
		retval = new Parenthesized(retval).duplicate(context);
	    } else {
		test = test.duplicate(context);
		retval = retval.duplicate(context);
		other = other.duplicate(context);
		retval = new TernaryExpression(test, retval, other);
	    }
	    return new Parenthesized(retval);
	}

	// User functions are inlined by bind on the duplicated arguments; SUM and PRODUCT come back as
	// calls with bound arguments.
	return new FunctionCall(functionName, subexprs).bind(context);
    }

    /**
     * Keeps the given array itself, so a caller passing an array shares it with this node.
     */
    public FunctionCall(String name, Expression ... exprs) {
	functionName = name;
	arguments = exprs;
    }

    @Override
    public String getText() {
	// Produces NAME(arg1, arg2) from each argument's text; an empty argument list gives NAME().
	String retval = functionName + "(";
	for (int i = 0; i < arguments.length; i++) {
	    retval += arguments[i].getText();
	    if (i != arguments.length - 1) {
		retval += ", ";
	    }
	}
	return retval + ")";
    }

    @Override
    public Expression substitute(Map<String, String> replacements) {
	// Replacements reach only the arguments; the function name is kept.
	Expression[] newargs = new Expression[arguments.length];
	for (int i = 0; i < arguments.length; i++) {
	    newargs[i] = arguments[i].substitute(replacements);
	}
	return new FunctionCall(functionName, newargs);
    }

    @Override
    public void collectVariables(Set<Expression> vars) {
	// Only variables inside the arguments are collected, never the function name.
	for (Expression expr : arguments) {
	    expr.collectVariables(vars);
	}
    }

    @Override
    public Expression simplify(CircuitState context) throws EvalException {
	// Simplifies each argument without folding or inlining the call itself.
	Expression[] args = new Expression[arguments.length];
	for (int i = 0; i < arguments.length; i++) {
	    args[i] = arguments[i].simplify(context);
	}
	return new FunctionCall(functionName, args);
    }

    @Override
    public Expression expand(CircuitState ctx) throws EvalException {
	// Bounds must evaluate to whole numbers, since rounding must leave them unchanged (NaN fails
	// too); both bounds are evaluated before the index variable is checked.
	if ("PRODUCT".equals(functionName) && arguments.length == 4) {

	    double low = arguments[2].evaluate(ctx);
	    double high = arguments[3].evaluate(ctx);
	    long min = Math.round(low);
	    long max = Math.round(high);
	    if (min != low) {
		throw new EvalException("The initial value for the product function must be an integer");
	    }
	    if (max != high) {
		throw new EvalException("The final value for the product function must be an integer");
	    }
	    if (!(arguments[1] instanceof VariableExpression)) {
		throw new EvalException("The variable in the product function is incorrectly specified");
	    }

	    VariableExpression var = (VariableExpression) arguments[1];
	    Expression expr = arguments[0];
	    Expression output = new NumberLiteral(1.0);
	    // Unrolls the body once per index value; PRODUCT(k, k, 1, 3) becomes ((1 * (1)) * (2)) *
	    // (3). If low exceeds high the loop is skipped and the empty product 1 is expanded.
	    for (long l = min; l <= max; l++) {
		output = new BinaryExpression(BinaryOperator.MULTIPLY, output, new Parenthesized(expr.substituteVariable(var, new NumberLiteral(l))));
	    }
	    return output.expand(ctx);
	}
	if ("SUM".equals(functionName) && arguments.length == 4) {

	    double low = arguments[2].evaluate(ctx);
	    double high = arguments[3].evaluate(ctx);
	    long min = Math.round(low);
	    long max = Math.round(high);
	    if (min != low) {
		throw new EvalException("The initial value for the sum function must be an integer");
	    }
	    if (max != high) {
		throw new EvalException("The final value for the sum function must be an integer");
	    }
	    if (!(arguments[1] instanceof VariableExpression)) {
		throw new EvalException("The variable in the sum function is incorrectly specified");
	    }

	    VariableExpression var = (VariableExpression) arguments[1];
	    Expression expr = arguments[0];
	    Expression output = new NumberLiteral(0.0);
	    // SUM(k, k, 1, 3) becomes ((0 + (1)) + (2)) + (3); an empty range leaves 0.
	    for (long l = min; l <= max; l++) {
		output = new BinaryExpression(BinaryOperator.ADD, output, new Parenthesized(expr.substituteVariable(var, new NumberLiteral(l))));
	    }
	    return output.expand(ctx);
	}
	Expression[] args = new Expression[arguments.length];
	for (int i = 0; i < arguments.length; i++) {
	    args[i] = arguments[i].expand(ctx);
	}
	FunctionCall temp = new FunctionCall(functionName, args);
	// Folding needs every expanded argument to be a literal; a call with no arguments passes too
	// and is evaluated at once, which for a user function means a lookup in ctx.
	boolean is_const = true;
	for (int i = 0; i < arguments.length; i++) {
	    if (!(args[i] instanceof NumberLiteral)) {
		is_const = false;
		break;
	    }
	}
	if (is_const) {
	    return new NumberLiteral(temp.evaluate(ctx));
	}
	return temp;
    }

    @Override
    public Expression differentiate(Expression iv, CircuitState state) throws EvalException {
	// The derivative is the slope of the segment holding the input, and 0 below the first x and
	// beyond the last x.
	if ("TABLE".equals(functionName)) {

	    if (arguments.length % 2 != 1) {
		throw new EvalException("TABLE function takes an odd number of arguments");
	    }

	    if (arguments.length == 1) {
		throw new EvalException("TABLE function takes at least 3 arguments");
	    }

	    // slope of each segment, selected by the input value
	    Expression retval = new NumberLiteral(0.0);
	    // Built from the last segment back; for TABLE(v, xa, ya, xb, yb) the single pass i = 1
	    // gives v < xb ? (yb - ya) / (xb - xa) : 0, and the outer test then gives v < xa ? 0 :
	    // that.
	    for (int i = arguments.length - 4; i > 0; i -= 2) {

		Expression slope = new BinaryExpression(BinaryOperator.DIVIDE, new Parenthesized(new BinaryExpression(BinaryOperator.SUBTRACT, arguments[i + 3], arguments[i + 1])), new Parenthesized(new BinaryExpression(BinaryOperator.SUBTRACT, arguments[i + 2], arguments[i])));
		Expression condition = new BinaryExpression(BinaryOperator.LESS_THAN, arguments[0], arguments[i + 2]);
		retval = new Parenthesized(new TernaryExpression(condition, slope, retval));
	    }

	    Expression condition = new BinaryExpression(BinaryOperator.LESS_THAN, new Parenthesized(arguments[0]), new Parenthesized(arguments[1]));
	    retval = new Parenthesized(new TernaryExpression(condition, new NumberLiteral(0.0), retval));

	    return retval;
	}

	if ("TERNARY_FCN".equals(functionName) || "IF".equals(functionName)) {
	    if (arguments.length != 3) {
		throw new EvalException("TERNARY_FCN takes 3 arguments");
	    } else {
		// The branch is chosen numerically from the current state, so the result is the derivative
		// of whichever branch is active now.
		double val = arguments[0].evaluate(state);
		Expression selected = (val != 0) ? arguments[1] : arguments[2];
		return selected.differentiate(iv, state);
	    }
	}

	if ("LIMIT".equals(functionName)) {
	    if (arguments.length != 3) {
		throw new EvalException("LIMIT takes 3 arguments");
	    } else {
		double v = arguments[0].evaluate(state);
		double min = arguments[1].evaluate(state);
		double max = arguments[2].evaluate(state);
		if (max < min) {
		    double tmp = min; min = max; max = tmp;
		}
		// Clamped inputs have zero slope; inside the bounds, including exactly at them, the
		// derivative of the input passes through.
		if (v < min) {
		    return new NumberLiteral(0.0);
		}
		if (v > max) {
		    return new NumberLiteral(0.0);
		}
		return arguments[0].differentiate(iv, state);
	    }
	}

	// Other names are inlined by bind and the resulting expression is differentiated.
	return bind(state).differentiate(iv, state);
    }

    @Override
    public Expression applyFunctions(CircuitState ctx, List<CircuitElement> list) {
	// Rebuilds the call from each argument's applyFunctions result; the call itself is neither
	// inlined nor folded here.
	Expression[] args = new Expression[arguments.length];
	for (int i = 0; i < arguments.length; i++) {
	    args[i] = arguments[i].applyFunctions(ctx, list);
	}
	return new FunctionCall(functionName, args);
    }

    @Override
    public Expression substituteVariable(VariableExpression var, Expression replacement) throws EvalException {
	// Each argument is substituted on its own; the function name is kept.
	Expression newObj[] = new Expression[arguments.length];
	for (int i = 0; i < arguments.length; i++) {
	    newObj[i] = arguments[i].substituteVariable(var, replacement);
	}
	return new FunctionCall(functionName, newObj);
    }

    @Override
    public String toString() {
	// Same layout as getText, but built from each argument's toString.
	String retval = functionName + "(";
	for (int i = 0; i < arguments.length; i++) {
	    retval += arguments[i].toString();
	    if (i != arguments.length - 1) {
		retval += ", ";
	    }
	}
	return retval + ")";
    }
}
