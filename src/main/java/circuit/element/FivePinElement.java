/*
 * Subcircuit base whose pin index list is 1 through 5, returned as a new array on each call.
 */
package circuit.element;

public abstract class FivePinElement extends SubcircuitElement {
    @Override
    public int[] getPinIndices() {
        return new int[]{1, 2, 3, 4, 5};
    }
}
