/*
 * One-pin element of type "Pin" that stores the given pin count. It reports analog bounds only
 * while attached to the service's top-level circuit.
 */
package app.automaton;

import com.taldavan.circuitsafari.SimulatorService;

public class PinSource extends Element2 implements ElementState
{

public int sourcePin;

@Override public DigitalState getPinBounds(int pin)
{
// Requires SimulatorService.instance to be set. Any other simulator state gives NONE.
return (simulator==SimulatorService.instance.circuit?DigitalState.ANALOG:DigitalState.NONE);
}

@Override public void clearHistory()
{
// Rejects clearing history with an AssertionError.
throw new AssertionError();
}

@Override public void setCoordinates(double x,double y,double w)
{
throw new AssertionError();
}

@Override public int[] getPinIndexes()
{
return PINS_1;
}

@Override public void attachUnit(BaseCircuit circuit)
{
}

@Override public int[] getPinMap(int pin)
{
return NO_PINS;
}

@Override public String getType()
{
return "Pin";
}

@Override public void setPinCount(int pins)
{
this.sourcePin=pins;
}


}
