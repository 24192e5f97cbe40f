package app.automaton;

/**
 * A meter that is fed its input signal by its owner.
 */
public interface Measuring
{

void setInputSignal(double value);

}
