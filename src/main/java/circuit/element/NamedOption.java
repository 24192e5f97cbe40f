package circuit.element;

/**
 * Adds nothing to ChoiceParam. Being abstract, it leaves the value accessors to subclasses.
 */
public abstract class NamedOption extends ChoiceParam
{
	public NamedOption(String key, String defaultValue, String description)
	{
		super(key, defaultValue, description);
	}
}
