/*
 * Base for properties whose value is a StringAttributeValue that pairs stored text with display
 * text. apply wraps incoming text and passes it to the subclass's setValueObject, which owns the
 * field. parseValue turns text into an expression: plain text becomes a literal, and braces mark a
 * quoted literal or a variable reference. getOptions supplies choices and is empty unless a
 * subclass overrides it.
 */
package circuit.element;

import app.expr.Expression2;
import app.expr.ParseException;
import app.expr.StringLiteral;
import app.expr.VariableRef;
import app.util.PreconditionUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ChoiceParam extends ElementProperty {
	public abstract StringAttributeValue getValueObject(Part part);

	public abstract void setValueObject(Part part, StringAttributeValue value);

	/**
	 * Throws AssertionError when no value has been set. readDisplayText has no such check and fails
	 * with NullPointerException instead.
	 */
	@Override
	public final String readText(Part part) {
		if (getValueObject(part) == null) {
			throw new AssertionError();
		}
		// Calls getValueObject twice, so the subclass getter is expected to return the same object
		// both times.
		return getValueObject(part).text;
	}

	@Override
	public final String readDisplayText(Part part) {
		return getValueObject(part).text;
	}

	@Override
	public final void apply(Part part, String text) {
		PreconditionUtils.checkArgument(text != null);

		// an expression in braces keeps the previous display text
		String displayText;
		if (text.trim().startsWith("{")) {
			StringAttributeValue v = getValueObject(part);
			// If no value was set before, the display text becomes null; for example, the first
			// apply of "{x}" stores text "{x}" with a null display text.
			displayText = (v == null) ? null : v.displayText;
		} else {
			displayText = text;
		}
		
		setValueObject(part, new StringAttributeValue(text, displayText));
	}

	public void assignValue(Part part, StringAttributeValue value) {
		setValueObject(part, value);
	}

	public ChoiceParam(String label, String key, String category) {
		super(label, key, category);
	}

	public ChoiceParam(String label, String defaultText, String key, String category) {
		super(label, defaultText, key, category);
	}

	/**
	 * Traces: "  red " gives StringLiteral("red"); "{speed}" gives VariableRef("speed"); "{\"a
	 * b\"}" gives StringLiteral("a b"); "{speed" throws "} expected"; "{\"}" has inner text of
	 * length 1 and throws "\" expected".
	 */
	public static Expression2 parseValue(String s) throws ParseException {
		s = s.trim();
		if (!s.startsWith("{")) {
			return new StringLiteral(s);
		}
		if (!s.endsWith("}")) {
			throw new ParseException("} expected");
		}
		String name = s.substring(1, s.length() - 1);
		if (name.startsWith("\"")) {
			if (name.length() < 2 || !name.endsWith("\"")) {
				throw new ParseException("\" expected");
			}
			return new StringLiteral(name.substring(1, name.length() - 1));
		} else {
			return new VariableRef(name);
		}
	}

	/**
	 * Returns a new empty list on each call, so callers may modify it without affecting the
	 * property.
	 */
	public List<String> getOptions(Part part) {
		return new ArrayList<String>();
	}
}
