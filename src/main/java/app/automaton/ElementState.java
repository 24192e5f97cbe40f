/*
 * Lets an element be attached to a circuit and given a pin count.
 */
package app.automaton;

public interface ElementState
{

void attachUnit(BaseCircuit context);

void setPinCount(int pinCount);


}
