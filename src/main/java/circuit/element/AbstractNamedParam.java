/*
 * Abstract ChoiceParam base that only passes its key, default value and preference key on to the
 * superclass.
 */
package circuit.element;

public abstract class AbstractNamedParam extends ChoiceParam {

	public AbstractNamedParam(String key, String defValue, String prefKey) { super(key, defValue, prefKey); }

}
