package app.automaton;

public interface NetworkPort
{

/**
 * Element2.advance calls this before advancing its children.
 */
void step(double dt) throws SimulationError;

}
