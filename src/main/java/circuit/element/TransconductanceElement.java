/*
 * A valued component whose one value is a transconductance in A/V, default "1", stored in value3.
 * Its registry is built once, when the class initializes, and every createProperties call returns
 * that same instance, so all elements share one set of property objects.
 */
package circuit.element;

public class TransconductanceElement extends ValuedComponent
{
    @Override
    public ComponentProperty getValueProp() { return transconductanceProperty; }

    @Override
    public PropertyRegistry createProperties()
    {
        return settings;
    }

    public static ComponentProperty transconductanceProperty;

    public static PropertyRegistry settings = new PropertyRegistry()
    {
        {
            // Standard properties come first, then the transconductance entry that getValueProp
            // returns.
            addStandardProperties(this);

            transconductanceProperty = new ComponentProperty("Transconductance", "A/V", "1")
            {
                @Override
                public Quantity getValue(Part f) { return ((TransconductanceElement)f).value3; }

                @Override
                public void setValue(Part f, Quantity val) { ((TransconductanceElement)f).value3 = val; }
            };
            register(transconductanceProperty);
        }
    };
}
