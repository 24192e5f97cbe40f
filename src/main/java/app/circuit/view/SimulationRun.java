/*
 * Records one simulation run and turns it into plot data and measurement values. analyze collects
 * meters and steppable hooks from the circuit and its simulated sub-circuits, and
 * prepareMeasurements builds trackers and measurements from the netlist. prepare, which needs
 * both, sizes the sample array and opens the buffer file. writeStep writes each solver step to
 * that file and queues meter values in the pending StepBuffer, which dispatchFrame posts to the
 * service handler to be appended to the primary ring buffers. run2 later replays the file through
 * the measurements into the secondary buffers, and the getters return those instead when
 * usesSingleCache is set.
 */
package app.circuit.view;

import android.content.Context;

import app.tasks.TextUtil;
import app.circuit.editor.CircuitState;
import app.circuit.editor.Pin;
import app.automaton.AcElement;
import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.SubcircuitModel;
import app.automaton.ValueSource;
import app.automaton.VoltageCurrentSource;
import app.automaton.VoltageSource;
import app.circuit.element.WireElement;
import app.sim.controlled.BehavioralSource;
import app.circuit.element.MeterElement;
import app.circuit.element.Ohmmeter;
import app.circuit.element.meter.RangeLimiter;
import app.circuit.element.RectifiedMeter;
import app.circuit.element.Steppable;
import app.circuit.element.Voltmeter;
import app.expr.BinaryExpression;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.NumberLiteral;
import app.matrix.Complex;
import app.circuit.parts.AbstractSimulatedPart;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.PinSymbol;
import app.circuit.parts.TextLabel;
import circuit.element.Quantity;
import circuit.element.ScopeProbe;
import circuit.element.SpiceSimulation;
import circuit.element.SubcircuitElement;
import app.util.ArrayUtils;
import app.util.PaintUtil;
import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;
import com.taldavan.circuitsafari.fft.DoubleFft;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * One simulation run: the meters and elements observed by the solver, the
 * rolling history buffers that the plots read, and the bookkeeping for
 * {@code .measure} statements.
 *
 * <p>The {@code primary*} histories receive the stepping results, the
 * {@code secondary*} histories receive measurement results and are read
 * instead of the primary ones in single-cache mode.</p>
 */
public class SimulationRun {

  /**
   * Computed once, when the class is initialized, by evaluating the expression string through
   * TextUtil and rounding the result to the nearest int.
   */
  public static final int MAX_BUFFER_SIZE = (int) Math.round(TextUtil.evaluateExpression("2**16"));

  /**
   * Step results queued for the UI thread, together with the meters that
   * should receive them.
   */
  public StepBuffer pendingFrame;

  /**
   * Solver of this run.
   */
  public CircuitSolver circuit;

  /**
   * Simulator service for this run.
   */
  public SimulatorService service;

  /**
   * Latest simulation time received.
   */
  public double currentTime;

  /**
   * Set through setSampleCount. resetState and every getOrCreate helper use it as the RingBuffer
   * capacity, and computeSpectrum sets it to fftSize/2+1 on its sub-run.
   */
  public int sampleCount = 0; // capacity of newly created history buffers

  /**
   * Convergence flags of the primary stepping results.
   */
  public CircularBooleanBuffer primaryRange = new CircularBooleanBuffer(0);

  /**
   * Times of the primary stepping results.
   */
  public RingBuffer primaryHistory = new RingBuffer(0);

  /**
   * Rolling history of meter values for this run's primary stepping results.
   */
  public Map<String, RingBuffer> primaryNodeHistory = new HashMap<String, RingBuffer>();

  /**
   * Rolling history of the meters' extra values for this run's primary stepping results.
   */
  public Map<String, RingBuffer> primaryBranchHistory = new HashMap<String, RingBuffer>();

  /**
   * Flags of the secondary results.
   */
  public CircularBooleanBuffer secondaryRange = new CircularBooleanBuffer(0);

  /**
   * Abscissa values of the secondary results.
   */
  public RingBuffer secondaryHistory = new RingBuffer(0);

  /**
   * Secondary rolling history of values by name.
   */
  public Map<String, RingBuffer> secondaryNodeHistory = new HashMap<String, RingBuffer>();

  /**
   * Secondary rolling history of phases or extra values by name.
   */
  public Map<String, RingBuffer> secondaryBranchHistory = new HashMap<String, RingBuffer>();

  // set when the history buffers ran out of memory; the next dispatch reports it
  public boolean memoryExhausted;

  /**
   * The largest time step encountered in the current simulation run.
   */
  public double timeStep;

  /**
   * Time of the previous step result, used to track the largest time step.
   */
  public double lastTime;

  /**
   * The number of times the simulation has repeated up to the current time.
   */
  public int repeatCount;

  /**
   * History indices at which the simulation was repeated.
   */
  public List<Integer> breakpoints = new ArrayList<Integer>();

  /**
   * Sweep values recorded at each repetition.
   */
  public List<Double> timeStamps = new ArrayList<Double>();

  // true when an enabled imported simulation is present
  public boolean usesSingleCache;

  /**
   * Copied from the service in prepareMeasurements. prepare doubles the sample slots when it is
   * AC, and run2 decodes the buffer file as real and imaginary pairs only in AC.
   */
  public CircuitSolver.AnalysisType analysisMode;
  // when true, only the meters bound to plot slots are recorded
  public boolean usesNodeBindings;
  /**
   * Ten plot slots, allocated in the constructor. bindNode and unbindNode replace the array
   * instead of editing it in place, so a StepBuffer that captured the previous array in buildFrame
   * keeps seeing the slots its results were built for.
   */
  public NodeBinding[] bindings;

  /**
   * Ordered list of nodes as they appear in solver sample slots.
   */
  public CircuitSolver.Node[] sampleSlots;

  /**
   * Buffered values used to interchange one step of samples.
   */
  public double[] sampleBuffer;

  /**
   * Set on the runs built by computeSpectrum, for which isRecordingLive then reports false.
   */
  public boolean subSimulation = false;
  // true until the first result after a repetition mark arrives
  public boolean atStepStart = true;
  /**
   * Set by dispatchFrame once any dispatched step has converged; this class never clears it. run2
   * stores it as the flag of each secondary result.
   */
  public boolean flagSeen;

  /**
   * Elements of the solver.
   */
  public List<CircuitElement> elements = new ArrayList<CircuitElement>();

  /**
   * Meters that generate data.
   */
  public volatile List<MeterElement> nodes = new ArrayList<MeterElement>();
  /**
   * Rebuilt by analyze. After a phasor step writeStep calls stampDc on each hook, and in the
   * scalar branch it calls stampAc.
   */
  public volatile List<Steppable> postStepHooks;
  /**
   * The meters from analyze that also implement AcElement. On each of them writeStep stores the
   * voltage between pins 1 and 2.
   */
  public volatile List<AcElement> measurableElements;
  /**
   * Rebuilt by prepareMeasurements with the start and end tracker of every record. run2 resets and
   * advances them in this list order.
   */
  public List<MeasureTracker> trackers = new ArrayList<MeasureTracker>();
  /**
   * Records whose function falls into the default branch of the switch in prepareMeasurements.
   * Each one reads up to two trackers from the trackers list.
   */
  public List<Measurement> measurements = new ArrayList<Measurement>();
  /**
   * Records with function ordinals 0, 1 and 3. After the replay, each reads a single value from
   * its start tracker.
   */
  public List<ProbeOutput> probes = new ArrayList<ProbeOutput>();
  /**
   * Records with function ordinal 4. Their expressions are evaluated after the replay, once the
   * probes and measurements have published their parameters.
   */
  public List<DeferredMeasure> deferredMeasures = new ArrayList<DeferredMeasure>();

  /**
   * Created in prepare only when probes or measurements exist. run2 reads it back from the
   * beginning on every pass.
   */
  public File bufferFile;
  /**
   * Stays unset when there is nothing to measure, and in that case writeStep skips the file
   * entirely.
   */
  public OutputStream bufferStream;
  // buffer frame layout: [time, node values..., source currents...]
  public boolean isRecording;
  /**
   * While set, resetState keeps all histories, breakpoints and the repeat count. It then only
   * updates isRecording and zeroes currentTime.
   */
  public boolean frozen;

  /**
   * True only for a recording run that is not a computeSpectrum sub-run.
   */
  public boolean isRecordingLive() {
    return isRecording && !subSimulation;
  }

  public boolean isSubSimulation() {
    return subSimulation;
  }

  public boolean isRecording() {
    return isRecording;
  }

  public boolean usesSingleCacheMode() {
    return usesSingleCache;
  }


  /**
   * Allocates the ten empty plot slots. The solver is attached later through setCircuit, and the
   * histories keep capacity 0 until resetState recreates them with sampleCount.
   */
  public SimulationRun(SimulatorService service) {
    this.service = service;
    bindings = new NodeBinding[10];
  }

  /**
   * Prepare the measurements for running a simulation: builds the trackers,
   * measurements, probes and deferred expressions from the netlist records
   * of the current analysis.
   */
  public void prepareMeasurements() {

    // Replacing the four lists discards every tracker and output of the previous preparation
    // before the records are read again.
    trackers = new ArrayList<MeasureTracker>();
    measurements = new ArrayList<Measurement>();
    probes = new ArrayList<ProbeOutput>();
    deferredMeasures = new ArrayList<DeferredMeasure>();

    // The analysis type is captured here, and later methods compare against this field rather than
    // against the service's current value.
    analysisMode = service.analysisType;
    CircuitState circuit = service.circuit;
    sim.state.CircuitState netlist = circuit.netlist;

    // records common to all analyses plus those of the current analysis
    ArrayList<sim.state.CircuitState.ElementRecord> activeRecords = new ArrayList<sim.state.CircuitState.ElementRecord>(netlist.allRecords);

    List<sim.state.CircuitState.ElementRecord> mode;
    // Ordinals 0 to 3 select the operating point, transient, AC and DC record lists, which are
    // added to the records common to all analyses. Any other ordinal ends in an AssertionError.
    switch (service.analysisType.ordinal()) {
      case 0:
        mode = netlist.opRecords;
        break;
      case 1:
        mode = netlist.tranRecords;
        break;
      case 2:
        mode = netlist.acRecords;
        break;
      case 3:
        mode = netlist.dcRecords;
        break;
      default:
        throw new AssertionError();
    }
    activeRecords.addAll(mode);

    // Recomputed on every preparation. It becomes true only if some TextLabel part on some layer
    // carries an enabled SpiceSimulation with a nonzero channel number.
    usesSingleCache = false;

    // search for enabled imported simulations
    for (int layer = 0; layer < SimulatorService.instance.circuit.getLayerCount(); layer++) {
      Iterator<?> partItr = PaintUtil.partsIterator(SimulatorService.instance.circuit, layer);
      while (partItr.hasNext()) {
        ElementInterface part = (ElementInterface) partItr.next();
        if (part instanceof TextLabel) {
          // A TextLabel part is expected to carry a SpiceSimulation as its node, because the cast
          // here has no instanceof check.
          SpiceSimulation sim = (SpiceSimulation) part.getNode();
          if (!sim.isEnabled() || sim.channelNumber == 0) {
            continue;
          }
          usesSingleCache = true;
          break;
        }
      }
      if (usesSingleCache) {
        break;
      }
    }

    // For each record, create the trackers and the output that reads them
    for (sim.state.CircuitState.ElementRecord record : activeRecords) {
      // One tracker is built for the trigger and one for the target of the record, when present.
      // Both interpolate the record's expression at their firing point.
      MeasureTracker startTracker = null;
      MeasureTracker endTracker = null;
      if (record.trigger != null) {
        startTracker = createTracker(circuit, analysisMode, record.name,
            record.expression, record.trigger);
      }
      if (record.target != null) {
        endTracker = createTracker(circuit, analysisMode, record.name, record.expression, record.target);
      }

      if (startTracker != null) {
        trackers.add(startTracker);
      }
      if (endTracker != null) {
        trackers.add(endTracker);
      }

      // ProbeOutput reads ordinal 0 as the crossing time, 1 as the interpolated value and 3 as the
      // slope. Ordinal 4 is a plain expression, and every other function is accumulated between
      // the two trackers.
      switch (record.function.ordinal()) {
        case 0:
        case 1:
        case 3:
          probes.add(new ProbeOutput(circuit, record.name, record.function, startTracker));
          break;
        case 4:
          // Deferred expressions read no tracker. Any trackers built for such a record are still
          // in the trackers list and are still replayed.
          deferredMeasures.add(new DeferredMeasure(circuit, record.name, record.expression));
          break;
        default:
          // the measurement runs between the start and end triggers
          measurements.add(new Measurement(circuit, analysisMode, record.name, record.function,
                  record.expression, startTracker, endTracker));
          break;
      }
    }
  }

