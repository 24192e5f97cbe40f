/*
 * Models a symbol pin whose name, number, unit, side, location and inverted and clock flags are
 * edited through descriptors built in createProperties next to the standard part descriptors.
 * Part's constructor applies the defaults first, so the name, number, orientation and location
 * passed to this constructor replace them. Its displayed value is the pin name with a "~" prefix
 * when inverted.
 */
package circuit.element;

import app.tasks.TextUtil;
import app.util.PaintUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Pin extends Part {
	public static ChoiceParam pinNameProperty;
	public static IntegerParam pinNumberProperty, unitProperty;
	public static OrientationProperty orientationProperty;
	public static LocationProperty locationProperty;
	public static BooleanProperty invertedProperty, clockProperty;

	public BooleanValue inverted, clock;
	public int unit;

	/**
	 * Shows the pin name, prefixed with "~" when this pin is inverted.
	 */
	public ChoiceParam pinValueProperty = new ChoiceParam("Value", "", "value") {
		@Override public StringAttributeValue getValueObject(Part part) {return new StringAttributeValue((Pin.this.inverted.enabled ? "~" : "") + ((Pin) part).pinName.displayText);}
		// Writes are ignored, so this value changes only through the pin name and inverted
		// descriptors.
		@Override public void setValueObject(Part part, StringAttributeValue value) {}
	};

	public StringAttributeValue pinName;
	public int pinNumber;
	public StringAttributeValue orientationName;
	public Side orientation;
	public int location;

	static {
		TextUtil.humanize("CanMeasureCurrent");
		Double zero = 0.0;
		if (zero != null) {
			Double.toString(zero.doubleValue());
		}
		TextUtil.humanize("Resistance");
	}

	public static enum Side {LEFT, TOP, RIGHT, BOTTOM, HIDDEN}

	/**
	 * Makes getValueText return the pin name, for example ~CLK for an inverted CLK pin.
	 */
	@Override public ElementProperty valueProperty() {return pinValueProperty;}

	@Override public PropertyRegistry createProperties() {
		// Every call builds fresh descriptors and overwrites the static fields, so those statics
		// point at the most recently built set.
		return new PropertyRegistry() {{
			Part.addStandardProperties(this);
			pinNameProperty = new ChoiceParam("PinName", "", "Pin Name") {
				@Override public StringAttributeValue getValueObject(Part part) {return ((Pin) part).pinName;}
				// Keeps the raw text but trims, upper-cases and replaces spaces with underscores
				// in the display text, so " reset in" shows as RESET_IN.
				@Override public void setValueObject(Part part, StringAttributeValue pinName) {((Pin) part).pinName = new StringAttributeValue(pinName.text, pinName.displayText.trim().toUpperCase(Locale.ENGLISH).replaceAll(" ", "_"));}
				@Override public List<String> getOptions(Part part) {
					Set<String> set = new HashSet();
					// Options are only the ground names, deduplicated by the set and sorted
					// alphabetically.
					set.addAll(Arrays.asList(NodeNameParam.GROUND_NAMES));
					String[] sorted = set.toArray(new String[0]);
					Arrays.sort(sorted);
					return Arrays.asList(sorted);
				}
			};
			properties.put(pinNameProperty.key, pinNameProperty);
			pinNumberProperty = new IntegerParam("PinNumber", 1, "Pin Number") {
				@Override public int getValue(Part part) {return ((Pin) part).pinNumber;}
				@Override public void setValue(Part part, int number) {((Pin) part).pinNumber = number;}
			};
			// Pin numbers are limited to 1 through 64 and units to 1 through 26.
			pinNumberProperty.minValue = 1;
			pinNumberProperty.maxValue = 64;
			properties.put(pinNumberProperty.key, pinNumberProperty);
			unitProperty = new IntegerParam("Unit", 1, "Unit") {
				@Override public int getValue(Part part) {return ((Pin) part).unit;}
				@Override public void setValue(Part part, int unit) {((Pin) part).unit = unit;}
			};
			unitProperty.minValue = 1;
			unitProperty.maxValue = 26;
			properties.put(unitProperty.key, unitProperty);
			orientationProperty = new OrientationProperty("Orientation", Side.LEFT, "orientation");
			properties.put(orientationProperty.key, orientationProperty);
			locationProperty = new LocationProperty("Location", 1, "location");
			locationProperty.minValue = 1;
			locationProperty.maxValue = 100;
			properties.put(locationProperty.key, locationProperty);
			invertedProperty = new InvertedProperty("IsInverted", false, "is inverted");
			properties.put(invertedProperty.key, invertedProperty);
			clockProperty = new ClockProperty("IsClock", false, "is clock");
			properties.put(clockProperty.key, clockProperty);
		}};
	}

	public Pin(String name, int number, Side orientation, int location) {
		pinName = new StringAttributeValue(name);
		pinNumber = number;
		// The chosen name is lower-cased so it matches the orientation descriptor's option
		// strings.
		String name1 = switch (orientation) {case LEFT -> "LEFT"; case TOP -> "TOP"; case RIGHT -> "RIGHT"; case BOTTOM -> "BOTTOM"; case HIDDEN -> "HIDDEN"; default -> throw new AssertionError();};
		orientationName = new StringAttributeValue(name1.toLowerCase(Locale.ENGLISH));
		this.orientation = orientation;
		this.location = location;
	}

	public static class InvertedProperty extends BooleanProperty {
		@Override public BooleanValue getFlag(Part part) {return ((Pin) part).inverted;}
		@Override public void setFlag(Part part, BooleanValue flag) {((Pin) part).inverted = flag;}
		public InvertedProperty(String name, boolean defaultValue, String description) {
			super(name, defaultValue, "false", "true", description);
		}
	}

	public static class ClockProperty extends BooleanProperty {
		@Override public BooleanValue getFlag(Part part) {return ((Pin) part).clock;}
		@Override public void setFlag(Part part, BooleanValue flag) {((Pin) part).clock = flag;}

		public ClockProperty(String name, boolean defaultValue, String description) {
			super(name, defaultValue, "false", "true", description);
		}
	}

	public static class LocationProperty extends IntegerParam {
		@Override public int getValue(Part part) {return ((Pin) part).location;}
		/**
		 * A location outside 1 through 100 is ignored and the previous location stays.
		 */
		@Override public void setValue(Part part, int location) {if (location >= 1 && location <= 100) ((Pin) part).location = location;}

		public LocationProperty(String name, int defaultValue, String description) {
			super(name, defaultValue, description);
		}
	}

	public static class OrientationProperty extends ChoiceParam {
		@Override public StringAttributeValue getValueObject(Part part) {return ((Pin) part).orientationName;}
		@Override public void setValueObject(Part part, StringAttributeValue orientation) {
			Pin pin = (Pin) part;
			pin.orientationName = orientation;
			// Matching ignores case; unknown text is still stored in orientationName while
			// orientation keeps its previous side.
			Side side = switch (PaintUtil.toUpperCase(orientation.displayText, Locale.ENGLISH)) {
			case "TOP" -> Side.TOP;
			case "LEFT" -> Side.LEFT;
			case "RIGHT" -> Side.RIGHT;
			case "BOTTOM" -> Side.BOTTOM;
			case "HIDDEN" -> Side.HIDDEN;
			default -> null;
			};
			if (side != null) pin.orientation = side;
		}

		public OrientationProperty(String name, Side defaultValue, String description) {
			// The default side LEFT becomes the option text "left".
			super(name, defaultValue.toString().toLowerCase(Locale.ENGLISH), description);
		}
		/**
		 * The options are the five sides in lower case, sorted alphabetically.
		 */
		@Override public List<String> getOptions(Part part) {return Arrays.asList("bottom", "hidden", "left", "right", "top");}
	}

}
