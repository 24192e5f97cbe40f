/*
 * Describes a resistor's editable properties: a type choice that maps its text onto a
 * ResistorType, and a resistance quantity defaulting to 10 kΩ. Both descriptors are built once at
 * class load and shared by every resistor. createProperties registers them ahead of the inherited
 * descriptors, and valueProperty reports the resistance as the part's value.
 */
package circuit.element;

import app.circuit.parts.ResistorSymbol.ResistorType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Resistor extends TemperatureParams {
	public StringAttributeValue resistorTypeValue;
	public ResistorType resistorType;
	public Quantity resistanceValue;
	public static ComponentProperty resistanceProp;
	public static ChoiceParam resistorTypeProp;
	
	static {
		resistorTypeProp = new ChoiceParam("Type", "fixed", "resistor type") {
			public StringAttributeValue getValueObject(Part e) {
				return ((Resistor) e).resistorTypeValue;
			}
			public void setValueObject(Part e, StringAttributeValue v) {
				Resistor res = (Resistor) e;
				res.resistorTypeValue = v;
				ResistorType type;
				// Upper-casing with Locale.ENGLISH makes the match independent of letter case and
				// the default locale. Unmatched text is still stored in resistorTypeValue but
				// keeps the previous resistorType.
				switch (v.displayText.toUpperCase(Locale.ENGLISH)) {
				default: type = null; break;
				case "FIXED": type = ResistorType.FIXED; break;
				case "PRESET": type = ResistorType.PRESET; break;
				case "VARIABLE": type = ResistorType.VARIABLE; break;
				}
				if (type != null)
					res.resistorType = type;
			}
			public List<String> getOptions(Part e) {
				return Arrays.asList("fixed", "preset", "variable");
			}
		};
		resistanceProp = new ComponentProperty("Resistance", "Ω", 10000.0) {
			public Quantity getValue(Part e) {
				return ((Resistor) e).resistanceValue;
			}
			public void setValue(Part e, Quantity v) {
				((Resistor) e).resistanceValue = v;
			}
		};
	}

	/**
	 * Writes through the shared descriptor and returns this, so calls can be chained.
	 */
	public Resistor setResistance(double resistance) {
		resistanceProp.setValue(this, new Quantity(resistance, resistanceProp.unit));
		return this;
	}

	public static ComponentProperty getResistanceProp() { return resistanceProp; }
	
	@Override
	public PropertyRegistry createProperties() {
		PropertyRegistry registry = new PropertyRegistry() {{
			register(resistorTypeProp);
			register(resistanceProp);
		}};
		addDescriptors(registry);
		return registry;
	}

	public ElementProperty valueProperty() {
		return resistanceProp;
	}
	
}
