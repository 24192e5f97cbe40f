package app.automaton;

import app.circuit.editor.CircuitState;

public abstract class BaseCircuit extends CompositeElement
{

public abstract boolean isUnitActive();

public abstract CircuitState getUnitBase();

@Override public String getType()
{
// Type code for units.
return "U";
}


}
