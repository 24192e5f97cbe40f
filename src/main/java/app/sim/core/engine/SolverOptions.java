package app.sim.core.engine;

/**
 * Solver settings of one circuit, as its .options directives give them (gmin, temp, tnom). The
 * editor's CircuitState builds it (getSimulationOptions); the solver and the models read it.
 */
public class SolverOptions {
    /**
     * Conductance put in place of an infinite resistance and across each PN junction, in siemens.
     */
    public double gmin = 1e-12;
    /**
     * Operating temperature, in degrees Celsius.
     */
    public double temperature = 27;
    /**
     * Temperature at which model parameters were measured, in degrees Celsius.
     */
    public double nominalTemperature = 27;

    public double getTemperature() {
        return temperature;
    }
}
