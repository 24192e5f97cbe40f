/*
 * Builds a JFET out of inner circuit elements: two series resistors, two junction diodes, a
 * nonlinear channel, and the controlled source, voltage source and switch the channel is wired to.
 * Subclasses create the channel and the wiring. This base copies the part's model values into
 * those elements through loadParameters and the setters, and it writes the SPICE instance and
 * model lines. The channel's nominalStep holds the device area, and both series-resistance setters
 * divide by it, so the channel must exist before either setter runs.
 */
package app.signal.chain;

import app.automaton.Element2;
import app.automaton.VoltageSource;
import app.circuit.element2.Resistor;
import app.circuit.element2.Switch;
import app.sim.controlled.VoltageControlledCurrentSource;
import app.sim.controlled.VoltageControlledSourceBase;
import app.util.PaintUtil;
import circuit.element.MosfetModel2;
import circuit.element.MosfetParams;
import circuit.element.Quantity;
import circuit.element2.DiodeComponent;

/*
	basal signal chain representing a junction field effect transistor.
 */
public abstract class JfetBase extends SemiconductorBase
{
	/**
	 * Both series resistors start at 0.1. Their later values are a model resistance divided by the
	 * channel's nominalStep.
	 */
	public Resistor gateDrive;
	public Resistor drainDrive;

	public DiodeComponent sourceBranch;
	public DiodeComponent drainBranch;

	/**
	 * The channel is not created here; a subclass constructor assigns it. clone rewires the copy's
	 * channel to the copied stateStore, circuitContext and solverState elements.
	 */
	public NonlinearElement channel;
	public VoltageControlledSourceBase chargeModel;
	public VoltageSource diodeModel;
	public Switch noiseSource;

	/*
		loads model parameters to circuit elements.
	 */
	@Override
	public void loadParameters()
	{
		final MosfetModel2 v = (MosfetModel2) this.node;
		final MosfetParams params = (MosfetParams) v.model;

		final double m = v.areaValue.numericValue;
		// r2 and r3 scale each resistor's getValue2 by the nominalStep that is still in place.
		// They are read before nominalStep becomes the new area, so the set calls below divide
		// them by the new area instead.
		final double r2 = gateDrive.getValue2() * channel.nominalStep;
		final double r3 = drainDrive.getValue2() * channel.nominalStep;

		this.sourceBranch.model.setArea(m);
		this.drainBranch.model.setArea(m);
		// From here on, nominalStep holds the area m, so every later resistance setter divides by
		// m.
		channel.nominalStep = m;
		channel.timeStep2 = 1;
		setGateVoltage(r2);
		setDrainVoltage(r3);

		final double vt = params.vgs.numericValue;
		double f = vt;
		// BaseChain instances get the threshold negated, so vgs = -2 gives a channel threshold of
		// 2; other subclasses keep the sign. setPolarizedValue applies the same rule.
		if (this instanceof BaseChain)
		{
			f = -f;
		}
		channel.setThreshold(f);
		final double lv = params.vds.numericValue;
		channel.scale = lv * 2;
		channel.idealFactor = params.vbs.numericValue;

		// The final gate and drain resistances are the model rs and rd divided by the area m, and
		// they replace the rescaled values set above.
		setGateVoltage(params.rsValue.numericValue);
		setDrainVoltage(params.rdValue.numericValue);

		final double lvd = params.idValue.numericValue;
		// Each diode's scaled junction value is the model value times that diode's own offsetB.
		// updateTemperatureParams runs after each change so the derived values follow.
		this.sourceBranch.model.junctionAreaScaled = lvd * this.sourceBranch.model.offsetB;
		this.sourceBranch.model.updateTemperatureParams();
		final double xyc = params.gmValue.numericValue;
		this.drainBranch.model.junctionAreaScaled = xyc * this.drainBranch.model.offsetB;
		this.drainBranch.model.updateTemperatureParams();
		// Both diodes share the part's temperature Quantity object, while getTemperature and
		// hasTemperature read only the source diode.
		final Quantity lvd2 = v.tempValue;
		this.sourceBranch.model.temperatureParameter = lvd2;
		this.sourceBranch.model.updateTemperatureParams();
		this.drainBranch.model.temperatureParameter = lvd2;
		this.drainBranch.model.updateTemperatureParams();
	}

	public JfetBase()
	{
		// channel stays null until the subclass constructor sets it, so the resistance setters
		// cannot be called from here.
		this.gateDrive = new Resistor(PaintUtil.quantityOf(0.1));
		this.drainDrive = new Resistor(PaintUtil.quantityOf(0.1));

		this.sourceBranch = new DiodeComponent();
		this.sourceBranch.model.offsetA = 0;
		this.sourceBranch.model.updateTemperatureParams();

		this.drainBranch = new DiodeComponent();
		this.drainBranch.model.offsetA = 0;
		this.drainBranch.model.updateTemperatureParams();

		this.chargeModel = new VoltageControlledCurrentSource();
		this.diodeModel = new VoltageSource(false);
		this.noiseSource = new Switch();

		this.chargeModel.setControlValue(0);
	}

	/*
		access temperature property.
	 */
	@Override
	public Quantity getTemperature()
	{
		return this.sourceBranch.model.temperatureParameter;
	}

