package app.automaton;

/**
 * A model that conducts only between some pin pairs (see CircuitElement: pin pair).
 */
public interface Filtered
{

boolean isConnected(int fromPin, int toPin);

}
