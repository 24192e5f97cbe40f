package circuit.element;

import app.automaton.CircuitSolver.EngineType;
import app.circuit.editor.CircuitState;
import app.expr.ComplexConstant;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.ExpressionParser;
import app.expr.GroupedExpression;
import app.expr.NumberLiteral;
import app.expr.NumericSyntaxError;
import app.expr.ParseException;
import app.matrix.Complex;
import app.tasks.TextUtil;
import app.util.PaintUtil;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Locale;

/**
 * A value with a unit, held as a parsed expression.
 **/
public class Quantity extends Placeholder {
	public Expression parsedValue; // value of this quantity as an expression
	public String text; // text of the expression
	public String displayText; // text to display
	public String unit; // unit of measurement
	public double numericValue; // numeric value, if the expression reduces to a number


	/**
	 * Parses value as an expression.  If reducible to a single number, then that number is called the numericValue.
	 * @param value text from which to parse SPICE expression
	 * @param newNumericValue numeric value used when the expression does not reduce to a number
	 * @param unit unit of this quantity
	 **/
	public Quantity(String value, double newNumericValue, String unit) {

		// Input is upper-cased first, so "inf" and "Infinity" reach the literals below, and the
		// stored text is upper case.
		value = value.toUpperCase(Locale.ENGLISH);
		if ("".equals(value)) {
			parsedValue = new NumberLiteral("", Double.NaN);
		} else if ("INFINITY".equals(value)) {
			parsedValue = new NumberLiteral("INFINITY", Double.POSITIVE_INFINITY);
		} else if ("INF".equals(value)) {
			parsedValue = new NumberLiteral("INF", Double.POSITIVE_INFINITY);
		} else {
			try {
				parsedValue = new ExpressionParser(ExpressionParser.Dialect.NGSPICE).parse(value);
			} catch (ParseException ex) {
				// A parse failure does not throw. The error object becomes the expression and
				// keeps the offending text.
				parsedValue = new NumericSyntaxError(ex.getMessage(), value);
			}
		}
		text = parsedValue.getText();

		// The caller's fallback numeric value is replaced only when the expression reduces to a
		// number. Plain literals get SI formatting to 4 digits; other expressions show their own
		// text plus the unit.
		Expression valueReduced = parsedValue.reduce();
		if (valueReduced instanceof NumberLiteral) {
			newNumericValue = ((NumberLiteral)valueReduced).value;
			if (parsedValue instanceof NumberLiteral) {
				displayText = TextUtil.formatSi(newNumericValue, 4, unit);
			} else {
				displayText = (parsedValue.toString() + " " + unit).trim();
			}
		} else {
			displayText = (parsedValue.toString() + " " + unit).trim();
		}
		numericValue = newNumericValue;

		this.unit = unit;
	}


	/**
	 * Builds the literal directly, without the parser.
	 */
	public Quantity(double value, String unit) {
		text = TextUtil.formatSpice(value, 4);
		displayText = TextUtil.formatSi(value, 4, unit);
		parsedValue = new NumberLiteral(text, value);
		numericValue = value;
		this.unit = unit;
	}


	/**
	 * A complex value has no single real number, so numericValue is NaN.
	 */
	public Quantity(Complex value, String unit) {
		text = value.toString();
		displayText = value.toString();
		parsedValue = new ComplexConstant(value);
		numericValue = Double.NaN;
		this.unit = unit;
	}


	public Quantity(String newText, String newDisplayText, Expression newParsedValue, double newNumericValue, String unit) {
		text        = newText;
		displayText = newDisplayText;
		parsedValue = newParsedValue;
		numericValue= newNumericValue;
		this.unit   = unit;
	}


	public Expression getParsedValue() { return parsedValue; }


	public String getText() { return text; }


	/**
	 * Non-literal expressions return their numeric value rather than their text. Literals and
	 * empty text return the text.
	 */
	public String getDisplayText() {
		if (!"".equals(text) && !(parsedValue instanceof NumberLiteral)) {
			return Double.toString(numericValue);
		} else {
			return text;
		}
	}


	/**
	 * Renders this quantity in SPICE syntax.
	 * @return component value expression
	 **/
	public String format(CircuitState circuit) {

		// Literals pass through unchanged. Under SPICE3F5, any other expression is written as its
		// numeric value.
		if (parsedValue instanceof NumberLiteral) {
			return text;
		} else if (SimulatorService.instance.engineType == EngineType.SPICE3F5) {
			return Double.toString(numericValue);
		}

		String formattedExpr;
		try {
			formattedExpr = parsedValue.duplicate(circuit).expand(circuit).getText();
		} catch (final EvalException ex) {
			// Report the error on the service's handler thread.
			SimulatorService.instance.handler.post(new Runnable() {
				@Override
				public void run() {
					SimulatorService.showError(ex.getMessage());
				}
			});
			formattedExpr = text;
		}

		// Wrap expressions that are not already grouped in braces.
		if (!(parsedValue instanceof GroupedExpression)) {
			formattedExpr = PaintUtil.join("{", formattedExpr, "}");
		}
		return formattedExpr;
	}


	/**
	 * Reduces the expression in this quantity to a double, or NaN if it is not a number.
	 **/
	public double asDouble() {
		// The expression is reduced again on every call. Non-numeric results give NaN.
		Expression reduced = parsedValue.reduce();
		if (reduced instanceof NumberLiteral) {
			return ((NumberLiteral)reduced).value;
		}
		return Double.NaN;
	}


	@Override
	public String toString() { return parsedValue.toString(); }
}
