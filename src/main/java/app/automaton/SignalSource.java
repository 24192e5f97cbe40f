package app.automaton;

import app.matrix.Complex;

/**
 * A model that takes a signal value and signal listeners.
 */
public interface SignalSource
{

void setInput(double value);

void addListener(Complex value);

}
