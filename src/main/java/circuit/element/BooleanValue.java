/*
 * Holds an enabled flag with its attribute value; usesModelFile is true only when the parsed value
 * is a StringLiteral, so value must be non-null.
 */
package circuit.element;

import app.expr.StringLiteral;

public class BooleanValue
{
	public boolean enabled;
	public StringAttributeValue value;

	public BooleanValue(boolean enableFlag, StringAttributeValue value)
	{
		enabled = enableFlag;
		this.value = value;
	}

	public boolean usesModelFile() { return value.parsedValue instanceof StringLiteral; }
}
