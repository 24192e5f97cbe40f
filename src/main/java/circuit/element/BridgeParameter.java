/*
 * A numeric model property whose value is read from and written to the auxiliaryValueM field of
 * the card MosfetModel.modelOf returns for the part, not a field of the part itself.
 */
package circuit.element;

public final class BridgeParameter extends DoubleDefaultProperty
{
	@Override
	public Quantity getValue(Part e)
	{
		return MosfetModel.modelOf(e).auxiliaryValueM;
	}

	@Override
	public void setValue(Part e, Quantity value)
	{
		MosfetModel.modelOf(e).auxiliaryValueM = value;
	}

	public BridgeParameter(String key, String units, double defaultValue, String description)
	{
		super(key, units, defaultValue, description);
	}
}
