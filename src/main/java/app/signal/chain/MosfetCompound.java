/*
 * Wraps a MOSFET chain in series resistors on the gate and drain, plus one on the source when the
 * part enables its substrate pin. createBranches builds the children and nets. loadParameters
 * rebuilds them from the part and passes the part on to the inner chain. The current and
 * admittance queries read the resistors and derive any pin without its own resistor by current
 * balance. The hasSeriesResistor flag, set in loadParameters, decides both the layout and which
 * branch answers for pins 2 and 4.
 */
package app.signal.chain;

import app.automaton.CircuitElement;
import app.automaton.Component;
import app.automaton.CompositeElement;
import app.automaton.PartPin;
import app.circuit.element2.Resistor;
import app.matrix.Complex;
import app.util.PaintUtil;
import circuit.element.ModelCard;
import circuit.element.Mosfet;
import circuit.element.MosfetModel;
import circuit.element.Part;
import circuit.element.Quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/*
	MosfetCompound simulation model implement a compound element composed
	of inner MosfetBase instance.
 */
public class MosfetCompound extends CompositeElement implements Component
{
	public MosfetBase mosModel;

	public Resistor gateBranch;
	public Resistor drainBranch;
	public Resistor sourceBranch;

	public boolean nmos;

	/**
	 * Copied from the part's substrate pin setting in loadParameters. It is false at construction,
	 * so a new compound starts in the three-pin layout.
	 */
	public boolean hasSeriesResistor;

	/*
		build model components.
	 */
	@Override
	public void loadParameters()
	{
		// hasSeriesResistor must be set before createBranches runs, because the flag picks the
		// layout. The rebuild replaces all resistors and the chain, so the resistor edits below
		// act on the new ones.
		final Mosfet v = (Mosfet) this.node.clone();
		this.hasSeriesResistor = v.substratePinValue.enabled;
		this.createBranches();

		// Works on a clone of the model card that is assigned to the cloned part. The gate and
		// drain resistors are set to zero, and RS and RD are zeroed on that card.
		final ModelCard w = v.model = (MosfetModel) v.model.clone();

		final circuit.element.Resistor gatePart = (circuit.element.Resistor) this.gateBranch.getProperties().clone();
		gatePart.setResistance(0.0);
		this.gateBranch.setProperties(gatePart);
		final Map<String, Quantity> parameters = w.parameters;
		final circuit.element.Resistor drainPart = (circuit.element.Resistor) this.drainBranch.getProperties().clone();
		drainPart.setResistance(0.0);
		this.drainBranch.setProperties(drainPart);

		parameters.put("RS", new Quantity(0.0, "\u03a9"));
		MosfetModel.sourceResistanceProperty.setValue(v, new Quantity(0.0, MosfetModel.sourceResistanceProperty.unit));
		parameters.put("RD", new Quantity(0.0, "\u03a9"));
		MosfetModel.drainResistanceProperty.setValue(v, new Quantity(0.0, MosfetModel.drainResistanceProperty.unit));

		// mosModel receives a fresh clone of this.node.
		this.mosModel.setProperties((Part) this.node.clone());
	}

