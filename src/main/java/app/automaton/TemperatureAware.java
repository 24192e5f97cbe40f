package app.automaton;

/**
 * Marks a model whose value depends on the circuit temperature.
 */
public interface TemperatureAware
{

}