  /**
   * Clear out sample history buffers unless the run is frozen.
   * @param recording whether complex values are recorded
   */
  public void resetState(boolean recording) {
    // Updated before the frozen check, so a frozen run also switches its recording mode.
    isRecording = recording;
    if (!frozen){
      // All buffers are recreated with the current sampleCount. The getOrCreate helpers use the
      // same capacity later, so the range, time and meter histories share one size limit.
      primaryRange = new CircularBooleanBuffer(sampleCount);
      primaryHistory = new RingBuffer(sampleCount);
      secondaryRange = new CircularBooleanBuffer(sampleCount);
      secondaryHistory = new RingBuffer(sampleCount);
      primaryNodeHistory = new HashMap<String, RingBuffer>();
      secondaryNodeHistory = new HashMap<String, RingBuffer>();
      primaryBranchHistory = new HashMap<String, RingBuffer>();
      secondaryBranchHistory = new HashMap<String, RingBuffer>();
      breakpoints = new ArrayList<Integer>();
      timeStamps = new ArrayList<Double>();
      // With atStepStart true, the first dispatched result counts as repetition 1.
      atStepStart = true;
      repeatCount = 0;
    }
    // Zeroed in both cases. dispatchFrame then only raises it, to the latest step time.
    currentTime = 0.;
  }

  /**
   * Clears the pending history reset flag of all voltmeters.
   */
  public void clearHooks() {
    // Only Voltmeter instances carry the reset flag, so the other meters in nodes are left as they
    // are.
    for (MeterElement e : nodes){
      if (e instanceof Voltmeter) {
        ((Voltmeter)e).historyReset = false;
      }
    }
  }

  /**
   * Starts a new frame for the step results of the running simulation.
   */
  public void buildFrame() {
    // The frame shares the current bindings array and nodes list by reference. analyze and the
    // bind methods replace those objects instead of editing them, so the frame keeps the meters
    // its step results were written for.
    StepBuffer frame = new StepBuffer();
    frame.bindings = bindings;
    frame.elements = nodes;
    // mark the voltmeters whose history must be rebased before new samples are added
    frame.fixedFlags = new boolean[nodes.size()];
    for (int i = 0; i < frame.elements.size(); i++) {
      MeterElement e = frame.elements.get(i);
      if (e instanceof Voltmeter && ((Voltmeter) e).historyReset) {
        frame.fixedFlags[i] = true;
      }
    }
    pendingFrame = frame;
  }

  /**
   * Passes the net of each connection to the ohmmeters and to pin 3 of the
   * rectified meters, updating scope probe equations, and recurses into
   * simulated sub-circuits.
   *
   * @param circuitState circuit at the current view level
   */
  public final void propagateVoltages(CircuitState circuitState){
    // Each connection set of a layer gets two passes. The first finds the net of the first pin
    // whose element is neither an Ohmmeter nor pin 3 of a RectifiedMeter, and the second hands
    // that net to exactly those excluded pins.
    for (int layer=0; layer<circuitState.getLayerCount(); layer++) {
      for (Set<Pin> connectionSet : circuitState.getConnectionLayer(layer)) {
        // Stays null when every pin of the set is an excluded one, and setSignal then receives
        // null.
        CircuitSolver.Net net = null;
        for (Pin pin : connectionSet) {
          int pinNum = pin.pinNumber;
          CircuitElement element = circuitState.findPart(pin.getReferenceDesignator()).getModel();
          // The && binds before the ||, so this reads as an Ohmmeter on any pin, or a
          // RectifiedMeter on pin 3.
          if ( ! (element instanceof Ohmmeter || element instanceof RectifiedMeter && pinNum == 3)) {
            // the net of the first ordinary element of the connection
            net = element.getPinSignal(pinNum);
            break;
          }
        }
        for (Pin pin : connectionSet) {
          ElementInterface part = circuitState.findPart(pin.getReferenceDesignator());
          CircuitElement element = part.getModel();
          int pinNum = pin.pinNumber;
          if ( ! (element instanceof Ohmmeter || element instanceof RectifiedMeter && pinNum == 3)) {
            continue;
          }
          // for scope probes update the equation when the net changed
          if (part instanceof app.circuit.parts.ScopeProbe && pinNum == 1) {
            app.circuit.parts.CircuitElement meterElement = (app.circuit.parts.ScopeProbe) part;
            ScopeProbe props = (ScopeProbe) meterElement.elementData;
            if (!props.clampState.enabled && net != null) {
              String netStr = "V(" + net.node.netName + ")";
              // The properties are cloned, changed and installed on both the part and its model,
              // so the existing object is not modified. The property views refresh only when the
              // text actually changed.
              if (!props.equationValue.text.equals(netStr)) {
                ScopeProbe eprops = (ScopeProbe) props.clone();
                ScopeProbe.UNITS.apply(eprops, "V");
                eprops.equation.apply(eprops, netStr);
                meterElement.elementData = eprops;
                meterElement.getModel().setProperties(eprops);
                FullscreenActivity.instance.refreshPropertyViews();
              }
            }
          }
          element.setSignal(pinNum, net); // must happen after label update
        }
      }
      // After the connections of a layer, each simulated sub-circuit part is visited once per
      // pass. A model whose compiledStamp already equals SubcircuitModel.instanceCount is skipped,
      // which is why callers increment that count before every walk.
      Iterator<?> partItr = PaintUtil.partsIterator(circuitState, layer);
      while (partItr.hasNext()){
        ElementInterface part = (ElementInterface) partItr.next();
        if ( ! (part instanceof AbstractSimulatedPart) ) {
          continue; // looking for simulated parts only
        }
        AbstractSimulatedPart subPart = (AbstractSimulatedPart) part;
        if (subPart.getModel2().compiledStamp == SubcircuitModel.instanceCount) {
          continue; // already processed during this pass
        }
        subPart.getModel2().compiledStamp = SubcircuitModel.instanceCount;

        SubcircuitElement subcircuitElement = (SubcircuitElement) subPart.elementData;
        CircuitState subcircuitState = subPart.getModel2().solverState;
        // The walk recurses only into non-recursive sub-circuits that need recompiling, or whose
        // solver state comes from a file name ending in .LCS, compared case-insensitively with the
        // English locale.
        if (!subcircuitElement.recursiveValue.enabled) {
          if (subcircuitElement.requiresRecompile() || subcircuitState.fileName.toUpperCase(Locale.ENGLISH).endsWith(".LCS")) {
            propagateVoltages(subcircuitState);
          }
        }
      }
    }
  }

  /**
   * Needs analyze and prepareMeasurements first: it builds the first frame from nodes, and it
   * opens the buffer file only when probes or measurements exist.
   */
  public void prepare(Context context) {
    buildFrame();

    // construct sample array
    CircuitSolver circuit = this.circuit;
    // This is the static node list of CircuitSolver. writeStep and run2 walk it in the same order,
    // so the record layout in the file matches on both sides.
    sampleSlots = CircuitSolver.nodes;
    elements = circuit.elements;

    if (!probes.isEmpty() || !measurements.isEmpty()) {
      // FileOutputStream truncates an existing file, so the buffer holds only the steps of this
      // preparation.
      bufferFile = new File(context.getFilesDir() + "/SimulatorBuffer");
      try {
        bufferStream = new FileOutputStream(bufferFile);
      } catch (FileNotFoundException exc) {
        throw new AssertionError();
      }
    }

    // Each solver node takes one slot.
    int count = 0;
    for (CircuitSolver.Node node : sampleSlots) {
      count++;
    }
    // This source test must stay identical to the ones in writeStep and run2. A ValueSource counts
    // only when getValue2 is exactly 0.
    for (CircuitElement e : elements) {
      if (e instanceof VoltageSource || e instanceof BehavioralSource ||
          e instanceof VoltageCurrentSource || e instanceof ValueSource && ((ValueSource) e).getValue2() == 0.) {
        count++;
      }
    }
    // In AC every slot holds both a real and an imaginary part.
    if (analysisMode == CircuitSolver.AnalysisType.AC) {
      count *= 2;
    }
    // Example: 3 nodes and 1 voltage source in AC give (3+1)*2+1 = 9 doubles, which is 72 bytes
    // per record.
    sampleBuffer = new double[count + 1]; // one extra for the time
  }

  /**
   * Writes one solver step into the sample buffer file and queues the meter
   * values in the pending frame.
   *
   * @param time   simulation time of this step
   * @param valid  whether the solver considers the point converged
   * @param phasor true to update the meters with complex values
   * @throws EvalException if there are more sources to sample than slots
   */
  public void writeStep(double time, boolean valid, boolean phasor) throws EvalException {
    // Appends to the frame installed by the last buildFrame. dispatchFrame installs a new frame
    // before it posts the old one.
    StepBuffer frame = pendingFrame;
    if (bufferStream != null) {
      // Record layout: the time first, then each node as a voltage or as a real and imaginary
      // pair, then each sampled source current in the same form.
      sampleBuffer[0] = time;
      int index = 1;
      for (CircuitSolver.Node node : sampleSlots) {
        if (isRecording) {
          Complex v = node.phasor;
          sampleBuffer[index++] = v.real;
          sampleBuffer[index++] = v.imaginary;
        } else {
          sampleBuffer[index++] = node.voltage;
        }
      }
      // only save currents for sources
      for (CircuitElement e : elements) {
        if (e instanceof VoltageSource || e instanceof BehavioralSource ||
            e instanceof VoltageCurrentSource || e instanceof ValueSource && ((ValueSource) e).getValue2() == 0.) {
          // The array was sized in prepare. When more sources qualify now than were counted then,
          // this check raises an EvalException before anything is written out of range.
          if (index >= sampleBuffer.length) {
            throw new EvalException("Cannot change resistance to 0 while the simulator is running");
          }
          if (isRecording) {
            Complex i = ((AcElement) e).getPhasorCurrent();
            sampleBuffer[index++] = i.real;
            sampleBuffer[index++] = i.imaginary;
          } else {
            sampleBuffer[index++] = ((AcElement) e).getCurrent();
          }
        }
      }
      // write sample data to data buffer
      ByteBuffer bbuf = ByteBuffer.wrap(new byte[sampleBuffer.length * 8]);
      bbuf.asDoubleBuffer().put(sampleBuffer);
      try {
        bufferStream.write(bbuf.array());
      } catch (IOException e) {
        throw new AssertionError();
      }
    }
    List<MeterElement> elms = frame.elements;
    // With node bindings there is one slot per binding (ten), otherwise one per meter. extras
    // exists only when recording.
    final StepResult result = new StepResult(usesNodeBindings ? bindings.length : elms.size(),
        isRecording);
    result.time = time;
    result.converged = valid;
    // In phasor mode only elements with a nonzero transfer gain between pins 1 and 2 get a complex
    // voltage. The post-step hooks get stampDc here, while the scalar branch calls stampAc.
    if (phasor) {
      for (AcElement e : measurableElements) {
        if (e.getTransferGain(1, 2) != 0.0) {
          CircuitSolver.Net[] nets = ((Element2) e).pins;
          // Pins are indexed from 1. An element with fewer than three pin entries, or with no net
          // on pin 1 or pin 2, keeps its previous voltage.
          if (nets.length >= 3) {
            CircuitSolver.Net vp = nets[1];
            CircuitSolver.Net vn = nets[2];
            if (vp != null && vn != null) {
              // save off voltage across probed elements
              e.setPhasorVoltage(vp.node.phasor.subtract(vn.node.phasor));
            }
          }
        }
      }
      for (Steppable step : postStepHooks) {
        step.stampDc();
      }
    } else {
      for (AcElement e : measurableElements) {
        CircuitSolver.Net[] nets = ((Element2) e).pins;
        if (nets.length >= 3) {
          CircuitSolver.Net vp = nets[1];
          CircuitSolver.Net vn = nets[2];
          if (vp != null && vn != null) {
            // save off voltage across probed elements
            e.setVoltage(vp.node.voltage - vn.node.voltage);
          }
        }
      }
      for (Steppable step : postStepHooks) {
        if (step.getPinSignal(1) == null) {
          String description = "" + step;
          PreconditionUtils.checkSlot(false);
        }
        step.stampAc();
      }
    }
    // Values are read after the hooks have run, so each meter reports its state for this step.
    int index = 0;
    if (!usesNodeBindings) {
      for (MeterElement elm : elms) {
        result.values[index] = elm.getReal();
        if (result.extras != null) {
          result.extras[index] = elm.getImaginary();
        }
        index++;
      }
    } else {
      // Empty and hidden slots are skipped and the remaining values are packed to the front, and
      // validCount tells dispatchFrame how many leading entries are real. Example: with slots 0
      // and 3 bound and slot 3 hidden, only values[0] is set and validCount is 1.
      int resultIndex = 0;
      for (NodeBinding bind : frame.bindings) {
        if (bind == null || bind.element.isHidden()) {
          continue;
        }
        result.values[resultIndex] = bind.element.getReal();
        if (result.extras != null) {
          result.extras[resultIndex] = bind.element.getImaginary();
        }
        resultIndex++;
      }
      result.validCount = resultIndex;
    }
    frame.steps.add(result);
  }

