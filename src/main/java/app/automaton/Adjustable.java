package app.automaton;

/**
 * Marks a model whose value can be set during a run (a knob or a DC sweep).
 */
public interface Adjustable
{

}
