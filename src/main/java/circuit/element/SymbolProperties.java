package circuit.element;

/**
 * Pushbutton switch. Besides the switch settings it keeps the size and text size of its front
 * panel button, and whether the button is being pressed.
 */
public class SymbolProperties extends SwitchElement {
	public static IntegerParam widthProperty;
	public static IntegerParam heightProperty;
	public static IntegerParam textSizeProperty;
	/**
	 * Each button gets its own BooleanValue, which is false (released) by default.
	 */
	public BooleanValue clicked = new BooleanValue(false, new StringAttributeValue("false"));
	public int widthValue, heightValue;
	public int textSizeValue;

	@Override
	public PropertyRegistry createProperties() {
		return new PropertyRegistry() {
			{
				// The switch properties come first. The three size descriptors are rebuilt on
				// every call, and their statics point to the latest ones.
				defineSwitchProperties(this);
				// The button defaults to 30 by 20, the same rules as the lamp: 10 to 1000.
				IntegerParam widthProperty = SymbolProperties.widthProperty = new IntegerParam("Width", 30, "width") {

					@Override
					public int getValue(Part part) {
						return ((SymbolProperties) part).widthValue;
					}

					@Override
					public void setValue(Part part, int x) {
						if (x < 10 || x > 1000)
							throw new NumberFormatException();
						((SymbolProperties) part).widthValue = x;
					}

					{
						minValue = 10;
						maxValue = 1000;
					}
				};
				properties.put(widthProperty.key, widthProperty);

				IntegerParam heightProperty = SymbolProperties.heightProperty = new IntegerParam("Height", 20, "height") {

					@Override
					public int getValue(Part part) {
						return ((SymbolProperties) part).heightValue;
					}

					@Override
					public void setValue(Part part, int x) {
						if (x < 10 || x > 1000)
							throw new NumberFormatException();
						((SymbolProperties) part).heightValue = x;
					}

					{
						minValue = 10;
						maxValue = 1000;
					}
				};
				properties.put(heightProperty.key, heightProperty);

				// The legend is drawn at four times this size, 1 to 100 as for text labels.
				IntegerParam textSizeProperty = SymbolProperties.textSizeProperty = new IntegerParam("TextSize", 3, "text size") {

					@Override
					public int getValue(Part part) {
						return ((SymbolProperties) part).textSizeValue;
					}

					@Override
					public void setValue(Part part, int x) {
						if (x < 1 || x > 100)
							throw new NumberFormatException();
						((SymbolProperties) part).textSizeValue = x;
					}

					{
						minValue = 1;
						maxValue = 100;
					}
				};
				properties.put(textSizeProperty.key, textSizeProperty);
			}
		};
	}
}