  /**
   * Gathers the meters and steppable elements of the circuit, including
   * those of simulated sub-circuits, and updates the scope probe equations.
   */
  public void analyze(boolean shouldCull) {
    ArrayList<MeterElement> newNodes = new ArrayList<MeterElement>();
    ArrayList<RangeLimiter> newRangeLimiters = new ArrayList<RangeLimiter>();
    ArrayList<Steppable> newPostStepHooks = new ArrayList<Steppable>();

    // The count is bumped before each of the three walks so that every sub-circuit model's stamp
    // is stale again: once for clearVisited, once for collectElements and once for
    // propagateVoltages below.
    SubcircuitModel.incrementCount();
    // The visited flags are cleared first because collectElements adds a node's voltmeter only
    // while that node's flag is unset.
    clearVisited(service.circuit);
    SubcircuitModel.incrementCount();
    collectElements(service.circuit, newNodes, newPostStepHooks, newRangeLimiters, shouldCull);
    for (MeterElement node : newNodes) {
      // active scope probes show the voltage of the node at pin 1
      if (node instanceof Voltmeter && node.isActive()) {
        ScopeProbe memobj;
        ScopeProbe existingProps = (ScopeProbe) node.getProperties();
        // Cloning keeps the existing probe settings. Only a meter without properties gets a new
        // ScopeProbe, with the unit V applied.
        if (existingProps == null) {
          memobj = new ScopeProbe();
          ScopeProbe.UNITS.apply(memobj, "V");
        } else {
          memobj = (ScopeProbe) existingProps.clone();
        }
        String pnode = node.getMeterAt(1).alias.netName;
        memobj.setReferenceDesignator(pnode);
        memobj.equation.apply(memobj, "V(" + pnode + ")");
        node.setProperties(memobj);
      }
    }
    SubcircuitModel.incrementCount();
    propagateVoltages(service.circuit);
    // The new lists are published by replacing the volatile fields after the walk, so another
    // thread sees either the previous set or the complete new one.
    nodes = newNodes;
    CircuitSolver circuit = this.circuit;
    // Range limiters are handed to the solver only when one is attached; otherwise this walk's
    // list is discarded.
    if (circuit != null) {
      circuit.rangeLimiters = newRangeLimiters;
    }
    postStepHooks = newPostStepHooks;
    // A subset of the new nodes, so writeStep never sets voltages on meters that are no longer
    // recorded.
    ArrayList<AcElement> acElements = new ArrayList<AcElement>();
    for (MeterElement node : newNodes) {
      if (node instanceof AcElement) {
        acElements.add((AcElement) node);
      }
    }
    measurableElements = acElements;
  }

  /**
   * Walk a circuit via parts and connections and add the meters and steppable
   * elements to the given lists.
   *
   * @param state the circuit
   * @param nodes the list of measurable nodes
   * @param hooks the steppable elements
   * @param rangeLimiters the range limiting meters
   * @param shouldCull if true, the node voltmeters are set up again
   */
  public final void collectElements(CircuitState state, List<MeterElement> nodes,
                               List<Steppable> hooks, List<RangeLimiter> rangeLimiters, boolean shouldCull) {
    // For each layer, the parts are visited first and then the connection sets. The second pass
    // adds one voltmeter per node that is still unvisited.
    for (int layer=0; layer<state.getLayerCount(); layer++) {
      Iterator<?> partItr = PaintUtil.partsIterator(state, layer);
      while (partItr.hasNext()) {
        ElementInterface part = (ElementInterface) partItr.next();
        CircuitElement elm = part.getModel();
        // While node voltages are shown, every non-wire element adds the pin models whose node is
        // probed, both as hooks and as recorded meters.
        if (SimulatorService.instance.showNodeVoltages && !(elm instanceof WireElement)) {
          // add a voltmeter for every pin whose node is probed
          for (int pinIndex : elm.getPinIndexes()) {
            if (pinIndex == 0) {
              part.updateShape();
              part.flipTopBottom();
              PreconditionUtils.checkState(false);
            }
            // Each pin model must be able to report its node at meter position 1; a pin whose node
            // is missing or not probed adds nothing.
            Element2 node = elm.getPinModel(pinIndex);
            CircuitSolver.Node netNode = node.getMeterAt(1);
            if (netNode != null && netNode.alias.probed) {
              node.setState(state);
              ((List) hooks).add(node);
              ((List) nodes).add(node);
            }
          }
        }
        // A steppable meter is added to hooks here and to nodes below, so it appears in both
        // lists.
        if (elm instanceof Steppable) {
          hooks.add((Steppable) elm);
        }
        // Hidden meters are not recorded. A simulated sub-circuit part is entered only when its
        // model is not a visible meter.
        if (elm instanceof MeterElement && !elm.isHidden()) {
          nodes.add((MeterElement) elm);
          if (elm instanceof RangeLimiter) {
            rangeLimiters.add((RangeLimiter) elm);
          }
        } else if (part instanceof AbstractSimulatedPart) {
          // recurse into simulated sub-circuits
          AbstractSimulatedPart subPart = (AbstractSimulatedPart) part;
          // Uses the same stamp check and recursion conditions as propagateVoltages, so each model
          // is walked once per count.
          if (subPart.getModel2().compiledStamp != SubcircuitModel.instanceCount) {
            subPart.getModel2().compiledStamp = SubcircuitModel.instanceCount;

            SubcircuitElement subcircuitElement = (SubcircuitElement) subPart.elementData;
            if (!subcircuitElement.recursiveValue.enabled) {
              if (subcircuitElement.requiresRecompile() ||
                  subPart.getModel2().solverState.fileName.toUpperCase(Locale.ENGLISH).endsWith(".LCS")) {
                collectElements(subPart.getModel2().solverState, nodes, hooks, rangeLimiters, shouldCull);
              }
            }
          }
        }
      }
      // add the voltmeter of each node once
      for (Set<Pin> connectionSet : state.getConnectionLayer(layer)) {
        for (Pin pin : connectionSet) {
          ElementInterface part = state.findPart(pin.getReferenceDesignator());
          CircuitElement elm = part.getModel();
          CircuitSolver.Node netNode = elm.getMeterAt(pin.pinNumber);
          if (netNode == null) {
            continue;
          }
          CircuitSolver.Node referenceNode = netNode.alias;
          if (referenceNode.visited || part instanceof PinSymbol) {
            continue;
          }
          referenceNode.visited = true;

          Voltmeter voltm = referenceNode.voltmeter;
          final String nodeName = referenceNode.netName;
          // Nodes without nets add nothing. With shouldCull, the node's voltmeter gets both pins
          // on the first net and its equation reset to V(name), unless the clamp is on.
          if (referenceNode.nets.length > 0) {
            if (shouldCull) {
              voltm.setState(state);
              voltm.setSignal(1, netNode.alias.nets[0]);
              voltm.setSignal(2, netNode.alias.nets[0]);
              ScopeProbe props = (ScopeProbe) voltm.node;
              if (props == null) {
                props = new ScopeProbe();
                voltm.setProperties(props);
              }
              if (!props.clampState.enabled) {
                String netStr = "V(" + nodeName + ")";
                if (!props.equationValue.text.equals(netStr)) {
                  ScopeProbe newProbe = (ScopeProbe) props.clone();
                  newProbe.equation.apply(newProbe, netStr);
                  ScopeProbe.UNITS.apply(newProbe, "V");
                  voltm.setProperties(newProbe);
                }
              }
            }
          } else {
            continue;
          }
          // with node bindings only active voltmeters are recorded
          if (voltm.active || !usesNodeBindings) {
            nodes.add(voltm);
            hooks.add(voltm);
          }
        }
      }
    }
  }

  /**
   * Marks a repetition of the simulation and records the sweep value.
   */
  public void recordStepTime() {
    // A null step marks a repetition, and dispatchFrame turns it into a breakpoint at the current
    // absolute index.
    pendingFrame.steps.add(null);
    // The list is copied and then replaced rather than appended to, so a caller holding the old
    // list sees no change.
    ArrayList<Double> newTimes = new ArrayList<Double>(timeStamps);
    newTimes.add(Double.valueOf(service.circuit.firstSweepValue));
    timeStamps = newTimes;
  }

  /**
   * Clear the visited state of the nodes, also in simulated sub-circuits.
   *
   * @param state top circuit
   */
  public final void clearVisited(CircuitState state) {
    // Sub-circuits are cleared first, with the same stamp and recursion rules as collectElements,
    // so the caller must bump SubcircuitModel.instanceCount before calling.
    for (int layer=0; layer<state.getLayerCount(); layer++) {
      Iterator<?> partItr = PaintUtil.partsIterator(state, layer);
      while (partItr.hasNext()) {
        ElementInterface part = (ElementInterface) partItr.next();
        if ( ! (part instanceof AbstractSimulatedPart) ) {
          continue;
        }
        AbstractSimulatedPart subPart = (AbstractSimulatedPart) part;
        if (subPart.getModel2().compiledStamp != SubcircuitModel.instanceCount) {
          subPart.getModel2().compiledStamp = SubcircuitModel.instanceCount;

          SubcircuitElement subcircuitElement = (SubcircuitElement) subPart.elementData;
          if (!subcircuitElement.recursiveValue.enabled) {
            if (subcircuitElement.requiresRecompile() ||
                subPart.getModel2().solverState.fileName.toUpperCase(Locale.ENGLISH).endsWith(".LCS")) {
              clearVisited(subPart.getModel2().solverState);
            }
          }
        }
      }

      for (Set<Pin> connectionSet : state.getConnectionLayer(layer)) {
        for (Pin pin : connectionSet) {
          CircuitSolver.Node netNode = state.findPart(pin.getReferenceDesignator()).getModel().getMeterAt(pin.pinNumber);
          if (netNode != null) {
            // Flags are cleared on the node aliases, which are the same objects collectElements
            // marks.
            netNode.alias.visited = false;
          }
        }
      }
    }
  }

