/*
 * Two-pin AC element that holds a real value and a complex admittance. Pin 1 reports both as they
 * are, and any other pin reports their negation, so pins 1 and 2 sum to zero. setAdmittance sets
 * both, storing the magnitude as conductance, while setScale changes only the real value. Clones
 * start with zero values but keep addedAdmittance and frequency.
 */
package app.automaton;

import app.matrix.Complex;

public abstract class SwitchBank extends Element2 implements AcElement
{

public volatile double conductance;
public Complex admittance=Complex.ZERO;
public Complex addedAdmittance=new Complex(0,0);
public double frequency;

@Override public void setFrequency(double frequency)
{
this.frequency=frequency;
}

@Override public double getSignedValue(int pin)
{
return pin==1?getBranchCurrent():-getBranchCurrent();
}

@Override public Complex getComplexValueAt(int pin)
{
return pin==1?getAdmittance():Complex.ZERO.subtract(getAdmittance());
}

@Override public Complex getAdmittance()
{
return this.admittance;
}

@Override public Object clone()
{
SwitchBank it=(SwitchBank)super.clone();
it.conductance=0;
it.admittance=Complex.ZERO;
return (it);
}

@Override public double getBranchCurrent()
{
return this.conductance;
}

@Override public void setScale(double y)
{
this.conductance = y;
}

@Override public void setAdmittance(Complex y)
{
this.admittance=y;
this.conductance=y.abs();
y.arg();
}

@Override public void addAdmittance(Complex a)
{
this.addedAdmittance=this.addedAdmittance.add(a);
}


}
