/*
 * Wraps a JFET device in two external series resistors, so the device itself is loaded with zero
 * RS and RD. Outer pin 1 reaches device pin 1 through gateBranch, outer pin 3 reaches device pin 3
 * through drainBranch, and outer pin 2 connects directly to device pin 2. loadParameters moves the
 * model's resistance values onto the two resistors. The terminal current and admittance queries
 * read those resistors and derive pin 2 by balance.
 */
package app.signal.chain;

import app.automaton.CircuitElement;
import app.automaton.Component;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.automaton.PartPin;
import app.circuit.element2.Resistor;
import app.matrix.Complex;
import app.util.PaintUtil;
import circuit.element.MosfetModel2;
import circuit.element.MosfetParams;
import circuit.element.Quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/*
	The compound component constructs equivalent elements for representing
	JFET transistors with external series resistors.
 */
public class JfetCompound extends CompositeElement implements Component
{
	public JfetBase jfetDevice;
	public Resistor gateBranch;
	public Resistor drainBranch;
	public boolean njfType;

	/*
		configures part model internal to compound circuits.
	 */
	@Override
	public void loadParameters()
	{
		// Works on a clone of the part and a clone of its model card, then hands that part clone
		// to the inner device.
		final MosfetModel2 tmp1 = (MosfetModel2) this.node.clone();
		MosfetParams params = (MosfetParams) tmp1.model;
		params = (MosfetParams) params.clone();
		tmp1.model = params;

		// gateBranch takes the model's rd value and drainBranch takes its rs value. Each
		// resistor's properties are cloned before they are edited.
		final circuit.element.Resistor gatePart = (circuit.element.Resistor) this.gateBranch.getProperties().clone();
		gatePart.setResistance(params.rdValue.numericValue);
		this.gateBranch.setProperties(gatePart);
		final Map<String, Quantity> parameters = params.parameters;
		final circuit.element.Resistor drainPart = (circuit.element.Resistor) this.drainBranch.getProperties().clone();
		drainPart.setResistance(params.rsValue.numericValue);
		this.drainBranch.setProperties(drainPart);

		// the series resistances are modelled externally, so the inner device gets none
		parameters.put("RS", new Quantity(0.0, "\u03a9"));
		MosfetParams.rs.setValue(tmp1, new Quantity(0.0, MosfetParams.rs.unit));
		parameters.put("RD", new Quantity(0.0, "\u03a9"));
		MosfetParams.rd.setValue(tmp1, new Quantity(0.0, MosfetParams.rd.unit));

		// The device gets the clone whose RS and RD were zeroed above, so the resistance appears
		// only in the outer resistors.
		this.jfetDevice.setProperties(tmp1);
	}

	/*
		returns copy of compound circuit component.
	 */
	@Override
	public Object clone()
	{
		// Each field is re-pointed by finding the original child by identity and taking the copy's
		// child at the same index.
		final JfetCompound jfetClone = (JfetCompound) super.clone();

		for (int i = 0; i < this.children.length; i++)
		{
			if (this.children[i] == this.gateBranch)
			{
				jfetClone.gateBranch = (Resistor) jfetClone.children[i];
			}

			if (this.children[i] == this.drainBranch)
			{
				jfetClone.drainBranch = (Resistor) jfetClone.children[i];
			}

			if (this.children[i] == this.jfetDevice)
			{
				jfetClone.jfetDevice = (JfetBase) jfetClone.children[i];
			}
		}

		return jfetClone;
	}

	/*
		constructor for JFET compound.
	 */
	public JfetCompound(final boolean njf)
	{
		this.njfType = njf;

		this.gateBranch = new Resistor(PaintUtil.quantityOf(0));
		this.drainBranch = new Resistor(PaintUtil.quantityOf(0));

		// A false flag builds a BaseChain, whose threshold JfetBase negates and whose SPICE type
		// is PJF.
		if (this.njfType)
		{
			this.jfetDevice = new NjfModel();
		} else
		{
			this.jfetDevice = new BaseChain();
		}

		final ArrayList<CircuitElement> t = new ArrayList<>();
		final ArrayList<PartPin[]> r = new ArrayList<>();

		// The compound lists itself as the first child.
		t.addAll(Arrays.asList(this, this.jfetDevice, this.gateBranch, this.drainBranch));

		// Each row is one net of joined pins; outer pin 2 has no resistor in its net.
		r.addAll(Arrays.asList(
				new PartPin[] { new PartPin(this, 3), new PartPin(this.drainBranch, 1) },
				new PartPin[] { new PartPin(this.jfetDevice, 3), new PartPin(this.drainBranch, 2) },
				new PartPin[] { new PartPin(this, 1), new PartPin(this.gateBranch, 1) },
				new PartPin[] { new PartPin(this.jfetDevice, 1), new PartPin(this.gateBranch, 2) },
				new PartPin[] { new PartPin(this, 2), new PartPin(this.jfetDevice, 2) }
		));

		children = t.toArray(new CircuitElement[0]);
		loops = r.toArray(new PartPin[0][]);
	}

	/*
		returns voltage to the terminal.
	 */
	@Override
	public double getSignedValue(final int idx)
	{
		switch (idx)
		{
			case 1:
				return this.gateBranch.getBranchCurrent();

			// Pin 2 has no resistor of its own, so its current is the negated sum of the other
			// two. For example, 1 mA at the gate and 4 mA at the drain give -5 mA.
			case 2:
			{
				double a = this.drainBranch.getBranchCurrent();
				a += this.gateBranch.getBranchCurrent();
				return -a;
			}
			case 3:
				return this.drainBranch.getBranchCurrent();

			default:
				throw new AssertionError();
		}
	}

	/*
		returns current occurring into the terminal.
	 */
	@Override
	public Complex getComplexValueAt(final int idx)
	{
		// Starting from Complex.ZERO makes case 2 the negation of the summed admittances.
		final Complex curnma = Complex.ZERO;

		switch (idx)
		{
			case 1:
				return this.gateBranch.getAdmittance();

			// This is the same balancing rule as getSignedValue, so the three admittances sum
			// to zero.
			case 2:
			{
				return curnma.subtract(this.drainBranch.getAdmittance().add(this.gateBranch.getAdmittance()));
			}
			case 3:
				return this.drainBranch.getAdmittance();

			default:
				throw new AssertionError();
		}
	}

	/*
		returns pin indexes for calculation loop structure.
	 */
	@Override
	public int[] getPinIndexes()
	{
		return Element2.PINS_3;
	}

	/*
		returns type identifier.
	 */
	@Override
	public String getType()
	{
		return "J";
	}
}