  /**
   * Determine which sample ranges of the stored simulation history should be
   * displayed for a given on screen width and on screen time range.
   */
  public List<SampleRange> computeSampleRanges(double startTime, double endTime, boolean enableSkip, double step, int width) {
    // Breakpoints and the current index are absolute positions, while history reads are relative
    // to the oldest kept sample, so the drop count of the active range buffer is subtracted.
    ArrayList<SampleRange> rangeList = new ArrayList<>();
    int offset = getOffset();
    List<Integer> flattenedBreakpoints = getBreakpoints();
    RingBuffer history = getActiveHistory();
    // One range per repetition: repetition k runs from breakpoint k-1 to breakpoint k, and the
    // last one to the current index. Example: offset 10, breakpoints [50, 120], current index 150
    // and three repeats give [0,40), [40,110) and [110,140).
    for (int index = 0; index < getRepeatCount(); index++) {
      int end = getCurrentIndex() - offset;
      int start = 0;
      if (index > 0) {
        // each repetition starts at the previous breakpoint
        start = flattenedBreakpoints.get(index - 1) - offset;
        if (start < 0) {
          start = 0; // purged points
        }
      }
      if (index < flattenedBreakpoints.size()) {
        end = flattenedBreakpoints.get(index) - offset;
        // A breakpoint older than the kept history clamps to 0 and a later one to the current end,
        // so a fully purged repetition gives an empty range.
        if (end < 0) {
          end = 0;
        } else if (end > getCurrentIndex() - offset) {
          end = getCurrentIndex() - offset;
        }
      }
      // With skipping the whole repetition is kept, dropping only a leading zero abscissa.
      // Otherwise two binary searches narrow the range to the visible time window, which requires
      // times to be non-decreasing within a repetition.
      if (enableSkip) {
        if (end != start && history.get(start) == 0.0) {
          start++; // skip a leading zero abscissa
        }
      } else {
        int sidx = start;
        int eidx = end;

        // first index with a time not below the start time
        while (sidx < eidx) {
          int midIndex = (sidx + eidx) / 2;
          if (midIndex < 0 || midIndex >= history.size()) {
            throw new AssertionError();
          }
          if (history.get(midIndex) < startTime) {
            sidx = midIndex + 1;
          } else {
            eidx = midIndex;
          }
        }
        int firstIndex = sidx;

        sidx = start;
        eidx = end;

        // first index with a time above the end time
        while (sidx < eidx) {
          int midIndex = (sidx + eidx) / 2;
          if (history.get(midIndex) > endTime) {
            eidx = midIndex;
          } else {
            sidx = midIndex + 1;
          }
        }

        // include one point beyond each side
        if (firstIndex > start) {
          firstIndex--;
        }
        start = firstIndex;
        if (eidx < --end) {
          end = eidx + 1;
        } else {
          end = eidx;
        }
      }

      // The stride is step divided by the largest time step and by 20, floored, and it falls back
      // to 1 when that gives 0 or when the range already fits the width. Example: step 1e-3 and
      // timeStep 1e-6 give a stride of 50 for 5000 samples at width 800.
      int timeIncrement = (int) Math.floor(step / timeStep / 20.0);
      if (timeIncrement == 0 || end - start <= width) {
        timeIncrement = 1;
      }

      SampleRange range = new SampleRange();
      range.start = start;
      range.end = end;
      range.step = timeIncrement;
      rangeList.add(range);
    }
    return rangeList;
  }

  /**
   * Binds a meter to the plot slot {@code index} if the slot is free.
   */
  public void bindNode(MeterElement elm, String name, int index) {
    // A new ten-slot array is built. The requested slot receives the meter only if it is empty,
    // and every other occupied slot is copied into a new NodeBinding.
    NodeBinding nextBindings[] = new NodeBinding[10];
    boolean found = false;
    for (int i = 0; i < 10; i++) {
      if (!found && i == index && bindings[i] == null) {
        nextBindings[i] = new NodeBinding(elm, name);
        found = true;
      } else if (bindings[i] != null) {
        // copy over original bindings
        MeterElement oldElm = bindings[i].element;
        String nodeName = bindings[i].getName();
        nextBindings[i] = new NodeBinding(oldElm, nodeName);
      }
    }
    // When the slot was taken, nothing changes and the new array is discarded.
    if (!found) {
      return;
    }
    // The meter's history is cleared and then realigned to the range buffer. The && binds before
    // the ||, so a differing drop count alone forces the realignment even without node bindings.
    elm.clearHistory();
    elm.setSelected(true);
    bindings = nextBindings;
    if (usesNodeBindings && getHistoryFor(elm).size() != getRange().size()
        || getHistoryFor(elm).dropped != getRange().dropped) {
      // align the history with the range buffer
      getHistoryFor(elm).resize(getRange().size());
      getHistoryFor(elm).dropped = getRange().dropped;
      if (isRecording) {
        historyFor(elm).resize(getRange().size());
        historyFor(elm).dropped = getRange().dropped;
      }
    }

    FullscreenActivity.instance.updateTraceButtons();

    // Marks the slot's channel visible in the global settings and refreshes the trace buttons, the
    // panel and the display.
    SimulatorService.instance.settings.channelVisible[index] = true;
    FullscreenActivity.instance.panel.refresh();
    FullscreenActivity.instance.refreshDisplay();
  }

  /**
   * Binds the meter of {@code binding} again in its slot, so that its history lines up with the
   * range buffer of this run (used when the solver is rebuilt for the next sweep point).
   */
  public void addNode(NodeBinding binding) {
    // Finds the slot holding the same meter instance, compared by reference, and binds the meter
    // there again. Unbinding first frees the slot so that bindNode accepts it. An unbound meter is
    // ignored.
    for (int i = 0; i < bindings.length; i++) {
      if (bindings[i] != null && bindings[i].element == binding.element) {
        unbindNode(binding.element);
        bindNode(binding.element, binding.getName(), i);
        return;
      }
    }
  }

  /**
   * Reverse work done in {@link #bindNode}
   * @return true if the meter was bound
   */
  public boolean unbindNode(MeterElement elm) {
    // Every slot holding this meter is emptied, not only the first, and each such channel is
    // hidden.
    NodeBinding[] nextBindings = new NodeBinding[10];
    boolean found = false;
    for (int i = 0; i < 10; i++) {
      if (bindings[i] != null && bindings[i].element == elm){
        nextBindings[i] = null;
        SimulatorService.instance.settings.channelVisible[i] = false;
        found = true;
      } else if (bindings[i] != null) {
        // copy over original bindings
        MeterElement oldElm = bindings[i].element;
        String nodeName = bindings[i].getName();
        nextBindings[i] = new NodeBinding(oldElm, nodeName);
      }
    }

    // When the meter was not bound, the bindings stay as they were and nothing is refreshed.
    if (found) {
      bindings = nextBindings;
      elm.setSelected(false);
      FullscreenActivity.instance.updateTraceButtons();
      FullscreenActivity.instance.panel.refresh();
      return true;
    }
    return false;
  }

