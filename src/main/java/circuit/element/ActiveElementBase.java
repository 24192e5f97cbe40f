/*
 * Abstract scope-based part that always reports itself enabled and registers the standard part
 * properties before the properties its superclass adds.
 */
package circuit.element;

public abstract class ActiveElementBase extends ScopeElement implements Switchable {

    public ActiveElementBase() {
    }

    public ActiveElementBase(boolean legacy) {
        super(legacy);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }


    @Override
    public void addDescriptors(PropertyRegistry registry) {
        Part.addStandardProperties(registry);
        super.addDescriptors(registry);
    }
}
