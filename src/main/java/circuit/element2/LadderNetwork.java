/*
 * Builds ten Stage elements, each with a 1e9 resistor across it; children 1 to 10 are the stages
 * and 11 to 20 are their resistors.
 */
package circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.Element2;
import app.automaton.PartPin;
import app.circuit.element2.Resistor;
import app.tasks.TextUtil;
import app.util.PaintUtil;

import java.util.ArrayList;
import java.util.List;

public class LadderNetwork extends Composite {

    public LadderNetwork() {
        final var c = new CircuitElement[21];
        c[0] = this;
		for (int i = 1; i <= 10; ++i) {
			c[i] = new Stage();
        	c[i + 10] = new Resistor(PaintUtil.createResistor(1e9));
		}
        children = c;

		final var pins = new PartPin[20][];
		for (int i = 0; i < 10; ++i) {
			int k = i + 1;
			pins[i * 2] = new PartPin[]{
				new PartPin(this, k),
				new PartPin(c[k], 1),
				new PartPin(c[k + 10], 1),
			};
			// Stage k's pin 2 goes to outer pin 21 minus k, so stage 1 ends at pin 20 and stage 10
			// at pin 11.
			pins[i * 2 + 1] = new PartPin[]{
				new PartPin(this, 20 - i),
				new PartPin(c[k], 2),
				new PartPin(c[k + 10], 2),
			};
		}
        loops = pins;
    }

    /**
     * The zero-based index is checked to 0..9 and shifted by one past the composite in slot 0.
     */
    public Stage getElement(int index) {
		TextUtil.check(index >= 0 && index < 10);
		return (Stage)children[index + 1];
	}

    @Override
    public List<Branch> getElements() {
		final var res = new ArrayList<Branch>();
		for (int i = 0; i < 10; ++i)
			res.add(getElement(i));
		return res;
	}

    @Override
    public int[] getPinIndexes() {
		return Element2.PINS_20;
	}
}
