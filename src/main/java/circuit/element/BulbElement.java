/*
 * Describes a bulb element whose editable properties are voltage rating, cold and hot resistance,
 * warm-up and cool-down times, legend, width, height and a free-form Value. Value is a static
 * adapter built when the class loads. The others are built inside createProperties, each stored in
 * a static field and in the registry under its key. valueProperty returns the Value adapter, so it
 * is usable even before any registry has been created.
 */
package circuit.element;

public class BulbElement extends ActiveElementBase {
	public Quantity voltageRating;
	public Quantity coldResistance;
	public Quantity hotResistance;
	public Quantity warmupTime;
	public Quantity cooldownTime;
	public StringAttributeValue legend;
	public int width, height;
	public StringAttributeValue value;

	public static ComponentProperty voltageRatingProperty;
	public static ComponentProperty coldResistanceProperty;
	public static ComponentProperty hotResistanceProperty;
	public static ComponentProperty warmupTimeProperty;
	public static ComponentProperty cooldownTimeProperty;
	public static ChoiceParam legendProperty;
	public static IntegerParam widthProperty;
	public static IntegerParam heightProperty;
	/**
	 * Built when the class loads, unlike the other adapters, so it is never null when
	 * valueProperty or register uses it.
	 */
	public static ChoiceParam valueProperty = new ChoiceParam("Value", "", "value") {
		@Override
		public StringAttributeValue getValueObject(Part element) {
			return ((BulbElement) element).value;
		}

		@Override
		public void setValueObject(Part element, StringAttributeValue x) {
			((BulbElement) element).value = x;
		}
	};

	/**
	 * Builds a new registry on each call and re-points the static adapter fields at the new
	 * instances; the nested initializer blocks run in order, so addDescriptors goes first and
	 * height goes last.
	 */
	public PropertyRegistry createProperties() {
		return new PropertyRegistry() {
			{
				{
					addDescriptors(this);
					// register is used only for Value, while every other adapter is added with
					// properties.put on its key.
					register(valueProperty);
					ComponentProperty voltageRatingProperty = BulbElement.voltageRatingProperty = new ComponentProperty("VoltageRating", "V", "120") {

						@Override
						public Quantity getValue(Part element) {
							return ((BulbElement) element).voltageRating;
						}

						@Override
						public void setValue(Part element, Quantity x) {
							((BulbElement) element).voltageRating = x;
						}
					};
					properties.put(voltageRatingProperty.key, voltageRatingProperty);

					// Cold resistance, warm-up time and cool-down time take numeric defaults,
					// while the other quantities take defaults as text.
					ComponentProperty coldResistanceProperty = BulbElement.coldResistanceProperty = new ComponentProperty("ColdResistance", "Ω", Double.valueOf(21.599999999999998)) {

						@Override
						public Quantity getValue(Part element) {
							return ((BulbElement) element).coldResistance;
						}

						@Override
						public void setValue(Part element, Quantity x) {
							((BulbElement) element).coldResistance = x;
						}
					};
					properties.put(coldResistanceProperty.key, coldResistanceProperty);

					ComponentProperty hotResistanceProperty = BulbElement.hotResistanceProperty = new ComponentProperty("HotResistance", "Ω", "144") {

						@Override
						public Quantity getValue(Part element) {
							return ((BulbElement) element).hotResistance;
						}

						@Override
						public void setValue(Part element, Quantity x) {
							((BulbElement) element).hotResistance = x;
						}
					};
					properties.put(hotResistanceProperty.key, hotResistanceProperty);

					ComponentProperty warmupTimeProperty = BulbElement.warmupTimeProperty = new ComponentProperty("WarmupTime", "s", Double.valueOf(0.025)) {

						@Override
						public Quantity getValue(Part element) {
							return ((BulbElement) element).warmupTime;
						}

						@Override
						public void setValue(Part element, Quantity x) {
							((BulbElement) element).warmupTime = x;
						}
					};
					properties.put(warmupTimeProperty.key, warmupTimeProperty);

					ComponentProperty cooldownTimeProperty = BulbElement.cooldownTimeProperty = new ComponentProperty("CooldownTime", "s", Double.valueOf(0.025)) {

						@Override
						public Quantity getValue(Part element) {
							return ((BulbElement) element).cooldownTime;
						}

						@Override
						public void setValue(Part element, Quantity x) {
							((BulbElement) element).cooldownTime = x;
						}
					};
					properties.put(cooldownTimeProperty.key, cooldownTimeProperty);

					ChoiceParam legendProperty = BulbElement.legendProperty = new ChoiceParam("Legend", "", "legend") {

						@Override
						public StringAttributeValue getValueObject(Part element) {
							return ((BulbElement) element).legend;
						}

						@Override
						public void setValueObject(Part element, StringAttributeValue x) {
							((BulbElement) element).legend = x;
						}
					};
					properties.put(legendProperty.key, legendProperty);

					IntegerParam widthProperty = BulbElement.widthProperty = new IntegerParam("Width", 60, "width") {

						@Override
						public int getValue(Part element) {
							return ((BulbElement) element).width;
						}

						@Override
						public void setValue(Part element, int x) {
							// Dimensions outside 10..1000 throw NumberFormatException and leave
							// the field unchanged; for example, 5 is rejected and 10 is accepted.
							if (x < 10 || x > 1000)
								throw new NumberFormatException();
							((BulbElement) element).width = x;
						}

						{
							// The editor bounds are set in the adapter's own initializer block so
							// that they match the setter's check.
							minValue = 10;
							maxValue = 1000;
						}
					};
					properties.put(widthProperty.key, widthProperty);

					IntegerParam heightProperty = BulbElement.heightProperty = new IntegerParam("Height", 60, "height") {

						@Override
						public int getValue(Part element) {
							return ((BulbElement) element).height;
						}

						@Override
						public void setValue(Part element, int x) {
							if (x < 10 || x > 1000)
								throw new NumberFormatException();
							((BulbElement) element).height = x;
						}

						{
							minValue = 10;
							maxValue = 1000;
						}
					};
					properties.put(heightProperty.key, heightProperty);

				};
			}
		};
	}

	/**
	 * Returns the class-level Value adapter, which exists from class load.
	 */
	public ElementProperty valueProperty() {
		return valueProperty;
	}
	
}
