/*
 * Reports its unit as hertz and, on each createProperties call, builds a new registry filled only
 * by addDescriptors.
 */
package circuit.element;

public class FrequencyModel extends ActiveFilterElement {
    @Override
    public String getUnit() {
        return "Hz";
    }

    @Override
    public PropertyRegistry createProperties() {
        return new PropertyRegistry() {
            {
                addDescriptors(this);
            }
        };
    }

}
