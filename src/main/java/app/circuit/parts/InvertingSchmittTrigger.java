/*
 * A logic-gate part built on an empty ElementGroup. It reports itself as both flipped and
 * secondary, and it is registered under its own component name.
 */
package app.circuit.parts;

import circuit.element.ElementGroup;

public class InvertingSchmittTrigger extends LogicGate {

	public InvertingSchmittTrigger() {
		super(new ElementGroup());
	}

	@Override
	public boolean isFlipped() {
		return true;
	}

	@Override
	public boolean isSecondary() {
		return true;
	}

	@Override
	public String getComponentName() {
		return "InvertingSchmittTrigger";
	}
}
