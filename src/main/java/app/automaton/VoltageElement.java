package app.automaton;

/**
 * An ideal voltage source model: its SPICE line is getSourceName, its per-step change line
 * getFileName and its type letter getType (see CircuitElement).
 */
public interface VoltageElement extends CircuitElement
{

}
