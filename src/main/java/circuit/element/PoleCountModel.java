package circuit.element;

/**
 * Manual switch with one to four poles, each a single or double throw depending on the symbol.
 * The pole count is kept in throwCount, which the switch models read.
 */
public class PoleCountModel extends SwitchElement {
	public static IntegerParam polesProperty;

	@Override
	public PropertyRegistry createProperties() {
		return new PropertyRegistry() {
			{
				// The switch properties come first; polesProperty is rebound on every call.
				defineSwitchProperties(this);
				IntegerParam polesProperty = PoleCountModel.polesProperty = new IntegerParam("Poles", 1, "number of poles") {

					@Override
					public int getValue(Part part) {
						return ((SwitchElement) part).throwCount;
					}

					@Override
					public void setValue(Part part, int x) {
						// Out-of-range counts throw NumberFormatException and leave the field
						// unchanged. Keep these limits equal to minValue/maxValue below.
						if (x < 1 || x > 4)
							throw new NumberFormatException();
						((SwitchElement) part).throwCount = x;
					}

					{
						minValue = 1;
						maxValue = 4;
					}
				};
				properties.put(polesProperty.key, polesProperty);
			}
		};
	}
}
