/*
 * Text attribute value holding the raw text, the display text and the expression parsed from the
 * text. The two-argument constructor parses with ChoiceParam.parseValue. A parse failure becomes a
 * StringSyntaxError that keeps the message and the text, and a string-literal result replaces the
 * given display text with its content. The one-argument constructor skips parsing and wraps the
 * text as a literal. Equality and hashing use the text and display text only, not the parsed
 * expression.
 */
package circuit.element;

import app.expr.Expression2;
import app.expr.ParseException;
import app.expr.StringLiteral;
import app.expr.StringSyntaxError;

import java.util.Objects;

public class StringAttributeValue
    extends Placeholder {

  public String text;
  public String displayText;
  public Expression2 parsedValue;

  public StringAttributeValue(
      String text,
      String displayText) {
    super();

    try {
      parsedValue = ChoiceParam.parseValue(text);
    } catch (ParseException e) {
      // A parse failure never escapes the constructor; it is kept as the parsed value instead.
      parsedValue = new StringSyntaxError(e.getMessage(), text);
    }
    this.text = text;
    // If the text parses to a literal whose content is "abc", displayText becomes "abc" whatever
    // the argument was; any other parse keeps the caller's display text.
    this.displayText =
        (parsedValue instanceof StringLiteral)
            ? ((StringLiteral) parsedValue).value
            : displayText;
  }

  @Override
  public String toString() {
    return "StringAttributeValue(" + text + ", " + displayText + ")";
  }

  public StringAttributeValue(String text) {
    super();

    this.text = text;
    this.parsedValue = new StringLiteral(text);
    this.displayText = text;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Comparing exact classes means an instance of a subclass never equals a StringAttributeValue.
    if (obj == null || StringAttributeValue.class != obj.getClass()) {
      return false;
    }
    StringAttributeValue that = (StringAttributeValue) obj;
    return Objects.equals(text, that.text) && Objects.equals(displayText, that.displayText);
  }

  @Override
  public int hashCode() {
    return Objects.hash(text, displayText);
  }
}
