/*
 * An ActiveFilter whose getUnit reports volts, "V".
 */
package circuit.element;

public class VoltageModel extends ActiveFilter {
    @Override
    public String getUnit() {
        return "V";
    }

}
