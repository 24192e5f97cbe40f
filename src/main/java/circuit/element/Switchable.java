/*
 * Marks a part that can report whether it is enabled.
 */
package circuit.element;

public interface Switchable {

	boolean isEnabled();

}