  /**
   * Replays the buffered samples through the trackers and measurements,
   * evaluates the deferred expressions and stores the results.
   * @param sweepValue abscissa of the results in the secondary histories
   * @param results values by name, appended to
   */
  @SneakyThrows
  public void run2(double sweepValue, Map<String, List<Object>> results) {
    CircuitSolver.AnalysisType ac = CircuitSolver.AnalysisType.AC;
    // counter counts successful tracker resets and updates, measurement samples and fully resolved
    // deferred sweeps. The outer loop replays again while an error remains and that count still
    // changes, because parameters published in one pass can let failed expressions succeed in the
    // next.
    long previousCounter = 0L;
    LinkedHashMap<String, Object> measuredValues;
    EvalException error; // last encountered error
    while (true) {
      measuredValues = new LinkedHashMap<String, Object>();
      long counter;
      // Without probes or measurements the buffer file is not read, and only the deferred
      // expressions are evaluated.
      if (probes.isEmpty() && measurements.isEmpty()) {
        error = null;
        counter = 0L;
      } else {
      InputStream stream;
      try {
        stream = new FileInputStream(bufferFile);
      } catch (FileNotFoundException exc) {
        throw new AssertionError();
      }
      error = null;
      counter = 0L;
      // A tracker whose reset fails is marked failed and is skipped for the rest of this pass.
      // Only the last error message is kept.
      for (MeasureTracker delta : trackers) {
        try {
          delta.reset();
          counter += 1L;
        } catch (EvalException e) {
          String message = delta.name + ": " + e.getMessage();
          error = new EvalException(message);
          delta.failed = true;
        }
      }
      // Every accumulator goes back to its initial value, so each pass starts over from the
      // beginning of the file.
      for (Measurement measurement : measurements) {
        measurement.failed = false;
        measurement.finished = false;
        measurement.lastTime = 0.0;
        measurement.lastValue = 0.0;
        Complex zero = Complex.ZERO;
        measurement.lastComplex = zero;
        measurement.started = false;
        measurement.integral = 0.0;
        measurement.gainIntegral = zero;
        measurement.startTime = Double.NaN;
        measurement.squaredIntegral = 0.0;
        measurement.energyGain = zero;
        measurement.minReal = Double.POSITIVE_INFINITY;
        measurement.maxReal = Double.NEGATIVE_INFINITY;
        measurement.minValue = null;
        measurement.maxValue = null;
      }

      try {
        while (stream.available() > 0) {
          // Thread.interrupted clears the interrupt flag. An interrupted replay shows a message
          // and returns without storing results and without throwing.
          if (Thread.interrupted()) {
            SimulatorService.showMessage("Measurement dumping was interrupted");
            stream.close();
            return;
          }
          ByteBuffer bbuf = ByteBuffer.wrap(new byte[sampleBuffer.length * 8]);
          stream.read(bbuf.array());
          bbuf.asDoubleBuffer().get(sampleBuffer);
          double time = sampleBuffer[0];
          // The replayed record time is written to the service's sweepValue before the values of
          // that record are restored.
          service.sweepValue = time;
          int index = 1;

          // Decoding follows analysisMode: in AC it writes phasors, otherwise it sets both voltage
          // and lastVoltage.
          for (CircuitSolver.Node node : sampleSlots) {
            if (analysisMode == ac) {
              double r = sampleBuffer[index++], i = sampleBuffer[index++];
              node.phasor = new Complex(r, i);
            } else {
              node.voltage = node.lastVoltage = sampleBuffer[index++];
            }
          }

          for (CircuitElement e : elements) {
            if (e instanceof VoltageSource || e instanceof BehavioralSource ||
                e instanceof VoltageCurrentSource || e instanceof ValueSource && ((ValueSource) e).getValue2() == 0.) {
              // voltage source currents
              if (index >= sampleBuffer.length) {
                stream.close();
                throw new EvalException("Cannot change resistance to 0 while the simulator is running");
              }
              if (analysisMode == ac) {
                double r = sampleBuffer[index++], i = sampleBuffer[index++];
                ((AcElement) e).setPhasorCurrent(new Complex(r, i));
              } else {
                ((AcElement) e).setCurrent(sampleBuffer[index++]);
              }
            }
          }
          for (CircuitElement elm : elements) {
            if (elm instanceof AcElement) {
              // As in writeStep: an element without both pins (a directive's text label) has no
              // voltage across it.
              CircuitSolver.Net[] pinNets = ((Element2) elm).pins;
              if (pinNets.length < 3 || pinNets[1] == null || pinNets[2] == null) continue;
              if (analysisMode == ac) {
                if (elm.getTransferGain(1, 2) != 0.0) {
                  CircuitSolver.Net[] nets = ((Element2) elm).pins;
                  Complex vp = nets[1].node.phasor;
                  Complex vn = nets[2].node.phasor;
                  // save off voltage across probed elements
                  ((AcElement) elm).setPhasorVoltage(vp.subtract(vn));
                }
              } else {
                CircuitSolver.Net[] nets = ((Element2) elm).pins;
                CircuitSolver.Net vp = nets[1];
                CircuitSolver.Net vn = nets[2];
                ((AcElement) elm).setVoltage(vp.node.voltage - vn.node.voltage);
              }
            }
          }

          // Steppable elements use the same pairing as writeStep: stampDc for phasor data and
          // stampAc otherwise.
          for (CircuitElement elm : elements) {
            if (elm instanceof Steppable) {
              if (analysisMode == ac) {
                ((Steppable) elm).stampDc();
              } else {
                ((Steppable) elm).stampAc();
              }
            }
          }
          // Trackers run before measurements on every record, so a measurement sees the trigger
          // state at the current time.
          for (MeasureTracker delta : trackers) {
            if (delta.failed) {
              continue;
            }
            try {
              delta.update(time);
              counter += 1L;
            } catch (EvalException e) {
              delta.failed = true;
              String message = delta.name + ": " + e.getMessage();
              error = new EvalException(message);
            }
          }
          for (Measurement measurement : measurements) {
            if (measurement.failed) {
              continue;
            }
            try {
              measurement.accept(time);
              counter += 1L;
            } catch (EvalException e) {
              measurement.failed = true;
              String message = measurement.name + ": " + e.getMessage();
              error = new EvalException(message);
            }
          }
        }
        stream.close();
      } catch (IOException exc) {
        throw new AssertionError();
      }
      }
      // After the replay, each probe and measurement publishes its value as a circuit parameter
      // under its own name, where deferred expressions and later passes can refer to it.
      for (ProbeOutput tuple : probes) {
        String name = tuple.name;
        Quantity quantity;
        // A probe's value is Complex in AC, except for the abscissa value, and Double otherwise.
        if (tuple.getValue() instanceof Double) {
          quantity = new Quantity((Double) tuple.getValue(), "");
        } else {
          quantity = new Quantity((Complex) tuple.getValue(), "");
        }
        tuple.circuit.putParameter(name, quantity);
        measuredValues.put(name, tuple.getValue());
      }
      for (Measurement measurement : measurements) {
        String name = measurement.name;
        Quantity quantity;
        // In AC the result may still be a Double, as for the abscissa distance. Outside AC the
        // scalar result is used.
        if (analysisMode == ac) {
          if (measurement.getResult() instanceof Double) {
            quantity = new Quantity((Double) measurement.getResult(), "");
          } else {
            quantity = new Quantity((Complex) measurement.getResult(), "");
          }
        } else {
          quantity = new Quantity(measurement.getScalar(), "");
        }
        measurement.circuit.putParameter(name, quantity);
        measuredValues.put(name, analysisMode == ac ? measurement.getResult() : Double.valueOf(measurement.getScalar()));
      }

      boolean unresolved;
      DeferredMeasure probe;
      EvalException evalError;
      // evaluate the deferred expressions until no more of them can be resolved
      do {
        probe = null;
        unresolved = false;
        evalError = null;
        for (DeferredMeasure tuple : deferredMeasures) {
          // skip expressions whose parameter is already set
          if (tuple.circuit.getParameter(tuple.name) != null) {
            continue;
          }
          try {
            if (analysisMode == ac) {
              Complex value = tuple.expression.toComplex(tuple.circuit);
              tuple.value = value;
              // NaN counts as a failure: the value stays on the tuple, but no parameter is set, so
              // it is retried in the next sweep.
              if (value.isNaN()) {
                throw new EvalException(tuple.name + " evaluates to NaN");
              }
              tuple.circuit.putParameter(tuple.name, new Quantity(value, ""));
            } else {
              double value = tuple.expression.evaluate(tuple.circuit);
              tuple.value = value;
              if (Double.isNaN(value)) {
                throw new EvalException(tuple.name + " evaluates to NaN");
              }
              tuple.circuit.putParameter(tuple.name, new Quantity(value, ""));
            }
            unresolved = true;
          } catch (EvalException e) {
            evalError = e;
            probe = tuple;
          }
        }
      } while (unresolved);
      // probe is the last expression that failed in the final sweep. Only when every expression
      // resolved does the pass count one more success.
      if (probe != null) {
        String message = probe.name + ": " + evalError.getMessage();
        error = new EvalException(message);
      } else {
        counter += 1L;
      }
      // repeat while there are errors and the number of successful evaluations changes
      if (counter == previousCounter || error == null) {
        break;
      }
      previousCounter = counter;
    }
    // An error that survives the last pass is rethrown. @SneakyThrows lets the checked
    // EvalException leave without a throws clause.
    if (error != null) {
      throw error;
    }
    // The deferred values are inserted after the probes and measurements, so they come last in the
    // insertion-ordered result map.
    for (DeferredMeasure probe : deferredMeasures) {
      measuredValues.put(probe.name, probe.value);
    }

    // save results to history buffer
    secondaryRange.reserve();
    secondaryHistory.reserve();

    secondaryRange.add(flagSeen);
    secondaryHistory.add(sweepValue);

    // Results are appended per name to the caller's map, with the list created on first use. In AC
    // a complex value is stored as its magnitude and argument, and a real one as the value with
    // phase 0. Outside AC only the node history receives a value.
    for (Map.Entry<String, Object> entry : measuredValues.entrySet()) {
      String key = entry.getKey();
      if (results.get(key) == null) {
        results.put(key, new ArrayList<Object>());
      }
      results.get(key).add(entry.getValue());

      getOrCreateSecondaryNodeHistory(key).reserve();
      getOrCreateSecondaryBranchHistory(key).reserve();

      if (analysisMode == ac) {
        if (entry.getValue() instanceof Double) {
          getOrCreateSecondaryNodeHistory(key).add((Double) entry.getValue());
          getOrCreateSecondaryBranchHistory(key).add(0.0);
          continue;
        }
        getOrCreateSecondaryNodeHistory(key).add(((Complex) entry.getValue()).abs());
        getOrCreateSecondaryBranchHistory(key).add(((Complex) entry.getValue()).arg());
      } else {
        getOrCreateSecondaryNodeHistory(key).add((Double) entry.getValue());
      }
    }

    // Tells the service that the plotted data changed.
    service.historyChanged = true;
  }

  /**
   * Returns a new run holding the spectra of the bound meters over the time
   * span between the two given times. Each repetition of the simulation is
   * resampled at regular intervals, windowed and transformed.
   */
  public SimulationRun computeSpectrum(DoubleFft forwardFft, double ruleHi, double ruleLo) {
    // The two times are ordered so that start holds the smaller one and ruleLo the larger one.
    double start = ruleHi;
    if (ruleHi > ruleLo) {
      start = ruleLo;
      ruleLo = ruleHi;
    }
    SimulationRun subRun = new SimulationRun(service);
    subRun.isRecording = true;
    subRun.subSimulation = true;
    int fftSize = forwardFft.size;
    double fftSizeD = fftSize;
    // sampleStep is the span per FFT point, and step comes out as 1/span, the bin spacing.
    // Example: a 1 ms window with 1024 points gives a sampleStep of about 0.98 us and a step of 1
    // kHz.
    double sampleStep = (ruleLo - start) / fftSizeD;
    final double step = 1.0 / sampleStep / fftSizeD;
    subRun.timeStep = step;
    subRun.atStepStart = false;
    subRun.repeatCount = 1;
    // The sub-run holds one spectrum of fftSize/2+1 bins per repetition in its secondary
    // histories, keyed by meter label, and its primary abscissa is filled with the bin frequencies
    // at the end.
    subRun.sampleCount = (fftSize / 2) + 1;
    subRun.primaryHistory = new RingBuffer(subRun.sampleCount);
    subRun.primaryHistory.reserve();
    subRun.primaryRange = new CircularBooleanBuffer(subRun.sampleCount);
    subRun.primaryRange.reserve();
    int pointCount = 0;
    int index = 0;
    // The sub-run's bindings copy this run's occupied slots at the same indices.
    for (NodeBinding bind : bindings) {
      if (bind != null) {
        MeterElement elm = bind.element;
        subRun.bindings[index] = new NodeBinding(elm, bind.getName());
        RingBuffer tmpVoltHistory = subRun.getSecondaryNodeHistory(elm);
        RingBuffer tmpCurrHistory = subRun.getOrCreateSecondaryBranchHistory(elm.getLabel3());
        tmpVoltHistory.reserve();
        tmpCurrHistory.reserve();
        // the trace the scope shows: the played one, or an imported simulation's in single-cache mode
        RingBuffer sourceHistory = getHistoryFor(elm);
        // A meter without recorded samples is still bound, but it receives no bins.
        if (sourceHistory.hasSamples()) {
          // The last sample is placed one sampleStep before the window end. fftSize points are
          // then spread evenly from start to end, both included.
          double end = ruleLo - sampleStep;
          List<double[]> cachedSamples = new ArrayList<>();
          if (getActiveHistory().size() != 0 && start != end) {
            double span = end - start;
            int i = 0;
            // Ranges are computed without skipping and with an unlimited width, so the stride
            // comes only from the step rule in computeSampleRanges.
            List<SampleRange> rangeList = computeSampleRanges(start, end, false, span / fftSizeD, Integer.MAX_VALUE);
            int sampleIndex = 0;

            while (sampleIndex < getRepeatCount()) {
              int startIndex = rangeList.get(sampleIndex).start;
              int endIndex = rangeList.get(sampleIndex).end;
              int increment = rangeList.get(sampleIndex).step;
              // Within repetition k, interpolation does not read past that repetition's
              // breakpoint, converted to a kept-history index.
              int safeEndIndex = sourceHistory.size();
              if (sampleIndex < breakpoints.size()) {
                safeEndIndex = breakpoints.get(sampleIndex) - getOffset();
              }

              PreconditionUtils.checkStartIndex(startIndex >= 0);

              // bounding time points
              double prevTime = getActiveHistory().get(startIndex);
              double prevPoint = sourceHistory.get(startIndex);

              // Resampling stops for all remaining repetitions when a repetition begins after the
              // window start, or when it has no sample after its first. The increment also moves
              // startIndex to the second sample, where the inner loop begins.
              if (prevTime > start || ++startIndex == safeEndIndex && fftSize > 0) {
                break;
              }

              double[] samples = new double[fftSize];
              for (; i < fftSize; i++){
                int last = fftSize - 1;
                double time = i * span / last + start;
                // last point goes directly to range end point
                if (i == last) {
                  time = end;
                }

                PreconditionUtils.checkSampleIndex(startIndex >= 0);
                double currTime = getActiveHistory().get(startIndex);
                double currPoint = sourceHistory.get(startIndex);

                // Steps forward by the stride until the current sample is at or past the target
                // time, keeping the bracketing pair. At the last allowed index the last value is
                // held.
                while (currTime < time) {
                  int nextIndex = startIndex + increment;
                  if (nextIndex >= safeEndIndex) {
                    nextIndex = safeEndIndex - 1;
                    if (startIndex == nextIndex) {
                      // no more samples: hold the last value
                      prevTime = currTime;
                      prevPoint = currPoint;
                      currTime = time;
                      break;
                    }
                  }
                  startIndex = nextIndex;

                  PreconditionUtils.checkNextIndex(startIndex >= 0);

                  double nextTime = getActiveHistory().get(startIndex);
                  double nextPoint = sourceHistory.get(startIndex);
                  prevPoint = currPoint;
                  currPoint = nextPoint;
                  prevTime = currTime;
                  currTime = nextTime;
                }
                // Example: prevTime 1 with value 2, currTime 3 with value 6 and target time 2 give
                // (1*6 + 1*2)/2 = 4.
                if (currTime == prevTime) {
                  samples[i] = currPoint;
                } else {
                  // linear interpolation in the interval
                  samples[i] = ((time - prevTime) * currPoint + (currTime - time) * prevPoint) / (currTime - prevTime);
                }
              }
              cachedSamples.add(samples);
              sampleIndex++;
              // i is reset for the next repetition, which takes its own start index from its
              // range.
              i = 0;
            }
          }

          // extract frequency components for each repetition
          for (double[] samples : cachedSamples){
            TextUtil.check(forwardFft.size == samples.length);
            double[] transform = new double[forwardFft.size];
            for (int i = 0; i < forwardFft.size; i++){
              transform[i] = samples[i] * forwardFft.window[i];
            }
            forwardFft.nativeDoubleFftTransform(transform);

            int binCount = forwardFft.size / 2 + 1;
            Complex[] fftMag = new Complex[binCount];

            // the transform is stored in place as interleaved pairs
            for (int i = 0; i < forwardFft.size / 2; i++){
              double re = transform[i * 2], im = transform[i*2+1];
              fftMag[i] = new Complex(re, im);
            }
            // the imaginary slot of bin 0 holds the Nyquist component
            double nyquist = fftMag[0].imaginary;
            fftMag[forwardFft.size / 2] = new Complex(nyquist, 0.0);
            fftMag[0].imaginary = 0.;
            // Magnitudes are divided by the bin count; the DC bin is further halved and every
            // other bin divided by the square root of 2, while the branch history keeps each bin's
            // phase. Example: N = 8 gives 5 bins, so a DC magnitude of 10 is stored as 10/5/2 = 1.
            double icountd = binCount;
            tmpVoltHistory.add(fftMag[0].abs() / icountd / 2.0);
            tmpCurrHistory.add(fftMag[0].arg());
            for (int i = 1; i < binCount; i++) {
              Complex psd = fftMag[i];
              tmpVoltHistory.add(psd.abs() / icountd / Math.sqrt(2.0));
              tmpCurrHistory.add(psd.arg());
            }
            // pointCount ends as the largest bin count of any transformed repetition, and 0 when
            // nothing was transformed.
            if (pointCount < binCount) {
              pointCount = binCount;
            }
          }
        }
      }
      index++;
    }

    // The sub-run's abscissa gets one frequency per bin (0, step, 2*step and so on), all flagged
    // as not converged, and currentTime ends at the highest frequency.
    double dt = subRun.currentTime = step;
    double value = 0.;
    for (int i = 0; i < pointCount; i++) {
      subRun.currentTime = value;
      subRun.primaryHistory.add(value);
      subRun.primaryRange.add(false);
      value += dt;
    }
    return subRun;
  }

