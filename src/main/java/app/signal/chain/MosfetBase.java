/*
 * Maps a MOSFET part and its model card onto a subclass's internal elements and writes the SPICE M
 * instance and model lines. loadParameters pushes width, length, capacitances, resistances and
 * other model values through abstract setters. It also records the optional instance entries as
 * nullable fields and keeps the bulk pin in line with the part's setting. getSourceName reads
 * length and width back from the subclass, falls back to the model card when they are NaN, and
 * appends only the optional entries that were given. hasExtraNode decides whether a fourth bulk
 * pin exists, and both the pin list and the SPICE text follow it.
 */
package app.signal.chain;

import app.automaton.Element2;
import app.util.PaintUtil;
import circuit.element.Mosfet;
import circuit.element.MosfetModel;
import circuit.element.Quantity;

/*
	construct signal chain representing an MOSFET device.
 */
public abstract class MosfetBase extends SemiconductorBase
{
	/**
	 * These fields are null when the part's text is empty. getSourceName then omits the matching AD,
	 * AS, PD, PS, NRD, NRS or M entry.
	 */
	public Double drainPerimeter;
	public Double sourcePerimeter;
	public Double drainSquares;
	public Double sourceSquares;
	public Double drainArea;
	public Double sourceArea;
	public Double multiplier;

	/*
		loads parameters to internal submodels.
	 */
	@Override
	public void loadParameters()
	{
		final Mosfet m = (Mosfet) this.node;
		final MosfetModel v = (MosfetModel) m.model;

		// set temperature property.
		double sc = m.widthValue.numericValue;
		// setTemperatureScale gets the raw instance width, NaN included, before the fallback
		// below.
		setTemperatureScale(sc);

		// W parameter.
		if (Double.isNaN(sc))
		{
			final Quantity ret = v.parameters.get("W");
			if (ret == null)
			{
				sc = 0.0001;
			} else
			{
				sc = ret.numericValue;
			}
		}

		// NaN here means no model W; getSourceName then checks the model card again.
		final Quantity ret = v.parameters.get("W");
		if (ret == null)
		{
			setWidth(Double.NaN);
		} else
		{
			setWidth(ret.numericValue);
		}

		// The instance length goes to setSurfaceDoping, while setLength below takes the model L,
		// or NaN when it is absent.
		setSurfaceDoping(m.lengthValue.numericValue);

		final Quantity ret2 = (v.parameters).get("L");
		if (ret2 == null)
		{
			setLength(Double.NaN);
		} else
		{
			setLength(ret2.numericValue);
		}

		// read but not used further.
		final double d = v.auxiliaryValueD.numericValue;
		setPolarizedValue(v.auxiliaryValueE.numericValue);
		setThresholdVoltage(v.auxiliaryValueF.numericValue);
		setOutputParam(v.auxiliaryValueG.numericValue);
		setGateVoltage(v.sourceResistanceValue.numericValue);
		setDrainVoltage(v.drainResistanceValue.numericValue);
		// These three values are multiplied by sc. For example, with no width anywhere, sc =
		// 0.0001, so a model value of 2 becomes 0.0002.
		setBulkJunctionCap(v.auxiliaryValueM.numericValue * sc);
		setSidewallJunctionCap(v.auxiliaryValueN.numericValue * sc);
		setJunctionCapacitance(v.auxiliaryValueO.numericValue * sc);
		setJunctionGradingCoeff(v.onResistanceValue.numericValue);
		setJunctionPotential(v.auxiliaryValueP.numericValue);
		setTransconductance(v.auxiliaryValueJ.numericValue);
		setBodyDoping(v.auxiliaryValueK.numericValue);
		setOxideCapacitance(v.auxiliaryValueL.numericValue);

		// temperature quantity.
		setTemperature(m.tempValue);

		// multiplier value.
		this.multiplier = (m.multiplicityValue.text.isEmpty()) ? null : m.multiplicityValue.numericValue;

		// PD parameter.
		this.drainPerimeter = (m.drainPerimeterValue.text.isEmpty()) ? null : m.drainPerimeterValue.numericValue;

		// PS parameter.
		this.sourcePerimeter = (m.sourcePerimeterValue.text.isEmpty()) ? null
				: m.sourcePerimeterValue.numericValue;

		// NRD parameter.
		this.drainSquares = (m.drainSquaresValue.text.isEmpty()) ? null : m.drainSquaresValue.numericValue;

		// NRS parameter.
		this.sourceSquares = (m.sourceSquaresValue.text.isEmpty()) ? null : m.sourceSquaresValue.numericValue;

		// AD parameter.
		this.drainArea = (m.drainAreaValue.text.isEmpty()) ? null : m.drainAreaValue.numericValue;

		// AS parameter.
		this.sourceArea = (m.sourceAreaValue.text.isEmpty()) ? null : m.sourceAreaValue.numericValue;

		// synchronizes bulk pin connection.
		final boolean selected = this.hasExtraNode();
		final boolean actual = m.substratePinValue.enabled;
		// setExtraNode is called only when the current bulk-pin state differs from the part's
		// substrate pin setting, so an unchanged part leaves the structure alone.
		if (selected != actual)
		{
			this.setExtraNode(actual);
		}
	}

