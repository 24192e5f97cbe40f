package app.circuit.editor;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import app.circuit.element.MeterElement;
import app.circuit.parts.AbstractSimulatedPart;
import app.circuit.parts.CircuitElement;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.FrameSymbol;
import app.circuit.parts.ScopeProbe;
import app.circuit.parts.TextLabel;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.expr.ExpressionParser;
import app.expr.Lambda;
import app.expr.NumberLiteral;
import app.expr.StringLiteral;
import app.matrix.Complex;
import app.tasks.TextUtil;

import circuit.element.Quantity;
import circuit.element.SheetSettings;
import circuit.element.SpiceSimulation;
import circuit.element.StringAttributeValue;
import circuit.element.SubcircuitElement;

import com.taldavan.circuitsafari.SimulatorService;

import app.sim.core.engine.SolverOptions;

import sim.state.SpiceNetlistParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The schematic document: pages of parts keyed by reference designator, the nets (pin sets) of
 * each page, the editor selection, and the scope in which expressions are evaluated (parameters,
 * functions and node variables, walked up through {@link #parentState}). The SPICE directives
 * written in text labels are read into {@link #netlist}, from which the analysis and sweep
 * settings of a run are taken.
 */
public class CircuitState implements Parcelable {
    /** Scope of last resort for expressions evaluated outside any circuit. */
    public static CircuitState defaultState = new CircuitState();

    /** Default frame size in grid units, the FrameWidth/FrameHeight defaults of SheetSettings. */
    public static final int DEFAULT_PAGE_WIDTH = 200;
    public static final int DEFAULT_PAGE_HEIGHT = 140;

    /** Selected parts: clones of the parts on the page, matched by label. */
    public Set<ElementInterface> parts = new LinkedHashSet<>();
    /** Index of the selected net on the current page, or null. */
    public Integer selectedIndex;
    /** Second tap on the selected net: the wire segment to cut, or null. */
    public Integer secondIndex;
    public Pin selectedPin;
    /** The page shown. */
    public int currentIndex;
    /** Set when pasted parts are to get fresh reference designators. */
    public boolean started;

    public String fileName = "";
    public long fileId;
    /** Name of the circuit, or of the subcircuit instance when this is an instance's state. */
    public String name = "";
    /** Goes up whenever the directives give a different netlist, so a running simulation restarts. */
    public int revision;
    /** The directives of the text labels, read as a SPICE deck. */
    public sim.state.CircuitState netlist = new sim.state.CircuitState();

    /** The circuit that holds this one as a subcircuit instance; null for the top level. */
    public CircuitState parentState;
    /** The subcircuit definition whose parameters stand behind this state's own. */
    public CircuitState subcircuitState;
    public Map<String, StringAttributeValue> nodeVariables = new HashMap<>();
    /** Run, and cleared, on the main thread once a background save has finished. */
    public List<Runnable> pendingTasks = new ArrayList<>();

    /** Sweep state: the outer sweep has passed its last point. */
    public boolean finished;
    /** Index of the current point of the outer sweep. */
    public int pointIndex;
    /** True while an outer (.step) sweep runs around the analysis. */
    public boolean secondSweepEnabled;
    /** Value of the outer sweep at the current point. */
    public double firstSweepValue;

    private final List<Map<String, ElementInterface>> layers = new ArrayList<>();
    private final List<List<Set<Pin>>> connectionLayers = new ArrayList<>();
    public final Map<String, Quantity> parameters = new HashMap<>();
    public Map<String, Lambda> functions = new HashMap<>();
    /** Highest number in use for each reference designator prefix. */
    private final Map<String, Integer> counters = new HashMap<>();
    /** Source text kept with a circuit read from a netlist. */
    public List<String> sourceLines = new ArrayList<>();
    /** The meters bound to scope traces, by their names, as the simulation loop gives them. */
    public Map<String, MeterElement> nodeMap = new HashMap<>();
    /** Listener of the circuit; the simulation loop clears it when it compiles the circuit. */
    public Object listener;
    private String directiveText = "";
    /** The time steps the .tran directive asks for; empty (NaN) fields when there is none. */
    public AnalysisOptions analysisOptions = new AnalysisOptions();

    /** Holds the state whose pending tasks a {@link PendingCallbacksRunner} runs. */
    public static class CircuitCallbacks {
        public CircuitState circuitState;

        public CircuitCallbacks(CircuitState circuitState) {
            this.circuitState = circuitState;
        }
    }

    /** The maximum and the default time step of a transient run. */
    public static class AnalysisOptions {
        public NumberLiteral maxStep = new NumberLiteral("", Double.NaN);
        public NumberLiteral defaultStep = new NumberLiteral("", Double.NaN);
    }

    /** The analysis the directives ask for: the inner (.dc) sweep and the outer (.step) sweep. */
    public class Analysis {
        public sim.state.CircuitState.SweepSpec getSweep() {
            return netlist.sweepSpec;
        }

        public sim.state.CircuitState.SweepSpec getOuterSweep() {
            return netlist.measureSpec;
        }
    }

    public CircuitState() {
    }

    /** A snapshot: the parts are cloned, the pin sets copied; the pins themselves are shared. */
    public CircuitState(CircuitState other) {
        copy(other, this);
    }

    /** Makes {@code to} a copy of {@code from}. */
    public static void copy(CircuitState from, CircuitState to) {
        if (from == to) return;
        List<Map<String, ElementInterface>> pages = new ArrayList<>();
        for (Map<String, ElementInterface> page : from.layers) {
            Map<String, ElementInterface> copy = new HashMap<>();
            for (Map.Entry<String, ElementInterface> entry : page.entrySet())
                copy.put(entry.getKey(), (ElementInterface) entry.getValue().clone());
            pages.add(copy);
        }
        List<List<Set<Pin>>> nets = new ArrayList<>();
        for (List<Set<Pin>> layer : from.connectionLayers) {
            List<Set<Pin>> copy = new ArrayList<>();
            for (Set<Pin> net : layer) copy.add(new HashSet<>(net));
            nets.add(copy);
        }
        to.layers.clear();
        to.layers.addAll(pages);
        to.connectionLayers.clear();
        to.connectionLayers.addAll(nets);
        to.parts = new LinkedHashSet<>(from.parts);
        to.selectedIndex = from.selectedIndex;
        to.secondIndex = from.secondIndex;
        to.selectedPin = from.selectedPin;
        to.currentIndex = from.currentIndex;
        to.started = from.started;
        to.fileName = from.fileName;
        to.fileId = from.fileId;
        to.name = from.name;
        to.revision = from.revision;
        to.netlist = from.netlist;
        to.directiveText = from.directiveText;
        to.analysisOptions = from.analysisOptions;
        to.parentState = from.parentState;
        to.subcircuitState = from.subcircuitState;
        to.counters.clear();
        to.counters.putAll(from.counters);
        to.parameters.clear();
        to.parameters.putAll(from.parameters);
        to.functions = new HashMap<>(from.functions);
        to.nodeVariables = new HashMap<>(from.nodeVariables);
        to.sourceLines = new ArrayList<>(from.sourceLines);
    }

    // ---- pages and parts ----

    public int getLayerCount() {
        return layers.size();
    }

    public Map<String, ElementInterface> getPartMap(int layer) {
        return layers.get(layer);
    }

    /** Replaces the parts of page {@code layer}. */
    public void setPartLayer(int layer, Map<String, ElementInterface> parts) {
        layers.set(layer, parts);
    }

    /** Adds a page holding {@code elements}; its nets follow through {@link #setConnections}. */
    public void setElements(Map<String, ElementInterface> elements) {
        layers.add(elements);
        connectionLayers.add(new ArrayList<Set<Pin>>());
    }

    /** Gives the page added last its nets. */
    public void setConnections(List<Set<Pin>> connections) {
        connectionLayers.set(connectionLayers.size() - 1, connections);
    }

    public void addEmptyLayer() {
        setElements(new HashMap<String, ElementInterface>());
    }

    /** The part with this reference designator on any page, or null. */
    public ElementInterface findPart(String label) {
        for (Map<String, ElementInterface> page : layers) {
            ElementInterface part = page.get(label);
            if (part != null) return part;
        }
        return null;
    }

    /** A clone of the part with this reference designator, or null. */
    public ElementInterface copyPart(String label) {
        ElementInterface part = findPart(label);
        return part == null ? null : (ElementInterface) part.clone();
    }

    public boolean hasPart(String label) {
        return findPart(label) != null;
    }

    /** Puts {@code newPart} in the place of the part with {@code oldPart}'s label, on its page. */
    public void replacePart(ElementInterface oldPart, ElementInterface newPart) {
        for (Map<String, ElementInterface> page : layers) {
            if (page.get(oldPart.getLabel()) != null) {
                page.remove(oldPart.getLabel());
                page.put(newPart.getLabel(), newPart);
                return;
            }
        }
    }

    /**
     * A scope probe on net {@code netIndex} of the current page, bound to the solver node of the
     * net's first pin; null when that pin has no node yet.
     */
    public CircuitElement createPin(Integer netIndex) {
        Iterator<Pin> pins = getConnectionSets().get(netIndex).iterator();
        if (!pins.hasNext()) return null;
        Pin pin = pins.next();
        CircuitSolver.Net signal = findPart(pin.getReferenceDesignator()).getModel().getPinSignal(pin.pinNumber);
        if (signal == null || signal.node == null || signal.node.netName == null) return null;
        Element2 model = signal.node.nodeModel;
        ScopeProbe probe = new ScopeProbe();
        probe.setModel(model);
        probe.setValueText(signal.node.netName);
        return probe;
    }

    /** Prefix of a reference designator: "R12" gives "R", "X5A" gives "X". */
    private static String designatorPrefix(String label) {
        int end = label.length();
        if (end > 1 && Character.isLetter(label.charAt(end - 1)) && Character.isDigit(label.charAt(end - 2))) end--;
        int index = end;
        while (index > 1 && Character.isDigit(label.charAt(index - 1))) index--;
        return label.substring(0, index);
    }

    /** Records the number of a designator in use, so that {@link #getCounter} passes it. */
    public void bumpDesignatorCounter(String label) {
        if (label == null) return;
        String prefix = designatorPrefix(label);
        int end = label.length();
        if (end > 1 && Character.isLetter(label.charAt(end - 1)) && Character.isDigit(label.charAt(end - 2))) end--;
        if (end == prefix.length()) return;
        int number;
        try {
            number = Integer.parseInt(label.substring(prefix.length(), end));
        } catch (NumberFormatException e) {
            return;
        }
        Integer highest = counters.get(prefix);
        if (highest == null || number > highest) counters.put(prefix, number);
    }

    /** The next free number for designators with this prefix; designators are stored upper-case. */
    public int getCounter(String prefix) {
        Integer highest = counters.get(prefix.toUpperCase(Locale.ENGLISH));
        return highest == null ? 1 : highest + 1;
    }

    /** Whether two subcircuit file names name the same file: folder, extension and case aside. */
    public boolean isSameFile(String a, String b) {
        if (a == null || b == null) return false;
        return TextUtil.stripExtension(new File(a).getName())
                .equalsIgnoreCase(TextUtil.stripExtension(new File(b).getName()));
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        this.name = TextUtil.stripExtension(new File(fileName).getName());
    }

    /** Appends a line (null for an empty one) to the source text. */
    public void addLine(String line) {
        sourceLines.add(line);
    }

    // ---- nets ----

    /**
     * The nets of the current page, as a list of their own: callers take nets out and put them
     * back (removeConnectionSet, addConnectionSet) while they go through this list.
     */
    public List<Set<Pin>> getConnectionSets() {
        return new ArrayList<>(connectionLayers.get(currentIndex));
    }

    public List<Set<Pin>> getConnectionLayer(int layer) {
        return connectionLayers.get(layer);
    }

    public void addConnectionSet(Collection<Pin> pins) {
        connectionLayers.get(currentIndex).add(new HashSet<>(pins));
    }

    public boolean removeConnectionSet(Set<Pin> pins) {
        return connectionLayers.get(currentIndex).remove(pins);
    }

    public void setNodeMap(Map<String, MeterElement> nodeMap) {
        this.nodeMap = nodeMap;
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }

    /** Starts a run: it is not finished, and the outer sweep goes on from its current point. */
    public void reset() {
        finished = false;
    }

    /** Splits the source text of every subcircuit part into its .SUBCKT header and body. */
    public void compile() {
        for (Map<String, ElementInterface> page : layers)
            for (ElementInterface part : page.values())
                if (part instanceof AbstractSimulatedPart)
                    ((SubcircuitElement) ((AbstractSimulatedPart) part).elementData).compile(false);
    }

    /** Sets the voltages of the nodes on every page back to zero. */
    public void resetNodes() {
        for (List<Set<Pin>> layer : connectionLayers) {
            for (Set<Pin> net : layer) {
                for (Pin pin : net) {
                    ElementInterface part = findPart(pin.getReferenceDesignator());
                    CircuitSolver.Node node = part == null ? null : part.getModel().getMeterAt(pin.pinNumber);
                    if (node == null) continue;
                    node.voltage = 0.0;
                    node.lastVoltage = 0.0;
                    node.nextVoltage = 0.0;
                    node.phasor = Complex.ZERO;
                }
            }
        }
    }

    /** Clears the history of every meter on every page. */
    public void resetMeters() {
        for (Map<String, ElementInterface> page : layers)
            for (ElementInterface part : page.values())
                if (part.getModel() instanceof MeterElement) part.getModel().clearHistory();
    }

    // ---- page extents, in 20-unit grid steps ----

    private static SheetSettings findFrame(Collection<ElementInterface> parts) {
        for (ElementInterface part : parts)
            if (part instanceof FrameSymbol) return (SheetSettings) ((FrameSymbol) part).elementData;
        return null;
    }

    /** Horizontal extent of the page: the frame's width, else the parts' right edge. */
    public static int findWidth(Collection<ElementInterface> parts) {
        SheetSettings frame = findFrame(parts);
        if (frame != null) return frame.frameWidth;
        int extent = DEFAULT_PAGE_WIDTH;
        for (ElementInterface part : parts) {
            RectF bounds = part.getBounds();
            if (bounds != null) extent = Math.max(extent, (int) Math.ceil(bounds.right / 20.0f));
        }
        return extent;
    }

    /** Vertical extent of the page: the frame's height, else the parts' bottom edge. */
    public static int findHeight(Collection<ElementInterface> parts) {
        SheetSettings frame = findFrame(parts);
        if (frame != null) return frame.frameHeight;
        int extent = DEFAULT_PAGE_HEIGHT;
        for (ElementInterface part : parts) {
            RectF bounds = part.getBounds();
            if (bounds != null) extent = Math.max(extent, (int) Math.ceil(bounds.bottom / 20.0f));
        }
        return extent;
    }

    /** Inset of the frame's border strip, which holds the row and column letters: 2 at text size 7. */
    public static int findTextHeight(Collection<ElementInterface> parts) {
        SheetSettings frame = findFrame(parts);
        int textSize = frame != null ? frame.textSize : 7;
        return Math.max(1, Math.round(textSize * 2 / 7.0f));
    }

    // ---- rebuilding ----

    /** The text of the SPICE directives in the text labels of every page. */
    private String collectDirectives() {
        StringBuilder text = new StringBuilder();
        for (Map<String, ElementInterface> page : layers) {
            for (ElementInterface part : page.values()) {
                if (part instanceof TextLabel) {
                    SpiceSimulation spice = ((TextLabel) part).getTextProperties();
                    if (spice.spiceDirectiveFlag.enabled) text.append(spice.directiveText()).append('\n');
                }
            }
        }
        return text.toString();
    }

    /**
     * Reads the directives into {@link #netlist}; the revision goes up when their text changed.
     */
    public void buildNetlist() {
        String text = collectDirectives();
        if (!text.equals(directiveText)) revision++;
        if (text.isEmpty()) {
            netlist = new sim.state.CircuitState();
        } else {
            // The first line of a deck is its title, so the directives start on the second.
            netlist = new SpiceNetlistParser(ExpressionParser.Dialect.NGSPICE).parse(fileName,
                    new ByteArrayInputStream(("\n" + text).getBytes(StandardCharsets.UTF_8)), "UTF-8");
        }
        netlist.fileName = fileName;
        takeNetlist(netlist);
    }

    /**
     * Takes the deck as the one the directives give: a netlist file's own deck for the labels made
     * from its directives, so that they are not read, nor their faults reported, a second time.
     */
    public void takeNetlist(sim.state.CircuitState deck) {
        directiveText = collectDirectives();
        netlist = deck;
        // The .func definitions are the functions the expressions of the parts call.
        functions = new HashMap<>(netlist.functions);
        analysisOptions = new AnalysisOptions();
        if (netlist.tranCommand != null) {
            analysisOptions.maxStep = netlist.tranCommand.maxStep;
            analysisOptions.defaultStep = netlist.tranCommand.step;
        }
    }

    /**
     * Before a run: reads the directives anew when their text changed since the last read, so that
     * the points of a running sweep are kept otherwise.
     */
    public void prepare() {
        if (!collectDirectives().equals(directiveText)) buildNetlist();
    }

    /**
     * Takes the .param values of the netlist into this state's parameters; the parameter that the
     * outer sweep steps keeps the value of its current point.
     */
    public void updateNetlist() {
        // A .param may use others, in any order: as many rounds as parameters settle every chain.
        for (int round = 0; round < netlist.params.size(); round++)
        for (Map.Entry<String, app.expr.Expression> entry : netlist.params.entrySet()) {
            app.expr.Expression value = entry.getValue();
            double number;
            try {
                number = value.evaluate(this);
            } catch (app.expr.EvalException e) {
                number = Double.NaN;
            }
            parameters.put(entry.getKey(), new Quantity(value.getText(), value.getText(), value, number, ""));
        }
        if (secondSweepEnabled) applySweepPoint();
    }

    /** Ties the model of every part to this state. */
    public void refreshLayers() {
        for (Map<String, ElementInterface> page : layers)
            for (ElementInterface part : page.values()) part.getModel().setState(this);
    }

    /** Redraws every part on every page. */
    public void refreshAll() {
        for (Map<String, ElementInterface> page : layers)
            for (ElementInterface part : page.values()) refreshPart(part);
    }

    /** Lays the part out anew from its properties. */
    public static void refreshPart(ElementInterface part) {
        part.invalidateShape();
        part.updateShape();
    }

    /**
     * Writes the circuit to {@code filesDir/autosave.lcs} on a background thread, then runs the
     * pending tasks on the main thread.
     */
    public void saveAsync() {
        final SimulatorService service = SimulatorService.instance;
        final CircuitXmlWriter writer = new CircuitXmlWriter(service);
        writer.writeCircuit(this);
        final CircuitCallbacks callbacks = new CircuitCallbacks(this);
        new Thread(new Runnable() {
            @Override public void run() {
                try (OutputStream out = new FileOutputStream(new File(service.getFilesDir(), "autosave.lcs"))) {
                    ZipOutputStream zip = new ZipOutputStream(out);
                    zip.putNextEntry(new ZipEntry("root.xml"));
                    writer.writeTo(zip);
                    zip.closeEntry();
                    zip.finish();
                } catch (IOException e) {
                    SimulatorService.showError("Autosave failed", e);
                }
                new Handler(Looper.getMainLooper()).post(new PendingCallbacksRunner(callbacks));
            }
        }).start();
    }

    // ---- expression scope ----

    public Quantity getParameter(String name) {
        return parameters.get(name);
    }

    public void putParameter(String name, Quantity value) {
        parameters.put(name, value);
    }

    /** The unit of a parameter of this circuit, "" when it has none. */
    public String getParameterUnits(String name) {
        Quantity value = getParameter(name);
        return value == null || value.unit == null ? "" : value.unit;
    }

    public Lambda getFunction(String name) {
        return functions.get(name);
    }

    /** "X1$X2" for an instance two levels down, "X1" for one level down, "" for the top level. */
    public String getHierarchicalName() {
        if (parentState == null) return "";
        if (parentState.parentState == null) return name;
        return parentState.getHierarchicalName() + "$" + name;
    }

    // ---- analysis and sweeps, read from the directives ----

    /** The solver settings the .options directives give (GMIN, TEMP, TNOM); defaults otherwise. */
    public SolverOptions getSimulationOptions() {
        SolverOptions options = new SolverOptions();
        options.gmin = optionValue("GMIN", options.gmin);
        options.temperature = optionValue("TEMP", options.temperature);
        options.nominalTemperature = optionValue("TNOM", options.nominalTemperature);
        return options;
    }

    private double optionValue(String name, double fallback) {
        for (Map.Entry<String, Object> entry : netlist.options.entrySet()) {
            if (!entry.getKey().equalsIgnoreCase(name)) continue;
            Object value = entry.getValue();
            if (value instanceof Number) return ((Number) value).doubleValue();
            if (value instanceof Quantity) return ((Quantity) value).numericValue;
            if (value instanceof app.expr.Expression) {
                try {
                    return ((app.expr.Expression) value).evaluate(this);
                } catch (app.expr.EvalException e) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    /** The engine the ".options implementation" directive names; NGSPICE when there is none. */
    public CircuitSolver.EngineType getEngineType() {
        for (Map.Entry<String, Object> entry : netlist.options.entrySet()) {
            if (!entry.getKey().equalsIgnoreCase("IMPLEMENTATION")) continue;
            Object value = entry.getValue();
            String name = value instanceof StringLiteral ? ((StringLiteral) value).value : String.valueOf(value);
            for (CircuitSolver.EngineType type : CircuitSolver.EngineType.values())
                if (type.name().equalsIgnoreCase(name.trim())) return type;
        }
        return CircuitSolver.EngineType.NGSPICE;
    }

    public sim.state.CircuitState.AcCommand getAcCommand() {
        return netlist.acCommand;
    }

    public sim.state.CircuitState.TranCommand getTranCommand() {
        return netlist.tranCommand;
    }

    public Analysis getAnalysis() {
        return new Analysis();
    }

    public boolean isDcAnalysis() {
        return netlist.acCommand == null && netlist.sweepSpec != null;
    }

    public boolean isOperatingPoint() {
        return netlist.acCommand == null && netlist.sweepSpec == null && netlist.tranCommand == null;
    }

    /**
     * Whether a run with measurements is through: its outer (.step) sweep, if any, has run its
     * last point, and the measurements are reported.
     */
    public boolean hasSweep() {
        return isSweepFinished() && !isSilent();
    }

    /** Whether the run has no measurement to report. */
    public boolean isSilent() {
        return netlist.allRecords.isEmpty() && netlist.opRecords.isEmpty() && netlist.dcRecords.isEmpty()
                && netlist.acRecords.isEmpty() && netlist.tranRecords.isEmpty();
    }

    /** Whether the analysis has no point to compute: an empty transient span or an empty sweep. */
    public boolean hasNoSteps() {
        if (netlist.acCommand == null && netlist.sweepSpec == null && netlist.tranCommand != null) {
            double start = Double.isNaN(netlist.tranCommand.start.value) ? 0.0 : netlist.tranCommand.start.value;
            return !(netlist.tranCommand.stop.value > start);
        }
        if (isDcAnalysis()) return netlist.sweepSpec.values.isEmpty();
        return false;
    }

    /** Fills in the points of the sweeps that are given by start, stop and step. */
    public void computeSweepRange() {
        computeSweepRange(netlist.sweepSpec);
        computeSweepRange(netlist.measureSpec);
    }

    private static void computeSweepRange(sim.state.CircuitState.SweepSpec sweep) {
        if (sweep == null || !sweep.values.isEmpty() || sweep.start == null || sweep.stop == null || sweep.increment == null)
            return;
        double start = sweep.start.value, stop = sweep.stop.value, step = sweep.increment.value;
        String type = sweep.type == null ? "lin" : sweep.type.toLowerCase(Locale.ENGLISH);
        if (type.equals("dec") || type.equals("oct")) {
            // step is the number of points per decade or octave.
            double ratio = Math.pow(type.equals("dec") ? 10.0 : 2.0, 1.0 / step);
            for (double v = start; v <= stop * (1 + 1e-9); v *= ratio) sweep.values.add(new NumberLiteral(v));
        } else if (step != 0.0) {
            int count = (int) Math.floor((stop - start) / step + 1e-9);
            for (int i = 0; i <= count; i++) sweep.values.add(new NumberLiteral(start + i * step));
        }
    }

    /** Starts the outer sweep at its first point. */
    public void initSweep() {
        pointIndex = 0;
        finished = false;
        secondSweepEnabled = netlist.measureSpec != null;
        applySweepPoint();
    }

    /** Moves the outer sweep to its next point; past the last one the sweep is finished. */
    public void advancePoint() {
        if (netlist.measureSpec != null && pointIndex + 1 < netlist.measureSpec.values.size()) {
            pointIndex++;
            applySweepPoint();
        } else {
            finished = true;
        }
    }

    public boolean isSweepFinished() {
        return finished || netlist.measureSpec == null;
    }

    private void applySweepPoint() {
        sim.state.CircuitState.SweepSpec sweep = netlist.measureSpec;
        if (sweep == null || pointIndex >= sweep.values.size()) return;
        firstSweepValue = sweep.values.get(pointIndex).value;
        if (sweep.parameterName != null) putParameter(sweep.parameterName, new Quantity(firstSweepValue, ""));
    }

    // ---- Parcelable: the circuit travels as its XML ----

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel parcel, int flags) {
        CircuitXmlWriter writer = new CircuitXmlWriter(SimulatorService.instance);
        writer.writeCircuit(this);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writer.writeTo(bytes);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        parcel.writeString(fileName);
        parcel.writeString(name);
        parcel.writeLong(fileId);
        parcel.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<CircuitState> CREATOR = new Parcelable.Creator<CircuitState>() {
        @Override public CircuitState createFromParcel(Parcel parcel) {
            String fileName = parcel.readString();
            String name = parcel.readString();
            long fileId = parcel.readLong();
            CircuitState circuit = new CircuitParser().parse(new ByteArrayInputStream(parcel.createByteArray()));
            circuit.fileName = fileName;
            circuit.name = name;
            circuit.fileId = fileId;
            return circuit;
        }

        @Override public CircuitState[] newArray(int size) {
            return new CircuitState[size];
        }
    };
}
