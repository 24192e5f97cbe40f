/*
 * Supplies a real and a complex value for each pin number.
 */
package app.automaton;

import app.matrix.Complex;

public interface Component
{

double getSignedValue(int pin);

Complex getComplexValueAt(int pin);


}
