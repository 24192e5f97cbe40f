/*
 * A flip-flop or latch part whose property registry depends on its current state: createProperties
 * rebuilds the registry and replaces the static property fields on every call. The first build,
 * while initialized is false, registers every delay and set/reset entry whatever the type. Later
 * builds register only the entries that fit the selected flipFlopType and the set/reset flags.
 * Selecting a type stores the text in typeValue and, if it names a known type, updates
 * flipFlopType, which the next build and the helper queries read.
 */
package circuit.element;

import app.automaton.cell.FlipFlopElement;
import app.util.PaintUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FlipFlop extends PowerGroundComponent
{
	/**
	 * Changed only by the Type property when its text names a known type; null until that happens.
	 */
	public FlipFlopElement.FlipFlopType flipFlopType;
	/**
	 * False until the first createProperties call ends; while false, the build never reads
	 * flipFlopType-dependent helpers or the set/reset flags, so those fields may still be null.
	 */
	public boolean initialized;
	public StringAttributeValue typeValue;

	/**
	 * Static, so every createProperties call replaces these with new instances shared by all
	 * FlipFlop objects.
	 */
	public static ChoiceParam typeProperty;
	public static ComponentProperty enableDelayProperty;
	public static ComponentProperty dataDelayProperty;
	public static ComponentProperty riseDelayProperty;
	public static ComponentProperty clockDelayProperty;
	public static ComponentProperty fallDelayProperty;

	public static BooleanProperty hasSetInputProperty;
	public BooleanValue setInputValue;
	public static ComponentProperty setDelayProperty;
	public Quantity setDelayValue;

	public static BooleanProperty hasResetInputProperty;
	public BooleanValue resetInputValue;
	public static ComponentProperty resetDelayProperty;
	public Quantity resetDelayValue;

	public Quantity riseDelayValue;
	public Quantity fallDelayValue;
	public Quantity dataDelayValue;
	public Quantity enableDelayValue;
	public Quantity clockDelayValue;

	/**
	 * SR latches always count as having set and reset inputs, so resetInputValue is read only for
	 * other types, and must then be non-null.
	 */
	public boolean resetInputActive()
	{
		return isSrLatch() || resetInputValue.enabled;
	}

	public boolean setInputActive()
	{
		return isSrLatch() || setInputValue.enabled;
	}

	@Override
	public PropertyRegistry createProperties()
	{
		// The registry is filled in an instance initializer of an anonymous subclass, so each
		// condition below reads this FlipFlop's fields at the moment the registry is built.
		return new PropertyRegistry()
		{
			{
				PowerGroundComponent.addPowerGroundNets(this);

				typeProperty = new ChoiceParam("Type", "D_flip_flop", "flip flop type")
				{
					@Override
					public StringAttributeValue getValueObject(Part f)
					{
						return ((FlipFlop)f).typeValue;
					}

					@Override
					public void setValueObject(Part f, StringAttributeValue obj)
					{
						FlipFlop ff = (FlipFlop)f;
						ff.typeValue = obj;

						FlipFlopElement.FlipFlopType type = null;
						// Matching uses the upper-cased display text, so any letter case works:
						// "d_latch" becomes "D_LATCH" and selects DLatch.
						switch(PaintUtil.toUpperCase(obj.displayText, Locale.ENGLISH))
						{
							case "D_FLIP_FLOP":
								type = FlipFlopElement.FlipFlopType.DFlipFlop;
								break;

							case "D_LATCH":
								type = FlipFlopElement.FlipFlopType.DLatch;
								break;

							case "T_FLIP_FLOP":
								type = FlipFlopElement.FlipFlopType.TFlipFlop;
								break;

							case "JK_FLIP_FLOP":
								type = FlipFlopElement.FlipFlopType.JkFlipFlop;
								break;

							case "SR_NOR_LATCH":
								type = FlipFlopElement.FlipFlopType.SrNorLatch;
								break;

							case "SR_NAND_LATCH":
								type = FlipFlopElement.FlipFlopType.SrNandLatch;
								break;
						}

						// Unrecognized text still replaces typeValue but leaves flipFlopType at
						// its previous value.
						if(type != null)
							ff.flipFlopType = type;
					}

					@Override
					public List<String> getOptions(Part f)
					{
						// Each option upper-cases to exactly one switch case above, so choosing
						// from this list always sets a type.
						return Arrays.asList(
								"D_flip_flop",
								"D_latch",
								"JK_flip_flop",
								"SR_NAND_latch",
								"SR_NOR_latch",
								"T_flip_flop");
					}
				};
				properties.put(typeProperty.key, typeProperty);

				// Data and enable delays are offered only for the D latch, apart from the first
				// build.
				if(!initialized || flipFlopType == FlipFlopElement.FlipFlopType.DLatch)
				{
					dataDelayProperty = new ComponentProperty("DataDelay",
							"s", 1.0e-9)
					{
						@Override
						public Quantity getValue(Part f) { return ((FlipFlop)f).dataDelayValue; }
						@Override
						public void setValue(Part f, Quantity val) { ((FlipFlop)f).dataDelayValue = val; }
					};
					properties.put(dataDelayProperty.key, dataDelayProperty);

					enableDelayProperty = new ComponentProperty("EnableDelay",
							"s", 1.0e-9)
					{
						@Override
						public Quantity getValue(Part f) { return ((FlipFlop)f).enableDelayValue; }
						@Override
						public void setValue(Part f, Quantity val) { ((FlipFlop)f).enableDelayValue = val; }
					};
					properties.put(enableDelayProperty.key, enableDelayProperty);
				}

				// Clock delay is offered for the D, T and JK flip-flop types, not for any latch,
				// apart from the first build.
				if(!initialized ||
						flipFlopType == FlipFlopElement.FlipFlopType.DFlipFlop ||
						flipFlopType == FlipFlopElement.FlipFlopType.TFlipFlop ||
						flipFlopType == FlipFlopElement.FlipFlopType.JkFlipFlop)
				{
					clockDelayProperty = new ComponentProperty("ClkDelay", "s", 1.0e-9)
					{
						@Override
						public Quantity getValue(Part f) { return ((FlipFlop)f).clockDelayValue; }
						@Override
						public void setValue(Part f, Quantity val) { ((FlipFlop)f).clockDelayValue = val; }
					};
					properties.put(clockDelayProperty.key, clockDelayProperty);
				}

				// Rise and fall delays are registered for every type on every build.
				riseDelayProperty = new ComponentProperty("RiseDelay", "s", 1.0e-9)
				{
					@Override
					public Quantity getValue(Part f) { return ((FlipFlop)f).riseDelayValue; }
					@Override
					public void setValue(Part f, Quantity val) { ((FlipFlop)f).riseDelayValue = val; }
				};
				properties.put(riseDelayProperty.key, riseDelayProperty);

				fallDelayProperty = new ComponentProperty("FallDelay", "s", 1.0e-9)
				{
					@Override
					public Quantity getValue(Part f) { return ((FlipFlop)f).fallDelayValue; }
					@Override
					public void setValue(Part f, Quantity val) { ((FlipFlop)f).fallDelayValue = val; }
				};
				properties.put(fallDelayProperty.key, fallDelayProperty);

				// Equivalent to !initialized || !isSrLatch(): SR latches hide the set and reset
				// switches because setInputActive and resetInputActive treat both inputs as always
				// present.
				if(!(initialized && isSrLatch()))
				{
					hasSetInputProperty = new BooleanProperty("HasSetInput", true, "false", "true", "has set input")
					{
						@Override
						public BooleanValue getFlag(Part f) { return ((FlipFlop)f).setInputValue; }
						@Override
						public void setFlag(Part f, BooleanValue val) { ((FlipFlop)f).setInputValue = val; }
					};
					properties.put(hasSetInputProperty.key, hasSetInputProperty);
				}

				// After the first build, SetDelay appears only when the set input is enabled on a
				// non-SR type; setInputValue must then be non-null.
				if(!initialized || (setInputValue.enabled && !isSrLatch()))
				{
					setDelayProperty = new ComponentProperty("SetDelay", "s", 1.0e-9)
					{
						@Override
						public Quantity getValue(Part f) { return ((FlipFlop)f).setDelayValue; }
						@Override
						public void setValue(Part f, Quantity val) { ((FlipFlop)f).setDelayValue = val; }
					};
					properties.put(setDelayProperty.key, setDelayProperty);
				}

				if(!(initialized && isSrLatch()))
				{
					hasResetInputProperty = new BooleanProperty("HasResetInput", true, "false", "true", "has reset input")
					{
						@Override
						public BooleanValue getFlag(Part f) { return ((FlipFlop)f).resetInputValue; }
						@Override
						public void setFlag(Part f, BooleanValue val) { ((FlipFlop)f).resetInputValue = val; }
					};
					properties.put(hasResetInputProperty.key, hasResetInputProperty);
				}

				// Same rule as SetDelay, using the reset flag; resetInputValue must be non-null
				// once initialized is true.
				if(!initialized || (resetInputValue.enabled && !isSrLatch()))
				{
					resetDelayProperty = new ComponentProperty("ResetDelay", "s", 1.0e-9)
					{
						@Override
						public Quantity getValue(Part f) { return ((FlipFlop)f).resetDelayValue; }
						@Override
						public void setValue(Part f, Quantity val) { ((FlipFlop)f).resetDelayValue = val; }
					};
					properties.put(resetDelayProperty.key, resetDelayProperty);
				}

				// Set last, so the whole first build takes the unconditional branches.
				initialized = true;
			}
		};
	}

	/**
	 * True for every type other than SrNorLatch, including flip-flop types and a null type.
	 */
	public boolean usesNandLatch()
	{
		return flipFlopType != FlipFlopElement.FlipFlopType.SrNorLatch;
	}

	/**
	 * True only for the two SR latch types; the set/reset and delay conditions above depend on it.
	 */
	public boolean isSrLatch()
	{
		return flipFlopType == FlipFlopElement.FlipFlopType.SrNandLatch ||
				flipFlopType == FlipFlopElement.FlipFlopType.SrNorLatch;
	}
}
