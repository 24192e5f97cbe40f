/*
 * Diode element whose registry adds a Type choice, then the inherited descriptors, then the diode
 * model parameters from DiodeModel2. Setting Type stores the raw value and maps its display text
 * to a DiodeType kept in diodeKind.
 */
package circuit.element;

import app.circuit.parts.Diode.DiodeType;
import app.util.PaintUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DiodeElement extends DiodeModel implements Switchable {
	public static ChoiceParam typeProperty;
	public StringAttributeValue typeValue;
	public DiodeType diodeKind;
	
	/**
	 * Always returns true.
	 */
	public boolean isEnabled() {
		return true;
	}
	
	public PropertyRegistry createProperties() {
		return new PropertyRegistry() {{
						// Type is put into the map before addDescriptors and defineProperties run,
						// and the static typeProperty is replaced on every createProperties call.
						ChoiceParam typeProperty = DiodeElement.typeProperty = new ChoiceParam("Type", "standard", "diode type") {
				@Override
				public StringAttributeValue getValueObject(Part model) {
					return ((DiodeElement) model).typeValue;
				}
				
				@Override
				public void setValueObject(Part model, StringAttributeValue value) {
					((DiodeElement) model).typeValue = value;

					DiodeType type;
					// Upper-cased display text is matched against the four names; any other text,
					// such as "led", keeps typeValue updated but leaves diodeKind unchanged.
					switch (PaintUtil.toUpperCase(value.displayText, Locale.ENGLISH)) {
						case "STANDARD":
							type = DiodeType.STANDARD;
							break;
						case "SCHOTTKY":
							type = DiodeType.SCHOTTKY;
							break;
						case "ZENER":
							type = DiodeType.ZENER;
							break;
						case "VARACTOR":
							type = DiodeType.VARACTOR;
							break;
						default:
							type = null;
							break;
					}
					if (type != null) {
						((DiodeElement) model).diodeKind = type;
					}
				}
				
				@Override
				public List<String> getOptions(Part circuitSymbol) {
					return Arrays.asList("standard", "schottky", "varactor", "zener");
				}
			};properties.put(typeProperty.key, typeProperty);
			
			addDescriptors(this);
			DiodeModel2.defineProperties(this);
        }};
	}
}