	/*
		returns SPICE compatible expression.
	 */
	@Override
	public String getSourceName()
	{
		final String mname = Element2.nextName();
		String lengthText;
		// The length comes from the subclass. When that is NaN, the model card's getInductance
		// value is used instead, unless it is NaN too, in which case no L entry is written.
		if (Double.isNaN(this.getLength()))
		{
			lengthText = (Double.isNaN(this.modelCard().getInductance())) ? "" : " L=" + this.modelCard().getInductance();
		} else
		{
			lengthText = " L=" + this.getLength();
		}
		String widthText = "";
		// The width likewise falls back to the model W, and a missing or NaN model W leaves the
		// entry out. Both lookups read the same W key.
		if (Double.isNaN(this.getWidth()))
		{
			final Quantity ret = this.modelCard().parameters.get("W");
			double defaultWidth = Double.NaN;
			if (ret != null)
			{
				defaultWidth = ret.numericValue;
			}
			if (Double.isNaN(defaultWidth))
			{
				widthText = "";
			} else
			{
				final Quantity ret2 = this.modelCard().parameters.get("W");
				double modelWidth = Double.NaN;
				if (ret2 != null)
				{
					modelWidth = ret2.numericValue;
				}

				final StringBuilder bld = PaintUtil.startBuilder(" W=");
				widthText = bld.append(modelWidth).toString();
			}
		} else
		{
			final StringBuilder bld2 = PaintUtil.startBuilder(" W=");
			widthText = bld2.append(this.getWidth()).toString();
		}

		String multiplierText = "";
		// M is written only when it is set and not 1.0; for example, 2 gives " M=2.0" from
		// Double's text form.
		if ((this.multiplier != null) && this.multiplier != 1.0)
		{
			multiplierText = new StringBuilder(" M=").append(this.multiplier).toString();
		}

		final StringBuilder bld3 = new StringBuilder();
		final StringBuilder bld2xx1 = new StringBuilder().append(this.spiceName("M")).append(" ").append(this.getPinSignal(1).node.netName);

		// Pins 1, 2 and 3 are written, followed by pin 4 if a bulk pin exists and pin 3's net
		// again otherwise. In the three-pin case the bulk is therefore tied to pin 3.
		bld3.append(bld2xx1.append(" ").append(this.getPinSignal(2).node.netName).append(" ").append(this.getPinSignal(3).node.netName).append(" ").append(this.getPinSignal((this.hasExtraNode()) ? 4 : 3).node.netName).append(" M").append(mname).toString());

		bld3.append(lengthText).append(widthText).append(multiplierText);

		// Each optional entry is written only when loadParameters found text for it, in the order
		// AD, AS, PD, PS, NRD, NRS.
		bld3.append((this.drainArea == null) ? "" : new StringBuilder(" AD=").append(this.drainArea).toString());

		bld3.append((this.sourceArea == null) ? "" : new StringBuilder(" AS=").append(this.sourceArea).toString());

		bld3.append((this.drainPerimeter == null) ? "" : new StringBuilder(" PD=").append(this.drainPerimeter).toString());

		bld3.append((this.sourcePerimeter == null) ? "" : new StringBuilder(" PS=").append(this.sourcePerimeter).toString());

		bld3.append((this.drainSquares == null) ? "" : new StringBuilder(" NRD=").append(this.drainSquares).toString());

		bld3.append((this.sourceSquares == null) ? "" : new StringBuilder(" NRS=").append(this.sourceSquares).toString());

		// temp= follows the optional entries, then a newline and the .model line, which uses the
		// same generated name with NMOS or PMOS taken from isNmos.
		final String tempText = (this.hasTemperature()) ? PaintUtil.startBuilder(" temp=").append(this.getTemperature().format(simulator)).toString() : "";
		final StringBuilder bld2 = new StringBuilder();

		bld2.append(bld3.toString()).append(tempText).append("\n");
		bld2.append(".model M").append(mname);
		bld2.append(this.isNmos() ? " NMOS" : " PMOS");

		bld2.append(this.modelCard().toSpiceString());
		return bld2.toString();
	}

	/*
		returns type indicator value.
	 */
	@Override
	public String getType()
	{
		return "M";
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
		returns pin indexes, including the bulk pin when present.
	 */
	@Override
	public int[] getPinIndexes()
	{
		// A bulk pin adds a fourth index; MosfetCompound reports this same list.
		return (this.hasExtraNode()) ? Element2.PINS_4 : Element2.PINS_3;
	}

	/**
	 * The model card of the part, as the MOSFET card it always is here.
	 */
	public MosfetModel modelCard()
	{
		return (MosfetModel) getModelCard();
	}

	/**
	 * getSourceName reads this value back. NaN means the instance gave no value, and the model
	 * card is consulted instead.
	 */
	public abstract double getLength();

	public abstract double getWidth();

	/**
	 * Returns true when the bulk pin is present. loadParameters keeps it matched to the part's
	 * substrate pin through setExtraNode.
	 */
	public abstract boolean hasExtraNode();

	public abstract boolean isNmos();

	public abstract void setJunctionPotential(double v);

	public abstract void setJunctionGradingCoeff(double v);

	public abstract void setJunctionCapacitance(double v);

	public abstract void setSidewallJunctionCap(double v);

	public abstract void setBulkJunctionCap(double v);

	public abstract void setExtraNode(boolean selected);

	public abstract void setTransconductance(double v);

	public abstract void setThresholdVoltage(double v);

	public abstract void setSurfaceDoping(double v);

	public abstract void setOxideCapacitance(double v);

	public abstract void setLength(final double length);

	public abstract void setWidth(double v);

	public abstract void setBodyDoping(double v);

	public abstract void setTemperatureScale(double v);
}
