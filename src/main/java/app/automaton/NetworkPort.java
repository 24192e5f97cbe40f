package app.automaton;

public interface NetworkPort
{

/**
 * Element2.setScale2 calls this before passing the step to its children.
 */
void step(double dt) throws SimulationError;

}
