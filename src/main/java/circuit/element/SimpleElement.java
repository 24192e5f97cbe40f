/*
 * Builds a registry from this element's own descriptors first, then those from
 * DiodeModel2.defineProperties.
 */
package circuit.element;

public class SimpleElement extends DiodeModel
{
	@Override
	public PropertyRegistry createProperties()
	{
		return new PropertyRegistry()
		{
			{
				SimpleElement.this.addDescriptors(this);
				DiodeModel2.defineProperties(this);
			}
		};
	}
}
