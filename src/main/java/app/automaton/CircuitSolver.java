package app.automaton;

import app.circuit.editor.CircuitState;
import app.circuit.element.Voltmeter;
import app.circuit.element.meter.RangeLimiter;
import app.circuit.view.SimulationRun;
import app.expr.EvalException;
import app.matrix.Complex;
import app.matrix.DenseMatrix;
import app.matrix.Matrix2;
import app.matrix.MatrixException;
import app.sim.core.engine.SolverOptions;
import app.sim.controlled.BehavioralSource;
import com.taldavan.circuitsafari.SimulatorService;

import app.circuit.editor.Pin;
import app.circuit.element2.ReactiveElement;
import circuit.element2.ShockleyDiodeModel;
import circuit.element2.Stateful;
import app.circuit.parts.ElementInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The built-in solver of one run: it flattens the schematic's models into nets and nodes, checks
 * them, and drives the analyses, writing every step into the SimulationRun. It also holds the
 * data the models and the callers share with it.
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
        /** This node's unknown in the solver's own system (-1 for ground). */
        public int row = -1;
        public boolean hasNonLinearLoad;
        /** The node this one was merged into (itself when not merged). */
        public Node alias = this;
        public boolean visited, probed;
        public Net[] nets = new Net[0];
        public Voltmeter voltmeter;
        /** The model of a scope probe on this node's net: the node's voltmeter. */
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
        elements.clear();
        changedElements.clear();
        pinIds.clear();
        parents.clear();
        topModels.clear();
        // Every model re-reads its property record first (rotate is the fan-out of invalidate),
        // since that may rebuild the children and loops of a composite.
        for (int layer = 0; layer < target.getLayerCount(); layer++) {
            for (ElementInterface part : target.getPartMap(layer).values()) {
                CircuitElement model = part.getModel();
                if (model == null || topModels.contains(model)) continue;
                model.rotate();
                topModels.add(model);
            }
        }
        Set<CircuitElement> seen = Collections.newSetFromMap(new IdentityHashMap<CircuitElement, Boolean>());
        for (CircuitElement model : topModels) flatten(model, seen);
        // the pins inside each composite, joined by its loops
        for (CircuitElement e : elements) {
            for (int pin : pinsOf(e)) pinId(e, pin);
            if (e instanceof CompositeElement && ((CompositeElement) e).loops != null) {
                for (PartPin[] loop : ((CompositeElement) e).loops) {
                    int first = -1;
                    for (PartPin pp : loop) {
                        if (pp == null || pp.part == null) continue;
                        int id = pinId(pp.part, pp.pinIndex);
                        if (first < 0) first = id;
                        else union(first, id);
                    }
                }
            }
        }
        // the wires of every page
        for (int layer = 0; layer < target.getLayerCount(); layer++) {
            Map<String, ElementInterface> page = target.getPartMap(layer);
            for (Set<Pin> net : target.getConnectionLayer(layer)) {
                int first = -1;
                for (Pin pin : net) {
                    ElementInterface part = page.get(pin.getReferenceDesignator());
                    if (part == null) part = target.findPart(pin.getReferenceDesignator());
                    if (part == null || part.getModel() == null) continue;
                    int id = pinId(part.getModel(), pin.pinNumber);
                    if (first < 0) first = id;
                    else union(first, id);
                }
            }
        }
        // net labels of the same name are one net; "0" is ground
        Map<String, Integer> labels = new HashMap<String, Integer>();
        Map<String, app.automaton.Node> labelModels = new HashMap<String, app.automaton.Node>();
        for (CircuitElement e : elements) {
            if (!(e instanceof app.automaton.Node)) continue;
            app.automaton.Node label = (app.automaton.Node) e;
            if (label.name == null) continue;
            String key = "0".equals(label.name) ? "0" : label.qualifiedName;
            int id = pinId(label, 1);
            Integer other = labels.get(key);
            if (other == null) {
                labels.put(key, id);
                labelModels.put(key, label);
            } else {
                union(other, id);
            }
        }
        Integer groundId = labels.get("0");
        if (groundId == null) throw new NotGroundedException("Circuit is not grounded");
        int groundRoot = find(groundId);
        Map<Integer, String> rootNames = new HashMap<Integer, String>();
        Map<Integer, Element2> rootModels = new HashMap<Integer, Element2>();
        for (Map.Entry<String, Integer> entry : labels.entrySet()) {
            int root = find(entry.getValue());
            if (!rootNames.containsKey(root) || entry.getKey().equals("0")) {
                rootNames.put(root, entry.getKey());
                rootModels.put(root, labelModels.get(entry.getKey()));
            }
        }
        // one solver node and one net per joined pin set
        Map<Integer, Node> nodeOf = new HashMap<Integer, Node>();
        Map<Integer, Net> netOf = new HashMap<Integer, Net>();
        List<Node> matrixNodes = new ArrayList<Node>();
        ground = null;
        int counter = 1;
        for (CircuitElement e : elements) {
            for (int pin : pinsOf(e)) {
                int root = find(pinId(e, pin));
                Net net = netOf.get(root);
                if (net == null) {
                    String netName = rootNames.get(root);
                    CircuitSolver.Node node = new CircuitSolver.Node(netName != null ? netName : "N" + counter++);
                    // the node's own meter, which the run binds to the scope; it is also the model
                    // of a scope probe put on the node's net. The meter on a scope channel (in the
                    // circuit's node map, by node name) stays the node's meter when the solver is
                    // built again.
                    app.circuit.element.MeterElement bound = target.nodeMap.get(node.netName);
                    node.nodeModel = node.voltmeter = bound instanceof Voltmeter ? (Voltmeter) bound : new Voltmeter();
                    net = new Net(node);
                    node.nets = new Net[]{net};
                    if (root == groundRoot) {
                        ground = node;
                        node.netName = "0";
                    } else {
                        node.matrixIndex = node.row = matrixNodes.size();
                        matrixNodes.add(node);
                    }
                    nodeOf.put(root, node);
                    netOf.put(root, net);
                }
                net.pinRefs.add(new PartPin(e, pin));
                e.setSignal(pin, net);
            }
        }
        nodes = matrixNodes.toArray(new Node[0]);
        collectBranches();
        checkZeroOhmLoops();
        markHeldNodes();
        // the composites build their child lists and groups on the new nets
        for (CircuitElement model : topModels) {
            model.setMoving(false);
            model.recalculate();
        }
    }

    /**
     * Marks the nodes tied to ground through ideal sources alone (matrixIndex -2) and gives them
     * their voltages, which the digital parts read for their rails before the run.
     */
    public void markHeldNodes() {
        if (ground == null) return;
        Map<Node, Double> held = new IdentityHashMap<Node, Double>();
        held.put(ground, 0.0);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Branch b : branches) {
                if (!b.ideal()) continue;
                Node p = b.element.getMeterAt(b.pin), q = b.element.getMeterAt(b.partner);
                double e = b.element.getMatrixValue(b.pin, b.partner);
                if (held.containsKey(p) && !held.containsKey(q)) {
                    held.put(q, held.get(p) - e);
                    grown = true;
                } else if (held.containsKey(q) && !held.containsKey(p)) {
                    held.put(p, held.get(q) + e);
                    grown = true;
                }
            }
        }
        for (Node node : nodes) node.matrixIndex = node.row;
        for (Map.Entry<Node, Double> entry : held.entrySet()) {
            entry.getKey().matrixIndex = -2;
            entry.getKey().voltage = entry.getKey().nextVoltage = entry.getValue();
        }
    }

    public void initialize() throws ModelException, SimulationError {
        for (Node node : nodes) {
            node.voltage = node.lastVoltage = node.nextVoltage = node.initialValue;
            node.phasor = Complex.ZERO;
        }
        if (ground != null) {
            ground.voltage = ground.lastVoltage = ground.nextVoltage = 0;
            ground.phasor = Complex.ZERO;
        }
        collectBranches();
        markHeldNodes();
        minTimeStep = service.getStepTime() / 1000.0;
    }

    /**
     * Loads the models of circuit (names prefixed with prefix) into the solver.
     */
    public void load(CircuitState circuit, String prefix) throws ModelException, SimulationError {
        for (CircuitElement model : topModels) {
            model.setState(circuit);
            model.setDescription(prefix + model.getLabel());
        }
        collectBranches();
    }

    public void beginRun() {
        time = service.startTime;
        for (Node node : nodes) node.lastVoltage = node.voltage;
    }

    /**
     * Runs the analysis on the calling thread, writing each step into output.
     */
    public void runSimulation() throws MatrixException, ModelException, FloatingNodeException,
            MissingElementException, SolverException, EvalException, SimulationError, SourceException,
            CircuitException {
        AnalysisType analysis = service.analysisType == null ? AnalysisType.TRAN : service.analysisType;
        // the meters the run records (bound by analyze just before the start) take their settings
        if (output != null) {
            for (Object meter : output.nodes)
                if (meter instanceof CircuitElement) ((CircuitElement) meter).invalidate();
        }
        if (engineType != EngineType.TALDAVAN) {
            // one engine process at a time (the native glue holds one): a run stopped early ends first
            synchronized (TokenIterator.class) {
                if (!runExternal(analysis)) return;
            }
            throw new CircuitException();
        }
        switch (analysis) {
            case OP:
                solveOperatingPoint();
                writeStep(0, true, false);
                logNodeVoltages();
                break;
            case DC:
                runDcSweep();
                break;
            case AC:
                runAcSweep();
                break;
            default:
                if (!runTransient()) return;
                break;
        }
        // the analysis has run to its end
        throw new CircuitException();
    }

    // ---- external engines (NGSPICE, SPICE3F5, XSPICE) ----

    /** The engine process of the running analysis: libngspice-33 or libspice3f5 used as a pipe. */
    public TokenIterator engine;
    /** The first source instance name each top model wrote into the netlist (a DC sweep's source). */
    private final Map<CircuitElement, String> instanceNames = new IdentityHashMap<CircuitElement, String>();

    /** A net that XSPICE digital pins share: their own digital node, bridged to the analog one. */
    private static class DigitalNet {
        final Node analog;
        final Net net;
        final double low, high;
        /** A digital output drives it (a DAC bridge to the analog net), else an ADC bridge feeds it. */
        boolean driven;

        DigitalNet(Node analog, double low, double high) {
            this.analog = analog;
            this.net = new Net(new Node(analog.netName + "_d"));
            this.low = low;
            this.high = high;
        }
    }

    /**
     * Writes the netlist of the flattened circuit for an external engine into netlist: the title,
     * the models' instance lines (getSourceName), their model and subcircuit cards
     * (getSourceText) and, under XSPICE, the bridges between the digital devices and the analog
     * nets. A composite that writes itself (isAnalog) stands for its children; another one is
     * written as its children.
     */
    public String buildNetlist() throws EvalException {
        instanceNames.clear();
        StringBuilder lines = new StringBuilder();
        Set<String> cards = new java.util.LinkedHashSet<String>();
        Map<Node, DigitalNet> digital = new java.util.LinkedHashMap<Node, DigitalNet>();
        Set<CircuitElement> seen = Collections.newSetFromMap(new IdentityHashMap<CircuitElement, Boolean>());
        // the models handed to the engine (VoltageSource describes itself only then)
        for (CircuitElement e : elements) e.setVisible(true);
        for (CircuitElement model : topModels) describe(model, model, lines, cards, digital, seen);
        StringBuilder text = new StringBuilder("* ").append(name == null || name.isEmpty() ? "circuit" : name).append('\n');
        text.append(lines);
        for (DigitalNet d : digital.values()) {
            app.automaton.cell.BridgeBase bridge = d.driven ? new app.automaton.cell.DacBridge(d.low, d.high)
                    : new app.automaton.cell.AdcBridge(d.low, d.high);
            bridge.setSignal(d.driven ? 1 : 2, d.net);
            bridge.setSignal(d.driven ? 2 : 1, new Net(d.analog));
            text.append(bridge.getSourceName()).append('\n');
        }
        for (String card : cards) text.append(card).append('\n');
        text.append(".end\n");
        netlist = text.toString();
        return netlist;
    }

    private void describe(CircuitElement top, CircuitElement e, StringBuilder lines, Set<String> cards,
                          Map<Node, DigitalNet> digital, Set<CircuitElement> seen) throws EvalException {
        if (e == null || !seen.add(e)) return;
        List<CircuitElement> parts = new ArrayList<CircuitElement>();
        if (e instanceof CompositeElement && ((CompositeElement) e).children != null)
            for (CircuitElement child : ((CompositeElement) e).children) if (child != e) parts.add(child);
        if (e.getChildren() != null)
            for (CircuitElement child : e.getChildren()) if (child != e) parts.add(child);
        boolean whole = !(e instanceof CompositeElement) || ((CompositeElement) e).isAnalog();
        if (whole || parts.isEmpty()) {
            String line = sourceLine(e, digital);
            if (line != null && !line.trim().isEmpty()) {
                lines.append(line.trim()).append('\n');
                String first = line.trim().split("\\s+")[0];
                if (!instanceNames.containsKey(top) && (first.startsWith("V") || first.startsWith("I")))
                    instanceNames.put(top, first);
            }
            String card = e.getSourceText();
            if (card != null && !card.trim().isEmpty()) cards.add(card.trim());
            if (e instanceof CompositeElement) return;
        }
        for (CircuitElement child : parts) describe(top, child, lines, cards, digital, seen);
    }

    /**
     * The instance line of e. Under XSPICE a model that writes itself as a digital device has its
     * digital pins on nets of their own, which buildNetlist bridges to the analog nets.
     */
    private String sourceLine(CircuitElement e, Map<Node, DigitalNet> digital) throws EvalException {
        if (engineType != EngineType.XSPICE || !(e instanceof CompositeElement) || !((CompositeElement) e).isAnalog())
            return e.getSourceName();
        double low = 0, high = 5;
        if (e instanceof app.automaton.cell.PowerGroundElement
                && ((app.automaton.cell.PowerGroundElement) e).powerVoltage > ((app.automaton.cell.PowerGroundElement) e).groundVoltage) {
            low = ((app.automaton.cell.PowerGroundElement) e).groundVoltage;
            high = ((app.automaton.cell.PowerGroundElement) e).powerVoltage;
        }
        Map<Integer, Net> saved = new HashMap<Integer, Net>();
        for (int pin : pinsOf(e)) {
            Element2.DigitalState kind = e.getPinBounds(pin);
            Net net = e.getPinSignal(pin);
            if (net == null || net.node == null || kind != Element2.DigitalState.DIGITAL_INPUT
                    && kind != Element2.DigitalState.DIGITAL_OUTPUT && kind != Element2.DigitalState.DIGITAL_TRISTATE)
                continue;
            DigitalNet d = digital.get(net.node);
            if (d == null) {
                d = new DigitalNet(net.node, low, high);
                digital.put(net.node, d);
            }
            if (kind != Element2.DigitalState.DIGITAL_INPUT) d.driven = true;
            saved.put(pin, net);
            e.setSignal(pin, d.net);
        }
        try {
            return e.getSourceName();
        } finally {
            for (Map.Entry<Integer, Net> entry : saved.entrySet()) e.setSignal(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Runs the analysis on the external engine: the netlist and the analysis go to the engine
     * process, and the node voltages (phasors for AC) come back row by row into the nodes and the
     * run; the transient runs in chunks (runExternalTransient). Returns false when the loop stopped
     * the run early. The engine's errors end the run with a SolverException holding them.
     */
    public boolean runExternal(AnalysisType analysis) throws EvalException, SolverException, SimulationError,
            MissingElementException {
        buildNetlist();
        // the nodes the netlist names, whose voltages the engine can give
        Set<String> tokens = new HashSet<String>();
        String text = engineName(netlist);
        for (String token : text.toLowerCase(java.util.Locale.ROOT).split("[\\s\\[\\]]+")) tokens.add(token);
        List<Node> probed = new ArrayList<Node>();
        StringBuilder vectors = new StringBuilder();
        for (Node node : nodes) {
            if (!tokens.contains(engineName(node.netName).toLowerCase(java.util.Locale.ROOT))) continue;
            probed.add(node);
            vectors.append(" v(").append(engineName(node.netName)).append(')');
        }
        if (probed.isEmpty()) throw new SolverException("The circuit has no node to simulate");
        // the netlist goes in a file, which the engine reads without expanding its variables
        java.io.File file = new java.io.File(service.getCacheDir(), "engine.cir");
        try (java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file),
                java.nio.charset.StandardCharsets.UTF_8)) {
            out.write(text);
        } catch (java.io.IOException e) {
            throw new SolverException("Cannot write the netlist: " + e.getMessage());
        }
        StringBuilder commands = new StringBuilder("set wr_singlescale\nsource ").append(file.getAbsolutePath()).append('\n');
        settleDigital(commands, probed, vectors.toString());
        double dt = service.getStepTime();
        double stop = Double.POSITIVE_INFINITY;
        switch (analysis) {
            case OP:
                commands.append("op\n");
                break;
            case DC: {
                sim.state.CircuitState.SweepSpec sweep = service.sweepSpec;
                ElementInterface part = sweep == null || sweep.referenceDesignator == null ? null
                        : target.findPart(sweep.referenceDesignator);
                String source = part == null ? null : instanceNames.get(part.getModel());
                if (source == null) {
                    if (part != null) throw new MissingElementException(sweep.referenceDesignator);
                    commands.append("op\n");
                    break;
                }
                List<Double> values = sweepValues(sweep);
                double first = values.get(0), last = values.get(values.size() - 1);
                double step = values.size() > 1 ? values.get(1) - first : 1;
                commands.append("dc ").append(engineName(source).toLowerCase(java.util.Locale.ROOT)).append(' ').append(first).append(' ').append(last)
                        .append(' ').append(step).append('\n');
                break;
            }
            case AC: {
                sim.state.CircuitState.AcCommand ac = service.acCommand;
                if (ac == null) {
                    commands.append("ac lin 1 1000 1000\n");
                } else {
                    sim.state.CircuitState.SweepScale scale = ac.logKind == null ? sim.state.CircuitState.SweepScale.DECADE
                            : ac.logKind;
                    commands.append("ac ").append(scale == sim.state.CircuitState.SweepScale.LINEAR ? "lin"
                            : scale == sim.state.CircuitState.SweepScale.OCTAVE ? "oct" : "dec")
                            .append(' ').append(Math.max(1, Math.round(ac.points.value))).append(' ')
                            .append(ac.start.value).append(' ').append(ac.stop.value).append('\n');
                }
                break;
            }
            default:
                if (!(dt > 0) || Double.isInfinite(dt)) throw new SolverException("Time step must be greater than 0");
                if (service.tranCommand != null && !Double.isNaN(service.tranCommand.stop.value))
                    stop = service.tranCommand.stop.value;
                return runExternalTransient(commands, probed, vectors.toString(), dt, stop);
        }
        commands.append("echo @@BEGIN\nwrdata /dev/stdout").append(vectors).append("\necho @@END\nquit\n");
        startEngine(commands.toString());
        boolean complex = analysis == AnalysisType.AC;
        int rows = 0;
        boolean inside = false;
        for (String line = engine.readToken(); line != null; line = engine.readToken()) {
            if (line.startsWith("@@BEGIN")) inside = true;
            else if (line.startsWith("@@END")) inside = false;
            if (!inside) continue;
            double[] row = parseRow(line, 1 + probed.size() * (complex ? 2 : 1));
            if (row == null) continue;
            if (stopRequested()) {
                engine.reset();
                return false;
            }
            int c = 1;
            for (Node node : probed) {
                if (complex) {
                    node.phasor = new Complex(row[c], row[c + 1]);
                    c += 2;
                } else {
                    node.voltage = node.nextVoltage = row[c++];
                }
            }
            rows++;
            switch (analysis) {
                case OP:
                    writeStep(0, true, false);
                    logNodeVoltages();
                    break;
                case DC:
                    service.sweepValue = row[0];
                    writeStep(row[0], true, false);
                    break;
                default:
                    service.sweepValue = row[0];
                    writeStep(row[0], true, true);
                    break;
            }
        }
        if (rows == 0) throw new SolverException(engineErrors());
        engine.getPosition();
        return true;
    }

    /**
     * The transient: the engine stops after each chunk of steps (chunks growing with the run), the
     * rows it has added since are resampled onto the steps of getStepTime and go to the run, and the
     * models' change lines (getFileName) alter the circuit before it resumes.
     */
    private boolean runExternalTransient(StringBuilder commands, List<Node> probed, String vectors, double dt,
                                         double stop) throws EvalException, SolverException {
        double start = service.startTime;
        time = start;
        service.sweepValue = time;
        minTimeStep = dt / 1000.0;
        int read = 0;
        long step = 0;
        double[] previous = null;
        boolean started = false;
        // sampled sources (generators, PWL from files, sensors) take a new point every step, each
        // as a change line "V… pwl t v" that moves their PWL window on
        boolean perStep = false;
        for (CircuitElement e : elements)
            perStep |= e instanceof VoltageCurrentSource && e.isSelected() || e instanceof SensorVoltageSource || isDigital(e);
        Map<String, List<String>> windows = new HashMap<String, List<String>>();
        for (String line : engineName(netlist).split("\n")) {
            String[] words = line.trim().split("\\s+");
            for (int i = 1; i < words.length; i++) {
                if (!words[i].equalsIgnoreCase("PWL")) continue;
                List<String> points = new ArrayList<String>();
                for (int j = i + 1; j < words.length && words[j].matches("[-+0-9.eE]+"); j++) points.add(words[j]);
                windows.put(words[0].toLowerCase(java.util.Locale.ROOT), points);
            }
        }
        String resume = "set numdgt=15\ntran " + dt + " " + (Double.isInfinite(stop) ? 1e9 : stop) + " 0 " + dt + " uic\n";
        for (;;) {
            if (stopRequested()) {
                engine.reset();
                return false;
            }
            try {
                if (paused()) continue;
            } catch (InterruptedException e) {
                if (started) engine.reset();
                return false;
            }
            if (perStep) {
                // the sources give their point for the step about to be run
                service.simulationTime = (previous == null ? time : Math.max(time, previous[0])) + dt;
                appendChanges(commands, windows);
            } else if (started) {
                appendChanges(commands, windows);
            }
            // a sampled source's points are breakpoints: the engine stops on the next step
            double until = perStep ? time + dt / 2 : time + Math.max(1000 * dt, time - start);
            commands.append("delete all\nstop when time > ").append(until).append('\n').append(resume);
            if (perStep) {
                // only the last row (the first chunk: its first, at the start): "time[hcl] = …", "v(…)[hcl] = …"
                commands.append(started ? "let hcl = length(time) - 1" : "let hcl = 0").append("\necho @@BEGIN\nprint time[hcl]")
                        .append(vectors.replace(")", ")[hcl]")).append("\necho @@END\n");
            } else {
                commands.append("echo @@BEGIN\nwrdata /dev/stdout").append(vectors).append("\necho @@END\n");
            }
            if (!started) startEngine(commands.toString());
            else engine.setInput(commands.toString());
            engine.skipWhitespace();
            started = true;
            commands.setLength(0);
            resume = "resume\n";
            int rows = 0;
            boolean inside = false;
            StringBuilder last = new StringBuilder();
            if (perStep) read = 0;
            for (String line = engine.readToken(); ; line = engine.readToken()) {
                if (line == null || line.startsWith("@@END")) {
                    if (line != null && (rows > 0 || !perStep && read > 0)) break;
                    throw new SolverException(engineErrors());
                }
                if (line.startsWith("@@BEGIN")) inside = true;
                double[] row = inside ? parseRow(line, 1 + probed.size()) : null;
                if (perStep && inside && line.contains("[hcl] = ")) {
                    // the values of the last row come one a line
                    last.append(line.substring(line.indexOf('=') + 1)).append(' ');
                    row = parseRow(last.toString(), 1 + probed.size());
                    if (row != null) last.setLength(0);
                }
                if (row == null || rows++ < read) continue;
                read++;
                // the steps up to this row, interpolated between it and the one before
                for (double t = start + step * dt; t <= row[0] + minTimeStep && t <= stop + minTimeStep; t = start + ++step * dt) {
                    // the last step falls on the stop time itself
                    if (t > stop - minTimeStep) t = stop;
                    double w = previous == null || row[0] <= previous[0] ? 1 : (t - previous[0]) / (row[0] - previous[0]);
                    int c = 1;
                    for (Node node : probed) {
                        node.voltage = node.nextVoltage = previous == null ? row[c] : previous[c] + w * (row[c] - previous[c]);
                        c++;
                    }
                    time = service.sweepValue = service.simulationTime = t;
                    writeStep(time, true, false);
                    // (a chunk that went past more than one step: the sources keep up one point a step)
                    if (perStep) appendChanges(commands, windows);
                }
                previous = row;
            }
            dispatch();
            if (start + step * dt > stop + minTimeStep) {
                engine.setInput("quit\n");
                engine.reset();
                engine.getPosition();
                return true;
            }
        }
    }

    /**
     * The models' change lines (getFileName) since the last call, as the engine's alter commands:
     * a sampled source's new point moves its PWL window (its last three points) on. The digital
     * models first take their outputs from the engine's node voltages (evaluate), as in
     * solveNonLinear; a composite the engine runs as a device of its own (isAnalog) is left to it.
     * Returns the largest output change.
     */
    private double appendChanges(StringBuilder commands, Map<String, List<String>> windows) throws EvalException {
        double worst = 0;
        for (CircuitElement e : elements) {
            if (!(e instanceof Evaluable) || e instanceof CompositeElement && ((CompositeElement) e).isAnalog()) continue;
            double d = ((Evaluable) e).evaluate();
            if (!Double.isNaN(d)) worst = Math.max(worst, Math.abs(d));
        }
        for (CircuitElement e : elements) {
            String change = e.getFileName();
            if (change == null) continue;
            String[] words = change.trim().split("\\s+");
            if (words.length < 3) continue;
            String device = engineName(words[0]).toLowerCase(java.util.Locale.ROOT);
            List<String> window = windows.get(device);
            if (words[1].equals("pwl") && window != null && words.length > 3) {
                window.add(words[2]);
                window.add(words[3]);
                while (window.size() > 6) window.remove(0);
                commands.append("alter ").append(device).append(" pwl = [ ").append(String.join(" ", window))
                        .append(" ]\n");
                continue;
            }
            // an independent source's value is its dc value
            boolean value = words[1].equals("voltage") || words[1].equals("current");
            commands.append("alter ").append(device)
                    .append(value ? "" : " " + words[1]).append(" = ").append(words[2]).append('\n');
        }
        return worst;
    }

    /** A digital model whose outputs the engine does not compute (XSPICE runs its gates itself). */
    private static boolean isDigital(CircuitElement e) {
        return e instanceof app.automaton.cell.PowerGroundElement && !((CompositeElement) e).isAnalog();
    }

    /**
     * Before the analysis the digital models settle at the operating point, as solveNonLinear has
     * them on the built-in engine: from the engine's node voltages they take their outputs, whose
     * change lines alter the circuit, until no output changes. The alter lines stay in commands,
     * for the analysis.
     */
    private void settleDigital(StringBuilder commands, List<Node> probed, String vectors) throws EvalException,
            SolverException {
        boolean digital = false;
        for (CircuitElement e : elements) digital |= isDigital(e);
        if (!digital) return;
        String op = "op\necho @@BEGIN\nwrdata /dev/stdout" + vectors + "\necho @@END\n";
        startEngine(commands + op);
        for (int iteration = 0; ; iteration++) {
            double[] row = null;
            boolean inside = false;
            for (String line = engine.readToken(); line == null || !line.startsWith("@@END"); line = engine.readToken()) {
                if (line == null) throw new SolverException(engineErrors());
                if (line.startsWith("@@BEGIN")) inside = true;
                else if (inside && row == null) row = parseRow(line, 1 + probed.size());
            }
            if (row == null) throw new SolverException(engineErrors());
            int c = 1;
            for (Node node : probed) node.voltage = node.nextVoltage = row[c++];
            StringBuilder changes = new StringBuilder();
            double worst = appendChanges(changes, new HashMap<String, List<String>>());
            commands.append(changes);
            if (worst <= service.convergenceTolerance || iteration + 1 >= service.convergenceAttempts) break;
            engine.setInput(changes + op);
            engine.skipWhitespace();
        }
        engine.setInput("quit\n");
        engine.reset();
        engine.getPosition();
    }

    /**
     * A name as the engine gets it: '$' (hierarchical names such as C1$1, internal nodes) would
     * start a variable in the engine's commands, so it stands as "__" in the netlist and in them.
     */
    static String engineName(String name) {
        return name.replace("$", "__");
    }

    /** Starts the engine of engineType and gives it the commands. */
    private void startEngine(String commands) {
        engine = engineType == EngineType.SPICE3F5 ? new com.taldavan.circuitsafari.partModel.Spice3f5()
                : new com.taldavan.circuitsafari.partModel.Ngspice();
        engine.setDelimiter(engineType == EngineType.SPICE3F5 ? "spice3f5 -p" : "ngspice -p");
        engine.setInput(commands);
        engine.skipWhitespace();
        if (commands.endsWith("quit\n")) engine.reset();
    }

    /** The error lines the engine wrote to its standard error, once it has ended. */
    private String engineErrors() {
        StringBuilder errors = new StringBuilder();
        engine.reset();
        for (String line = engine.peekToken(); line != null; line = engine.peekToken()) {
            // (the engine run as a pipe first says, as an "ERROR: (external)", that it has no graphics)
            if (line.contains("Error") || line.startsWith("Fatal") || line.startsWith("ERROR") && !line.contains("(external)"))
                errors.append(errors.length() == 0 ? "" : "\n").append(line.trim());
        }
        int exit = engine.getPosition();
        if (errors.length() == 0) errors.append(engineType).append(" gave no results (exit code ").append(exit).append(')');
        return errors.toString();
    }

    /** The numbers of one row of the engine's output, or null when the line is not such a row. */
    private static double[] parseRow(String line, int columns) {
        String[] words = line.trim().split("\\s+");
        if (words.length != columns) return null;
        double[] row = new double[columns];
        try {
            for (int i = 0; i < columns; i++) row[i] = Double.parseDouble(words[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return row;
    }

    /** Hands the steps to the scope as they come in real-time mode, else every 100 ms. */
    private void dispatch() {
        long now = System.currentTimeMillis();
        if (output != null && (realtimeOutput || now - lastDispatch >= 100)) {
            lastDispatch = now;
            output.dispatchFrame();
        }
    }

    // ---- analyses ----

    /** DC operating point: capacitors open, inductors shorted. */
    public void solveOperatingPoint() throws MatrixException, ModelException, EvalException, SimulationError,
            FloatingNodeException {
        service.steadyState = true;
        // junctions see an endless step: no charge current
        List<ShockleyDiodeModel> junctions = new ArrayList<ShockleyDiodeModel>();
        List<Double> steps = new ArrayList<Double>();
        for (CircuitElement e : elements) {
            if (e instanceof ShockleyDiodeModel) {
                junctions.add((ShockleyDiodeModel) e);
                steps.add(((ShockleyDiodeModel) e).sourceValue);
                ((ShockleyDiodeModel) e).step(Double.POSITIVE_INFINITY);
            }
        }
        try {
            updateCompanions();
            solveNonLinear();
        } finally {
            service.steadyState = false;
            for (int i = 0; i < junctions.size(); i++) junctions.get(i).step(steps.get(i));
            updateCompanions();
        }
    }

    /** Steps the swept source through its values, solving an operating point at each. */
    public void runDcSweep() throws MatrixException, ModelException, EvalException, SimulationError,
            MissingElementException, FloatingNodeException {
        sim.state.CircuitState.SweepSpec sweep = service.sweepSpec;
        if (sweep == null || sweep.referenceDesignator == null) {
            solveOperatingPoint();
            writeStep(0, true, false);
            return;
        }
        ElementInterface part = target.findPart(sweep.referenceDesignator);
        if (part == null || !(part.getModel() instanceof InitElement))
            throw new MissingElementException(sweep.referenceDesignator);
        InitElement source = (InitElement) part.getModel();
        List<Double> values = sweepValues(sweep);
        try {
            for (double value : values) {
                if (stopRequested()) return;
                source.setValue(value);
                service.sweepValue = value;
                solveOperatingPoint();
                writeStep(value, true, false);
            }
        } finally {
            source.resetValue();
        }
    }

    /** AC: the phasor of every node for each frequency of the sweep, about the operating point. */
    public void runAcSweep() throws MatrixException, ModelException, EvalException, SimulationError,
            FloatingNodeException {
        solveOperatingPoint();
        List<Double> frequencies = new ArrayList<Double>();
        sim.state.CircuitState.AcCommand ac = service.acCommand;
        if (ac == null) {
            frequencies.add(1000.0);
        } else {
            double start = ac.start.value, stop = ac.stop.value;
            int points = (int) Math.max(1, Math.round(ac.points.value));
            sim.state.CircuitState.SweepScale scale = ac.logKind == null ? sim.state.CircuitState.SweepScale.DECADE
                    : ac.logKind;
            if (scale == sim.state.CircuitState.SweepScale.LINEAR) {
                for (int i = 0; i < points; i++)
                    frequencies.add(points == 1 ? start : start + (stop - start) * i / (points - 1));
            } else {
                double base = scale == sim.state.CircuitState.SweepScale.OCTAVE ? 2.0 : 10.0;
                double per = Math.pow(base, 1.0 / points);
                for (double f = start; f <= stop * (1 + 1e-9); f *= per) frequencies.add(f);
            }
        }
        for (double f : frequencies) {
            if (stopRequested()) return;
            solveAc(f);
            writeStep(f, true, true);
        }
    }

    /**
     * Transient: steps of getStepTime (0 while paused) up to the .tran stop time. Returns false when
     * the loop stopped it early (rewind, restart or reload).
     */
    public boolean runTransient() throws MatrixException, ModelException, EvalException, SimulationError,
            SolverException, FloatingNodeException {
        double dt = service.getStepTime();
        if (!(dt > 0) || Double.isInfinite(dt)) throw new SolverException("Time step must be greater than 0");
        minTimeStep = dt / 1000.0;
        double stop = Double.POSITIVE_INFINITY;
        if (service.tranCommand != null && !Double.isNaN(service.tranCommand.stop.value))
            stop = service.tranCommand.stop.value;
        time = service.startTime;
        service.sweepValue = time;
        // the sources hold their first values now (a file's first row is read as the run starts)
        markHeldNodes();
        writeStep(time, true, false);
        while (time < stop - minTimeStep) {
            if (stopRequested()) return false;
            try {
                if (paused()) continue;
                pace();
            } catch (InterruptedException e) {
                return false;
            }
            // the last step ends on the stop time itself
            double step = stop - time < dt + minTimeStep ? stop - time : dt;
            stepTransient(step);
            writeStep(time, true, false);
            // the scope gets the steps as they come in real-time mode, else every 100 ms
            long now = System.currentTimeMillis();
            if (output != null && (realtimeOutput || now - lastDispatch >= 100)) {
                lastDispatch = now;
                output.dispatchFrame();
            }
        }
        return true;
    }

    /** While the loop holds the run (its run state is not NONE), a step of length 0: waits 10 ms. */
    private boolean paused() throws InterruptedException {
        if (service.runState == null || service.runState == SimulatorService.RunState.NONE) return false;
        service.runState = SimulatorService.RunState.PAUSED;
        Thread.sleep(10);
        return true;
    }

    private long lastStep;

    /** At most the service's maximumIterationRate steps a second (0: no limit): waits out this step's share. */
    private void pace() throws InterruptedException {
        if (service.maximumIterationRate > 0) {
            long wait = lastStep + (long) (1e9 / service.maximumIterationRate) - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
        }
        lastStep = System.nanoTime();
    }

    /** One time step: companions for dt, the solution, then the models commit. */
    public void stepTransient(double dt) throws MatrixException, ModelException, EvalException, SimulationError,
            FloatingNodeException {
        time += dt;
        service.sweepValue = time;
        service.simulationTime = time;
        for (Node node : nodes) node.lastVoltage = node.voltage;
        for (CircuitElement model : topModels) model.setScale2(dt);
        solveNonLinear();
        // reactive elements take the solution into their history, then everything commits
        for (Branch b : branches) {
            if (b.element instanceof app.circuit.element2.Capacitor)
                ((app.circuit.element2.Capacitor) b.element).setCharge(b.current);
        }
        for (CircuitElement e : elements) {
            if (e instanceof ReactiveElement) ((ReactiveElement) e).updateTaldavan();
        }
        for (CircuitElement e : elements) {
            if (e instanceof EventElement) ((EventElement) e).onEvent();
        }
    }

    // ---- nodal analysis ----

    /**
     * Solves the circuit with its non-linear and digital parts: each junction solves itself
     * against the Thevenin source the rest of the circuit presents at its pins and commits its new
     * bias (Newton iteration until the relative change of every bias current is below the
     * tolerance); then the evaluable models (digital parts, parameters) update their outputs and
     * the circuit is solved again until no output changes.
     */
    public void solveNonLinear() throws MatrixException, ModelException, EvalException, FloatingNodeException {
        collectBranches();
        checkFloatingNodes();
        List<ShockleyDiodeModel> junctions = new ArrayList<ShockleyDiodeModel>();
        List<Stateful> others = new ArrayList<Stateful>();
        for (CircuitElement e : elements) {
            if (e instanceof ShockleyDiodeModel && e.getMeterAt(1) != null && e.getMeterAt(2) != null)
                junctions.add((ShockleyDiodeModel) e);
            else if (e instanceof Stateful && !(e instanceof ShockleyDiodeModel))
                others.add((Stateful) e);
        }
        for (int iteration = 0; ; iteration++) {
            double worst = 0;
            // the other stateful models (controlled and behavioural sources) take the last
            // solution and commit their outputs
            for (Stateful model : others) {
                model.refreshChanged();
                worst = Math.max(worst, Math.abs(model.getResult()));
                model.commit();
            }
            for (int newton = 0; newton < service.convergenceAttempts && !junctions.isEmpty(); newton++) {
                double change = 0;
                for (ShockleyDiodeModel junction : junctions) {
                    double[] source = thevenin(junction);
                    double resistance = Math.max(source[1], 1e-9);
                    junction.magnitude = resistance;
                    junction.gain = source[0] / resistance;
                    junction.refreshChanged();
                    change = Math.max(change, junction.getResult());
                    junction.commit();
                }
                if (change <= service.convergenceTolerance) break;
            }
            solveDc();
            for (CircuitElement e : elements) {
                if (e instanceof Evaluable) {
                    double d = ((Evaluable) e).evaluate();
                    if (!Double.isNaN(d)) worst = Math.max(worst, Math.abs(d));
                }
            }
            if (worst <= service.convergenceTolerance || iteration + 1 >= service.convergenceAttempts) break;
        }
    }

    /**
     * The open-circuit voltage and the resistance the circuit presents at pins 1 and 2 of e, with
     * e's own branch left out.
     */
    private double[] thevenin(CircuitElement e) throws MatrixException, ModelException {
        collectBranches();
        checkZeroOhmLoops();
        int p = index(e, 1), q = index(e, 2);
        double[] open = solveSystem(e, p, q, 0);
        double[] driven = solveSystem(e, p, q, 1);
        double voc = at(open, p) - at(open, q);
        return new double[]{voc, at(driven, p) - at(driven, q) - voc};
    }

    private static double at(double[] x, int i) {
        return i < 0 ? 0 : x[i];
    }

    /**
     * Builds and solves the real system with the models' present pin-pair values, leaving out the
     * branches of skip and injecting the current inject into node p and out of node q.
     */
    private double[] solveSystem(CircuitElement skip, int injectP, int injectQ, double inject)
            throws MatrixException {
        int n = nodes.length;
        int m = 0;
        for (Branch b : branches) b.row = b.element != skip && b.ideal() ? n + m++ : -1;
        int size = n + m;
        double[][] a = new double[size][size];
        double[] rhs = new double[size];
        for (Branch b : branches) {
            if (b.element == skip) continue;
            int p = index(b.element, b.pin), q = index(b.element, b.partner);
            double e = b.element.getMatrixValue(b.pin, b.partner);
            if (b.ideal()) {
                int k = b.row;
                if (p >= 0) {
                    a[p][k] += 1;
                    a[k][p] += 1;
                }
                if (q >= 0) {
                    a[q][k] -= 1;
                    a[k][q] -= 1;
                }
                rhs[k] = e;
            } else {
                double g = 1.0 / b.resistance;
                stamp(a, p, q, g);
                if (p >= 0) rhs[p] += g * e;
                if (q >= 0) rhs[q] -= g * e;
            }
        }
        stampControlled(a, 0, skip);
        stampCurrents(rhs, skip);
        if (injectP >= 0) rhs[injectP] += inject;
        if (injectQ >= 0) rhs[injectQ] -= inject;
        return solve(a, rhs);
    }

    /**
     * The current-controlled sources without a part of their own (the transistors' Ebers-Moll
     * sources, whose gain the limiter sets through setControlValue): transValues[0] times the
     * current through sourceElements[0], drawn from pin 1 and delivered to pin 2, stamped as a
     * linear term on that source's branch row (into both halves of an AC system when half > 0).
     */
    private void stampControlled(double[][] a, int half, CircuitElement skip) {
        for (CircuitElement e : elements) {
            if (!(e instanceof BehavioralSource) || e == skip) continue;
            BehavioralSource source = (BehavioralSource) e;
            if (source.node != null || source.transValues.length == 0 || source.sourceElements.length == 0) continue;
            for (Branch b : branches) {
                if (b.element != source.sourceElements[0] || b.row < 0) continue;
                double g = b.pin == 1 ? source.transValues[0] : -source.transValues[0];
                int p = index(e, 1), q = index(e, 2);
                for (int off = 0; off <= half; off += Math.max(half, 1)) {
                    if (p >= 0) a[off + p][off + b.row] += g;
                    if (q >= 0) a[off + q][off + b.row] -= g;
                }
            }
        }
    }

    /** Builds and solves the real system with the models' present pin-pair values. */
    public void solveDc() throws MatrixException, ModelException {
        collectBranches();
        checkZeroOhmLoops();
        double[] x = solveSystem(null, -1, -1, 0);
        for (int i = 0; i < nodes.length; i++) {
            nodes[i].voltage = x[i];
            nodes[i].nextVoltage = x[i];
        }
        for (Branch b : branches) {
            double v = voltage(b.element, b.pin) - voltage(b.element, b.partner);
            b.current = b.ideal() ? x[b.row] : (v - b.element.getMatrixValue(b.pin, b.partner)) / b.resistance;
            if (b.element instanceof AcElement && b.pin == 1 && b.partner == 2) {
                ((AcElement) b.element).setVoltage(v);
                ((AcElement) b.element).setCurrent(b.current);
            }
        }
    }

    /** The phasor solution at frequency f, the non-linear parts linearised at the operating point. */
    public void solveAc(double f) throws MatrixException, ModelException {
        service.sweepValue = f;
        collectBranches();
        int n = nodes.length;
        List<CircuitElement> admittances = new ArrayList<CircuitElement>();
        int m = 0;
        for (Branch b : branches) {
            b.row = -1;
            b.admittance = null;
            if (b.element instanceof AcElement) ((AcElement) b.element).setFrequency(f);
            Complex y = probeAdmittance(b);
            if (y != null) b.admittance = y;
            else if (b.ideal()) b.row = n + m++;
        }
        int size = 2 * (n + m);
        double[][] a = new double[size][size];
        double[] rhs = new double[size];
        double gmin = settings != null && settings.gmin > 0 ? settings.gmin : 1e-12;
        int half = n + m;
        for (int i = 0; i < n; i++) {
            a[i][i] += gmin;
            a[half + i][half + i] += gmin;
        }
        for (Branch b : branches) {
            int p = index(b.element, b.pin), q = index(b.element, b.partner);
            if (b.admittance != null) {
                stampComplex(a, half, p, q, b.admittance);
            } else if (b.row >= 0) {
                int k = b.row;
                for (int off = 0; off <= half; off += half) {
                    if (p >= 0) {
                        a[off + p][off + k] += 1;
                        a[off + k][off + p] += 1;
                    }
                    if (q >= 0) {
                        a[off + q][off + k] -= 1;
                        a[off + k][off + q] -= 1;
                    }
                }
                Complex emf = acSource(b);
                rhs[k] = emf.real;
                rhs[half + k] = emf.imaginary;
            } else {
                stampComplex(a, half, p, q, new Complex(1.0 / b.resistance, 0));
            }
        }
        stampControlled(a, half, null);
        double[] x = solve(a, rhs);
        for (int i = 0; i < n; i++) nodes[i].phasor = new Complex(x[i], x[half + i]);
        if (ground != null) ground.phasor = Complex.ZERO;
        for (Branch b : branches) {
            if (!(b.element instanceof AcElement) || b.pin != 1 || b.partner != 2) continue;
            Complex v = phasor(b.element, 1).subtract(phasor(b.element, 2));
            AcElement e = (AcElement) b.element;
            e.setPhasorVoltage(v);
            if (b.row >= 0) e.setPhasorCurrent(new Complex(x[b.row], x[half + b.row]));
            else if (b.admittance == null) e.setPhasorCurrent(v.divideByReal(b.resistance));
        }
    }

    /**
     * A two-terminal element's admittance at the present frequency, found by asking it for the
     * current at a unit voltage (the models compute their currents from the recorded voltage).
     * Sources and pin-pair branches with an EMF give null.
     */
    private Complex probeAdmittance(Branch b) {
        if (b.element instanceof app.circuit.element2.Inductor2 && b.pin == 1 && b.partner == 2) {
            // the inductance is the companion's voltageDrop (R = 2L/dt)
            double l = ((app.circuit.element2.Inductor2) b.element).voltageDrop;
            double omega = 2 * Math.PI * service.sweepValue;
            return l == 0 || omega == 0 ? null : new Complex(0, -1.0 / (omega * l));
        }
        if (!(b.element instanceof app.circuit.element.BaseMeter) || b.element instanceof ValueElementBase
                || b.pin != 1 || b.partner != 2)
            return null;
        app.circuit.element.BaseMeter meter = (app.circuit.element.BaseMeter) b.element;
        if (!(meter instanceof app.circuit.element2.Resistor || meter instanceof app.circuit.element2.Capacitor))
            return null;
        Complex saved = meter.complexVoltage;
        meter.complexVoltage = Complex.ONE;
        Complex y;
        if (meter instanceof app.circuit.element2.Resistor && ((app.circuit.element2.Resistor) meter).resistance == 0) {
            y = null;
        } else {
            y = meter.getAdmittance();
        }
        meter.complexVoltage = saved;
        if (y == null || y.isNaN() || Double.isInfinite(y.real) || Double.isInfinite(y.imaginary)) return null;
        return y;
    }

    /** The AC value of an ideal source: its AC magnitude and phase, 0 for the others. */
    private Complex acSource(Branch b) {
        if (b.element instanceof VoltageSource) {
            VoltageSource source = (VoltageSource) b.element;
            double sign = b.pin == 1 ? 1 : -1;
            return Complex.fromPolar(sign * source.acAmplitude, source.acPhase * Math.PI / 180.0);
        }
        return Complex.ZERO;
    }

    // ---- helpers ----

    /** A pin pair of a model that the solver sees as a branch: EMF behind a series resistance. */
    public static class Branch {
        public CircuitElement element;
        public int pin, partner;
        public double resistance;
        public double current;
        public int row = -1;
        public Complex admittance;

        boolean ideal() {
            return resistance == 0;
        }
    }

    public List<Branch> branches = new ArrayList<Branch>();
    public Node ground;
    public double time;
    private long lastDispatch;
    private final List<CircuitElement> topModels = new ArrayList<CircuitElement>();
    private final Map<CircuitElement, Map<Integer, Integer>> pinIds = new IdentityHashMap<CircuitElement, Map<Integer, Integer>>();
    private final List<Integer> parents = new ArrayList<Integer>();

    private void flatten(CircuitElement model, Set<CircuitElement> seen) {
        if (model == null || !seen.add(model)) return;
        elements.add(model);
        if (model instanceof CompositeElement && ((CompositeElement) model).children != null) {
            for (CircuitElement child : ((CompositeElement) model).children)
                if (child != model) flatten(child, seen);
        }
        if (model.getChildren() != null) {
            for (CircuitElement child : model.getChildren()) flatten(child, seen);
        }
    }

    private static int[] pinsOf(CircuitElement e) {
        try {
            int[] pins = e.getPinIndexes();
            return pins == null ? Element2.NO_PINS : pins;
        } catch (AssertionError | RuntimeException ex) {
            return Element2.NO_PINS;
        }
    }

    private static int[] partnersOf(CircuitElement e, int pin) {
        try {
            int[] partners = e.getPinMap(pin);
            return partners == null ? Element2.NO_PINS : partners;
        } catch (AssertionError | RuntimeException ex) {
            return Element2.NO_PINS;
        }
    }

    private int pinId(CircuitElement e, int pin) {
        Map<Integer, Integer> ids = pinIds.get(e);
        if (ids == null) {
            ids = new HashMap<Integer, Integer>();
            pinIds.put(e, ids);
        }
        Integer id = ids.get(pin);
        if (id == null) {
            id = parents.size();
            parents.add(id);
            ids.put(pin, id);
        }
        return id;
    }

    private int find(int id) {
        while (parents.get(id) != id) {
            parents.set(id, parents.get(parents.get(id)));
            id = parents.get(id);
        }
        return id;
    }

    private void union(int a, int b) {
        int ra = find(a), rb = find(b);
        if (ra != rb) parents.set(rb, ra);
    }

    /** The pin pairs of every model that conduct now, each pair once. */
    private void collectBranches() {
        branches.clear();
        for (CircuitElement e : elements) {
            if (e instanceof app.automaton.Node) continue;
            Set<Long> pairs = new HashSet<Long>();
            for (int pin : pinsOf(e)) {
                for (int partner : partnersOf(e, pin)) {
                    long key = Math.min(pin, partner) * 100000L + Math.max(pin, partner);
                    if (!pairs.add(key)) continue;
                    if (e.getMeterAt(pin) == null || e.getMeterAt(partner) == null) continue;
                    if (!isConnected(e, pin, partner)) continue;
                    double r = e.getTransferGain(pin, partner);
                    if (Double.isNaN(r) || Double.isInfinite(r) || r < 0) continue;
                    Branch b = new Branch();
                    b.element = e;
                    b.pin = pin;
                    b.partner = partner;
                    b.resistance = r;
                    branches.add(b);
                }
            }
        }
    }

    private static boolean isConnected(CircuitElement e, int pin, int partner) {
        if (e instanceof Element2) return ((Element2) e).isConnected(pin, partner);
        return !Double.isInfinite(e.getTransferGain(pin, partner));
    }

    /** Every node reaches ground through the pin pairs that conduct now (capacitors are open at DC). */
    private void checkFloatingNodes() throws FloatingNodeException {
        Map<Node, Node> joined = new IdentityHashMap<Node, Node>();
        for (Branch b : branches) {
            Node p = root(joined, b.element.getMeterAt(b.pin));
            Node q = root(joined, b.element.getMeterAt(b.partner));
            if (p != q) joined.put(q, p);
        }
        for (Node node : nodes)
            if (root(joined, node) != root(joined, ground)) throw new FloatingNodeException(node.netName);
    }

    /** Ideal sources and zero-ohm parts may not close a loop among themselves. */
    private void checkZeroOhmLoops() throws ModelException {
        Map<Node, Node> joined = new IdentityHashMap<Node, Node>();
        for (Branch b : branches) {
            if (!b.ideal()) continue;
            Node p = root(joined, b.element.getMeterAt(b.pin));
            Node q = root(joined, b.element.getMeterAt(b.partner));
            if (p == q) throw new ModelException(b.element.getLabel());
            joined.put(q, p);
        }
    }

    private static Node root(Map<Node, Node> joined, Node node) {
        Node next;
        while ((next = joined.get(node)) != null) node = next;
        return node;
    }

    private void stampCurrents(double[] rhs, CircuitElement skip) {
        for (CircuitElement e : elements) {
            if (e instanceof app.automaton.Node || e == skip) continue;
            for (int pin : pinsOf(e)) {
                int p = index(e, pin);
                if (p < 0) continue;
                for (int partner : partnersOf(e, pin)) {
                    double i = e.getCurrent(pin, partner);
                    if (i != 0 && !Double.isNaN(i)) rhs[p] += i;
                }
            }
        }
    }

    private static int index(CircuitElement e, int pin) {
        Node node = e.getMeterAt(pin);
        return node == null ? -1 : node.row;
    }

    private static double voltage(CircuitElement e, int pin) {
        Node node = e.getMeterAt(pin);
        return node == null ? 0 : node.voltage;
    }

    private static Complex phasor(CircuitElement e, int pin) {
        Node node = e.getMeterAt(pin);
        return node == null || node.phasor == null ? Complex.ZERO : node.phasor;
    }

    private static void stamp(double[][] a, int p, int q, double g) {
        if (p >= 0) a[p][p] += g;
        if (q >= 0) a[q][q] += g;
        if (p >= 0 && q >= 0) {
            a[p][q] -= g;
            a[q][p] -= g;
        }
    }

    /** A complex admittance in the real form [[Re, -Im], [Im, Re]]. */
    private static void stampComplex(double[][] a, int half, int p, int q, Complex y) {
        stamp(a, p, q, y.real);
        int hp = p < 0 ? -1 : half + p, hq = q < 0 ? -1 : half + q;
        stamp(a, hp, hq, y.real);
        stampCross(a, p, q, hp, hq, -y.imaginary);
        stampCross(a, hp, hq, p, q, y.imaginary);
    }

    private static void stampCross(double[][] a, int rp, int rq, int cp, int cq, double g) {
        if (rp >= 0 && cp >= 0) a[rp][cp] += g;
        if (rq >= 0 && cq >= 0) a[rq][cq] += g;
        if (rp >= 0 && cq >= 0) a[rp][cq] -= g;
        if (rq >= 0 && cp >= 0) a[rq][cp] -= g;
    }

    /** Solves a·x = b through LAPACK's LU solve (dgesv, NativeDoubleMatrix). */
    static double[] solve(double[][] a, double[] b) throws MatrixException {
        int n = b.length;
        Matrix2 matrix = newMatrix().reshape(n, n);
        Matrix2 x = new DenseMatrix().reshape(n, 1);
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) matrix.setElement(row, col, a[row][col]);
            x.setElement(row, 0, b[row]);
        }
        matrix.invert(x);
        double[] result = new double[n];
        for (int row = 0; row < n; row++) {
            result[row] = x.getElement(row, 0);
            if (Double.isNaN(result[row])) throw new MatrixException();
        }
        return result;
    }

    /**
     * LAPACK's matrix where its library loads; a JVM loads it for one class loader only (under
     * Robolectric, one sandbox), so elsewhere app.matrix's own LU solves.
     */
    private static DenseMatrix newMatrix() {
        try {
            return new com.taldavan.circuitsafari.matrix.NativeDoubleMatrix();
        } catch (LinkageError e) {
            return new DenseMatrix();
        }
    }

    private void updateCompanions() {
        for (CircuitElement e : elements)
            if (e instanceof ReactiveElement) ((ReactiveElement) e).updateCompanion();
    }

    private List<Double> sweepValues(sim.state.CircuitState.SweepSpec sweep) {
        List<Double> values = new ArrayList<Double>();
        if (sweep.values != null && !sweep.values.isEmpty()) {
            for (app.expr.NumberLiteral value : sweep.values) values.add(value.value);
            return values;
        }
        double start = sweep.start.value, stop = sweep.stop.value;
        double step = sweep.increment == null || Double.isNaN(sweep.increment.value) ? (stop - start) / 10
                : sweep.increment.value;
        if (step == 0) {
            values.add(start);
            return values;
        }
        int count = (int) Math.floor((stop - start) / step + 1e-9) + 1;
        for (int i = 0; i < count; i++) values.add(start + i * step);
        return values;
    }

    /** The loop asked the run to end: rewind, restart or reload. */
    private boolean stopRequested() {
        SimulatorService.PlaybackState state = service.playbackState;
        return state == SimulatorService.PlaybackState.REWINDING
                || state == SimulatorService.PlaybackState.RESTARTING
                || state == SimulatorService.PlaybackState.RELOADING;
    }

    private void writeStep(double t, boolean converged, boolean phasor) throws EvalException {
        if (!phasor) samplePinCurrents();
        if (output != null) output.writeStep(t, converged, phasor);
    }

    /**
     * With current dots on, the pin meters take the currents of this solution: the pin currents
     * that I() reads (getPinVoltage), and the phase of the dots (getPinResistance), which moves
     * on by the current over the average peak current that the dots are drawn against.
     */
    private void samplePinCurrents() {
        if (!service.currentFlowEnabled) return;
        double scale = service.averagePeakCurrent > 0 ? service.averagePeakCurrent : 1;
        for (CircuitElement e : elements) e.setMoving(false);
        for (CircuitElement model : topModels) model.setCoordinates(1, 0.1, scale);
        for (CircuitElement model : topModels) model.commitChanges();
    }

    /** The operating point in the log: one line per named node. */
    private void logNodeVoltages() {
        SimulatorService.showMessage("Operating point:");
        // the nets the schematic shows: those at the pins of its parts
        Set<Node> shown = Collections.newSetFromMap(new IdentityHashMap<Node, Boolean>());
        for (CircuitElement model : topModels)
            for (int pin : pinsOf(model))
                if (model.getMeterAt(pin) != null) shown.add(model.getMeterAt(pin));
        for (Node node : nodes) if (shown.contains(node)) SimulatorService.showMessage("V(" + node.netName + ") = " + String.format(java.util.Locale.US, "%g", node.voltage));
    }

    public Iterable<Component> getChangedElements() {
        return changedElements;
    }

    public double getMinTimeStep() {
        return minTimeStep;
    }
}
