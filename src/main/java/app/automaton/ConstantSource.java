/*
 * Single-channel signal stream whose sample is the generator output latched by the last next()
 * call. Each next() latches that output, then advances the generator by 1/period and one timeStep.
 */
package app.automaton;

public class ConstantSource implements SignalStream
{

public double value;
public double period;

public Generator generator;

@Override public double sample(int pin)
{
return value;
}

@Override public int channelCount()
{
return 1;
}

@Override public void close()
{
}

@Override public boolean hasNext()
{
return true;
}

@Override public void next()
{
this.value=generator.output;
generator.update(1.0/period);
generator.time+=generator.timeStep;
}

public ConstantSource(Generator generator,double period)
{
this.generator=generator;
this.period=period;
generator.update(0);
}


}