  /**
   * Moves the step results of the pending frame into the history buffers on
   * the service's handler thread and starts a new frame.
   */
  public void dispatchFrame() {
    // An out-of-memory condition recorded by an earlier handler run is raised here on the caller's
    // thread, once, after the flag is cleared.
    if (memoryExhausted) {
      memoryExhausted = false;
      throw new OutOfMemoryError();
    }
    final StepBuffer frameBuffer = pendingFrame;
    final List<StepResult> steps = frameBuffer.steps;
    PreconditionUtils.checkStepsPresent(steps != null);
    // An empty frame stays pending, so nothing is posted and no new frame is built.
    if (steps.isEmpty()) {
      return;
    }
    // A new frame is installed before posting, so writeStep can keep filling it while the handler
    // consumes the captured one.
    buildFrame();
    PreconditionUtils.checkServicePresent(service != null);
    SimulatorService instance = service;
    Runnable frame = new Runnable() {
        @Override
        public void run() {
          NodeBinding[] bindings = frameBuffer.bindings;
          List<MeterElement> voltmeters = frameBuffer.elements;

          // The target buffers are resolved once per frame: one slot per meter, or one per binding
          // in node-binding mode.
          int startWorkSize = usesNodeBindings ? bindings.length : voltmeters.size();
          RingBuffer[] voltHist = new RingBuffer[startWorkSize];
          RingBuffer[] currHist = null;
          // The branch histories are needed when the first step that is not a repetition mark
          // carries extras.
          StepResult firstStep = null;
          for (StepResult s : steps) {
            if (s != null) {
              firstStep = s;
              break;
            }
          }
          if (firstStep != null && firstStep.extras != null) {
            currHist = new RingBuffer[usesNodeBindings ? bindings.length : voltmeters.size()];
          }

          try {
            PreconditionUtils.checkRangePresent(primaryRange != null);
            // Every buffer is reserved before adding. An OutOfMemoryError while growing them sets
            // memoryExhausted, and the results of this frame are then not stored.
            primaryRange.reserve();
            PreconditionUtils.checkHistoryPresent(primaryHistory != null);
            primaryHistory.reserve();

            if (!usesNodeBindings) {
              int index = 0;
              for (MeterElement elm : voltmeters) {
                RingBuffer metadataHistory = getOrCreatePrimaryHistory(elm);
                voltHist[index] = metadataHistory;
                metadataHistory.reserve();
                if (currHist != null) {
                  RingBuffer addlHistory = currHist[index] = getOrCreatePrimaryBranchHistory(elm);
                  addlHistory.reserve();
                }
                // The gap between the range buffer's absolute end and this meter's absolute end,
                // so a meter added mid-run is padded by that many entries. Example: range dropped
                // 5 and size 100, meter dropped 5 and size 60 give 40.
                int toDrop = primaryRange.dropped + primaryRange.size() - (metadataHistory.dropped + metadataHistory.size());
                // pad the history so that it lines up with the range buffer
                if (toDrop > 0 || frameBuffer.fixedFlags[index]) {
                  if (toDrop < 0) {
                    throw new AssertionError();
                  }
                  metadataHistory.pad(toDrop);
                  if (currHist != null) {
                    getOrCreatePrimaryBranchHistory(elm).pad(toDrop);
                  }
                  frameBuffer.fixedFlags[index] = true;
                  if (elm instanceof Voltmeter) {
                    ((Voltmeter) elm).historyReset = false;
                  }
                }
                index++;
              }
            } else {
              int resultsIndex = 0;
              for (NodeBinding bind : bindings) {
                if (bind == null) {
                  continue;
                }
                MeterElement elm = bind.element;
                if (elm.isHidden()) {
                  continue;
                }
                RingBuffer elmHistory = getOrCreatePrimaryHistory(elm);
                // Bound meters are matched to their fixed flags by position in the frame's meter
                // list. A meter missing from that list has no flag.
                int flagIndex = voltmeters.indexOf(elm);
                // A bound meter whose history length differs from the range, or whose flag is set,
                // is resized and gets the range's drop count, so slot histories index in step with
                // the time buffer.
                if (elmHistory.size() != primaryRange.size() || flagIndex >= 0 && frameBuffer.fixedFlags[flagIndex]) {
                  elmHistory.resize(primaryRange.size());
                  elmHistory.dropped = primaryRange.dropped;
                  if (currHist != null) {
                    RingBuffer currentValues = getOrCreatePrimaryBranchHistory(elm);
                    currentValues.resize(primaryRange.size());
                    currentValues.dropped = primaryRange.dropped;
                  }
                  if (elm instanceof Voltmeter) {
                    ((Voltmeter) elm).historyReset = false;
                  }
                }
                voltHist[resultsIndex] = elmHistory;
                elmHistory.reserve();
                if (currHist != null) {
                  RingBuffer tmp = currHist[resultsIndex] = getOrCreatePrimaryBranchHistory(elm);
                  tmp.reserve();
                }
                resultsIndex++;
              }
            }
          } catch (OutOfMemoryError ignored) {
            memoryExhausted = true;
          }

          if (!memoryExhausted) {
            for (StepResult stepResult : steps) {
              if (stepResult == null) {
                // repetition mark
                ArrayUtils.assertFlag(breakpoints != null);
                // The breakpoint is the current absolute index, the one the next step's sample
                // will take.
                breakpoints.add(Integer.valueOf(getCurrentIndex()));
                atStepStart = true;
                continue;
              }
              // The first real step after a mark, or after resetState, opens a new repetition.
              if (atStepStart) {
                repeatCount++;
                atStepStart = false;
              }


              double time = stepResult.time;
              // currentTime only grows, so an earlier time does not move it back.
              if (currentTime < time) {
                currentTime = time;
              }

              PreconditionUtils.checkValuesPresent(stepResult.values != null);
              boolean converged = stepResult.converged;

              if (converged) {
                flagSeen = true;
              }

              if (!usesNodeBindings) {
                PreconditionUtils.checkState(primaryRange != null);
                primaryRange.add(stepResult.converged);
                // timeStep keeps the largest gap between consecutive dispatched steps. lastTime
                // carries over across marks, so the first gap of a new repetition can be negative,
                // and it then leaves timeStep unchanged.
                double _timeStep = time - lastTime;
                lastTime = time;
                if (_timeStep > timeStep) {
                  timeStep = _timeStep;
                }

                PreconditionUtils.checkPrimaryHistory(primaryHistory != null);
                primaryHistory.add(time);
                // Without bindings, each meter's value goes to its history in frame order, and the
                // extras go to the branch histories when present.
                for (int resultsIndex = 0; resultsIndex < stepResult.values.length; resultsIndex++) {
                  if (resultsIndex >= startWorkSize) {
                    throw new AssertionError();
                  }
                  voltHist[resultsIndex].add(stepResult.values[resultsIndex]);

                  if (currHist != null) {
                    PreconditionUtils.checkBranchIndex(resultsIndex < currHist.length);
                    RingBuffer addlHistory = currHist[resultsIndex];
                    ArrayUtils.assertTrue(addlHistory != null);
                    addlHistory.reserve();
                    PreconditionUtils.checkExtraIndex(resultsIndex < stepResult.extras.length);
                    addlHistory.add(stepResult.extras[resultsIndex]);
                  }
                }
                continue;
              }
              if (primaryRange == null) {
                throw new AssertionError();
              }
              primaryRange.add(converged);
              double _timeStep = time - lastTime;
              lastTime = time;
              if (_timeStep > timeStep) {
                timeStep = _timeStep;
              }

              PreconditionUtils.checkBoundTimeHistory(primaryHistory != null);
              primaryHistory.add(time);
              // With bindings only the first validCount entries are stored, which matches the
              // packed slots built in writeStep.
              for (int resultsIndex = 0; resultsIndex < stepResult.validCount; resultsIndex++) {
                PreconditionUtils.checkSlot(resultsIndex < startWorkSize);
                RingBuffer metadataHistory = voltHist[resultsIndex];
                PreconditionUtils.checkSlotHistory(metadataHistory != null);
                PreconditionUtils.checkValueIndex(resultsIndex < stepResult.values.length);
                metadataHistory.add(stepResult.values[resultsIndex]);

                if (currHist != null) {
                  PreconditionUtils.checkBranchIndex(resultsIndex < currHist.length);
                  RingBuffer addlHistory = currHist[resultsIndex];
                  PreconditionUtils.checkSlotBranchHistory(addlHistory != null);
                  addlHistory.reserve();
                  PreconditionUtils.checkBoundExtraIndex(resultsIndex < stepResult.extras.length);
                  addlHistory.add(stepResult.extras[resultsIndex]);
                }
              }
            }

            // Set only when the frame was actually stored.
            service.historyChanged = true;
          }
        }
      };
    // Posting to the service handler makes the primary history updates of this method run on that
    // handler's thread.
    instance.handler.post(frame);
  }

  /**
   * Number of samples dropped from the start of the active range buffer. An absolute index minus
   * this is a position in the kept history.
   */
  public int getOffset() {
    return getRange().dropped;
  }

  // secondary buffers by name
  public final RingBuffer getOrCreateSecondaryNodeHistory(String name) {
    // Created on first use with sampleCount capacity. A name maps to the same buffer until
    // resetState replaces the map.
    RingBuffer history = secondaryNodeHistory.get(name);
    if (history == null) {
      history = new RingBuffer(sampleCount);
      secondaryNodeHistory.put(name, history);
    }
    return history;
  }

  /**
   * Same lookup as the node variant, for the second value per name, which is the phase in AC.
   */
  public final RingBuffer getOrCreateSecondaryBranchHistory(String name) {
    RingBuffer history = secondaryBranchHistory.get(name);
    if (history == null) {
      history = new RingBuffer(sampleCount);
      secondaryBranchHistory.put(name, history);
    }
    return history;
  }

