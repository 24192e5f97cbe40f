/*
 * Marker interface with no methods, implemented to tag element types.
 */
package app.automaton;

public interface RestartElement
{



}
