/*
 * Five-pin element that stores the names of its two supply nets and resolves its subcircuit model
 * from the circuit it belongs to. Its registry adds the inherited properties first, then one
 * node-name property per supply net. Each of these normalises the entered display text before
 * storing a new value.
 */
package circuit.element;

import app.automaton.PowerSupplyCircuit;
import app.automaton.SubcircuitModel;

import java.util.Locale;

public class SupplyNetParams extends FivePinElement {

	public StringAttributeValue vccNet;
	public StringAttributeValue veeNet;


	/**
	 * A null circuit gives null, a PowerSupplyCircuit gives its state, and any other circuit is
	 * cast straight to SubcircuitModel.
	 */
	@Override public SubcircuitModel getSubcircuit() {
		if (circuit == null) {
			return null;
		} else if (circuit instanceof PowerSupplyCircuit) {
			return ((PowerSupplyCircuit)circuit).state;
		} else {
			return (SubcircuitModel)circuit;
		}
	}


	// ----------------------------------------------------------------
	// PROPERTY REGISTRATION


	@Override public PropertyRegistry createProperties() {
		return new PropertyRegistry() {{
			SupplyNetParams.this.defineProperties(this);
			ElementProperty vcc = new NodeNameParam("Vcc", "VCC", "VCC net name") {
				@Override public StringAttributeValue getValueObject(Part part) { return ((SupplyNetParams)part).vccNet; }
				// Keeps the raw text but builds a fresh value, so an entry of ' vcc ' is displayed
				// as VCC.
				@Override public void setValueObject(Part part, StringAttributeValue value) {
					((SupplyNetParams)part).vccNet = new StringAttributeValue(value.text, value.displayText.trim().toUpperCase(Locale.ENGLISH)); // Trimmed and capitalized.
				}
			};
			properties.put(vcc.key, vcc);
			ElementProperty vee = new NodeNameParam("Vee", "VEE", "VEE net name") {
				@Override public StringAttributeValue getValueObject(Part part) { return ((SupplyNetParams)part).veeNet; }
				@Override public void setValueObject(Part part, StringAttributeValue value) {
					((SupplyNetParams)part).veeNet = new StringAttributeValue(value.text, value.displayText.trim().toUpperCase(Locale.ENGLISH)); // Trimmed and capitalized.
				}
			};
			properties.put(vee.key, vee);
		}};
	}
}