  // primary buffers, padded to line up with the range buffer
  public RingBuffer getOrCreatePrimaryHistory(MeterElement elm) {
    // Histories are keyed by getLabel3, so two meters with the same label share one buffer.
    String name = elm.getLabel3();
    RingBuffer voltages = primaryNodeHistory.get(name);
    if (voltages == null) {
      voltages = new RingBuffer(sampleCount);
      primaryNodeHistory.put(name, voltages);
    }
    // When the range buffer has samples, the history is padded up to the range's absolute end.
    // Example: range size 30 and dropped 0 with a fresh, empty history give pad(30).
    if (getRange().size() > 0) {
      voltages.reserve();
      int dropped = getRange().dropped;
      voltages.pad(getRange().size() + dropped - voltages.dropped - voltages.size());
    }
    return voltages;
  }

  /**
   * Same lookup and alignment as getOrCreatePrimaryHistory, applied to the branch histories.
   */
  public RingBuffer getOrCreatePrimaryBranchHistory(MeterElement elm) {
    String name = elm.getLabel3();
    RingBuffer currents = primaryBranchHistory.get(name);
    if (currents == null) {
      currents = new RingBuffer(sampleCount);
      primaryBranchHistory.put(name, currents);
    }
    if (getRange().size() > 0) {
      currents.reserve();
      int dropped = getRange().dropped;
      currents.pad(getRange().size() + dropped - currents.dropped - currents.size());
    }
    return currents;
  }

  /**
   * The second-value history that the plots read: the secondary one by label in single-cache mode,
   * otherwise the aligned primary one.
   */
  public RingBuffer historyFor(MeterElement voltMeter) {
    if (usesSingleCache) {
      return getOrCreateSecondaryBranchHistory(voltMeter.getLabel3());
    }
    return getOrCreatePrimaryBranchHistory(voltMeter);
  }

  /**
   * A trigger with a value fires at that fixed time and then carries no expression. Otherwise it
   * fires where lhs minus rhs changes sign, and a missing target becomes the constant 0.
   */
  public final MeasureTracker createTracker(CircuitState circuit, CircuitSolver.AnalysisType analysisType, String name,
                                            Expression target, sim.state.CircuitState.MeasureTrigger trigger) {
    Expression at = trigger.value;
    // without an "at" time the trigger fires where left - right crosses zero
    return new MeasureTracker(circuit, analysisType, name, at,
        at != null ? null : new BinaryExpression(BinaryExpression.BinaryOperator.SUBTRACT, trigger.lhs, trigger.rhs),
        target == null ? new NumberLiteral(0.0) : target, trigger.edge, trigger.count, trigger.delay);
  }

  /**
   * Affects only buffers created afterwards, including all those the next resetState creates.
   */
  public void setSampleCount(int count) {
    sampleCount = count;
  }

  public void setFrozen(boolean frozen) {
    this.frozen = frozen;
  }

  public void setCircuit(CircuitSolver circuit) {
    this.circuit = circuit;
  }

  public int getSampleCount() {
    return sampleCount;
  }

  public NodeBinding[] getBindings() {
    return bindings;
  }

  /**
   * The range buffer defines the absolute sample index. The accessors below switch between
   * secondary and primary data in the same way.
   */
  public CircularBooleanBuffer getRange() {
    if (usesSingleCache) {
      return secondaryRange;
    }
    return primaryRange;
  }

  public RingBuffer getHistoryFor(MeterElement voltMeter) {
    if (usesSingleCache) {
      return getSecondaryNodeHistory(voltMeter);
    }
    return getOrCreatePrimaryHistory(voltMeter);
  }

  public double getCurrentTime() {
    return currentTime;
  }

  public RingBuffer getSecondaryNodeHistory(MeterElement elm) {
    return getOrCreateSecondaryNodeHistory(elm.getLabel3());
  }

  /**
   * @return the number of times the simulation has repeated (up to the current time).
   */
  public int getRepeatCount() {
    // In single-cache mode the secondary data form a single repetition, with no breakpoints and no
    // time stamps.
    if (usesSingleCache) {
      return 1;
    }
    return repeatCount;
  }

  public RingBuffer getActiveHistory() {
    if (usesSingleCache) {
      return secondaryHistory;
    }
    return primaryHistory;
  }

  /**
   * In single-cache mode a new empty list is returned, so adding to it changes no stored stamps.
   */
  public List<Double> getTimeStamps() {
    if (usesSingleCache) {
      return new ArrayList<>();
    }
    return timeStamps;
  }

  /**
   * The absolute index one past the newest sample in the active range buffer.
   */
  public int getCurrentIndex() {
    int offset = getOffset();
    return getRange().size() + offset;
  }

  public List<Integer> getBreakpoints() {
    if (usesSingleCache) {
      return new ArrayList<>();
    }
    return breakpoints;
  }

  /**
   * Holds a named expression evaluated after the replay. value starts as NaN and keeps the last
   * Double or Complex evaluated, even a NaN one, and run2 reports it in the results.
   */
  public static class DeferredMeasure {
    public Object value = Double.NaN;
    public String name;
    public CircuitState circuit;
    public Expression expression;

    public DeferredMeasure(CircuitState circuit, String name, Expression expression) {
      this.name = name;
      this.circuit = circuit;
      this.expression = expression;
    }
  }

  /**
   * Reports one figure from its start tracker once the replay is over.
   */
  public static class ProbeOutput {
    public CircuitState circuit;
    public String name;
    public sim.state.CircuitState.MeasureFunction kind;
    public MeasureTracker tracker;

    /**
     * @return Double or Complex value read from the tracker
     */
    public Object getValue() {
      // The tracker must exist, and prepareMeasurements creates one only when the record has a
      // trigger. Before it fires the value is NaN, complex in AC unless this is the abscissa
      // value. After it fires, ordinal 0 gives the crossing time, 1 the interpolated target and 3
      // its slope, complex in AC; any other ordinal raises an AssertionError.
      CircuitSolver.AnalysisType type = CircuitSolver.AnalysisType.AC;
      MeasureTracker tracker = this.tracker;
      if (!tracker.triggered) {
        if (tracker.analysisType == type && kind != sim.state.CircuitState.MeasureFunction.ABSCISSA_VALUE) {
          return new Complex(Double.NaN, Double.NaN);
        }
        return Double.NaN;
      }
      switch (kind.ordinal()) {
        case 0:
          return tracker.crossingTime;
        case 1:
          if (tracker.analysisType == type) {
            return tracker.phasorValue;
          }
          return tracker.interpolated;
        case 3:
          if (tracker.analysisType == type) {
            return tracker.phasorSlope;
          }
          return tracker.slope;
        default:
          throw new AssertionError();
      }
    }

    public ProbeOutput(CircuitState stateCircuit, String name, sim.state.CircuitState.MeasureFunction kind,
                MeasureTracker tracker) {
      this.circuit = stateCircuit;
      this.name = name;
      this.kind = kind;
      this.tracker = tracker;
    }
  }

  /**
   * Accumulates one expression between two triggers during a replay. Real values go to integral,
   * squaredIntegral and the real min and max, complex ones to gainIntegral, energyGain and the
   * peak values, and run2 resets all of them before each pass.
   */
  public static class Measurement {
    public boolean finished;
    public double lastTime;
    public double lastValue;
    public boolean started;
    public double integral;
    public Complex gainIntegral;
    public double startTime;
    public double squaredIntegral;
    public Complex energyGain;
    public Complex minValue;
    public Complex maxValue;
    public boolean failed;
    public Complex lastComplex = Complex.ZERO;
    public double minReal = Double.POSITIVE_INFINITY;
    public double maxReal = Double.NEGATIVE_INFINITY;
    public CircuitSolver.AnalysisType analysisMode;
    public CircuitState circuit;
    public Expression expression;
    public String name;
    public sim.state.CircuitState.MeasureFunction function;
    public MeasureTracker fromTracker;
    public MeasureTracker toTracker;

    /**
     * Accumulates the expression value from the start trigger (or the first
     * sample) until the end trigger.
     */
    public void accept(double time) throws EvalException {
      // Before the start trigger fires nothing is accumulated, and if the end trigger fires first
      // the measurement finishes empty. On the first sample after the start, accumulation begins
      // at the trigger's interpolated point, or at this sample when there is no start tracker.
      if (!finished) {
        if (fromTracker != null && !fromTracker.triggered) {
          if (toTracker != null && toTracker.triggered) {
            finished = true;
          }
        } else if (analysisMode == CircuitSolver.AnalysisType.AC) {
          Complex value = Complex.ZERO;
          if (expression != null) {
            value = expression.toComplex(circuit);
          }
          if (!started) {
            if (fromTracker != null) {
              // start at the interpolated trigger point
              lastComplex = fromTracker.phasorValue;
              lastTime = fromTracker.crossingTime;
              trackPeak(lastComplex);
            } else {
              startTime = time;
              lastComplex = value;
              lastTime = time;
            }
            started = true;
          }
          // Until the end trigger fires, each sample adds a trapezoid from the previous point.
          // When it fires, the last trapezoid ends at the interpolated crossing and the
          // measurement finishes.
          if (toTracker == null || !toTracker.triggered) {
            accumulateGain(time, value);
            trackPeak(value);
            lastComplex = value;
          } else {
            // end at the interpolated trigger point
            accumulateGain(toTracker.crossingTime, toTracker.phasorValue);
            trackPeak(toTracker.phasorValue);
            finished = true;
          }
        } else {
          double value = 0.0;
          if (expression != null) {
            value = expression.evaluate(circuit);
          }
          if (!started) {
            if (fromTracker != null) {
              lastValue = fromTracker.interpolated;
              lastTime = fromTracker.crossingTime;
              trackRange(lastValue);
            } else {
              startTime = time;
              lastValue = value;
              lastTime = time;
            }
            started = true;
          }
          if (toTracker == null || !toTracker.triggered) {
            accumulateEnergy(time, value);
            trackRange(value);
            lastValue = value;
          } else {
            accumulateEnergy(toTracker.crossingTime, toTracker.interpolated);
            trackRange(toTracker.interpolated);
            finished = true;
          }
        }
      }
      // lastTime follows every sample even before the start. Without an end trigger, getScalar and
      // getResult take the range from the start to it.
      lastTime = time;
    }

    /**
     * halfStep times the sum of the new and previous values is added to gainIntegral, and the same
     * is done with the squares for energyGain; the real halfStep is written out as a complex
     * product with a zero imaginary part. Example: previous 1, new 3 and dt 2 add 4.
     */
    public final void accumulateGain(double time, Complex value) {
      // trapezoid integration of the value and of its square
      Complex avg = value.add(lastComplex);
      double halfStep = (time - lastTime) / 2.0;
      double re = avg.real;
      double im = avg.imaginary;
      gainIntegral = new Complex(re * halfStep - im * 0.0, im * halfStep + re * 0.0).add(gainIntegral);

      Complex squares = value.multiply(value).add(lastComplex.multiply(lastComplex));
      double halfStep2 = (time - lastTime) / 2.0;
      double re2 = squares.real;
      double im2 = squares.imaginary;
      energyGain = new Complex(re2 * halfStep2 - im2 * 0.0, im2 * halfStep2 + re2 * 0.0).add(energyGain);
    }

    public Measurement(CircuitState circuit, CircuitSolver.AnalysisType type, String name, sim.state.CircuitState.MeasureFunction function,
                Expression expression, MeasureTracker fromTracker, MeasureTracker toTracker) {
      this.analysisMode = type;
      this.circuit = circuit;
      this.expression = expression;
      this.name = name;
      this.function = function;
      this.fromTracker = fromTracker;
      this.toTracker = toTracker;
    }

    /**
     * Without an end tracker, reading the result marks the measurement finished, covering samples
     * up to lastTime. The result is NaN until the start trigger fired and the measurement
     * finished. Ordinal 2 is the range, 5 the mean integral/range, 6 and 7 the max and min, 8
     * their difference, 9 the RMS and 10 the integral. Example: values 0 then 2 over 1 s give
     * integral 1, mean 1 and RMS sqrt 2.
     */
    public double getScalar() {
      MeasureTracker to = toTracker;
      if (to == null) {
        // without an end trigger the measurement runs to the last sample
        finished = true;
      }
      MeasureTracker from = fromTracker;
      double range = Double.NaN;
      if (from != null && !from.triggered || !finished) {
        return Double.NaN;
      }
      if (started) {
        if (to == null) {
          range = lastTime - (from == null ? startTime : from.crossingTime);
        } else {
          range = to.crossingTime - (from == null ? startTime : from.crossingTime);
        }
      }
      switch (function.ordinal()) {
        case 2:
          return range;
        case 5:
          return integral / range;
        case 6:
          return maxReal;
        case 7:
          return minReal;
        case 8:
          return maxReal - minReal;
        case 9:
          return Math.sqrt(squaredIntegral / range);
        case 10:
          return integral;
        default:
          throw new AssertionError();
      }
    }

