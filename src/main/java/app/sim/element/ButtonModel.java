/*
 * Wraps a NetworkModel as a sixteen-pin part. Outer pins 1 to 8 join the network model's measured
 * inputs, and each is tied to a shared ground loop through its own 1e9-ohm resistor. Outer pins 9
 * to 16 pass straight to the network model's pins of the same number. Before a run and on each
 * event it sets one flag per input, true when that pin's net holds more than three pin references,
 * and the network model uploads null for any unflagged channel.
 */
package app.sim.element;

import app.util.PaintUtil;
import circuit.element.IpAddressComponent;
import app.circuit.element2.Resistor;
import app.automaton.CircuitElement;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.automaton.EventElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SimulationError;

public class ButtonModel extends CompositeElement implements EventElement {
	/**
	 * Outer pins scanned by setRange and onEvent; entry i decides flag i, e.g. pin 1 gives flag 0.
	 */
	public static final int SWITCH_PINS[] = { 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * Built with the part and listed in children, so clone has to point the copy's field at the
	 * copy's own child.
	 */
	public NetworkModel networkModel = new NetworkModel();

	public ButtonModel() {
		Node gnd = new Node("0");
		Resistor r1 = new Resistor(PaintUtil.createResistor(1.0E9));
		Resistor r2 = new Resistor(PaintUtil.createResistor(1.0E9));
		Resistor r3 = new Resistor(PaintUtil.createResistor(1.0E9));
		Resistor r4 = new Resistor(PaintUtil.createResistor(1.0E9));
		Resistor r5 = new Resistor(PaintUtil.createResistor(1.0E9));
		Resistor r6 = new Resistor(PaintUtil.createResistor(1.0E9));
		Resistor r7 = new Resistor(PaintUtil.createResistor(1.0E9));
		Resistor r8 = new Resistor(PaintUtil.createResistor(1.0E9));
		
		children = new CircuitElement[] {
				this,
				networkModel,
				gnd,
				r1,
				r2,
				r3,
				r4,
				r5,
				r6,
				r7,
				r8
		};
		
		// Loops one to eight join outer pin i, network pin i and resistor i; the ninth joins
		// network pins 17 to 25, ground and the far end of every resistor; the last eight pair
		// outer pins 16 down to 9 with the same network pins.
		loops = new PartPin[][] {
				{ new PartPin(this, 1), new PartPin(networkModel, 1), new PartPin(r1, 1) },
				{ new PartPin(this, 2), new PartPin(networkModel, 2), new PartPin(r2, 1) },
				{ new PartPin(this, 3), new PartPin(networkModel, 3), new PartPin(r3, 1) },
				{ new PartPin(this, 4), new PartPin(networkModel, 4), new PartPin(r4, 1) },
				{ new PartPin(this, 5), new PartPin(networkModel, 5), new PartPin(r5, 1) },
				{ new PartPin(this, 6), new PartPin(networkModel, 6), new PartPin(r6, 1) },
				{ new PartPin(this, 7), new PartPin(networkModel, 7), new PartPin(r7, 1) },
				{ new PartPin(this, 8), new PartPin(networkModel, 8), new PartPin(r8, 1) },
				{ new PartPin(networkModel, 25), new PartPin(gnd, 1), new PartPin(networkModel, 17), new PartPin(networkModel, 18), new PartPin(networkModel, 19), new PartPin(networkModel, 20), new PartPin(networkModel, 21), new PartPin(networkModel, 22), new PartPin(networkModel, 23), new PartPin(networkModel, 24), new PartPin(r1, 2), new PartPin(r2, 2), new PartPin(r3, 2), new PartPin(r4, 2), new PartPin(r5, 2), new PartPin(r6, 2), new PartPin(r7, 2), new PartPin(r8, 2) },
				{ new PartPin(this, 16), new PartPin(networkModel, 16) },
				{ new PartPin(this, 15), new PartPin(networkModel, 15) },
				{ new PartPin(this, 14), new PartPin(networkModel, 14) },
				{ new PartPin(this, 13), new PartPin(networkModel, 13) },
				{ new PartPin(this, 12), new PartPin(networkModel, 12) },
				{ new PartPin(this, 11), new PartPin(networkModel, 11) },
				{ new PartPin(this, 10), new PartPin(networkModel, 10) },
				{ new PartPin(this, 9), new PartPin(networkModel, 9) },
		};
	}

	@Override public String getType() { return "J"; }

	@Override
	public void setRange(double stepSize, double time) {
		boolean switches[] = new boolean[8];
		// The service's first pass comes before the solver has made the nets.
		for (int i = 0; i < switches.length; i++)
			switches[i] = getPinSignal(SWITCH_PINS[i]) != null && getPinSignal(SWITCH_PINS[i]).pinRefs.size() > 3;
		boolean flags[] = new boolean[8];
		for (int i = 0; i < 8; i++)
			flags[i] = switches[i];
		// The flags are filled in a local array and then assigned in one step, so the volatile
		// field never holds a half-filled set.
		networkModel.validFlags = flags;
	}

	/**
	 * Repeats the setRange scan each step so the flags follow wiring changes.
	 */
	@Override public void onEvent() {
		boolean switches[] = new boolean[8];
		for (int i = 0; i < switches.length; i++)
			switches[i] = getPinSignal(SWITCH_PINS[i]).pinRefs.size() > 3;
		boolean flags[] = new boolean[8];
		for (int i = 0; i < 8; i++)
			flags[i] = switches[i];
		networkModel.validFlags = flags;
	}

	@Override public int[] getPinIndexes() { return Element2.PINS_16; }

	@Override
	public Object clone() {
		ButtonModel elm = (ButtonModel) super.clone();
		
		// Finds networkModel's index in this part's children and takes the element at the same
		// index in the copy's array.
		for (int i = 0; i < children.length; i++) {
			if (children[i] == networkModel)
				elm.networkModel = (NetworkModel) elm.children[i];
		}

		return elm;
	}

	/**
	 * Starts the exchange with the host; start is not passed on to the parts inside.
	 */
	@Override
	public void start(boolean local) throws SimulationError {
		networkModel.start(local);
	}

	@Override
	public void loadParameters() {
		IpAddressComponent value = (IpAddressComponent) this.node;
		networkModel.host = value.ipAddressValue.displayText;
	}
}
