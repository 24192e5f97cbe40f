/*
 * Builds the registry for a SummingGain and, as a side effect, grows the part's gain lists to
 * match inputCount. A new part gets empty lists and two inputs. Each missing index gets a property
 * named Gain1, Gain2 and so on, and each missing value starts at 1 V / V.
 */
package circuit.element;

import app.tasks.TextUtil;

import java.util.ArrayList;

public class SummingGainInitializer extends PropertyRegistry {
	private final SummingGain summingGain;
	public SummingGainInitializer(SummingGain part) {
		super();
		summingGain = part;
		Part.addStandardProperties(this);
		IntegerParam numberOfInputs = SummingGain.numberOfInputs;
		numberOfInputs.minValue = 1;
		numberOfInputs.maxValue = 101;
		properties.put(numberOfInputs.key, numberOfInputs);
		if (part.gains == null) {
			part.gains = new ArrayList<ComponentProperty>();
			part.gainValues = new ArrayList<Quantity>();
			part.inputCount = 2;
		}
		for (int index = part.gains.size(); index < part.inputCount; ++index) {
			final int gainIndex = index;
			ComponentProperty gain = new ComponentProperty(("Gain" + (index + 1)).intern(), "", Double.valueOf(1.0)) {
				@Override
				public Quantity getValue(Part part) {
					return ((SummingGain) part).gainValues.get(gainIndex);
				}
				@Override
				public void setValue(Part part, Quantity value) {
					((SummingGain) part).gainValues.set(gainIndex, value);
				}
			};
			summingGain.gains.add(gain);
		}
		// A null slot is added first because the setter calls set at its index, which needs the
		// slot to exist.
		for (int index = summingGain.gainValues.size(); index < part.inputCount; ++index) {
			summingGain.gainValues.add(null);
			summingGain.gains.get(index).setValue(summingGain, new Quantity(1, "V / V"));
		}
		// Only the first inputCount gains are registered; extra entries left from a larger earlier
		// count stay in the lists.
		for (int index = 0; index < part.inputCount; ++index) {
			register(summingGain.gains.get(index));
		}
	}
}
