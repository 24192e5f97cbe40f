/*
 * Part with a variable number of inputs, each with its own gain property and value;
 * SummingGainInitializer creates and extends both lists lazily. The static numberOfInputs property
 * holds the input count, and valueProperty exposes the single gain when there is only one input.
 */
package circuit.element;

import java.util.ArrayList;
import java.util.List;

public class SummingGain extends Part {
	public int inputCount;
	public List<ComponentProperty> gains;
	public List<Quantity> gainValues;

	public static IntegerParam numberOfInputs = new IntegerParam("NumberOfInputs", 2, "Number of Inputs") {
		@Override
		public int getValue(Part part) { return ((SummingGain) part).inputCount; }
		@Override
		public void setValue(Part part, int value) {
			// Values outside 1 to 101 are ignored without error, so setting 0 leaves the count
			// unchanged.
			if (value >= 1 && value <= 101) {
				((SummingGain) part).inputCount = value;
			}
		}
	};

	@Override
	public ElementProperty valueProperty() {
		if (inputCount == 1) {
			return gains.get(0);
		} else {
			return valueProperty;
		}
	}

	public double getGainValue(int index) {
		if (index >= gainValues.size()) {
			// Building the registry fills in the missing gains.
			new SummingGainInitializer(this);
		}
		return gainValues.get(index).numericValue;
	}

	@Override
	public Object clone() {
		SummingGain part = (SummingGain) super.clone();
		// The clone gets its own gainValues list, so setting a gain on one copy does not change
		// the other's list.
		part.gainValues = new ArrayList<Quantity>(gainValues);
		return part;
	}

	@Override
	public PropertyRegistry createProperties() {
		return new SummingGainInitializer(this);
	}

	public ComponentProperty getGain(int index) { return gains.get(index); };
}
