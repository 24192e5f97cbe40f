/*
 * Meter base that derives charge by dividing a stored value by getValue2, which is
 * getResistance(1,2). When that value is zero, the matching zero-charge field is used instead.
 * stampAc writes the complex form.
 */
package app.automaton;

import app.circuit.element.BaseMeter;
import app.circuit.element.Steppable;
import app.matrix.Complex;

public abstract class ImpedanceElement extends BaseMeter
	implements Steppable,ValueSource
{

public double zeroCharge;
public double storedCharge;
public double dcCharge;
public Complex zeroChargeComplex=Complex.ZERO;
public Complex storedChargeComplex=Complex.ZERO;

@Override public void stampAc()
{
setComplex(getStoredCharge());
}

public double getCharge()
{
double v=getValue2();
return (v==0?zeroCharge:storedCharge/v);
}

@Override public double getValue2()
{
return getResistance(1,2);
}

public void latchCharge()
{
// Snapshots the current real charge.
dcCharge=getCharge();
}

public Complex getStoredCharge()
{
double v=getValue2();
return (v==0?zeroChargeComplex
	:storedChargeComplex.divide(new Complex(v,0)));
}


}
