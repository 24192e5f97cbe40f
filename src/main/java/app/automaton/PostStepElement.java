/*
 * Element with a tick callback that takes no arguments.
 */
package app.automaton;

public interface PostStepElement
{

void tick();

}
