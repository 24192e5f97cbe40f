/*
 * Abstract composite element that reports its type code as "U".
 */
package circuit.element2;

public abstract class Composite extends CompositeElement {

	@Override
	public String getType() {
		return "U";
	}
}
