package app.automaton;

import app.circuit.editor.CircuitState;
import app.circuit.element.Voltmeter;
import app.circuit.element.meter.RangeLimiter;
import app.circuit.view.SimulationRun;
import app.expr.EvalException;
import app.matrix.Complex;
import app.matrix.MatrixException;
import app.sim.core.engine.SolverOptions;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in solver of one run: it flattens the schematic's models into nets and nodes, checks
 * them, and drives the analyses, writing every step into the SimulationRun. Its algorithms belong
 * to issue [solver]; this class holds the data the models and the callers share with it.
 */
public class CircuitSolver {

    /** Engines that can run a circuit. TALDAVAN is the built-in Java engine. */
    public enum EngineType {
        TALDAVAN,
        SPICE3F5,
        NGSPICE,
        XSPICE
    }

    /** Analyses in the order SimulationRun switches on. */
    public enum AnalysisType {
        OP,
        TRAN,
        AC,
        DC
    }

    /**
     * One pin's connection: the node it sits on and every (element, pin) pair joined there.
     */
    public static class Net {
        public Node node;
        public List<PartPin> pinRefs = new ArrayList<PartPin>();
        /** Admittance of a non-linear group stamped through this pin (CompositeElement.clearHistory). */
        public Complex admittance = Complex.ZERO;
        public double magnitude;

        public Net() {
        }

        public Net(Node node) {
            this.node = node;
        }

        /**
         * Stamps a group current i into the system at this pin's node.
         */
        public void stampCurrent(double i, double pA, double qA, double rA) {
            throw new UnsupportedOperationException("[solver] Net.stampCurrent");
        }

        /**
         * Drops the group admittance stamped through this pin in the previous run; clearHistory
         * stamps it again.
         */
        public void invalidate() {
            admittance = Complex.ZERO;
            magnitude = 0;
        }
    }

    /**
     * An electrical node of the flattened circuit.
     */
    public static class Node {
        /** Name in netlists and expressions, e.g. "0" for ground or "3_a" inside a subcircuit. */
        public String netName;
        /** Solved voltage, and the value it had at the previous step. */
        public double voltage, lastVoltage;
        /** Voltage being driven by digital models during relaxation. */
        public double nextVoltage;
        /** Starting value a model seeds before the run (setRange), the solver's initial guess. */
        public double initialValue;
        /** AC analysis result. */
        public Complex phasor = Complex.ZERO;
        /** Row in the system matrix; -2 marks a node held by an ideal source (resistance to ground 0). */
        public int matrixIndex = -1;
        public boolean hasNonLinearLoad;
        /** The node this one was merged into (itself when not merged). */
        public Node alias = this;
        public boolean visited, probed;
        public Net[] nets = new Net[0];
        public Voltmeter voltmeter;
        /** The net-label model that named this node, if any. */
        public Element2 nodeModel;

        public Node() {
        }

        public Node(String netName) {
            this.netName = netName;
        }

        @Override
        public String toString() {
            return netName;
        }
    }

    /** The circuit has no connection to ground. */
    public static class NotGroundedException extends Exception {
        public NotGroundedException(String message) {
            super(message);
        }
    }

    /** A current controlled source whose input is not a DC voltage source. */
    public static class ControlledSourceException extends Exception {
        public ControlledSourceException(String message) {
            super(message);
        }
    }

    /** No solution: a node floats. */
    public static class FloatingNodeException extends Exception {
        public FloatingNodeException(String message) {
            super(message);
        }
    }

    /** A controlling element named by a source is missing. */
    public static class MissingElementException extends Exception {
        public MissingElementException(String message) {
            super(message);
        }
    }

    /** Every node of the running solver, in matrix order. */
    public static Node[] nodes = new Node[0];

    public final SimulatorService service;
    public final CircuitState target;
    public final String name;
    public final EngineType engineType;
    public final SolverOptions settings;
    public final boolean standalone;
    public final SimulationRun output;
    /** Steps are handed to the run as they are computed instead of in frames. */
    public boolean realtimeOutput;
    /** The netlist text built for an external engine. */
    public String netlist;
    /** Every model of the flattened circuit. */
    public List<CircuitElement> elements = new ArrayList<CircuitElement>();
    public List<RangeLimiter> rangeLimiters = new ArrayList<RangeLimiter>();
    /** Models whose settings changed since the last load. */
    public List<Component> changedElements = new ArrayList<Component>();
    public double minTimeStep;

    public CircuitSolver(SimulatorService service, CircuitState target, String name, EngineType engineType,
                         SolverOptions settings, boolean standalone, SimulationRun output)
            throws ModelException, NotGroundedException, ControlledSourceException, SimulationError,
            EvalException {
        this.service = service;
        this.target = target;
        this.name = name;
        this.engineType = engineType;
        this.settings = settings;
        this.standalone = standalone;
        this.output = output;
        build();
    }

    /**
     * Flattens the models of target into nets and nodes and checks grounding and zero-ohm loops.
     */
    public void build() throws ModelException, NotGroundedException, ControlledSourceException, SimulationError,
            EvalException {
        throw new UnsupportedOperationException("[solver] CircuitSolver.build");
    }

    public void initialize() throws ModelException, SimulationError {
        throw new UnsupportedOperationException("[solver] CircuitSolver.initialize");
    }

    /**
     * Loads the models of circuit (names prefixed with prefix) into the solver.
     */
    public void load(CircuitState circuit, String prefix) throws ModelException, SimulationError {
        throw new UnsupportedOperationException("[solver] CircuitSolver.load");
    }

    public void beginRun() {
        throw new UnsupportedOperationException("[solver] CircuitSolver.beginRun");
    }

    /**
     * Runs the analysis on the calling thread, writing each step into output.
     */
    public void runSimulation() throws MatrixException, ModelException, FloatingNodeException,
            MissingElementException, SolverException, EvalException, SimulationError, SourceException,
            CircuitException {
        throw new UnsupportedOperationException("[solver] CircuitSolver.runSimulation");
    }

    public Iterable<Component> getChangedElements() {
        return changedElements;
    }

    public double getMinTimeStep() {
        return minTimeStep;
    }
}
