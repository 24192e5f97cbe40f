/*
 * Element that receives a callback through onEvent.
 */
package app.automaton;

public interface EventElement
{

void onEvent();

}
