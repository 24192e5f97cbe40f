/*
 * Element with a settable value. getInitialValue throws unless an implementation overrides it.
 */
package app.automaton;

public interface InitElement
{

void setValue(double frequency);

void resetValue();

default double getInitialValue()
{
throw new AssertionError();
}

}
