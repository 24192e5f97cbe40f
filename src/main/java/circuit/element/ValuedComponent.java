/*
 * Lets each subclass name the property that serves as its value, which valueProperty then returns.
 */
package circuit.element;

public abstract class ValuedComponent extends Part {

	public Quantity value3;
	
	public abstract ComponentProperty getValueProp();

	@Override
	public ElementProperty valueProperty() {
		return getValueProp();
	}
	
}
