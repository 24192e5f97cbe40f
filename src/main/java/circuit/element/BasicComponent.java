package circuit.element;

/**
 * LED bar display: ten LEDs sharing the optical settings and no others.
 */
public class BasicComponent extends OpticalElement {

    @Override
    public PropertyRegistry createProperties() {
        return new PropertyRegistry() {
            {
                BasicComponent.this.addDescriptors(this);
            }
        };
    }
}
