/*
 * Lets callers read how far a switching part conducts.
 */
package app.circuit.switches;

public interface ConductionRatio {
    double getRatio();
}
