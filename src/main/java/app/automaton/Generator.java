package app.automaton;

/**
 * Amplitude-modulated sine, sampled step by step by a ConstantSource:
 * amplitude * (offset + sin(2 pi signalFrequency (t - delay))) * sin(2 pi carrierFrequency (t - delay)),
 * 0 before the delay. time is the sample time; update computes output at time and keeps the step
 * in timeStep, which the owner adds to time once the sample is used.
 */
public class Generator implements Cloneable
{

public double offset;
public double delay;
public double signalFrequency;
public double carrierFrequency;
public double amplitude;
public double time;
public double timeStep;
public double output;

public void update(double dt)
{
this.timeStep=dt;
if(time<delay)
{
output=0;
return;
}
double t=time-delay;
output=amplitude*(offset+Math.sin(2*Math.PI*signalFrequency*t))*Math.sin(2*Math.PI*carrierFrequency*t);
}

@Override public Object clone()
{
try
{
// Every field is a primitive, so the shallow copy shares no state with the original.
return super.clone();
}
catch(CloneNotSupportedException e)
{
throw (new AssertionError());
}
}


}
