/*
 * Named net element. All instances share one static registry holding the standard properties, a
 * Type choice (open or closed) and a NetName. Setting Type stores the raw value and maps its
 * display text to netState. Setting NetName normalises the text before storing it, and
 * valueProperty exposes the net-name adapter.
 */
package circuit.element;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NetElement extends Part {
	public enum NetState {
		OPEN,
		CLOSED
	}

	public static ChoiceParam netTypeProperty;
	public static NodeNameParam netNameProperty;

	/**
	 * Built once when the class loads, so every NetElement returns this same registry and the two
	 * static adapter fields are set before any instance exists.
	 */
	public static PropertyRegistry netProperties = new PropertyRegistry() {
		{
			addStandardProperties(this);
			register(netTypeProperty = new ChoiceParam("Type", "open", "net name type") {
				@Override
				public StringAttributeValue getValueObject(Part element) {
					return ((NetElement) element).netType;
				}
				
				@Override
				public void setValueObject(Part element, StringAttributeValue x) {
					((NetElement) element).netType = x;

					NetState s;
					// Display text is upper-cased and trimmed before matching, so " Closed " maps
					// to CLOSED; unknown text updates netType but keeps the previous netState.
					switch (x.displayText.toUpperCase(Locale.ENGLISH).trim()) {
						case "OPEN":
							s = NetState.OPEN;
							break;
						case "CLOSED":
							s = NetState.CLOSED;
							break;
						default:
							s = null;
							break;
					}
					if (s != null) {
						((NetElement) element).netState = s;
					}
				}
				
				@Override
				public List<String> getOptions(Part element) {
					return Arrays.asList("closed", "open");
				}
			});
			register(netNameProperty = new NodeNameParam("NetName", "LABEL", "net name") {
				@Override
				public StringAttributeValue getValueObject(Part element) {
					return ((NetElement) element).netName;
				}
				
				// Both parts are upper-cased, and the display part is also trimmed with inner
				// spaces turned into underscores; for example, " vcc rail" is stored with display
				// "VCC_RAIL".
				@Override
				public void setValueObject(Part element, StringAttributeValue x) {
					((NetElement) element).netName = new StringAttributeValue(
							x.text.toUpperCase(Locale.ENGLISH),
							x.displayText.trim().toUpperCase(Locale.ENGLISH).replaceAll(" ", "_"));
				}
			});
		}
	};
	
	/**
	 * Returns the shared static registry rather than a new one for each instance.
	 */
	public PropertyRegistry createProperties() {
		return netProperties;
	}
	
	public ElementProperty valueProperty() {
		return netNameProperty;
	}
	
	public StringAttributeValue netType;
	public NetState netState;
	public StringAttributeValue netName;

	
}
