/*
 * Tests the NGSPICE-dialect expression parser and its evaluation against a CircuitState:
 * parameters, user and built-in functions, unit suffixes, operator precedence, scope lookup and
 * error reporting. Parameters are put in netlist.params and updateNetlist runs before anything is
 * evaluated. Functions are Lambdas keyed by upper-case name, while the expressions call them in
 * lower case.
 */
package app.expr;

import app.circuit.editor.CircuitState;
import circuit.element.Quantity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class PartValueTest {
    /**
     * Builds a new parser for each call, so no parser state is shared between tests.
     */
    static Expression parse(String text) throws ParseException {
        return new ExpressionParser(ExpressionParser.Dialect.NGSPICE).parse(text);
    }

    /** Job: a part value with a .param, a unit suffix and a function evaluates in a circuit. */
    @Test
    public void partValueEvaluatesInACircuit() throws Exception {
        CircuitState circuit = new CircuitState();
        // What ".param RLOAD=2k" and ".func half(x) {x/2}" give the circuit's deck.
        circuit.netlist.params.put("RLOAD", parse("2k"));
        circuit.updateNetlist();
        circuit.functions.put("HALF", new Lambda(parse("x/2"), "X"));
        // RLOAD is 2000, so half gives 1000; 10u*1meg is 1e-5 * 1e6 = 10; the total is 1010.
        assertEquals(1000.0 + 1e-5 * 1e6, parse("half(rload) + 10u*1meg").evaluate(circuit), 1e-9);
    }

    static double value(String text, CircuitState circuit) throws Exception {
        return parse(text).evaluate(circuit);
    }

    /** A .param may use other parameters, whatever their order in the deck. */
    @Test
    public void paramsMayUseOtherParams() throws Exception {
        CircuitState circuit = new CircuitState();
        // W is entered before the names it uses: Z = 1000, Y = 2000, X = 4000, so W = 7000.
        circuit.netlist.params.put("W", parse("{x+y+z}"));
        circuit.netlist.params.put("X", parse("{y*2}"));
        circuit.netlist.params.put("Y", parse("{z*2}"));
        circuit.netlist.params.put("Z", parse("1k"));
        circuit.updateNetlist();
        assertEquals(7000, value("w", circuit), 0);
    }

    @Test
    public void unitSuffixesScaleByTheirFirstLetter() throws Exception {
        CircuitState circuit = new CircuitState();
        // Suffixes are case-insensitive, so "M" is milli (1e-3) and only "meg" is 1e6. Letters
        // after a known suffix, as in "kohm", are ignored, and "V" scales by nothing.
        assertEquals(1e-3, value("1M", circuit), 1e-15);
        assertEquals(1e6, value("1meg", circuit), 1e-6);
        assertEquals(1e4, value("10kohm", circuit), 1e-9);
        assertEquals(2.2e-6, value("2.2u", circuit), 1e-18);
        assertEquals(4.7e-12, value("4.7P", circuit), 1e-24);
        assertEquals(5, value("5V", circuit), 0);
        assertEquals(-1e3, value("-1k", circuit), 0);
    }

    @Test
    public void operatorsBindByPrecedence() throws Exception {
        CircuitState circuit = new CircuitState();
        assertEquals(7, value("1+2*3", circuit), 0);
        assertEquals(3, value("10-4-3", circuit), 0);
        // 2**3**2 giving 64 means ** groups left, (2**3)**2. -2**2 giving 4 means unary minus
        // binds tighter than **.
        assertEquals(64, value("2**3**2", circuit), 0);
        assertEquals(4, value("-2**2", circuit), 0);
        assertEquals(3, value("7%4", circuit), 0);
        assertEquals(1, value("1+1 == 2", circuit), 0);
        // The nested ternary groups to the right: 1 > 2 is false, so 2 > 1 ? 20 : 30 gives 20.
        assertEquals(20, value("1 > 2 ? 10 : 2 > 1 ? 20 : 30", circuit), 0);
        assertEquals(9, value("(1+2)*{1+2}", circuit), 0);
    }

    @Test
    public void parametersResolveThroughTheScopeChain() throws Exception {
        CircuitState top = new CircuitState();
        CircuitState definition = new CircuitState();
        CircuitState instance = new CircuitState();
        instance.parentState = top;
        instance.subcircuitState = definition;
        top.putParameter("A", new Quantity(1, ""));
        top.putParameter("B", new Quantity(2, ""));
        definition.putParameter("B", new Quantity(20, ""));
        instance.putParameter("C", new Quantity(300, ""));
        // A = 1 comes from top, and C = 300 from the instance. The definition's B = 20 shadows
        // top's B = 2, giving 1 + 20 + 300 = 321.
        assertEquals(321, value("a+b+c", instance), 0);
    }

    @Test
    public void userFunctionBindsItsArgumentsAndRestoresTheCallersValues() throws Exception {
        CircuitState circuit = new CircuitState();
        circuit.putParameter("X", new Quantity(5, ""));
        circuit.functions.put("TWICE", new Lambda(parse("x*2"), "X"));
        // During the call X is bound to 3, giving 6; afterwards x reads the caller's 5 again, so
        // the sum is 11.
        assertEquals(6 + 5, value("twice(3) + x", circuit), 0);
    }

    /** A call whose function body fails (a name not defined yet) leaves the caller's values as they were. */
    @Test
    public void failedUserFunctionRestoresTheCallersValues() throws Exception {
        CircuitState circuit = new CircuitState();
        circuit.putParameter("X", new Quantity(5, ""));
        circuit.functions.put("SCALED", new Lambda(parse("x*later"), "X"));
        // The body fails on the undefined name "later" while X is bound to 3; the next line shows
        // X is back to 5.
        assertThrows(EvalException.class, () -> value("scaled(3)", circuit));
        assertEquals(5, value("x", circuit), 0);
    }

    /**
     * A user function inlined into the expression (as the external engines' netlists get it)
     * computes what its call does, also when an argument names one of its parameters.
     */
    @Test
    public void inlinedUserFunctionTakesEachArgumentAsGiven() throws Exception {
        CircuitState circuit = new CircuitState();
        circuit.putParameter("B", new Quantity(10, ""));
        circuit.functions.put("DIFF", new Lambda(parse("a-b"), "A", "B"));
        // The call binds a to the caller's b (10) and b to 1, giving 9. An inlining that put b in
        // for a and then 1 for b would give 1 - 1 = 0.
        assertEquals(9, value("diff(b, 1)", circuit), 0);
        assertEquals(9, parse("diff(b, 1)").bind(circuit).evaluate(circuit), 0);
    }

    @Test
    public void builtInFunctions() throws Exception {
        CircuitState circuit = new CircuitState();
        // The table interpolates linearly: 2.5 lies between (2,20) and (4,40), giving 25. An input
        // past the last point, such as 9, holds the last y value, 40.
        assertEquals(25, value("table(2.5, 1,10, 2,20, 4,40)", circuit), 1e-12);
        assertEquals(40, value("table(9, 1,10, 4,40)", circuit), 0);
        // limit(5, 3, 1) gives 3 although the bounds come high first. if(0, nothing, 2) succeeds,
        // so the branch not taken is never evaluated, though "nothing" throws elsewhere.
        assertEquals(3, value("limit(5, 3, 1)", circuit), 0);
        assertEquals(2, value("if(0, nothing, 2)", circuit), 0);
        assertEquals(3, value("sqrt(9)", circuit), 1e-12);
        assertEquals(4, value("max(3, 4)", circuit), 0);
    }

    @Test
    public void badValuesAreReported() throws Exception {
        CircuitState circuit = new CircuitState();
        circuit.functions.put("TWICE", new Lambda(parse("x*2"), "X"));
        // Evaluation errors: an unknown name, an unknown function, a wrong argument count and a
        // table with no pairs. The parse errors below are two adjacent values, an unclosed
        // bracket, a ternary without ':' and a lone operator.
        assertThrows(EvalException.class, () -> value("nothing + 1", circuit));
        assertThrows(EvalException.class, () -> value("nothing(1)", circuit));
        assertThrows(EvalException.class, () -> value("twice(1, 2)", circuit));
        assertThrows(EvalException.class, () -> value("table(1, 2)", circuit));
        assertThrows(ParseException.class, () -> parse("1 2"));
        assertThrows(ParseException.class, () -> parse("(1"));
        assertThrows(ParseException.class, () -> parse("1 ? 2"));
        assertThrows(ParseException.class, () -> parse("*"));
    }
}
