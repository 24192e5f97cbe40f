/*
 * Abstract composite element with type code "U". Subclasses report whether they are compiled and
 * current, their solver state, whether they have a body, and whether they contain a given node.
 */
package app.automaton;

import app.circuit.editor.CircuitState;

public abstract class BaseCircuit extends CompositeElement
{

public abstract boolean isCompiledCurrent();

public abstract CircuitState getSolverState();

public abstract boolean hasBody();

public abstract boolean containsNode(Node net);

@Override public String getType()
{
return "U";
}


}
