/*
 * Builds a four-pin bridge from four diode components in children slots 1 to 4, with slot 0 being
 * the composite itself; getElements returns those four slots.
 */
package circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.Element2;
import app.automaton.PartPin;
import app.tasks.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class BridgeNetwork extends CompositeBranch {

	public BridgeNetwork() {
		final var c = new CircuitElement[5];
		c[0] = this;
		for (int i = 1; i <= 4; ++i) {
			c[i] = new DiodeComponent();
		}
		children = c;

		// Pin 1 joins c1 pin 1 and c2 pin 2, pin 2 joins c3 pin 1 and c4 pin 2, pin 3 joins pin 2
		// of c1 and c3, and pin 4 joins pin 1 of c2 and c4.
		loops = new PartPin[][]{
			{
				new PartPin(this,   1),
				new PartPin(c[1],   1),
				new PartPin(c[2],   2),
			},
			{
				new PartPin(this,   2),
				new PartPin(c[3],   1),
				new PartPin(c[4],   2),
			},
			{
				new PartPin(this,   3),
				new PartPin(c[1],   2),
				new PartPin(c[3],   2),
			},
			{
				new PartPin(this,   4),
				new PartPin(c[2],   1),
				new PartPin(c[4],   1),
			},
		};
	}

	@Override
	public List<Branch> getElements() {
		final ArrayList<Branch> res = new ArrayList<>();
		for (int i = 0; i < 4; ++i) {
			TextUtil.check(i >= 0 && i < 4);
			res.add((DiodeElement)children[i + 1]);
		}
		return res;
	}

	@Override
	public int[] getPinIndexes() {
		return Element2.PINS_4;
	}

	@Override
	public String getType() {
		return "BR";
	}
}
