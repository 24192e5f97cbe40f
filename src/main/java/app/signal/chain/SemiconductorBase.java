package app.signal.chain;

import app.automaton.CompositeElement;
import app.automaton.Element2;
import circuit.element.Quantity;

/*
	Base components required by JFET and MOSFET elements. MosfetBase and JfetBase extend this class.
 */
public abstract class SemiconductorBase extends CompositeElement
{
	/*
		assign voltage drop for dc bias calculations.
	 */
	public abstract void setDrainVoltage(double d);

	/*
		assigns additional parameter to linear current source.
	 */
	public abstract void setOutputParam(double value);

	/*
		assigns voltage drop across source resistance for DC bias calculation.
	 */
	public abstract void setGateVoltage(double value);

	/*
		returns temperature property.
	 */
	public abstract Quantity getTemperature();

	/*
		returns true if temperature scale is configured.
	 */
	public abstract boolean hasTemperature();

	/*
		configures temperature scale.
	 */
	public abstract void setTemperature(Quantity temp);

	/*
		returns pin indexes for calculation loop structure.
	 */
	@Override
	public int[] getPinIndexes()
	{
		// Three-terminal devices share the default pin table. MosfetBase overrides this to use the
		// extended table when a bulk pin is present.
		return Element2.PINS_3;
	}

	/*
		defines drop for source derived simulation elements.
	 */
	public abstract void setPolarizedValue(double value);
}
