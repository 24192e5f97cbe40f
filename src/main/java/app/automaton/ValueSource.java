/*
 * Interface with a single getter that returns a double.
 */
package app.automaton;

public interface ValueSource {
    double getValue2();
}
