/*
 * Base for the named, editable properties of a Part: subclasses read a property as text or display
 * text and apply text back to a part.
 */
package circuit.element;

import app.tasks.TextUtil;

public abstract class ElementProperty
{
	public String key;
	public String label;
	public String defaultValue;
	public String description;
	public boolean hidden;

	public ElementProperty(String key, String defaultValue, String description)
	{
		this.key = key;
		// The label comes from TextUtil.humanize of the key; the four-argument constructor takes
		// an explicit label instead.
		label = TextUtil.humanize(key);
		this.defaultValue = defaultValue;
		this.description = description;
	}

	public ElementProperty(String key, String label, String defaultValue, String description)
	{
		this.key = key;
		this.label = label;
		this.defaultValue = defaultValue;
		this.description = description;
	}

	/**
	 * By default a property resolves to itself and acts on the part it is given; subclasses can
	 * redirect either one.
	 */
	public ElementProperty resolveProperty(Part f) { return this; }

	public Part resolveOwner(Part f) { return f; }

	public abstract String readText(Part f);

	public abstract String readDisplayText(Part f);

	public abstract void apply(Part f, String val);

	/**
	 * Forwards to apply; subclasses override it to add steps around the write, as the ModelName
	 * property in ModelElement does.
	 */
	public void assign(Part f, String val)
	{
		apply(f, val);
	}
}