	/*
		instantiates submodel components.
	 */
	public final void createBranches()
	{
		this.gateBranch = new Resistor(PaintUtil.quantityOf(0));
		this.drainBranch = new Resistor(PaintUtil.quantityOf(0));
		// nmos true gives a ReversedChain; false gives a ForwardChain.
		this.mosModel = !this.nmos ? new ForwardChain() : new ReversedChain();

		final ArrayList<CircuitElement> t = new ArrayList<>();
		final ArrayList<PartPin[]> r = new ArrayList<>();

		t.addAll(Arrays.asList(this, this.mosModel, this.gateBranch, this.drainBranch));

		r.addAll(Arrays.asList(
				new PartPin[] { new PartPin(this, 3), new PartPin(this.drainBranch, 1) },
				new PartPin[] { new PartPin(this.drainBranch, 2), new PartPin(this.mosModel, 3) },
				new PartPin[] { new PartPin(this, 1), new PartPin(this.gateBranch, 1) },
				new PartPin[] { new PartPin(this.gateBranch, 2), new PartPin(this.mosModel, 1) }
		));

		// With series resistance, outer pin 2 reaches chain pin 2 through sourceBranch and outer
		// pin 4 joins chain pin 4. Otherwise pin 2 connects directly, sourceBranch is null, and no
		// net is made for pin 4.
		if (this.hasSeriesResistor)
		{
			t.add(this.sourceBranch = new Resistor(PaintUtil.quantityOf(0)));

			r.add(new PartPin[] { new PartPin(this, 2), new PartPin(this.sourceBranch, 1) });
			r.add(new PartPin[] { new PartPin(this.sourceBranch, 2), new PartPin(this.mosModel, 2) });
			r.add(new PartPin[] { new PartPin(this, 4), new PartPin(this.mosModel, 4) });
		} else
		{
			this.sourceBranch = null;
			r.add(new PartPin[] { new PartPin(this, 2), new PartPin(this.mosModel, 2) });
		}

		this.children = t.toArray(new CircuitElement[0]);
		this.loops = r.toArray(new PartPin[0][]);
	}

	/*
		returns copy of this instance.
	 */
	@Override
	public Object clone()
	{
		// Each field is re-pointed by identity to the copy's child at the same index. A null
		// sourceBranch never matches a child, so that field is not reassigned.
		final MosfetCompound src = (MosfetCompound) super.clone();

		for (int i = 0; i < this.children.length; i++)
		{
			if (this.children[i] == this.sourceBranch)
			{
				src.sourceBranch = (Resistor) src.children[i];
			}

			if (this.children[i] == this.gateBranch)
			{
				src.gateBranch = (Resistor) src.children[i];
			}

			if (this.children[i] == this.drainBranch)
			{
				src.drainBranch = (Resistor) src.children[i];
			}

			if (this.children[i] == this.mosModel)
			{
				src.mosModel = (MosfetBase) src.children[i];
			}
		}

		return src;
	}

	/*
		constructor for MosfetCompound instances.
	 */
	public MosfetCompound(final boolean nchannel)
	{
		// nmos is set first because createBranches uses it to choose the chain.
		this.nmos = nchannel;
		this.createBranches();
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

			case 2:
				// With a source resistor, pin 2 reads that resistor's current directly. Otherwise
				// it is the negated sum of gate and drain, so 2 mA and 3 mA give -5 mA.
				if (this.hasSeriesResistor)
				{
					return this.sourceBranch.getBranchCurrent();
				}

				final double nm = this.drainBranch.getBranchCurrent();
				return -(this.gateBranch.getBranchCurrent() + nm);

			case 3:
				return this.drainBranch.getBranchCurrent();

			case 4:
			{
				// Pin 4 balances all three resistor currents and reads sourceBranch, so it needs
				// the series-resistor layout, where sourceBranch is not null.
				double eval = this.sourceBranch.getBranchCurrent();
				eval += this.drainBranch.getBranchCurrent();
				eval += this.gateBranch.getBranchCurrent();
				return -eval;
			}
			default:
				throw new AssertionError();
		}
	}

	/*
		returns current into the terminal.
	 */
	@Override
	public Complex getComplexValueAt(final int idx)
	{
		final Complex chgel = Complex.ZERO;

		switch (idx)
		{
			case 1:
				return this.gateBranch.getAdmittance();

			case 2:
				// Makes the same choice as getSignedValue: the source admittance when that
				// resistor exists, otherwise the negated sum.
				if (this.hasSeriesResistor)
				{
					return this.sourceBranch.getAdmittance();
				}

				return chgel.subtract(this.drainBranch.getAdmittance().add(this.gateBranch.getAdmittance()));

			case 3:
				return this.drainBranch.getAdmittance();

			case 4:
			{
				return chgel.subtract(this.sourceBranch.getAdmittance().add(this.drainBranch.getAdmittance().add(this.gateBranch.getAdmittance())));
			}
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
		// Follows the inner chain, which reports four indexes when it has a bulk pin.
		return this.mosModel.getPinIndexes();
	}

	/*
		returns type identifier.
	 */
	@Override
	public String getType()
	{
		return "M";
	}
}
