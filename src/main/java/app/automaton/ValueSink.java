/*
 * Receives a real scale value or a complex admittance.
 */
package app.automaton;

import app.matrix.Complex;

public interface ValueSink
{

void setScale(double value);

void setAdmittance(Complex y);


}
