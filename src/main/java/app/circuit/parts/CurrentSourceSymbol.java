/*
 * Defines the current source symbol. Its part is a SimpleComponent with defaults applied, and it
 * reports itself as a current source. Both the reference page and its caption come from the
 * ordinal of the element's mode field, so the two switches must keep the same ordinal order.
 */
package app.circuit.parts;

import circuit.element.IndependentSource;
import circuit.element.Part;
import circuit.element.SimpleComponent;

public class CurrentSourceSymbol extends AbstractSource {

	public CurrentSourceSymbol() {
		super(newDefaultPart());
	}

	/**
	 * Defaults are applied before the part is handed to the superclass constructor.
	 */
	private static Part newDefaultPart() {
		Part part = new SimpleComponent();
		part.applyDefaults();
		return part;
	}

	@Override
	public String getComponentName() {
		return "CurrentSource";
	}

	@Override
	public String getWikiUrl() {
		// Ordinals 0 to 3 each select a page, and any other ordinal throws AssertionError.
		switch (((IndependentSource) elementData).mode.ordinal()) {
		case 0:
			return "https://en.wikipedia.org/wiki/Current_source";
		case 1:
			return "https://en.wikipedia.org/wiki/Function_generator";
		case 2:
			return "https://en.wikipedia.org/wiki/Sweep_generator";
		case 3:
			return "https://en.wikipedia.org/wiki/Dependent_source";
		}
		throw new AssertionError();
	}

	@Override
	public String getDisplayValue() {
		switch (((IndependentSource) elementData).mode.ordinal()) {
		case 0:
			return "Independent source on Wikipedia";
		case 1:
			return "Function generator on Wikipedia";
		case 2:
			return "Sweep generator on Wikipedia";
		case 3:
			return "Behaviorial source on Wikipedia";
		}
		throw new AssertionError();
	}

	@Override
	public boolean isCurrentSource() {
		return true;
	}
}