    /**
     * The complex counterpart of getScalar. While the result is not ready it is a Double NaN for
     * the abscissa distance and a complex NaN otherwise. The RMS takes the square root of
     * energyGain's magnitude over the range and half its angle, which is a complex square root of
     * the mean square.
     */
    public Object getResult() {
      MeasureTracker to = toTracker;
      if (to == null) {
        finished = true;
      }
      MeasureTracker from = fromTracker;
      if (from != null && !from.triggered || !finished) {
        if (function == sim.state.CircuitState.MeasureFunction.ABSCISSA_DISTANCE) {
          return Double.NaN;
        }
        return new Complex(Double.NaN, Double.NaN);
      }
      double range;
      if (!started) {
        range = Double.NaN;
      } else if (to == null) {
        range = lastTime - (from == null ? startTime : from.crossingTime);
      } else {
        range = to.crossingTime - (from == null ? startTime : from.crossingTime);
      }
      switch (function.ordinal()) {
        case 2:
          return range;
        case 5:
          // divide by time to yield an average
          return gainIntegral.divide(new Complex(range, 0.0));
        case 6:
          return maxValue == null ? new Complex(Double.NaN, Double.NaN) : maxValue;
        case 7:
          return minValue == null ? new Complex(Double.NaN, Double.NaN) : minValue;
        case 8:
          if (maxValue != null && minValue != null) {
            return maxValue.subtract(minValue);
          }
          return new Complex(Double.NaN, Double.NaN);
        case 9:
          return Complex.fromPolar(Math.sqrt(energyGain.abs() / range), energyGain.arg() / 2.0);
        case 10:
          return gainIntegral;
        default:
          throw new AssertionError();
      }
    }

    /**
     * Keeps the real extremes. The initial infinities make the first value both the max and the
     * min.
     */
    public final void trackRange(double value) {
      if (value > maxReal) {
        maxReal = value;
      }
      if (value < minReal) {
        minReal = value;
      }
    }

    /**
     * Min and max are chosen by magnitude, and on a tie the earlier value is kept.
     */
    public final void trackPeak(Complex value) {
      if (maxValue == null || value.abs() > maxValue.abs()) {
        maxValue = value;
      }
      if (minValue == null || value.abs() < minValue.abs()) {
        minValue = value;
      }
    }

    /**
     * Example: previous value 1 at lastTime 0 and value 3 at time 2 add 2*(3+1)/2 = 4 to integral
     * and 2*(1+9)/2 = 10 to squaredIntegral.
     */
    public final void accumulateEnergy(double time, double value) {
      // trapezoid integration of the value and of its square
      double previous = lastValue;
      double since = lastTime;
      integral = (time - since) * (value + previous) / 2.0 + integral;
      squaredIntegral = (time - since) * (previous * previous + value * value) / 2.0 + squaredIntegral;
    }
  }

  /**
   * Follows one trigger through a replay, either a fixed time or a sign change of the trigger
   * expression, filtered by edge, hit count and delay. When it fires, it records the crossing time
   * and the target's interpolated value and slope.
   */
  public static class MeasureTracker {
    public boolean triggered;
    public double crossingTime;
    public double interpolated;
    public Complex phasorValue;
    public double slope;
    public Complex phasorSlope;
    public boolean failed;
    public int hitCount;
    public boolean pendingEdge;
    public double residual;
    public double previousTime;
    public double triggerValue;
    public double targetValue;
    public Complex targetComplex;
    // trigger time; null when the trigger is an expression
    public Double threshold;
    /**
     * Delay after an edge before it counts. reset evaluates it only for expression triggers.
     */
    public double offset;
    public CircuitSolver.AnalysisType analysisType;
    public String name;
    public CircuitState circuit;
    public Expression triggerExpression;
    public Expression targetExpression;
    public sim.state.CircuitState.EdgeType edge;
    public int requiredHits;
    public Expression thresholdExpression;
    public Expression offsetExpression;

    /**
     * Advances the tracker to the given time, detecting trigger crossings and
     * interpolating the target value at the crossing.
     */
    public void update(double time) throws EvalException {
      CircuitSolver.AnalysisType type = CircuitSolver.AnalysisType.AC;
      // On the first update there is no previous time, so the current one is used and no interval
      // is formed.
      if (Double.isNaN(previousTime)) {
        previousTime = time;
      }

      if (!triggered) {
        double lastTrigger = triggerValue;
        Double threshold = this.threshold;
        // The fixed-time trigger fires when the time passes the threshold between two distinct
        // updates. The trigger values become the times relative to the threshold, so the
        // interpolation below lands on it. Example: previous 0.9, time 1.1 and threshold 1 give
        // -0.1 and 0.1.
        if (threshold != null) {
          double previous = previousTime;
          if (previous != time && previous <= threshold && time >= this.threshold) {
            lastTrigger = previousTime - this.threshold;
            triggerValue = time - this.threshold;
            triggered = true;
          }
        } else if (triggerExpression != null) {
          triggerValue = analysisType == type
              ? triggerExpression.toComplex(circuit).real
              : triggerExpression.evaluate(circuit);
        } else {
          // Without a threshold or an expression the tracker fires on the first update.
          triggered = true;
        }

        double lastTarget = targetValue;
        Complex lastComplex = targetComplex;
        if (analysisType == type) {
          targetComplex = targetExpression.toComplex(circuit);
        } else {
          targetValue = targetExpression.evaluate(circuit);
        }
        // An expression trigger crosses when its value changes between positive and not positive
        // across distinct times. A fixed-time trigger crosses when it fired above, and without any
        // trigger every update crosses.
        boolean crossed = this.threshold == null
            ? triggerExpression == null || previousTime != time && (lastTrigger > 0.0) != (triggerValue > 0.0)
            : triggered;
        if (crossed) {
          double previous = previousTime;
          double dt;
          // dt is the distance from the previous time to the zero of the linearly interpolated
          // trigger, or the time itself when both times are equal. Example: previous time 0, time
          // 1 and trigger values -1 then 3 give dt 0.25.
          if (previous == time) {
            dt = time;
          } else {
            dt = Math.abs((time - previous) * (lastTrigger / (triggerValue - lastTrigger)));
          }
          int ordinal;
          // Edge ordinals 0 and 1 accept any crossing, 2 and 3 only crossings that end at or below
          // zero, and 4 and 5 only those that end above zero. Any other ordinal raises an
          // AssertionError.
          if (this.threshold == null && !triggered && (ordinal = edge.ordinal()) != 0 && ordinal != 1) {
            if (ordinal == 2 || ordinal == 3) {
              pendingEdge = triggerValue <= 0.0;
            } else if (ordinal == 4 || ordinal == 5) {
              pendingEdge = triggerValue > 0.0;
            } else {
              throw new AssertionError();
            }
          } else {
            pendingEdge = true;
          }

          // The target is interpolated linearly at the crossing from the slope over the interval.
          // Example: target 2 then 6 over 1 s with dt 0.25 gives slope 4 and value 3.
          if (pendingEdge) {
            if (analysisType == type) {
              Complex slopeValue = targetComplex.subtract(lastComplex).divide(new Complex(time - previousTime, 0.0));
              phasorSlope = slopeValue;
              // value at the crossing, interpolated from the previous target
              double re = slopeValue.real;
              double im = slopeValue.imaginary;
              phasorValue = new Complex(dt * re - 0.0 * im, 0.0 * re + im * dt).add(lastComplex);
            } else {
              slope = (targetValue - lastTarget) / (time - previousTime);
              interpolated = slope * dt + lastTarget;
            }
          }
          // residual is the time elapsed since the last crossing and keeps accumulating over later
          // updates. After a reset it stays NaN until the first crossing.
          residual = time - previousTime - dt;
        } else {
          residual = time - previousTime + residual;
        }

        // count the edge once the delay has passed
        if (pendingEdge) {
          double elapsed = residual;
          if (elapsed >= offset) {
            triggered = ++hitCount >= requiredHits;
            if (triggered) {
              crossingTime = time - elapsed;
            }
            pendingEdge = false;
          }
        }
        previousTime = time;
      }
      previousTime = time;
    }

    public MeasureTracker(CircuitState circuit, CircuitSolver.AnalysisType analysisType, String
        name, Expression thresholdExpression, Expression triggerExpression, Expression targetExpression,
                   sim.state.CircuitState.EdgeType edge, int requiredHits, Expression offsetExpression) {
      this.analysisType = analysisType;
      this.name = name;
      this.circuit = circuit;
      this.triggerExpression = triggerExpression;
      this.targetExpression = targetExpression;
      this.edge = edge;
      this.requiredHits = requiredHits;
      this.thresholdExpression = thresholdExpression;
      this.offsetExpression = offsetExpression;
    }

    /**
     * The threshold and delay expressions are evaluated against the circuit's current parameters.
     * If they throw, the remaining fields keep their old values and run2 marks the tracker failed.
     * The delay is left unchanged for fixed-time and expressionless triggers.
     */
    public void reset() throws EvalException {
      failed = false;
      threshold = thresholdExpression != null
          ? Double.valueOf(thresholdExpression.evaluate(circuit))
          : null;
      if (threshold == null && triggerExpression != null) {
        if (offsetExpression != null) {
          offset = offsetExpression.evaluate(circuit);
        } else {
          offset = 0.0;
        }
      }
      crossingTime = Double.NaN;
      previousTime = Double.NaN;
      hitCount = 0;
      pendingEdge = false;
      residual = Double.NaN;
      previousTime = Double.NaN;
      triggerValue = 0.0;
      targetValue = 0.0;
      targetComplex = Complex.ZERO;
      triggered = false;
      interpolated = Double.NaN;
      phasorValue = new Complex(Double.NaN, Double.NaN);
      slope = Double.NaN;
      phasorSlope = new Complex(Double.NaN, Double.NaN);
    }
  }

  /**
   * Ties a meter to a plot slot. The constructor checks through TextUtil that the meter has a net
   * on pin 1, and getName always reads the meter's current label.
   */
  public static class NodeBinding {
    public MeterElement element;

    public NodeBinding(MeterElement elm, String name) {
      element = elm;
      TextUtil.check(elm.getPinSignal(1) != null);
    }

    public MeterElement getElement() {
      return element;
    }

    /**
     * @return display name of the bound meter
     */
    public String getName() {
      return element.getLabel3();
    }
  }

  /**
   * One step's values, either per meter or per slot. extras exists only in recording mode, and
   * validCount is set only in node-binding mode.
   */
  public static class StepResult {
    public double time;
    public boolean converged;
    public int validCount;
    public double[] values, extras;

    public StepResult(int size, boolean mixed) {
      values = new double[size];
      if (mixed) {
        extras = new double[size];
      }
    }
  }

  /**
   * Half-open index range [start, end) into the kept history, read every step samples.
   */
  public static class SampleRange {
    public int start;
    public int end;
    public int step;
  }

  /**
   * Step results queued for the UI thread, with the bindings and meters that
   * should receive them.
   */
  public static class StepBuffer {
    public NodeBinding[] bindings;
    public List<MeterElement> elements;
    // meters whose history must be rebased before new samples are added
    public boolean[] fixedFlags;
    /**
     * A null entry is a repetition mark added by recordStepTime.
     */
    public List<StepResult> steps = new ArrayList<StepResult>();

    /**
     * Only SimulationRun creates frames, through buildFrame.
     */
    private StepBuffer() {}
  }
}