	/*
		configure drop for DC bias calculation.
	 */
	@Override
	public void setDrainVoltage(final double d)
	{
		// The resistance is d divided by the area held in nominalStep; for example, RD = 10 with
		// area 2 gives 5. A zero step yields an infinite or NaN value under double division.
		this.drainDrive.setResistance(d / this.channel.nominalStep);
	}

	/*
		assigns the ideality factor of the channel.
	 */
	@Override
	public void setOutputParam(final double value)
	{
		this.channel.idealFactor = value;
	}

	/*
		assigns voltage drop for DC bias.
	 */
	@Override
	public void setGateVoltage(final double value)
	{
		// Uses the same per-area scaling as setDrainVoltage, applied to gateDrive; for example, RS
		// = 4 with area 2 gives 2.
		this.gateDrive.setResistance(value / this.channel.nominalStep);
	}

	/*
		assigns temperature parameters of JFET diodes.
	 */
	@Override
	public void setTemperature(final Quantity temp)
	{
		// The same Quantity goes to both diodes, and each diode is refreshed right after so its
		// derived values match.
		this.sourceBranch.model.temperatureParameter = temp;
		this.sourceBranch.model.updateTemperatureParams();
		this.drainBranch.model.temperatureParameter = temp;
		this.drainBranch.model.updateTemperatureParams();
	}

	/*
		clones terminal connection and model parameters to target instance.
	 */
	@Override
	public Object clone()
	{
		// The loops assume the copy's children line up index by index with this one's. Each field
		// is found by identity in the original array and re-pointed at the copy's element at the
		// same index.
		final JfetBase jfetClone = (JfetBase) super.clone();

		for (int i = 0; i < children.length; i++)
		{
			if (children[i] == sourceBranch)
			{
				jfetClone.sourceBranch = (DiodeComponent) jfetClone.children[i];
			}

			if (children[i] == drainBranch)
			{
				jfetClone.drainBranch = (DiodeComponent) jfetClone.children[i];
			}

			if (children[i] == chargeModel)
			{
				jfetClone.chargeModel = (VoltageControlledSourceBase) jfetClone.children[i];
			}

			if (children[i] == diodeModel)
			{
				jfetClone.diodeModel = (VoltageSource) jfetClone.children[i];
			}

			if (children[i] == noiseSource)
			{
				jfetClone.noiseSource = (Switch) jfetClone.children[i];
			}

			if (children[i] == gateDrive)
			{
				jfetClone.gateDrive = (Resistor) jfetClone.children[i];
			}

			if (children[i] == drainDrive)
			{
				jfetClone.drainDrive = (Resistor) jfetClone.children[i];
			}
		}

		// The channel is handled in a second pass so that chargeModel, diodeModel and noiseSource
		// already point at the copy's elements. Otherwise the copied channel would be attached to
		// the original's elements.
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] == channel)
			{
				final NonlinearElement chgel = (NonlinearElement) jfetClone.children[i];
				jfetClone.channel = chgel;
				chgel.stateStore = jfetClone.chargeModel;
				chgel.circuitContext = jfetClone.diodeModel;
				chgel.solverState = jfetClone.noiseSource;
			}
		}

		return jfetClone;
	}

	/*
		returns SPICE compatible representation of JFET instance.
	 */
	@Override
	public String getSourceName()
	{
		// One generated name links the instance line to its .model line.
		final String mname = Element2.nextName();

		String tempText = "";
		// A temp= entry appears only when the source diode reports a temperature.
		if (this.sourceBranch.hasTemperature())
		{
			final StringBuilder bld4 = new StringBuilder(" temp=");
			final Quantity modName = this.sourceBranch.model.temperatureParameter;
			tempText = bld4.append(modName.format(simulator)).toString();
		}

		String typeText = " PJF";
		// NjfModel emits NJF; every other subclass, BaseChain included, emits PJF.
		if (this instanceof NjfModel)
		{
			typeText = " NJF";
		}

		final StringBuilder bld3 = new StringBuilder();
		final StringBuilder bld2xx = new StringBuilder().append(this.spiceName("J")).append(" ").append(this.getPinSignal(1).node.netName);

		// The first line holds the part name, the nets of pins 1, 2 and 3, J plus the generated
		// name, the area from nominalStep and any temp entry. The second line holds .model, the
		// same J name, NJF or PJF, and the model card text.
		bld3.append(bld2xx.append(" ").append(this.getPinSignal(2).node.netName).append(" ").append(this.getPinSignal(3).node.netName).append(" J").append(mname).append(" ").append(this.channel.nominalStep).append(tempText).append("\n").append(".model J").append(mname).append(typeText).append(this.getModelCard().toSpiceString()).toString());

		return bld3.toString();
	}

	/*
		returns true for analog elements.
	 */
	@Override
	public boolean isAnalog()
	{
		return true;
	}

	/*
		returns true if temperature scale is configured.
	 */
	@Override
	public boolean hasTemperature()
	{
		return this.sourceBranch.hasTemperature();
	}

	/*
		defines drop for source derived simulation elements.
	 */
	@Override
	public void setPolarizedValue(final double value)
	{
		double threshold = value;
		if (this instanceof BaseChain)
		{
			threshold = -threshold;
		}
		this.channel.setThreshold(threshold);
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
