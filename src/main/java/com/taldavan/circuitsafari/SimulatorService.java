/*
 * Android service that holds the simulator's shared state (circuit, solver, runs, settings) and
 * runs simulations through the PlaybackState machine. play, requestRewind and rewind only change
 * playbackState, runState and the foreground notification. SimulationLoop, posted on the main
 * looper, acts on that state: it builds and loads the solver, starts the SimulationHost and
 * re-posts itself every 100 ms until a run ends. parseStream reads schematic archives, XML and
 * SPICE netlists, and findFile locates files in the file table, its cache folder and the bundled
 * examples. onCreate must run first, on the main thread, because it publishes the static instance
 * that other code relies on.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import app.util.PaintUtil;
import app.util.PreconditionUtils;
import app.tasks.DriveFileUploadTask;
import app.tasks.FileContentCallback;
import app.tasks.FileReference;
import app.tasks.FootprintLibrary;
import app.tasks.LoadAndNotifyTask;
import app.tasks.LogBuffer;
import app.tasks.MissingModelNameNotifier;
import app.tasks.ProgressDialogHelper;
import app.tasks.SaveFileTask;
import app.tasks.SimulationStepTask;
import app.tasks.StreamWriteTask;
import app.tasks.SymbolLibraryLoader;
import app.tasks.TextUtil;
import circuit.element.BooleanValue;
import circuit.element.SheetSettings;
import circuit.element.Pin.Side;
import circuit.element.Quantity;
import app.circuit.parts.SourceBase;
import circuit.element.SpiceSimulation;
import circuit.element.StringAttributeValue;
import app.circuit.parts.SubcircuitElement;
import circuit.element.SummingGain;
import app.db.schema.AccountsTable;
import app.db.schema.DatabaseHelper;
import app.automaton.CircuitSolver;
import app.automaton.Component;
import app.automaton.InitElement;
import app.automaton.ModelException;
import app.automaton.SimulationError;
import app.automaton.SimulationHost;
import app.automaton.SolverException;
import app.sim.core.engine.SolverOptions;
import app.automaton.SubcircuitModel;
import app.automaton.VoltageCurrentSource;
import app.automaton.cell.LogicGate;
import app.circuit.parts.AbstractSimulatedPart;
import app.expr.EvalException;
import app.expr.ExpressionParser;
import app.drawing.layout.RouteWorker;
import app.matrix.Complex;
import sim.state.SpiceNetlistParser;
import app.circuit.parts.Accelerometer;
import app.circuit.parts.Ammeter;
import app.circuit.parts.AnalogMultiplier;
import app.circuit.parts.BarDisplaySymbol;
import app.circuit.parts.BuzzerSymbol;
import app.circuit.parts.CapacitorPart;
import app.circuit.parts.CurrentControlledCurrentSource;
import app.circuit.parts.CurrentControlledSwitch;
import app.circuit.parts.CurrentControlledVoltageSource;
import app.circuit.parts.CurrentSourceSymbol;
import app.circuit.parts.Diode;
import app.circuit.parts.DistortionMeter;
import app.circuit.parts.DotMatrixDisplaySymbol;
import app.circuit.parts.DoubleThrowRelay;
import app.circuit.parts.DoubleThrowSwitch;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.FlipFlopComponent;
import app.circuit.parts.FrameSymbol;
import app.circuit.parts.FrequencyMeterSymbol;
import app.circuit.parts.FusePart;
import app.circuit.parts.Gate;
import app.circuit.parts.GroundSymbol;
import app.circuit.parts.InductorComponent;
import app.circuit.parts.Lamp;
import app.circuit.parts.LaplaceBlock;
import app.circuit.parts.Led;
import app.circuit.parts.MemoryChip;
import app.circuit.parts.Microphone;
import app.circuit.parts.NChannelJfetComponent;
import app.circuit.parts.NMosfetSymbol;
import app.circuit.parts.NetNameSymbol;
import app.circuit.parts.NpnPart;
import app.circuit.parts.Ohmmeter;
import app.circuit.parts.PChannelJfet;
import app.circuit.parts.PChannelMosfet;
import app.circuit.parts.PinSymbol;
import app.circuit.parts.PnpTransistor;
import app.circuit.parts.Potentiometer;
import app.circuit.parts.PushbuttonSwitch;
import app.circuit.parts.ResistorSymbol;
import app.circuit.parts.ScopeProbe;
import app.circuit.parts.SerialPort;
import app.circuit.parts.SevenSegmentDisplayComponent;
import app.circuit.parts.SolarCellComponent;
import app.circuit.parts.SpeakerComponent;
import app.circuit.parts.Summer;
import app.circuit.parts.SwitchSymbol;
import app.circuit.parts.TextLabel;
import app.circuit.parts.ThreeWayBus;
import app.circuit.parts.TransmissionLine;
import app.circuit.parts.TristateBuffer;
import app.circuit.parts.Vco;
import app.circuit.parts.VoltageControlledCurrentSourceSymbol;
import app.circuit.parts.VoltageControlledSwitchSymbol;
import app.circuit.parts.VoltageControlledVoltageSource;
import app.circuit.parts.VoltageSourceComponent;
import app.circuit.parts.Voltmeter;
import app.circuit.parts.Wattmeter;
import app.circuit.editor.CircuitEditor;
import app.circuit.editor.CircuitParser;
import app.circuit.editor.CircuitState;
import app.circuit.editor.Pin;
import app.circuit.view.ChannelLayout;
import app.circuit.view.ScopeSettings;
import app.circuit.view.SimulationRun;
import app.circuit.element.MeterElement;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Clients that bind receive this object through SimulatorBinder.getService; static helpers such as
 * showMessage reach it through instance instead.
 */
public class SimulatorService extends Service {

	/**
	 * Set in onCreate. showMessage and showError do nothing while it is null, and parseStream
	 * posts through its handler when a netlist holds a .SUBCKT without a name.
	 */
	public static SimulatorService instance;
	/**
	 * One instance of each of 56 part kinds, built in onCreate with their starting values;
	 * extraElements holds further kinds kept apart from it.
	 */
	public static ElementInterface[] elementPrototypes;
	/**
	 * Wall-clock milliseconds of the last toast; showMessage shows a new toast only more than 2000
	 * ms after it.
	 */
	public static long lastToastTime;

	public ProgressDialogHelper loadingDialog;
	public int canvasWidth;
	/**
	 * Obtained in onStartCommand when a start intent arrives. It stays null for a service that was
	 * only bound, which is why onDestroy checks it before unregistering the sensor listeners.
	 */
	public SensorManager sensorManager;
	public int canvasHeight;
	public Sensor accelerometer;
	public ElementInterface[] extraElements;
	public Sensor lightSensor;
	public boolean dragging;
	public boolean inBackground;
	public boolean stopRequested;
	/**
	 * Latest accelerometer reading on the x, y and z axes, overwritten by accelListener on every
	 * accelerometer event.
	 */
	public float accelX;
	public float accelY;
	public float accelZ;
	/**
	 * Latest light reading as a fraction of the light sensor's maximum range, written by
	 * lightListener; 250 lux on a sensor with a 1000 lux range gives 0.25.
	 */
	public float lightLevel;
	/**
	 * The run that takes the samples of the simulation under way. onCreate makes previousRun the
	 * same object. When a sweep point advances in SimulationLoop, this run moves into previousRun
	 * and a new one starts with the same sample count.
	 */
	public SimulationRun currentRun;
	public SimulationRun previousRun;
	public boolean started;
	public boolean liveMode;
	public boolean pendingRestart;
	public NotificationCompat.Builder notification;
	public boolean pausedOnMainThread;
	public boolean foreground;
	/**
	 * Measured results by name in insertion order, one list element per sweep point.
	 * SimulationLoop makes a new LinkedHashMap for each fresh run and logs it when the run ends.
	 */
	public Map<String, List<Object>> measurementValues;
	/**
	 * Set by play while a run is being started or runs, and cleared by rewind and clearForeground.
	 * In the idle states, isRunnable reports the service runnable only while this is clear.
	 */
	public boolean busy;
	/**
	 * The swept value of each point, in the order the points ran. It is the first column of the
	 * results table logged by SimulationLoop and must line up index by index with each measurement
	 * list.
	 */
	public List<Double> sweepValues;
	/**
	 * The drawable the notification shows; updateNotificationIcon rebuilds the notification only
	 * when asked for a different one.
	 */
	public int notificationIcon;
	public sim.state.CircuitState.AcCommand acCommand;
	public sim.state.CircuitState.SweepSpec sweepSpec;
	public sim.state.CircuitState.TranCommand tranCommand;
	public boolean memoryWarned;
	/**
	 * Samples kept per trace, from the buffer_size setting; each new run takes its size from here
	 * or from the run before it.
	 */
	public int sampleCount;
	public boolean stepping;
	/**
	 * Cleared by createSolver and set only once solver.initialize succeeds, so hasSolution stays
	 * false while a solver is being built.
	 */
	public boolean netlistValid;
	public double timeScale;
	public int sequenceNumber;
	public SolverOptions solverOptions;
	public boolean fileLoaded;
	public String loadFileName;
	public boolean recompileNeeded;
	public String loadFileType;
	public long libraryFolderId;
	public long projectFolderId;
	public Thread simulationThread;
	public CircuitSolver solver;
	/**
	 * Drives the started run. SimulationLoop creates it when a start begins, hands it the solver
	 * in WAITING_FOR_MODEL_TO_START, and sets it back to null when a run ends or fails. A null
	 * host is how the loop recognises a start request.
	 */
	public volatile SimulationHost simulationHost;
	public boolean waitingForInit;
	public boolean alive;
	public boolean userPaused;
	public DatabaseHelper databaseHelper;
	public String userName;
	public long rootFileId;
	public CircuitEditor editor;
	public boolean shutdown;
	public boolean loadingFinished;
	public boolean circuitChanged;
	public String errorMessage;
	public SymbolLibraryLoader symbolLibrary;
	public int playbackSpeed;
	public FootprintLibrary footprintLibrary;
	public int stepIndex;
	public ArrayList<FileReference> symbolLibraries;
	public double zoomLevel;
	public ArrayList<FileReference> footprintLibraries;
	public double panOffset;
	public ProgressDialogHelper progressDialog;
	/** Style (as given to ProgressDialogHelper.show) and maximum of the library-loading dialog, so that a screen opened during the load can show the same progress. */
	public int progressType;
	public int progressMax;
	/** True while the footprint libraries are being loaded. */
	public boolean loadingLibraries;
	/** Set while numeric errors are not to be reported (AbstractMatrix reports only when clear). */
	public boolean errorsSuppressed;
	/** Division by zero follows IEEE arithmetic instead of raising an error when set. */
	public boolean allowDivideByZero;
	/** Logarithms of non-positive values give NaN or -Infinity instead of an error when set. */
	public boolean ignoreMathErrors;
	/** Current-flow animation of the schematic is shown when set. */
	public boolean currentFlowEnabled;
	/** Set while the operating point is being computed, so reactive parts act as at DC. */
	public boolean steadyState;
	/** Smallest capacitance, in farads, used by the built-in engine. */
	public double minCapacitance;
	/** The value of the swept variable at the current solution: the time (TIME) or the frequency (HERTZ). */
	public double sweepValue;
	public final IBinder binder = new SimulatorBinder();
	public volatile int pendingAction = 0;
	/**
	 * Simulated time, reset to 0 whenever the loop builds a solver or a rewind is acknowledged.
	 */
	public volatile double simulationTime = 0.0;
	public CircuitState circuit;
	/**
	 * The field initialiser makes circuit and loadedCircuit one fresh object before the
	 * constructor runs. checkCircuitChanged treats any later difference in identity as a change,
	 * and onDestroy resets both the same way.
	 */
	public CircuitState loadedCircuit = circuit = new CircuitState();
	/**
	 * setNextCircuit accepts a circuit here only when its current page has a part map; the
	 * constructor gives this one an empty page.
	 */
	public CircuitState nextCircuit;
	public Collection<ElementInterface> elements;
	public List<Set<Pin>> pinGroups;
	public Handler loopHandler;
	public CircuitSolver.EngineType engineType;
	public CircuitSolver.AnalysisType analysisType;
	/**
	 * Default 40, read through getStepsPerFrame; it is volatile, so a change made on one thread is
	 * seen by another without locking.
	 */
	public volatile int stepsPerFrame;
	public volatile double minTimeStep;
	public double startTime;
	public int lastSelected;
	public Handler handler;
	public Thread mainThread;
	public boolean showLogicChecker;
	public String notificationText;
	/**
	 * A lock-free FIFO queue, so operations can be offered from any thread. Each place that drains
	 * it (applyTimeStep, resetElements, SimulationLoop) keeps removing until empty, so an
	 * operation queued by another one runs in the same drain.
	 */
	public volatile Queue<PendingOperation> pendingOps;
	public ScopeSettings settings;
	public ChannelLayout channelLayout;
	public boolean needsUpdate;
	public float zoomFactor;
	public boolean gridEnabled;
	public LogBuffer logger;
	public boolean showScope;
	public AtomicReference<RouteWorker.SchematicProblem> pendingProblem;
	public boolean updatingParams;
	public Map<String, String> modelSource;
	public boolean nodesReady;
	public boolean autoRefresh;
	/**
	 * Binding name to meter, rebuilt by buildNodeMap from the current run and handed to the
	 * circuit before and after the solver is built.
	 */
	public Map<String, MeterElement> nodeMap;
	public boolean autoBuild;
	public double timeStepScale;
	/**
	 * Set to Boolean.FALSE in the constructor, as are stopFlag and restartFlag, so a reader gets
	 * FALSE rather than null before anything sets them.
	 */
	public AtomicReference<Boolean> pauseFlag;
	public AtomicReference<Boolean> stopFlag;
	public AtomicReference<Boolean> restartFlag;
	/**
	 * The state SimulationLoop acts on. play, requestRewind and rewind change it from outside the
	 * loop, and the switch statements here treat a value they do not list as an AssertionError.
	 */
	public volatile PlaybackState playbackState;
	/**
	 * play, requestRewind and rewind put it back to NONE.
	 */
	public volatile RunState runState;
	/**
	 * A SimulationLoop made in the constructor; play posts it on loopHandler, and it re-posts
	 * itself.
	 */
	public final Runnable loopRunnable;
	public SensorEventListener accelListener;
	public SensorEventListener lightListener;
	public BroadcastReceiver usbReceiver;
	public GroundSymbol globalGround;
	/** Title block defaults of new frames: the settings "company_name" and "drawn_by". */
	public String companyName = "";
	public String authorName = "";
	/** Keeps the settings above in step with the settings screen while the service lives. */
	public final SharedPreferences.OnSharedPreferenceChangeListener settingsListener =
			(preferences, key) -> loadSettings(preferences);
	/** The schematic is being edited: taps select and move parts rather than work switches and knobs. */
	public boolean editMode = true;
	/** The front panel's parts are being arranged rather than worked. */
	public boolean layoutMode;
	/** Several pages of the schematic are edited at once. */
	public boolean multiPageMode;
	/** A reference designator the circuit already holds is refused. */
	public boolean uniqueDesignators = true;
	/** Parts are built from compound models (sub-networks of simpler models) instead of single ones. */
	public boolean compoundModels;
	/** A pin already wired may be wired anew when its part is the only one selected. */
	public boolean allowPinRewiring;
	/** Analog simulation is on; off, power and ground pins of digital parts read 0 V. */
	public boolean analogEnabled = true;
	/** An unknown net name in an expression is an error; otherwise it reads as ground. */
	public boolean strictNetLookup;
	/** Every probed pin gets a voltmeter, so node voltages show on the schematic. */
	public boolean showNodeVoltages;
	/** A 0 ohm resistor is put between a subcircuit pin and a net name or ground that only renames its net. */
	public boolean pinResistors;
	/** Set while the property panel applies an edit to the parts. */
	public boolean editing;
	/** The key of the property last edited, per part name; the property panel shows it first. */
	public final Map<String, String> lastEditedParams = new HashMap<>();
	/**
	 * A second circuit (a subcircuit opened for editing) that parts resolve against instead of
	 * circuit while useAlternateEditor is set.
	 */
	public CircuitState alternateEditor;
	public boolean useAlternateEditor;
	/** Capacitance, in farads, across each PN junction of the built-in engine (setting "cgmin"). */
	public double shuntValue;
	/** The built-in engine's limit of non-linear iterations (setting "convergence_attempts"). */
	public int convergenceAttempts = 100;
	/** The relative change at which its iterations stop (setting "convergence_precision", a percentage). */
	public double convergenceTolerance = 0.001;
	/** Its time steps a second at most, 0 for no limit (setting "maximum_iteration_rate"). */
	public double maximumIterationRate;
	/** Current-flow animation: the smoothed peak current that scales the dots' speed. */
	public double averagePeakCurrent;
	/** Current-flow animation: the wire layout changed, so the accumulated dot offsets are void. */
	public final AtomicBoolean layoutChanged = new AtomicBoolean();
	/** Current-flow animation: a frame of dots has been drawn. */
	public final AtomicBoolean flowDrawn = new AtomicBoolean();
	/** The secondary (per sweep point) histories of the current run got new values. */
	public volatile boolean historyChanged;
	/** A redraw of the main screen has been posted and not run yet. */
	public volatile boolean redrawPending;
	/** Number of event-driven stage models built (circuit.element2.Stage registers each). */
	public int registeredElements;

	/**
	 * Applies the circuit's parameter values through updateNetlist with updatingParams held true.
	 * Parts reload their parameters before that when saving is set, and after it otherwise; the
	 * loop passes true when it starts a run and false after compiling.
	 */
	public static void updateCircuitParams(SimulatorService service, boolean saving) throws EvalException {
		if (saving) {
			service.resetElements();
		}
		// The old value is restored rather than cleared, so a call made while an outer update is
		// in progress leaves the flag set for that update.
		boolean isUpdating = service.updatingParams;
		service.updatingParams = true;
		service.circuit.updateNetlist();
		service.updatingParams = isUpdating;
		// Refresh the elements after the parameters have been applied
		if (!saving) {
			service.resetElements();
		}
	}

	public static void collectNodeNamesOf(SimulatorService service) {
		Objects.requireNonNull(service);
		Set set = new HashSet<>();
		for (int layer = 0; layer < service.circuit.getLayerCount(); layer++) {
			Iterator iterator = PaintUtil.elementIterator(service.circuit, layer);
			while (iterator.hasNext()) {
				set.addAll(((ElementInterface) iterator.next()).getModel().getNotes());
			}
		}
	}

	/**
	 * Closes a stream on the exit paths of parseStream, which cannot declare IOException; a close
	 * that fails is turned into an AssertionError.
	 */
	private static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
			throw new AssertionError();
		}
	}

	@SneakyThrows
	public static sim.state.CircuitState parseStream(InputStream stream, boolean netlist, boolean zipped, String fileName,
			long fileId, boolean skipSourceText) {
		ExpressionParser.Dialect dialect = ExpressionParser.Dialect.UNKNOWN;
		String charset = "UTF-8";
		// A null stream is rejected up front.
		TextUtil.check(stream != null);
		InputStream source;
		sim.state.CircuitState result;
		if (!netlist) {
			InputStream buffered;
			if (zipped) {
				try {
					// ZipInputStream consumes the bytes it reads, so a stream that cannot mark is
					// first copied whole into a ByteArrayInputStream, which can. The mark set
					// below lets the plain-XML fallback start again from byte 0.
					buffered = stream.markSupported() ? stream : new ByteArrayInputStream(TextUtil.readAllBytes(stream));
				} catch (Throwable e) {
					closeStream(stream);
					throw e;
				}
				try {
					// A ByteArrayInputStream keeps its mark whatever the limit, and its close has
					// no effect, so the reset further down still works after the archive has been
					// walked and closed.
					buffered.mark(10000);
					ZipInputStream zip = new ZipInputStream(buffered);
					byte[] buffer = new byte[1024];
					source = null;
					ZipEntry entry;
					// Entries are read whole into memory one by one until root.xml is found.
					// Entries after it are not read, and an archive without it leaves source null.
					while ((entry = zip.getNextEntry()) != null) {
						String name = entry.getName();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						int read;
						while ((read = zip.read(buffer)) != -1) {
							bytes.write(buffer, 0, read);
						}
						bytes.close();
						if (name.equals("root.xml")) {
							source = new ByteArrayInputStream(bytes.toByteArray());
							break;
						}
					}
					zip.close();
					buffered.close();
				} catch (Throwable e) {
					closeStream(buffered);
					throw e;
				}
			} else {
				// An unzipped schematic is parsed straight from the caller's stream.
				buffered = stream;
				source = buffered;
			}
			if (source != null) {
				try {
					// The parsed schematic is wrapped in a SubcircuitElement whose model points at
					// it and whose label is the circuit's name. It is stored under that name
					// upper-cased with Locale.ENGLISH, so keys do not depend on the device's
					// language; a Turkish locale would otherwise turn i into a dotted capital.
					CircuitState circuit = new CircuitParser().parse(source);
					circuit.setFileName(fileName);
					circuit.fileId = fileId;
					SubcircuitElement element = new SubcircuitElement();
					element.getModel2().solverState = circuit;
					element.setLabelText(circuit.name);
					result = new sim.state.CircuitState();
					result.instances.put(circuit.name.toUpperCase(Locale.ENGLISH), element);
				} catch (Throwable e) {
					closeStream(source);
					throw e;
				}
				closeStream(source);
				result.fileName = fileName.trim();
				return result;
			}
			// No root.xml in the archive: parse the stream as plain XML
			buffered.reset();
			return parseFile(buffered, "application/xml", fileName, fileId, skipSourceText);
		}
		// Netlist path: the whole input is read into memory, since the charset guess and the
		// source-text pass each re-read the bytes from the start.
		byte[] bytes;
		try {
			bytes = TextUtil.readAllBytes(stream);
			source = new ByteArrayInputStream(bytes);
		} catch (Throwable e) {
			closeStream(stream);
			throw e;
		}
		try {
			// Guess the encoding of the netlist
			String text = TextUtil.readText(new ByteArrayInputStream(bytes), "UTF-8");
			if (text.contains("\ufffd")) {
				charset = "ISO-8859-1";
			} else if (text.contains("\0")) {
				// If UTF-16 decoding contains this character, the bytes are passed through
				// swapByteOrder. Both branches below then read the swapped bytes.
				if (TextUtil.readText(new ByteArrayInputStream(bytes), "UTF-16").contains("\u0a00")) {
					bytes = TextUtil.readAllBytes(TextUtil.swapBytePairs(new ByteArrayInputStream(bytes)));
					source = new ByteArrayInputStream(bytes);
				}
				charset = "UTF-16";
			}
			// Full parse: besides the circuits, each .SUBCKT block's text is attached to the
			// subcircuit of that name, preceded by the file's leading comment lines.
			if (!skipSourceText) {
				SpiceNetlistParser parser = new SpiceNetlistParser(dialect);
				result = parser.parse(fileName, new ByteArrayInputStream(bytes), charset);
				// Each parsed subcircuit's circuit records the file it came from.
				for (AbstractSimulatedPart subcircuit : result.instances.values()) {
					subcircuit.getLabelStyle().setFileName(fileName);
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new ByteArrayInputStream(bytes), charset));
				ArrayList<String> header = new ArrayList<>();
				// A title line the parser reports is kept as a comment by prefixing "* ", so a
				// first line Amplifier test becomes * Amplifier test.
				if (parser.hasTitleLine) {
					header.add("* " + reader.readLine());
				}
				String line;
				// Leading lines beginning with *, = or [ form the header. The loop leaves line
				// holding the first other line, or null at end of input, and the block scan starts
				// from it.
				while (true) {
					line = reader.readLine();
					if (line == null || !line.startsWith("*") && !line.startsWith("=") && !line.startsWith("[")) {
						break;
					}
					header.add(line);
				}
				// Attach the source text of each .SUBCKT block to its subcircuit
				boolean ended = false;
				int depth = 1;
				// Each pass collects one chunk of lines, beginning with a copy of the header, up
				// to the end of a .SUBCKT block; lines outside blocks are collected and then
				// dropped. Passes stop at end of input or after an .END line.
				while (line != null && !ended) {
					String subcircuitName = "";
					ArrayList<String> lines = new ArrayList<>(header);
					boolean inSubcircuit = false;
					while (line != null) {
						lines.add(line);
						// Directives are compared upper-cased, so .subckt and .SUBCKT match alike.
						// The subcircuit name taken from the statement is upper-case too, like the
						// keys of result.instances.
						String statement = line.toUpperCase(Locale.ENGLISH);
						// Join continuation lines and keep blank ones
						while (true) {
							line = reader.readLine();
							if (line == null || !line.startsWith("+") && !line.trim().isEmpty()) {
								break;
							}
							lines.add(line);
							if (line.startsWith("+")) {
								statement = statement + " " + line.substring(1).toUpperCase(Locale.ENGLISH);
							}
						}
						// Outside a block, lines are only collected until a .SUBCKT opens one at
						// depth 1. Without a second token the name stays empty, and a notice is
						// posted to the main thread through the static instance, which must exist
						// then.
						if (!inSubcircuit) {
							if (statement.startsWith(".SUBCKT")) {
								String[] tokens = statement.split("\\s+");
								if (tokens.length <= 1) {
									instance.handler.post(MissingModelNameNotifier.INSTANCE);
								} else {
									subcircuitName = tokens[1];
								}
								depth = 1;
								inSubcircuit = true;
							}
							continue;
						}
						// A named .ENDS closes one nesting level and ends the block when depth
						// returns to 0; a bare .ENDS falls to the code below and ends the block at
						// any depth. For .SUBCKT A, .SUBCKT B, .ENDS B, .ENDS A, the depth runs 1,
						// 2, 1, 0.
						if (statement.startsWith(".ENDS")) {
							if (statement.split("\\s+").length != 1) {
								if (--depth == 0) {
									break;
								}
								continue;
							}
						} else {
							// .END (but not .ENDS, handled above) ends the block and the whole
							// scan. A nested .SUBCKT adds a level, and any other statement is only
							// collected.
							if (!statement.startsWith(".END")) {
								if (statement.startsWith(".SUBCKT")) {
									depth++;
								}
								continue;
							}
							ended = true;
						}
						depth = 0;
						break;
					}
					// The chunk's text is stored twice: joined with newlines as the model's
					// comment, and line by line with a * prefix, after three null lines, in the
					// subcircuit's own circuit. A chunk whose name matches no parsed subcircuit is
					// dropped.
					if (inSubcircuit) {
						AbstractSimulatedPart subcircuit = result.instances.get(subcircuitName);
						if (subcircuit != null) {
							StringBuilder builder = new StringBuilder();
							for (String text1 : lines) {
								builder.append(text1);
								builder.append("\n");
							}
							subcircuit.getModel2().comment = builder.toString();
							CircuitState circuit = subcircuit.getLabelStyle();
							circuit.addLine(null);
							circuit.addLine(null);
							circuit.addLine(null);
							for (String text1 : lines) {
								circuit.addLine("*" + text1);
							}
						}
					}
				}
				source.close();
			} else {
				// Without source text, the bytes (swapped when needed) are parsed once and nothing
				// else is kept.
				result = new SpiceNetlistParser(dialect).parse(fileName, source, charset);
				for (AbstractSimulatedPart subcircuit : result.instances.values()) {
					subcircuit.getLabelStyle().setFileName(fileName);
				}
			}
		} catch (Throwable e) {
			closeStream(source);
			throw e;
		}
		closeStream(source);
		result.fileName = fileName.trim();
		return result;
	}

	/**
	 * Returns the title of the first frame found in a schematic archive, scanning pages in order,
	 * or an empty string when the file holds no circuit or no frame. The .lcs name makes parseFile
	 * take the schematic path.
	 */
	public static String readFrameText(InputStream stream) {
		sim.state.CircuitState netlist = parseFile(stream, "application/vnd.taldavan.circuit+zip", "foo.lcs", 0L, false);
		String text = "";
		if (netlist.instances.isEmpty()) {
			return "";
		}
		CircuitState circuit = netlist.instances.values().iterator().next().getLabelStyle();
		// The label lets the first frame stop both loops.
		outer:
		for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
			Iterator iterator = PaintUtil.elementIterator(circuit, layer);
			while (iterator.hasNext()) {
				ElementInterface element = (ElementInterface) iterator.next();
				if (element instanceof FrameSymbol) {
					text = ((SheetSettings) element.getNode()).title.text;
					break outer;
				}
			}
		}
		return text;
	}

	/**
	 * On the main thread the message is logged and toasted, but toasts are rate-limited: for
	 * messages at t, t+1500 ms and t+2500 ms, only the first and third show a toast and the second
	 * is only logged. From another thread the call is reposted to the main thread, since a Toast
	 * needs a looper thread.
	 */
	public static void showMessage(String message) {
		if (instance == null) {
			return;
		}
		if (Thread.currentThread() == instance.mainThread) {
			instance.logger.addLine(message);
			long now = System.currentTimeMillis();
			if (now > lastToastTime + 2000L) {
				lastToastTime = now;
				Toast.makeText(instance, message, Toast.LENGTH_LONG).show();
			}
		} else {
			instance.handler.post(() -> showMessage(message));
		}
	}

	/**
	 * Picks the text. If the exception has no message, a null or empty text becomes "null"; if it
	 * has one, an empty text is replaced by it. e must be non-null, and message must be non-null
	 * when e carries a message.
	 */
	public static void showError(String message, Throwable e) {
		if (instance == null) {
			return;
		}
		if (e.getMessage() == null) {
			if (message == null || message.isEmpty()) {
				message = "null";
			}
		} else if (message.isEmpty()) {
			message = e.getMessage();
		}
		showMessage(message);
	}

	/** An error without an exception: shown and logged like any other message. */
	public static void showError(String message) {
		showMessage(message);
	}

	/**
	 * Leaves the foreground and clears busy without touching playbackState; the loop's end and
	 * failure paths call it after setting the state.
	 */
	public static void clearForeground(SimulatorService service) {
		service.busy = false;
		if (service.foreground) {
			service.stopForeground(true);
			service.foreground = false;
		}
	}

	/**
	 * Looks first for a cached copy under the app's files folder in circuit/, named by the
	 * upper-cased file name, and falls back to findFile when there is none. The cache file starts
	 * with three text lines (a number, an ignored line, the MIME type), and the stream handed back
	 * continues from where the third line was read.
	 */
	public FileSource openCircuitFile(String fileName) throws IOException {
		String cacheFileName = PaintUtil.builderFor(instance.getFilesDir() + "/circuit/")
				.append(fileName.toUpperCase(Locale.ENGLISH)).toString();
		File cacheFile = new File(cacheFileName);
		if (!cacheFile.exists()) {
			return findFile(fileName);
		}
		FileInputStream stream = new FileInputStream(cacheFile);
		long timestamp = Long.parseLong(TextUtil.readLine(stream));
		TextUtil.readLine(stream);
		String mimeType = TextUtil.readLine(stream);
		return new FileSource(stream, fileName, mimeType, timestamp);
	}

	/**
	 * Play button. It resumes a paused run, turns a pending rewind into a restart, or starts a new
	 * run by setting STARTING and, when allowed, bringing the service to the foreground with a
	 * notification. It does not run the simulation itself; SimulationLoop picks up the new state.
	 */
	public void play() {
		errorMessage = null;
		switch (playbackState) {
		// A run is under way or being restarted, so play means resume: the pause is lifted and the
		// pause icon shown.
		case STARTING:
		case PLAYING:
		case RESTARTING:
		case RELOADING:
		case RELOAD_ACKNOWLEDGED:
		case RESTART_ACKNOWLEDGED:
			runState = RunState.NONE;
			updateNotificationIcon(R.drawable.pause);
			return;
		// A rewind not yet handled becomes a restart, and one already acknowledged becomes an
		// acknowledged restart (below).
		case REWINDING:
			playbackState = PlaybackState.RESTARTING;
			needsUpdate = true;
			return;
		// After a finished run or dump, play starts over.
		case END_OF_SIMULATION:
		case MEASUREMENTS_DUMPED:
			playbackState = PlaybackState.STARTING;
			needsUpdate = true;
			return;
		case REWIND_ACKNOWLEDGED:
			playbackState = PlaybackState.RESTART_ACKNOWLEDGED;
			needsUpdate = true;
			return;
		// An abort the loop has not handled yet goes to PLAYING, without the foreground setup
		// below.
		case START_ABORTED:
			playbackState = PlaybackState.PLAYING;
			return;
		// The measurement dump thread is interrupted and a new start requested.
		case DUMPING_MEASUREMENTS:
			simulationThread.interrupt();
			playbackState = PlaybackState.STARTING;
			needsUpdate = true;
			return;
		// A start that is still loading is rewound first; rewind sets REWOUND, so the case below
		// then posts the loop.
		case WAITING_FOR_MODEL_TO_START:
		case WAITING_FOR_FILES_TO_LOAD:
			rewind();
			// fall through
		case REWOUND:
			// Only REWOUND posts the loop here. It runs 1 ms later, sees STARTING with no host,
			// makes one, and builds the solver from REWOUND.
			if (playbackState == PlaybackState.REWOUND) {
				needsUpdate = true;
				loopHandler.postDelayed(loopRunnable, 1L);
			}
			break;
		case ABORTING:
			break;
		default:
			throw new AssertionError();
		}
		// Only the two cases that break reach this: REWOUND (possibly after a rewind) and
		// ABORTING.
		playbackState = PlaybackState.STARTING;
		needsUpdate = true;
		busy = true;
		if (!foreground) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			int sdk = Build.VERSION.SDK_INT;
			// Below API 23 there is no battery-optimisation exemption to check. From 23 on, the
			// service goes to the foreground only when this app is exempt; otherwise the run
			// starts without a notification.
			if (sdk < 23 || powerManager.isIgnoringBatteryOptimizations("com.taldavan.circuitsafari")) {
				notificationIcon = R.drawable.pause;
				Intent intent = new Intent(this, FullscreenActivity.class);
				intent.setAction("com.taldavan.circuitsimulator.SimulatorService.action.main");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 0);
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_circuitsafari_launcher_web_round);
				// Channels exist from API 26; creating the same channel id again on a later play
				// does not add a second one.
				if (sdk >= 26) {
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
							.createNotificationChannel(new NotificationChannel("channel_01", "Channel 1",
									NotificationManager.IMPORTANCE_LOW));
				}
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_01");
				builder.setContentTitle("CircuitSafari");
				builder.setTicker("foo");
				builder.setContentText(notificationText);
				builder.setSmallIcon(notificationIcon);
				builder.setLargeIcon(Bitmap.createScaledBitmap(bitmap, 128, 128, false));
				builder.setContentIntent(activity);
				builder.setOngoing(true);
				notification = builder;
				// Notification id 8192 is the one updateNotificationIcon re-posts, so icon changes
				// replace this notification.
				startForeground(8192, builder.build());
				foreground = true;
			}
		}
	}

	/**
	 * Reads the three folder ids of userName's Accounts row. A user without a row gets one
	 * inserted, the helper is closed so the next readableDatabase call opens the database afresh,
	 * and the query is repeated; no row even then is an AssertionError. An id of 0 means the
	 * folder is not set, as hasProjectDirectory and hasLibraryFolder read it.
	 */
	public void loadAccountIds() {
		Cursor cursor = readableDatabase()
				.query("Accounts", new String[]{"rootFileId", "projectDirectory", "libraryDirectory"}, "user = ?",
						new String[]{userName}, null, null, null);
		if (!cursor.moveToNext()) {
			cursor.close();
			AccountsTable.insertAccount(writableDatabase(), userName);
			databaseHelper.close();
			cursor = readableDatabase()
					.query("Accounts", new String[]{"rootFileId", "projectDirectory", "libraryDirectory"}, "user = ?",
							new String[]{userName}, null, null, null);
			if (!cursor.moveToNext()) {
				throw new AssertionError();
			}
		}
		long rootFileId = cursor.getLong(cursor.getColumnIndex("rootFileId"));
		long projectFolderId = cursor.getLong(cursor.getColumnIndex("projectDirectory"));
		long libraryFolderId = cursor.getLong(cursor.getColumnIndex("libraryDirectory"));
		cursor.close();
		this.rootFileId = rootFileId;
		this.projectFolderId = projectFolderId;
		this.libraryFolderId = libraryFolderId;
	}

	/**
	 * Stop button. It moves a start or run to the state that tells the loop or host to abort or
	 * rewind, then clears the pause and shows the pause icon. Idle and already-rewinding states
	 * are left as they are.
	 */
	public void requestRewind() {
		PlaybackState next;
		switch (playbackState) {
		// A start still loading is rewound at once, then marked START_ABORTED like a start that
		// has not begun loading. The loop's next pass then ends at REWOUND, logging any
		// measurements, without building a solver.
		case WAITING_FOR_MODEL_TO_START:
		case WAITING_FOR_FILES_TO_LOAD:
			rewind();
			// fall through
		case STARTING:
			next = PlaybackState.START_ABORTED;
			break;
		// A running or restarting run is told to rewind. The loop passes over REWINDING until it
		// becomes REWIND_ACKNOWLEDGED.
		case PLAYING:
		case RESTARTING:
		case RELOADING:
			next = PlaybackState.REWINDING;
			break;
		case REWOUND:
		case REWINDING:
		case END_OF_SIMULATION:
		case REWIND_ACKNOWLEDGED:
		case START_ABORTED:
		case ABORTING:
		case MEASUREMENTS_DUMPED:
			return;
		// An acknowledged reload or restart becomes an acknowledged rewind, which the loop
		// finishes by resetting time and counters.
		case RELOAD_ACKNOWLEDGED:
		case RESTART_ACKNOWLEDGED:
			next = PlaybackState.REWIND_ACKNOWLEDGED;
			break;
		// A dump in progress is only interrupted; the dump thread then sets MEASUREMENTS_DUMPED
		// itself.
		case DUMPING_MEASUREMENTS:
			simulationThread.interrupt();
			return;
		default:
			throw new AssertionError();
		}
		playbackState = next;
		updateNotificationIcon(R.drawable.pause);
		runState = RunState.NONE;
	}

	/**
	 * Saves content to the file table. A fileId that still has a FileMetadata row is updated in
	 * place by SaveFileTask. Otherwise, including fileId 0, the user is asked for a name and
	 * DriveFileUploadTask creates the file under parent. Both tasks run behind a progress dialog
	 * from runWithProgress, and retry is handed to them.
	 */
	public void saveFile(Activity activity, long parent, String fileName, String suffix, String mimeType,
			String title, long fileId, FileContentCallback retry) {
		SQLiteDatabase db = instance.writableDatabase();
		long existingId;
		if (fileId != 0L) {
			Cursor cursor = db.query("FileMetadata", new String[]{"status"}, "id = " + fileId, null, "id", null, null,
					null);
			existingId = cursor.getCount() == 0 ? 0L : fileId;
			cursor.close();
		} else {
			existingId = 0L;
		}
		if (existingId == 0L) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			EditText input = new EditText(activity);
			input.setSingleLine();
			// The suggested name is fileName unchanged when suffix is empty; otherwise it is
			// fileName with its extension replaced by suffix.
			input.setText("".equals(suffix) ? fileName : TextUtil.stripExtension(fileName) + suffix);
			alert.setMessage("Enter file name").setView(input)
					.setPositiveButton("OK", new DriveSaveListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String name = input.getText().toString();
							// The suffix is appended unless the lower-cased name already ends with
							// it. With suffix .lcs, Amp becomes Amp.lcs and amp.txt becomes
							// amp.txt.lcs, while AMP.LCS is kept.
							String fullName = !name.toLowerCase(Locale.ENGLISH).endsWith(suffix)
									? PaintUtil.builderFor(name).append(suffix).toString() : name;
							runWithProgress(activity, PaintUtil.concat("Writing ", fullName, "..."),
									new DriveFileUploadTask(this, db, parent, fullName, activity, suffix, mimeType,
											title, retry));
						}
					}).setNegativeButton("Cancel", new CreateFileDialog() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							SimulatorService.showMessage("Create file canceled");
							// Cancelling closes the database helper used for the existence check.
							SimulatorService.this.databaseHelper.close();
						}
					});
			alert.create().show();
		} else {
			runWithProgress(activity, PaintUtil.concat("Updating ", fileName, "..."),
					new SaveFileTask(this, existingId, fileName, retry, mimeType, title, db));
		}
	}

	/**
	 * Writes to a content URI. The URI's display name is looked up first for the progress text,
	 * and a failure to get it is reported as an error with the exception's message.
	 */
	public void saveToUri(Context context, Uri uri, FileContentCallback saveTask) {
		try {
			String name = PreconditionUtils.displayNameOf(this, uri);
			runWithProgress(context, "Saving " + name, new StreamWriteTask(this, uri, saveTask, name));
		} catch (IOException e) {
			showError("", e);
		}
	}

	public void checkCircuitChanged() {
		// The test is by identity: circuitChanged is set when circuit is no longer the object that
		// was loaded, and an edited circuit that is still the same object does not count here.
		if (loadedCircuit != circuit) {
			circuitChanged = true;
		}
		if (playbackState == PlaybackState.PLAYING) {
		}
	}

	/**
	 * Builds a solver for target with the circuit's simulation options and the current run, or
	 * shows why it cannot and returns null. A zero-ohm loop or an expression error is shown with
	 * showError. An ungrounded circuit, a controlled-source error (which keeps the first message)
	 * or another simulation error is shown with showMessage.
	 */
	public CircuitSolver createSolver(CircuitState target, CircuitSolver.EngineType engine, boolean standalone) {
		// Cleared first, so hasSolution reads false until the new solver has been initialised.
		netlistValid = false;
		String message = "Current controlled source input must be a DC voltage source";
		try {
			return new CircuitSolver(this, target, target.name, engine, circuit.getSimulationOptions(), standalone,
					currentRun);
		} catch (ModelException e) {
			showError("Zero ohm loop at " + e.getMessage(), e);
			return null;
		} catch (CircuitSolver.NotGroundedException e) {
			message = "Circuit is not grounded";
		} catch (CircuitSolver.ControlledSourceException e) {
		} catch (SimulationError e) {
			message = PaintUtil.builderFor("Simulator exception: ").append(e.getMessage()).toString();
		} catch (EvalException e) {
			showError("SpiceExpressionEvaluationException: " + e.getMessage(), e);
			return null;
		}
		showMessage(message);
		return null;
	}

	/**
	 * Sets every part's step to the reciprocal of the sample rate, runs the queued operations,
	 * then applies the circuit temperature and the same step to every part. With maxStep 1 ms the
	 * sample rate is 1000 per second, and each part gets 0.001; queued operations run between the
	 * two passes.
	 */
	public void applyTimeStep() throws SimulationError, SolverException {
		for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
			Iterator iterator = PaintUtil.elementIterator(circuit, layer);
			while (iterator.hasNext()) {
				((ElementInterface) iterator.next()).getModel().setScale2(1.0 / getSampleRate());
			}
		}
		while (!pendingOps.isEmpty()) {
			pendingOps.remove().execute();
		}
		for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
			Iterator iterator = PaintUtil.elementIterator(circuit, layer);
			while (iterator.hasNext()) {
				((ElementInterface) iterator.next()).getModel().setPosition(circuit.getSimulationOptions().getTemperature(), 1.0 / getSampleRate());
			}
		}
	}

	/**
	 * Maps parts bound to named nodes in the current run by name. Null bindings and unnamed ones
	 * are skipped, and a later binding with the same name replaces an earlier one.
	 */
	public void buildNodeMap() {
		nodeMap = new HashMap<>();
		for (SimulationRun.NodeBinding binding : currentRun.bindings) {
			if (binding != null && binding.getName() != null) {
				nodeMap.put(binding.getName(), binding.element);
			}
		}
	}

	/**
	 * Rebuilds the ongoing notification with icon and its text when the service is in the
	 * foreground and the icon changes. In REWOUND only notificationIcon is updated, so rewind,
	 * which sets REWOUND first, changes no notification before leaving the foreground. Outside
	 * REWOUND only the pause and play icons are accepted; any other is an AssertionError.
	 */
	public final void updateNotificationIcon(int icon) {
		if (foreground && notificationIcon != icon) {
			notificationIcon = icon;
			if (playbackState != PlaybackState.REWOUND) {
				NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				String text;
				switch (icon) {
				case R.drawable.pause:
					text = "Simulator is running";
					break;
				case R.drawable.play:
					text = "Simulator is paused";
					break;
				default:
					throw new AssertionError();
				}
				notificationText = text;
				NotificationCompat.Builder builder = notification;
				builder.setSmallIcon(icon);
				builder.setContentText(notificationText);
				notificationManager.notify(8192, builder.build());
			}
		}
	}

	/**
	 * Prepares target and the subcircuits inside it for a new build. The visited marks of all
	 * connected nodes are cleared on every page. When autoBuild is set, each part's nodes and pin
	 * signals are also reset and subcircuits are walked recursively.
	 */
	public final void refreshCircuit(CircuitState target) throws EvalException {
		// A circuit that is its own ancestor is left alone
		boolean cyclic = false;
		for (CircuitState ancestor = target.parentState; ancestor != null; ancestor = ancestor.parentState) {
			if (ancestor == target) {
				cyclic = true;
				break;
			}
		}
		if (cyclic) {
			return;
		}
		for (int layer = 0; layer < target.getLayerCount(); layer++) {
			for (Set<Pin> pins : target.getConnectionLayer(layer)) {
				for (Pin pin : pins) {
					ElementInterface element = target.findPart(pin.getReferenceDesignator());
					if (element != null) {
						// A pin whose part model gives no node is skipped.
						CircuitSolver.Node node = element.getModel().getMeterAt(pin.pinNumber);
						if (node != null) {
							node.alias.visited = false;
						}
					}
				}
			}
			if (autoBuild) {
				Iterator iterator = PaintUtil.elementIterator(target, layer);
				while (iterator.hasNext()) {
					ElementInterface element = (ElementInterface) iterator.next();
					element.getModel().clearNodes();
					for (int pinIndex : element.getPinNodes()) {
						element.getModel().getPinSignal(pinIndex).invalidate();
					}
					if (element instanceof AbstractSimulatedPart) {
						AbstractSimulatedPart subcircuit = (AbstractSimulatedPart) element;
						// A subcircuit model already walked in this pass (stamped with the current
						// count) is left untouched. Others are stamped. They are only walked into
						// when they need recompiling or are named ".LCS" and are not recursive.
						if (subcircuit.getModel2().compiledStamp == SubcircuitModel.instanceCount) {
							continue;
						}
						// SimulationLoop calls SubcircuitModel.incrementCount before
						// refreshSubcircuit, so each pass starts with no model stamped, and a
						// model shared by several parts is walked once.
						subcircuit.getModel2().compiledStamp = SubcircuitModel.instanceCount;
						CircuitState inner = subcircuit.getLabelStyle();
						circuit.element.SubcircuitElement attributes = (circuit.element.SubcircuitElement) subcircuit.getNode();
						if (!attributes.recursiveValue.enabled && (attributes.requiresRecompile()
								|| inner.name.toUpperCase(Locale.ENGLISH).endsWith(".LCS"))) {
							refreshCircuit(inner);
						}
					}
				}
			}
		}
	}

	/**
	 * Ends any start or run at once: drops the solver and host, sets REWOUND with no pause, and
	 * leaves the foreground. Models are stopped only in WAITING_FOR_MODEL_TO_START, the state
	 * reached right after applyToElements started them.
	 */
	public void rewind() {
		solver = null;
		if (playbackState == PlaybackState.WAITING_FOR_MODEL_TO_START) {
			selectAllElements();
		}
		simulationHost = null;
		playbackState = PlaybackState.REWOUND;
		runState = RunState.NONE;
		updateNotificationIcon(R.drawable.pause);
		busy = false;
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	/**
	 * Opens a stored file by id: the name and MIME type come from FileMetadata, the content from
	 * the drive_cache copy. Returns null when there is no row; a row without a cached copy throws
	 * FileNotFoundException from FileInputStream.
	 */
	public FileSource openFileById(long fileId) throws FileNotFoundException {
		Cursor cursor = instance.readableDatabase()
				.query("FileMetadata", new String[]{"name", "mimeType"}, "id = " + fileId, null, null, null, null,
						"1");
		if (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
			cursor.close();
			return new FileSource(new FileInputStream(getLocalFile(fileId)), name, mimeType, fileId);
		}
		cursor.close();
		return null;
	}

	public void setNextCircuit(CircuitState circuit) {
		// A circuit whose current page has no part map is refused by checkCondition.
		PreconditionUtils.checkCondition(circuit.getPartMap(circuit.currentIndex) != null);
		nextCircuit = circuit;
	}

	public void setRecompileNeeded(boolean recompileNeeded) {
		this.recompileNeeded = recompileNeeded;
		if (recompileNeeded) {
			circuitChanged = true;
		}
	}

	/**
	 * The step length is the analysis's maxStep when one is set, and its defaultStep otherwise;
	 * getSampleRate returns the reciprocal of the same choice.
	 */
	public double getStepTime() {
		if (circuit.analysisOptions.maxStep.isEmpty()) {
			return circuit.analysisOptions.defaultStep.value;
		}
		return circuit.analysisOptions.maxStep.value;
	}

	/**
	 * Reloads every part's parameters page by page, draining pendingOps after each part, so
	 * operations a part queues while loading run before the next part loads.
	 */
	public final void resetElements() {
		for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
			Iterator iterator = PaintUtil.elementIterator(circuit, layer);
			while (iterator.hasNext()) {
				((ElementInterface) iterator.next()).getModel().loadParameters();
				while (!pendingOps.isEmpty()) {
					pendingOps.remove().execute();
				}
			}
		}
	}

	/**
	 * Shows a non-cancellable progress dialog with progressMessage on the calling thread, then
	 * runs task on a new thread through LoadAndNotifyTask, which is given the dialog.
	 */
	public void runWithProgress(Context context, String progressMessage, IoTask task) {
		ProgressDialogHelper progressDialog = new ProgressDialogHelper(context);
		progressDialog.message = progressMessage;
		// The message is set on the helper and, if it already has a dialog, on that dialog too.
		AlertDialog dialog = progressDialog.dialog;
		if (dialog != null) {
			dialog.setMessage(progressMessage);
		}
		progressDialog.show(2);
		progressDialog.setCancelable(false);
		progressDialog.dialog.show();
		new Thread(new LoadAndNotifyTask(this, task, progressDialog)).start();
	}

	/**
	 * Must run on the main thread. It publishes instance, loads the static .model parameter table
	 * once per process, reads the symbol and footprint library lists from the preferences, builds
	 * the part prototypes, registers the USB receiver and the settings listener, and marks the
	 * service alive.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		TextUtil.check(isMainThread());
		instance = this;
		started = true;
		// Both runs start as one object, so code reading previousRun before any sweep sees the
		// current run.
		previousRun = currentRun = new SimulationRun(this);
		// The definitions of the .model parameters, which the model forms and screens list.
		if (SpiceSimulation.modelParameterSets.isEmpty()) {
			// The static table is filled only while empty, so a later service instance in the same
			// process reuses it; a missing or unreadable asset is fatal.
			try (InputStream table = getAssets().open("model parameters.csv")) {
				SpiceSimulation.loadModelParameters(table);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		symbolLibraries = new ArrayList<>();
		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(this);
		// Each library is stored under indexed keys: the count under Symbol Libraries, then for
		// index i the URI under Symbol Libraries Uri plus i and the file name under Symbol
		// Libraries plus i. A count of 2 reads indices 0 and 1.
		int symbolLibraryCount = preferences.getInt("Symbol Libraries", 0);
		for (int index = 0; index < symbolLibraryCount; index++) {
			Uri uri = Uri.parse(preferences.getString("Symbol Libraries Uri" + index, "foo"));
			String fileName = preferences.getString("Symbol Libraries" + index, "foo");
			symbolLibraries.add(new FileReference(uri, fileName));
		}
		(symbolLibrary = new SymbolLibraryLoader(this)).sources = symbolLibraries;
		footprintLibraries = new ArrayList<>();
		// Footprint libraries use the same indexed key layout.
		int footprintLibraryCount = preferences.getInt("Footprint Libraries", 0);
		for (int index = 0; index < footprintLibraryCount; index++) {
			Uri uri = Uri.parse(preferences.getString("Footprint Libraries Uri" + index, "foo"));
			String fileName = preferences.getString("Footprint Libraries" + index, "foo");
			footprintLibraries.add(new FileReference(uri, fileName));
		}
		FootprintLibrary footprintLibrary = new FootprintLibrary(this);
		this.footprintLibrary = footprintLibrary;
		footprintLibrary.extraLibraries = footprintLibraries;
		footprintLibrary.reset();
		new ArrayList<>();
		ArrayList<ElementInterface> temporaryElements = new ArrayList<>();
		// This label is a plain comment, not a SPICE directive, and carries the text "* Text".
		TextLabel textLabel = new TextLabel();
		SpiceSimulation.isSpiceDirectiveProperty.setFlag(textLabel.getTextProperties(),
				new BooleanValue(false, new StringAttributeValue("false")));
		SpiceSimulation.textProperty.setValueObject(textLabel.getTextProperties(), new StringAttributeValue("* Text"));
		// Two summers are built: this one set to a single input, and one with its default inputs.
		Summer summer = new Summer();
		summer.setIntProperty(SummingGain.numberOfInputs, 1);
		ElementInterface[] prototypes = {
				textLabel,
				new ResistorSymbol(10000.0),
				new CapacitorPart(1e-06),
				new InductorComponent(0.001),
				new VoltageSourceComponent(),
				new CurrentSourceSymbol(),
				new GroundSymbol(),
				new NetNameSymbol("Net"),
				new PinSymbol("", 1, Side.LEFT, 1),
				new SubcircuitElement(),
				new ScopeProbe(),
				new Voltmeter(),
				new Ammeter(),
				new Wattmeter(),
				new Ohmmeter(),
				new FrequencyMeterSymbol(),
				new DistortionMeter(),
				new Diode(Diode.DiodeType.STANDARD),
				new NpnPart(),
				new PnpTransistor(),
				new NMosfetSymbol(),
				new PChannelMosfet(),
				new NChannelJfetComponent(),
				new PChannelJfet(),
				new TransmissionLine(),
				new CurrentControlledCurrentSource(1.0),
				new CurrentControlledVoltageSource(1.0),
				new VoltageControlledCurrentSourceSymbol(),
				new VoltageControlledVoltageSource(),
				new VoltageControlledSwitchSymbol(),
				new CurrentControlledSwitch(),
				new SwitchSymbol(),
				new DoubleThrowSwitch(),
				new PushbuttonSwitch(),
				new DoubleThrowRelay(5.0),
				new Potentiometer(10000.0),
				new Led(),
				new Lamp(),
				new FusePart(),
				new LaplaceBlock(),
				summer,
				new Summer(),
				new AnalogMultiplier(),
				new Vco(),
				new Gate(LogicGate.LogicFunction.AND, 1, true),
				new TristateBuffer(),
				new Gate(LogicGate.LogicFunction.AND, 2, false),
				new Gate(LogicGate.LogicFunction.AND, 2, true),
				new Gate(LogicGate.LogicFunction.OR, 2, false),
				new Gate(LogicGate.LogicFunction.OR, 2, true),
				new Gate(LogicGate.LogicFunction.XOR, 2, false),
				new FlipFlopComponent(),
				new SevenSegmentDisplayComponent(),
				new BarDisplaySymbol(),
				new DotMatrixDisplaySymbol(),
				new ThreeWayBus()};
		// 56 is the prototype array's length. Adding or removing a prototype means changing it, or
		// the copy leaves parts out or throws ArrayIndexOutOfBoundsException.
		for (int index = 0; index < 56; index++) {
			temporaryElements.add(prototypes[index]);
		}
		elementPrototypes = temporaryElements.toArray(new ElementInterface[0]);
		// Further part kinds, kept out of elementPrototypes.
		extraElements = new ElementInterface[]{
				new MemoryChip(),
				new BuzzerSymbol(),
				new FrameSymbol(),
				new Accelerometer(),
				new Microphone(),
				new SerialPort(),
				new SolarCellComponent(),
				new SpeakerComponent()};
		// Listens for the USB permission reply and for device attach; usbReceiver reacts only to
		// the permission reply.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.example.USB_PERMISSION");
		filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		registerReceiver(usbReceiver, filter);
		loadSettings(preferences);
		// SharedPreferences keeps its listeners only weakly, so settingsListener lives in a field;
		// onDestroy unregisters it.
		preferences.registerOnSharedPreferenceChangeListener(settingsListener);
		alive = true;
	}

	/**
	 * Undoes onCreate and onStartCommand. It unregisters the sensors when they were registered,
	 * the USB receiver and the settings listener. It closes the database unless
	 * SynchronizerService.instance is set, and replaces the circuit with a new CircuitState.
	 */
	@Override
	public void onDestroy() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(accelListener);
			sensorManager.unregisterListener(lightListener);
		}
		if (SynchronizerService.instance == null) {
			if (databaseHelper != null) {
				databaseHelper.close();
			}
		}
		unregisterReceiver(usbReceiver);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(settingsListener);
		alive = false;
		loadedCircuit = circuit = new CircuitState();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// Only logged; nothing is freed here.
		logger.addLine("Low on memory");
	}

	/**
	 * Steps per second; for a maxStep of 0.5 ms it returns 2000.
	 */
	public double getSampleRate() {
		if (circuit.analysisOptions.maxStep.isEmpty()) {
			return 1.0 / circuit.analysisOptions.defaultStep.value;
		}
		return 1.0 / circuit.analysisOptions.maxStep.value;
	}

	/**
	 * Field initialisers run before this body, so circuit already exists and gets its one empty
	 * page here. The defaults set are the NGSPICE engine, transient analysis, 40 steps a frame,
	 * and REWOUND with no pause. Both handlers post to the main looper, whose thread becomes
	 * mainThread.
	 */
	public SimulatorService() {
		(nextCircuit = new CircuitState()).addEmptyLayer();
		// The circuit the service starts with is a new one: one empty page.
		circuit.addEmptyLayer();
		elements = new ArrayList<>();
		pinGroups = new ArrayList<>();
		loopHandler = new Handler(Looper.getMainLooper());
		engineType = CircuitSolver.EngineType.NGSPICE;
		analysisType = CircuitSolver.AnalysisType.TRAN;
		stepsPerFrame = 40;
		minTimeStep = 0.01;
		startTime = 0.0;
		lastSelected = -1;
		handler = new Handler(Looper.getMainLooper());
		mainThread = Looper.getMainLooper().getThread();
		showLogicChecker = false;
		notificationText = "Simulator is running";
		pendingOps = new ConcurrentLinkedQueue<>();
		settings = new ScopeSettings();
		channelLayout = new ChannelLayout();
		needsUpdate = true;
		zoomFactor = 1.0F;
		gridEnabled = true;
		logger = new LogBuffer();
		showScope = true;
		pendingProblem = new AtomicReference<>();
		updatingParams = false;
		new HashMap<>();
		new HashMap<>();
		modelSource = new HashMap<>();
		nodesReady = true;
		autoRefresh = true;
		nodeMap = new HashMap<>();
		autoBuild = true;
		timeStepScale = 1.0;
		pauseFlag = new AtomicReference<>();
		pauseFlag.set(Boolean.FALSE);
		(stopFlag = new AtomicReference<>()).set(Boolean.FALSE);
		(restartFlag = new AtomicReference<>()).set(Boolean.FALSE);
		playbackState = PlaybackState.REWOUND;
		runState = RunState.NONE;
		loopRunnable = new SimulationLoop();
		accelListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					float[] values = event.values;
					accelX = values[0];
					accelY = values[1];
					accelZ = values[2];
				}
			}
		};
		lightListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
					lightLevel = event.values[0] / lightSensor.getMaximumRange();
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		usbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the USB permission reply produces a message, chosen by its boolean
				// permission extra; a device attach does nothing here.
				if (!intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")
						&& intent.getAction().equals("com.android.example.USB_PERMISSION")) {
					SimulatorService.showMessage(intent.getExtras().getBoolean("permission")
							? "Permission granted - please issue the request again" : "Permission not granted");
				}
			}
		};
		globalGround = new GroundSymbol();
		solverOptions = new SolverOptions();
	}

	/**
	 * This and the other static set...Of accessors return the value they store, so a caller can
	 * assign a field and use the value in one expression.
	 */
	public static sim.state.CircuitState.TranCommand setTranCommandOf(SimulatorService service, sim.state.CircuitState.TranCommand tranCommand) {
		service.tranCommand = tranCommand;
		return tranCommand;
	}

	public static CircuitSolver.EngineType setEngineTypeOf(SimulatorService service,
			CircuitSolver.EngineType engineType) {
		service.engineType = engineType;
		return engineType;
	}

	public static CircuitSolver.AnalysisType setAnalysisTypeOf(SimulatorService service,
			CircuitSolver.AnalysisType analysisType) {
		service.analysisType = analysisType;
		return analysisType;
	}

	public static boolean isUpdatingParamsOf(SimulatorService service) {
		return service.updatingParams;
	}

	/**
	 * A name counts as a netlist unless it ends in .LCS or .SCH in any case. So amp.cir and a name
	 * with no extension are netlists, and Amp.Lcs is not.
	 */
	public static boolean isNetlistFile(String fileName) {
		Locale locale = Locale.ENGLISH;
		return !fileName.toUpperCase(locale).endsWith(".LCS") && !fileName.toUpperCase(locale).endsWith(".SCH");
	}

	public static boolean setUpdatingParamsOf(SimulatorService service, boolean updatingParams) {
		service.updatingParams = updatingParams;
		return updatingParams;
	}

	public static boolean setNodesReadyOf(SimulatorService service, boolean nodesReady) {
		service.nodesReady = nodesReady;
		return nodesReady;
	}

	public static boolean setNetlistValidOf(SimulatorService service, boolean netlistValid) {
		service.netlistValid = netlistValid;
		return netlistValid;
	}

	public static int requireServiceOf(SimulatorService service, int value) {
		Objects.requireNonNull(service);
		return value;
	}

	public static Map<String, MeterElement> getNodeMapOf(SimulatorService service) {
		return service.nodeMap;
	}

	public static int getSampleCountOf(SimulatorService service) {
		return service.sampleCount;
	}

	public static boolean setLoadingFinishedOf(SimulatorService service, boolean loadingFinished) {
		service.loadingFinished = loadingFinished;
		return loadingFinished;
	}

	public static sim.state.CircuitState parseFileSource(FileSource source, boolean skipSourceText) {
		return parseFile(source.stream, source.mimeType, source.name, source.id, skipSourceText);
	}

	public static void refreshSubcircuit(SimulatorService service, CircuitState circuit) throws EvalException {
		service.refreshCircuit(circuit);
	}

	/**
	 * Picks the parse path: the file name decides netlist or schematic, and the lower-cased MIME
	 * type decides zipped by membership in FullscreenActivity.zipMimeTypes.
	 */
	public static sim.state.CircuitState parseFile(InputStream stream, String mimeType, String fileName, long fileId,
			boolean skipSourceText) {
		return parseStream(stream, isNetlistFile(fileName),
				Arrays.asList(FullscreenActivity.zipMimeTypes).contains(mimeType.toLowerCase(Locale.ENGLISH)),
				fileName, fileId, skipSourceText);
	}

	public static Handler getLoopHandlerOf(SimulatorService service) {
		return service.loopHandler;
	}

	/**
	 * Post-increment, so the first call returns 0 and each call returns the count before it goes
	 * up.
	 */
	public static int nextSequence(SimulatorService service) {
		return service.sequenceNumber++;
	}

	public static RunState setRunStateOf(SimulatorService service, RunState runState) {
		service.runState = runState;
		return runState;
	}

	public static boolean needsUpdateOf(SimulatorService service) {
		return service.needsUpdate;
	}

	public static boolean setNeedsUpdateOf(SimulatorService service, boolean needsUpdate) {
		service.needsUpdate = needsUpdate;
		return needsUpdate;
	}

	public static int setPlaybackSpeedOf(SimulatorService service, int playbackSpeed) {
		service.playbackSpeed = playbackSpeed;
		return playbackSpeed;
	}

	public static int setStepIndexOf(SimulatorService service, int stepIndex) {
		service.stepIndex = stepIndex;
		return stepIndex;
	}

	public static double setSimulationTimeOf(SimulatorService service, double simulationTime) {
		service.simulationTime = simulationTime;
		return simulationTime;
	}

	public static SimulationHost getSimulationHostOf(SimulatorService service) {
		return service.simulationHost;
	}

	public static Thread getSimulationThreadOf(SimulatorService service) {
		return service.simulationThread;
	}

	public static SimulatorService getInstance() {
		return instance;
	}

	public static Thread setSimulationThreadOf(SimulatorService service, Thread simulationThread) {
		service.simulationThread = simulationThread;
		return simulationThread;
	}

	public static SimulationHost setSimulationHostOf(SimulatorService service, SimulationHost simulationHost) {
		service.simulationHost = simulationHost;
		return simulationHost;
	}

	public static CircuitState getCircuitOf(SimulatorService service) {
		return service.circuit;
	}

	public static boolean isFileLoadedOf(SimulatorService service) {
		return service.fileLoaded;
	}

	public static boolean setFileLoadedOf(SimulatorService service, boolean fileLoaded) {
		service.fileLoaded = fileLoaded;
		return fileLoaded;
	}

	public static Map<String, List<Object>> getMeasurementValuesOf(SimulatorService service) {
		return service.measurementValues;
	}

	public static Map<String, List<Object>> setMeasurementValuesOf(SimulatorService service,
			Map<String, List<Object>> measurementValues) {
		service.measurementValues = measurementValues;
		return measurementValues;
	}

	public static LogBuffer getLogBufferOf(SimulatorService service) {
		return service.logger;
	}

	public static List<Double> getSweepValuesOf(SimulatorService service) {
		return service.sweepValues;
	}

	/**
	 * Calls showError with an empty text, so the exception's own message is shown, or "null" when
	 * it has none.
	 */
	public static void showException(Throwable e) {
		showError("", e);
	}

	public static List<Double> setSweepValuesOf(SimulatorService service, List<Double> sweepValues) {
		service.sweepValues = sweepValues;
		return sweepValues;
	}

	public static SimulationRun getPreviousRunOf(SimulatorService service) {
		return service.previousRun;
	}

	public static SimulationRun setPreviousRunOf(SimulatorService service, SimulationRun run) {
		service.previousRun = run;
		return run;
	}

	public static SimulationRun getCurrentRunOf(SimulatorService service) {
		return service.currentRun;
	}

	public static SimulationRun setCurrentRunOf(SimulatorService service, SimulationRun run) {
		service.currentRun = run;
		return run;
	}

	public static sim.state.CircuitState.AcCommand getAcCommandOf(SimulatorService service) {
		return service.acCommand;
	}

	public static sim.state.CircuitState.AcCommand setAcCommandOf(SimulatorService service, sim.state.CircuitState.AcCommand acCommand) {
		service.acCommand = acCommand;
		return acCommand;
	}

	public static PlaybackState getPlaybackStateOf(SimulatorService service) {
		return service.playbackState;
	}

	public static CircuitSolver getSolverOf(SimulatorService service) {
		return service.solver;
	}

	public static CircuitSolver setSolverOf(SimulatorService service, CircuitSolver solver) {
		service.solver = solver;
		return solver;
	}

	public static boolean setLiveModeOf(SimulatorService service, boolean liveMode) {
		service.liveMode = liveMode;
		return liveMode;
	}

	public static boolean setPendingRestartOf(SimulatorService service, boolean pendingRestart) {
		service.pendingRestart = pendingRestart;
		return pendingRestart;
	}

	public static sim.state.CircuitState.SweepSpec setSweepSpecOf(SimulatorService service, sim.state.CircuitState.SweepSpec sweepSpec) {
		service.sweepSpec = sweepSpec;
		return sweepSpec;
	}

	public boolean hasFileLoaded() {
		return fileLoaded;
	}

	public boolean isStepping() {
		return stepping;
	}

	public boolean hasProjectDirectory() {
		return projectFolderId != 0L;
	}

	/**
	 * Any state other than REWOUND counts as playing, including END_OF_SIMULATION, the waiting
	 * states and START_ABORTED.
	 */
	public boolean isPlaying() {
		return playbackState != PlaybackState.REWOUND;
	}

	/** No simulation runs: the loop is rewound. */
	public boolean isStopped() {
		return !isPlaying();
	}

	/** The service has been created and set up, and not destroyed yet. */
	public boolean isReady() {
		return alive;
	}

	/**
	 * The solver holds a solution of the circuit, so node voltages and part currents can be read;
	 * before that, expressions read currents as 0.
	 */
	public boolean hasSolution() {
		return solver != null && netlistValid;
	}

	public boolean isLayoutMode() {
		return layoutMode;
	}

	/** The grid is drawn while the schematic is being edited. */
	public boolean canShowGrid() {
		return editMode;
	}

	public boolean useCompoundModels() {
		return compoundModels;
	}

	public boolean pinResistorsEnabled() {
		return pinResistors;
	}

	/** Debug messages are shown in a debuggable build. */
	public boolean isDebugEnabled() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** The user changed the schematic: it needs saving, and a running simulation has to restart. */
	public void markModified() {
		circuitChanged = true;
		if (FullscreenActivity.instance != null) {
			FullscreenActivity.instance.onCircuitChanged();
		}
	}

	/**
	 * A model changed what the main screen shows (a switch turned, an output changed), possibly
	 * on the simulation thread: one redraw is posted to the main thread.
	 */
	public void requestUpdate() {
		if (redrawPending) {
			return;
		}
		redrawPending = true;
		handler.post(() -> {
			redrawPending = false;
			if (FullscreenActivity.instance != null) {
				FullscreenActivity.refresh(FullscreenActivity.instance);
			}
		});
	}

	public void registerElement() {
		registeredElements++;
	}

	/** Reads the title block defaults and the current dots from the settings. */
	public void loadSettings(SharedPreferences preferences) {
		companyName = preferences.getString("company_name", "");
		authorName = preferences.getString("drawn_by", "");
		currentFlowEnabled = preferences.getBoolean("show_current_dots", false);
		// The oscilloscope's buffer: samples kept per trace (setting "buffer_size"). A size the
		// oscilloscope settings screen marks as wrong leaves the buffer as it is.
		try {
			int size = (int) Math.round(TextUtil.evaluateExpression(preferences.getString("buffer_size",
					Integer.toString(SimulationRun.MAX_BUFFER_SIZE))));
			// A value such as 1000.4 rounds to 1000; 0 or less is ignored.
			if (size > 0) {
				sampleCount = size;
			}
		} catch (NumberFormatException e) {
		}
		// The built-in engine's settings: a value the settings screen marks as wrong is not taken.
		double attempts = Math.round(setting(preferences, "convergence_attempts", "100"));
		// Math.round turns the NaN that setting gives for bad text into 0, which this test
		// refuses. The tests below refuse NaN directly, since every comparison with NaN is false.
		if (attempts > 0) convergenceAttempts = (int) attempts;
		double precision = setting(preferences, "convergence_precision", "0.1");
		// The setting is a percentage: the default 0.1 gives 0.001, the field's starting value.
		if (precision > 0) convergenceTolerance = precision / 100;
		double rate = setting(preferences, "maximum_iteration_rate", "0");
		// 0 is allowed for both settings: no rate limit, and a shunt capacitance of 0.
		if (rate >= 0) maximumIterationRate = rate;
		double cgmin = setting(preferences, "cgmin", "0");
		if (cgmin >= 0) shuntValue = cgmin;
	}

	/** A numeric setting (an expression, as the settings screen reads it), or NaN when it is none. */
	static double setting(SharedPreferences preferences, String key, String defaultValue) {
		try {
			return TextUtil.evaluateExpression(preferences.getString(key, defaultValue));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	public boolean isMainThread() {
		return Thread.currentThread() == mainThread;
	}

	public boolean isLoadingFinished() {
		return loadingFinished;
	}

	/**
	 * Finds a file by name, ignoring case, in this order: the project folder, the library folder,
	 * then the bundled example subcircuits. The first hit wins, and null means none; a folder
	 * whose id is 0 is skipped.
	 */
	public FileSource findFile(String fileName) throws IOException {
		PreconditionUtils.checkArgument(fileName != null);
		String upperCaseName = fileName.toUpperCase(Locale.ENGLISH);
		if (hasProjectDirectory()) {
			FileSource source = findFileInDatabase(getProjectDirectoryId(), upperCaseName);
			if (source != null) {
				return source;
			}
		}
		if (hasLibraryFolder()) {
			FileSource source = findFileInDatabase(getLibraryFolderId(), upperCaseName);
			if (source != null) {
				return source;
			}
		}
		PreconditionUtils.checkState(getAssets() != null);
		// Asset names are compared upper-cased, and the asset's own spelling becomes the returned
		// name.
		String[] examples = getAssets().list("example subcircuits");
		PreconditionUtils.checkStateNotNull(examples != null);
		for (String example : examples) {
			PreconditionUtils.checkElementNotNull(example != null);
			if (example.toUpperCase(Locale.ENGLISH).equals(upperCaseName)) {
				return new FileSource(getAssets().open("example subcircuits/" + example), example,
						TextUtil.mimeTypeOf(example), 0L);
			}
		}
		return null;
	}

	/**
	 * Returns the newest match by modifiedTime among the folder's files. The name is bound as a
	 * parameter against the upperCaseName column, and Drive folders and rows with status T are
	 * excluded. Returns null when nothing matches; a match without a cached copy throws
	 * FileNotFoundException.
	 */
	public FileSource findFileInDatabase(long folderId, String fileName) throws FileNotFoundException {
		SQLiteDatabase db = readableDatabase();
		PreconditionUtils.checkArgument(db != null);
		PreconditionUtils.checkArgumentNotNull(fileName != null);
		Cursor cursor = db.query("FileMetadata", new String[]{"id", "name", "mimeType"},
				"parent = " + folderId
						+ " and upperCaseName = ? and mimeType != 'application/vnd.google-apps.folder' and status != 'T'",
				new String[]{fileName.toUpperCase(Locale.ENGLISH)}, null, null, "modifiedTime DESC", "1");
		PreconditionUtils.checkState(cursor != null);
		if (cursor.moveToNext()) {
			long fileId = cursor.getLong(cursor.getColumnIndex("id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
			cursor.close();
			return new FileSource(new FileInputStream(getLocalFile(fileId)), name, mimeType, fileId);
		}
		cursor.close();
		return null;
	}

	/**
	 * In the active states (starting, playing, reloading, waiting), true only while a pause is
	 * pending or in effect; in the others, true while busy is clear.
	 */
	public boolean isRunnable() {
		switch (playbackState) {
		case STARTING:
		case PLAYING:
		case RELOADING:
		case RELOAD_ACKNOWLEDGED:
		case WAITING_FOR_MODEL_TO_START:
		case WAITING_FOR_FILES_TO_LOAD:
			return runState != RunState.NONE;
		case REWOUND:
		case REWINDING:
		case RESTARTING:
		case END_OF_SIMULATION:
		case REWIND_ACKNOWLEDGED:
		case RESTART_ACKNOWLEDGED:
		case START_ABORTED:
		case ABORTING:
		case DUMPING_MEASUREMENTS:
		case MEASUREMENTS_DUMPED:
			return !busy;
		default:
			throw new AssertionError();
		}
	}

	/**
	 * True from a start through dumping its measurements; false in REWOUND and in the rewind and
	 * abort states.
	 */
	public boolean canRestart() {
		switch (playbackState) {
		case STARTING:
		case PLAYING:
		case RESTARTING:
		case END_OF_SIMULATION:
		case RELOADING:
		case RELOAD_ACKNOWLEDGED:
		case RESTART_ACKNOWLEDGED:
		case WAITING_FOR_MODEL_TO_START:
		case WAITING_FOR_FILES_TO_LOAD:
		case DUMPING_MEASUREMENTS:
		case MEASUREMENTS_DUMPED:
			return true;
		case REWOUND:
		case REWINDING:
		case REWIND_ACKNOWLEDGED:
		case START_ABORTED:
		case ABORTING:
			return false;
		default:
			throw new AssertionError();
		}
	}

	public void setSpeed(int speed) {
		playbackSpeed = speed;
	}

	public void setSimSimulationTime(double simulationTime) {
		this.simulationTime = simulationTime;
	}

	public void setPendingAction(int pendingAction) {
		this.pendingAction = pendingAction;
	}

	public void setStepping(boolean stepping) {
		this.stepping = stepping;
	}

	public void setCircuit(CircuitState circuit) {
		if (circuit == null) {
			throw new AssertionError();
		}
		this.circuit = circuit;
	}

	public FileSource openFile(String fileName) throws IOException {
		FileSource source = openCircuitFile(fileName);
		if (source == null) {
			throw new FileNotFoundException();
		}
		return source;
	}

	public void onFileChanged(long fileId) {
	}

	public int getStepsPerFrame() {
		return stepsPerFrame;
	}

	public void setPlaybackState(PlaybackState playbackState) {
		this.playbackState = playbackState;
	}

	public double getMinTimeStep() {
		return minTimeStep;
	}

	public void setStepIndex(int stepIndex) {
		this.stepIndex = stepIndex;
	}

	public double getSimulationTime() {
		return simulationTime;
	}

	public void onTick() {
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Starts every part's model on every page, passing updateDuplicateFlag to each; the loop calls
	 * it with true just before WAITING_FOR_MODEL_TO_START.
	 */
	public void applyToElements(boolean updateDuplicateFlag) throws SimulationError {
		for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
			Iterator iterator = PaintUtil.elementIterator(circuit, layer);
			while (iterator.hasNext()) {
				((ElementInterface) iterator.next()).getModel().start(updateDuplicateFlag);
			}
		}
	}

	/**
	 * The cached copy of a stored file is named by its id in drive_cache under the app's files
	 * folder, so id 42 maps to files/drive_cache/42.
	 */
	public File getLocalFile(long id) {
		String name = "" + id;
		return new File(getFilesDir() + "/drive_cache/" + name);
	}

	/**
	 * Stops every part's model on every page. It is called when a run ends, when a run is rewound
	 * while waiting for models, and when a run is rebuilt from a state other than REWOUND.
	 */
	public void selectAllElements() {
		for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
			Iterator iterator = PaintUtil.elementIterator(circuit, layer);
			while (iterator.hasNext()) {
				((ElementInterface) iterator.next()).getModel().stop();
			}
		}
	}

	/**
	 * An id of 0 is returned as null, meaning no library folder.
	 */
	public Long getLibraryFolderId() {
		long folderId = libraryFolderId;
		return folderId == 0L ? null : Long.valueOf(folderId);
	}

	public LogBuffer getLogBuffer() {
		return logger;
	}

	public Queue<PendingOperation> getPendingOperations() {
		return pendingOps;
	}

	public Long getProjectDirectoryId() {
		long folderId = projectFolderId;
		return folderId == 0L ? null : Long.valueOf(folderId);
	}

	public SQLiteDatabase readableDatabase() {
		return databaseHelper.getReadableDatabase();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Sensors are set up only for a real start intent. START_NOT_STICKY asks the system not to
	 * recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			accelerometer = (sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE))
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			sensorManager.registerListener(accelListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		return Service.START_NOT_STICKY;
	}

	public CircuitState getCircuit() {
		return circuit;
	}

	public CircuitSolver.EngineType getEngineType() {
		return engineType;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public SimulationRun getPreviousRun() {
		return previousRun;
	}

	public SQLiteDatabase writableDatabase() {
		return databaseHelper.getWritableDatabase();
	}

	public boolean hasLibraryFolder() {
		return libraryFolderId != 0L;
	}

	public boolean isAutoBuild() {
		return autoBuild;
	}

	public boolean isAutoBuildEnabled() {
		return autoBuild;
	}

	/**
	 * On the main thread, a pause there (pausedOnMainThread) hides live mode; other threads see
	 * liveMode as it is.
	 */
	public boolean isLiveMode() {
		return liveMode && (!isMainThread() || !pausedOnMainThread);
	}

	/**
	 * True at the first part whose model reports valid. SimulationLoop starts the run only once
	 * this returns false, and checks again every 100 ms while it is true.
	 */
	public boolean anyElementValid() throws SimulationError {
		for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
			Iterator iterator = PaintUtil.elementIterator(circuit, layer);
			while (iterator.hasNext()) {
				if (((ElementInterface) iterator.next()).getModel().isValid()) {
					return true;
				}
			}
		}
		return false;
	}

	/** An operation queued for the simulation loop, run once on the main thread and then dropped. */
	public interface PendingOperation {
		void execute();
	}

	/**
	 * Work that runWithProgress runs on a new thread.
	 */
	public interface IoTask {
		void run() throws IOException;
	}

	/**
	 * A located file: an open stream with its name, MIME type and id. The stream is open when
	 * handed out, and the receiver is responsible for closing it.
	 */
	public static class FileSource {
		public InputStream stream;
		public String name;
		public String mimeType;
		public long id;

		public FileSource(InputStream stream, String name, String mimeType, long id) {
			this.stream = stream;
			this.name = name;
			this.mimeType = mimeType;
			this.id = id;
		}
	}

	/**
	 * Handed to binding clients by onBind; getService returns the service itself.
	 */
	public class SimulatorBinder extends Binder {
		public SimulatorService getService() {
			return SimulatorService.this;
		}
	}

	/**
	 * The OK listener of the file-name prompt in saveFile; the upload task reaches the service
	 * through it, and the overwrite prompt hands it on as the prompt of its own buttons.
	 */
	public abstract class DriveSaveListener extends CreateFileDialog {
	}

	/** The Cancel listener of the file-name prompt in saveFile. */
	public abstract class CreateFileDialog implements DialogInterface.OnClickListener {
		public final SimulatorService service = SimulatorService.this;
	}

	/**
	 * The simulation state machine. Each run handles playbackState once on the main looper, then
	 * re-posts itself after 100 ms unless it ended the run. Cases fall through, so a start can go
	 * from REWOUND through building the solver to PLAYING in one pass.
	 */
	public class SimulationLoop implements Runnable {
		/** The service this loop drives; the measurement dump task reaches it through here. */
		public final SimulatorService service = SimulatorService.this;

		@Override
		public void run() {
			// A missing host outside the abort and dump states means a start: a host is made and
			// the state is forced to REWOUND, so the switch builds the solver. play from REWOUND
			// sets STARTING, and this turns it into REWOUND with a host.
			if (simulationHost == null && playbackState != PlaybackState.START_ABORTED
					&& playbackState != PlaybackState.DUMPING_MEASUREMENTS
					&& playbackState != PlaybackState.MEASUREMENTS_DUMPED) {
				simulationHost = new SimulationHost();
				setPlaybackState(PlaybackState.REWOUND);
				requireServiceOf(SimulatorService.this, 0);
			}
			switch (playbackState) {
			// These states are driven elsewhere; the loop only re-posts itself.
			case STARTING:
			case PLAYING:
			case REWINDING:
			case RESTARTING:
			case RELOADING:
			case DUMPING_MEASUREMENTS:
				break;
			// A finished run or an acknowledged rewind bumps the sequence number, then shares the
			// clean-up below with START_ABORTED.
			case END_OF_SIMULATION:
			case REWIND_ACKNOWLEDGED:
				nextSequence(SimulatorService.this);
				// fall through
			case START_ABORTED: {
				if (playbackState == PlaybackState.END_OF_SIMULATION) {
					runState = RunState.NONE;
				}
				// Models are stopped, except after an aborted start.
				if (playbackState != PlaybackState.START_ABORTED) {
					selectAllElements();
				}
				simulationHost = null;
				// An acknowledged rewind also resets the pending action, speed, step index and
				// time, and asks for the analysis to be read again.
				if (playbackState == PlaybackState.REWIND_ACKNOWLEDGED) {
					setPendingAction(0);
					needsUpdate = true;
					playbackSpeed = 0;
					stepIndex = 0;
					simulationTime = 0.0;
				}
				if (playbackState == PlaybackState.END_OF_SIMULATION) {
					// The state is set before the thread starts: the thread ends by setting
					// MEASUREMENTS_DUMPED, which must not be overwritten here.
					setPlaybackState(PlaybackState.DUMPING_MEASUREMENTS);
					// The dump runs SimulationStepTask on its own thread with this loop, and break
					// only re-posts the loop.
					simulationThread = new Thread(new SimulationStepTask(this));
					simulationThread.start();
					break;
				}
			}
			// fall through
			case MEASUREMENTS_DUMPED: {
				boolean advanced;
				// advanced is false for a DC analysis whose sweep is unfinished while fileLoaded
				// is clear; otherwise the sweep range is recomputed and the next point taken.
				if (circuit.isDcAnalysis() && !circuit.isSweepFinished() && !fileLoaded) {
					advanced = false;
				} else {
					circuit.computeSweepRange();
					circuit.advancePoint();
					advanced = true;
				}
				// The run ends at REWOUND with its results logged when it gets here from
				// START_ABORTED or REWIND_ACKNOWLEDGED, or after a dump of a non-silent swept
				// analysis that advanced. Otherwise a dump restarts from REWOUND below.
				if (playbackState != PlaybackState.END_OF_SIMULATION
						&& playbackState != PlaybackState.MEASUREMENTS_DUMPED
						|| !circuit.isSilent() && circuit.hasSweep() && advanced) {
					setPlaybackState(PlaybackState.REWOUND);
					if (!circuit.isSilent() && measurementValues != null) {
						for (Map.Entry<String, List<Object>> entry : measurementValues.entrySet()) {
							logger.log("");
							sim.state.CircuitState.SweepSpec sweep = circuit.getAnalysis().getOuterSweep();
							if (sweep == null) {
								// Without an outer sweep only the first value is logged. A Complex
								// is written as magnitude and phase in degrees, so 0+1j gives
								// (1.0, 90.0°).
								Object result = entry.getValue().get(0);
								logger.log(entry.getKey() + ": " + (result instanceof Double
										? Double.toString((Double) result)
										: "(" + ((Complex) result).abs() + ", "
												+ ((Complex) result).arg() * 180.0 / 3.141592653589793 + "\u00b0)"));
								continue;
							}
							// With an outer sweep a table is logged: a header naming the swept
							// parameter (or the swept part when there is none), then one row per
							// point, right-aligned in fields of 25 and 45 characters. Each
							// measurement list must have a value for every entry of sweepValues.
							logger.log(String.format("%25s%45s",
									sweep.parameterName != null ? sweep.parameterName : sweep.referenceDesignator,
									entry.getKey()));
							for (int point = 0; point < sweepValues.size(); point++) {
								Object result = entry.getValue().get(point);
								logger.log(String.format("%25s%45s", Double.toString(sweepValues.get(point)),
										result instanceof Double ? Double.toString((Double) result)
												: "(" + ((Complex) result).abs() + ", "
														+ ((Complex) result).arg() * 180.0 / 3.141592653589793
														+ "\u00b0)"));
							}
						}
					}
					clearForeground(SimulatorService.this);
					return;
				}
				if (circuit.hasSweep() && advanced) {
					// A swept analysis that advanced keeps the finished run as previousRun and
					// starts a new run with the same sample count, reset for AC when an AC command
					// is in effect.
					previousRun = currentRun;
					currentRun = new SimulationRun(SimulatorService.this);
					currentRun.setSampleCount(previousRun.getSampleCount());
					currentRun.resetState(acCommand != null);
				}
				setPlaybackState(PlaybackState.REWOUND);
				simulationHost = new SimulationHost();
			}
			// fall through
			case REWOUND:
			case RELOAD_ACKNOWLEDGED:
			case RESTART_ACKNOWLEDGED: {
				setStepping(false);
				solver = null;
				liveMode = false;
				pendingRestart = false;
				// Expressions that read TIME see 0 s while the circuit is prepared.
				circuit.putParameter("TIME", new Quantity(0.0, "s"));
				simulationTime = 0.0;
				try {
					circuit.reset();
					// A reload acknowledgement skips re-preparing and compiling the parts and the
					// setPosition passes, but nodes and meters are still reset and a new solver is
					// still created and loaded.
					if (playbackState != PlaybackState.RELOAD_ACKNOWLEDGED) {
						if (playbackState != PlaybackState.REWOUND) {
							selectAllElements();
						}
						// Subcircuits placed or re-pointed since the circuit was loaded are bound
						// to their files before the models are prepared.
						if (circuitChanged && FullscreenActivity.instance != null) {
							// A load error is raised as an EvalException, which ends this build at
							// REWOUND.
							circuitChanged = false;
							try {
								FullscreenActivity.instance.loadSubcircuits(circuit, FullscreenActivity.instance.loadedFiles);
							} catch (FullscreenActivity.LoadException e) {
								throw new EvalException(e.getMessage());
							}
						}
						for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
							for (ElementInterface element : circuit.getPartMap(layer).values()) {
								// rotate() re-reads changed property records (invalidate) through
								// every child before the models are prepared; recalculate() gives
								// the composites their child lists, which resetMeters walks
								element.getModel().rotate();
								element.getModel().reset();
								element.getModel().setMoving(false);
								element.getModel().recalculate();
							}
						}
						circuit.prepare();
						// The analysis is read from the circuit only when needsUpdate is set (a
						// new start or an acknowledged rewind); later sweep points reuse the
						// commands read before.
						if (needsUpdate) {
							acCommand = circuit.getAcCommand();
							sweepSpec = circuit.getAnalysis().getSweep();
							tranCommand = circuit.getTranCommand();
							// The TALDAVAN engine is never used for an AC analysis. NGSPICE runs
							// it instead.
							engineType = circuit.getEngineType() == CircuitSolver.EngineType.TALDAVAN
									&& circuit.getAcCommand() != null ? CircuitSolver.EngineType.NGSPICE
									: circuit.getEngineType();
							sim.state.CircuitState.SweepSpec sweep = circuit.getAnalysis().getSweep();
							fileLoaded = false;
							// For a DC sweep of a named part, fileLoaded is set for a plain
							// voltage or current source. It is also set for other parts and
							// behavioural sources when their model is an InitElement and the
							// engine is not SPICE3F5. Only the first page holding the designator
							// is consulted.
							if (circuit.isDcAnalysis() && sweep.referenceDesignator != null) {
								for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
									ElementInterface source = circuit.getPartMap(layer).get(sweep.referenceDesignator);
									if (source != null) {
										boolean loaded;
										if (!(source instanceof VoltageSourceComponent)
												&& !(source instanceof CurrentSourceSymbol)
												|| ((circuit.element.IndependentSource) source.getNode()).mode
														== VoltageCurrentSource.SourceKind.BEHAVIORAL_SOURCE) {
											if (getEngineType() == CircuitSolver.EngineType.SPICE3F5) {
												break;
											}
											loaded = source.getModel() instanceof InitElement;
										} else {
											loaded = true;
										}
										fileLoaded = loaded;
										break;
									}
								}
							}
							// The analysis is AC when there is an AC command. It is OP for an
							// operating point, or for a DC sweep of a parameter, of a part for
							// which fileLoaded is clear, or with neither start nor values; other
							// DC sweeps give DC, and TRAN is chosen otherwise. So a DC sweep of a
							// plain voltage source with a start value gives DC.
							CircuitSolver.AnalysisType analysis;
							if (circuit.getAcCommand() != null) {
								analysis = CircuitSolver.AnalysisType.AC;
							} else if (circuit.isDcAnalysis()
									&& (sweep.parameterName != null || !hasFileLoaded() || sweep.start == null && sweep.values.isEmpty())
									|| circuit.isOperatingPoint()) {
								analysis = CircuitSolver.AnalysisType.OP;
							} else if (circuit.isDcAnalysis()) {
								analysis = CircuitSolver.AnalysisType.DC;
							} else {
								analysis = CircuitSolver.AnalysisType.TRAN;
							}
							analysisType = analysis;
							circuit.computeSweepRange();
							circuit.initSweep();
						}
						circuit.compile();
						circuit.setListener(null);
						solverOptions = circuit.getSimulationOptions();
						updateCircuitParams(SimulatorService.this, false);
					}
					circuit.resetNodes();
					circuit.resetMeters();
					while (!pendingOps.isEmpty()) {
						pendingOps.remove().execute();
					}
					boolean fail;
					if (playbackState != PlaybackState.RELOAD_ACKNOWLEDGED) {
						// updatingParams is held true and nodesReady false while the parts take
						// the step and temperature; the old updatingParams value is restored
						// afterwards.
						boolean isUpdating = updatingParams;
						updatingParams = true;
						nodesReady = false;
						try {
							for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
								for (ElementInterface element : circuit.getPartMap(layer).values()) {
									element.getModel().setPosition(circuit.getSimulationOptions().getTemperature(), 1.0 / getSampleRate());
								}
							}
							applyTimeStep();
							fail = false;
						} catch (SolverException | SimulationError e) {
							showError(e.getMessage(), e);
							fail = true;
						}
						updatingParams = isUpdating;
					} else {
						fail = false;
					}
					if (!fail) {
						// Models are prepared three times: before the solver is built, after it is
						// built, and after it is loaded. A failure at any stage leaves solver
						// null, which ends the start further down.
						// the meters on scope channels, by node name, for the solver to keep
						buildNodeMap();
						circuit.setNodeMap(nodeMap);
						// createSolver returns null on failure after showing why, which ends the
						// build below.
						solver = createSolver(circuit, getEngineType(), false);
					}
					// nodesReady is set again whether or not a solver was made.
					nodesReady = true;
					if (solver != null && playbackState != PlaybackState.RELOAD_ACKNOWLEDGED) {
						String message = null;
						try {
							for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
								for (ElementInterface element : circuit.getPartMap(layer).values()) {
									element.getModel().setPosition(circuit.getSimulationOptions().getTemperature(), 1.0 / getSampleRate());
								}
							}
						} catch (SolverException e) {
							message = e.getMessage();
						} catch (SimulationError e) {
							message = e.getMessage();
						}
						if (message != null) {
							showMessage(message);
							solver = null;
						}
					}
					if (solver != null) {
						try {
							solver.initialize();
							// netlistValid is set before load, so hasSolution is already true
							// while the solver loads the circuit.
							netlistValid = true;
							solver.load(getCircuit(), "");
							pendingRestart = true;
						} catch (ModelException e) {
							showMessage("Zero ohm loop at " + e.getMessage());
							solver = null;
						} catch (SimulationError e) {
							showError(e.getMessage(), e);
							solver = null;
						}
					}
					if (solver != null && playbackState != PlaybackState.RELOAD_ACKNOWLEDGED) {
						try {
							for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
								for (ElementInterface element : circuit.getPartMap(layer).values()) {
									element.getModel().setPosition(circuit.getSimulationOptions().getTemperature(), 1.0 / getSampleRate());
								}
							}
						} catch (SolverException | SimulationError e) {
							showError(e.getMessage(), e);
							solver = null;
						}
					}
					if (solver != null && playbackState != PlaybackState.RELOAD_ACKNOWLEDGED) {
						while (!pendingOps.isEmpty()) {
							pendingOps.remove().execute();
						}
						// With needsUpdate clear, the run is frozen while the bindings are added
						// again, then unfrozen. With it set, the run gets a fresh sample buffer,
						// previousRun becomes this run, and empty measurement containers are made.
						if (!needsUpdate) {
							currentRun.setFrozen(true);
						}
						for (SimulationRun.NodeBinding binding : currentRun.getBindings()) {
							if (binding != null) {
								currentRun.addNode(binding);
							}
						}
						for (String nodeName : nodeMap.keySet()) {
						}
						getCircuit().setNodeMap(nodeMap);
						currentRun.setFrozen(false);
						if (needsUpdate) {
							needsUpdate = false;
							currentRun.setSampleCount(sampleCount);
							currentRun.resetState(circuit.getAcCommand() != null);
							previousRun = currentRun;
							setPendingAction(0);
							measurementValues = new LinkedHashMap<>();
							sweepValues = new ArrayList<>();
						}
						playbackSpeed = 0;
						stepIndex = 0;
					}
				} catch (EvalException e) {
					setPlaybackState(PlaybackState.REWOUND);
					showMessage(e.getMessage());
					solver = null;
					simulationHost = null;
					clearForeground(SimulatorService.this);
					return;
				} catch (OutOfMemoryError e) {
					setPlaybackState(PlaybackState.REWOUND);
					showError("Out of memory - please reduce the oscilloscope buffer size", e);
					solver = null;
					simulationHost = null;
					clearForeground(SimulatorService.this);
					return;
				}
				// A circuit with nothing to step is refused even when the solver loaded.
				if (circuit.hasNoSteps()) {
					showMessage("There are no simulation steps to perform");
					solver = null;
				}
				// The failures above leave solver null; the build then ends at REWOUND, with no
				// host and out of the foreground.
				if (solver == null) {
					setPlaybackState(PlaybackState.REWOUND);
					simulationHost = null;
					clearForeground(SimulatorService.this);
					return;
				}
				// Models are started and the state moves on to WAITING_FOR_MODEL_TO_START; a start
				// error rewinds.
				setPlaybackState(PlaybackState.WAITING_FOR_FILES_TO_LOAD);
				collectNodeNamesOf(SimulatorService.this);
				try {
					if (playbackState == PlaybackState.WAITING_FOR_FILES_TO_LOAD) {
						applyToElements(true);
						setPlaybackState(PlaybackState.WAITING_FOR_MODEL_TO_START);
					}
				} catch (SimulationError e) {
					showError(e.getMessage(), e);
					rewind();
					return;
				}
				if (solver != null) {
					solver.beginRun();
				}
				loadingFinished = false;
			}
			// fall through
			case WAITING_FOR_FILES_TO_LOAD:
				// While files are still loading, the loop only waits and re-posts.
				if (playbackState == PlaybackState.WAITING_FOR_FILES_TO_LOAD) {
					break;
				}
				// fall through
			case WAITING_FOR_MODEL_TO_START: {
				boolean valid;
				try {
					valid = anyElementValid();
				} catch (SimulationError e) {
					showException(e);
					rewind();
					solver = null;
					simulationHost = null;
					setPlaybackState(PlaybackState.REWOUND);
					clearForeground(SimulatorService.this);
					return;
				}
				if (!valid) {
					currentRun.prepareMeasurements();
					while (!pendingOps.isEmpty()) {
						pendingOps.remove().execute();
					}
					try {
						updateCircuitParams(SimulatorService.this, true);
						if (isAutoBuild()) {
							for (Component component : solver.getChangedElements()) {
								((app.automaton.CircuitElement) component).loadParameters();
							}
						}
						// A new count begins a new refresh pass, so refreshCircuit walks each
						// subcircuit model once in it.
						SubcircuitModel.incrementCount();
						refreshSubcircuit(SimulatorService.this, circuit);
					} catch (EvalException e) {
						showError(e.getMessage(), e);
						solver = null;
						simulationHost = null;
						setPlaybackState(PlaybackState.REWOUND);
						clearForeground(SimulatorService.this);
						return;
					}
					try {
						for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
							for (ElementInterface element : circuit.getPartMap(layer).values()) {
								element.getModel().setPosition(circuit.getSimulationOptions().getTemperature(), 1.0 / getSampleRate());
							}
						}
					} catch (SolverException e) {
						showError(e.getMessage(), e);
						solver = null;
						simulationHost = null;
						setPlaybackState(PlaybackState.REWOUND);
						clearForeground(SimulatorService.this);
						return;
					} catch (SimulationError e) {
						showError(e.getMessage(), e);
						solver = null;
						simulationHost = null;
						setPlaybackState(PlaybackState.REWOUND);
						clearForeground(SimulatorService.this);
						return;
					}
					currentRun.analyze(true);
					setPlaybackState(PlaybackState.PLAYING);
					// liveMode is set only now that the run is PLAYING; isLiveMode reads it.
					liveMode = true;
					currentRun.setCircuit(solver);
					currentRun.prepare(SimulatorService.this);
					currentRun.service = SimulatorService.this;
					SimulationHost host = simulationHost;
					// From here the host runs the simulation, while the loop keeps re-posting and
					// passes over PLAYING.
					host.start2(SimulatorService.this, solver, currentRun);
				}
				break;
			}
			// An abort ends at REWOUND and leaves the foreground without re-posting.
			case ABORTING:
				setPlaybackState(PlaybackState.REWOUND);
				clearForeground(SimulatorService.this);
				return;
			default:
				throw new AssertionError();
			}
			// Every case that does not return comes here, so the loop keeps running every 100 ms
			// until a run ends.
			loopHandler.postDelayed(this, 100L);
		}
	}

	/**
	 * isRunnable treats an active playback state as runnable only while this is not NONE.
	 */
	public enum RunState {
		NONE,
		PAUSING,
		PAUSED
	}

	/**
	 * REWOUND is idle; STARTING, PLAYING and the waiting states belong to a start or run under
	 * way. REWINDING, RESTARTING and RELOADING are requests the loop passes over, while their
	 * _ACKNOWLEDGED forms are acted on by the loop.
	 */
	public enum PlaybackState {
		STARTING,
		PLAYING,
		REWOUND,
		REWINDING,
		RESTARTING,
		END_OF_SIMULATION,
		RELOADING,
		RELOAD_ACKNOWLEDGED,
		REWIND_ACKNOWLEDGED,
		RESTART_ACKNOWLEDGED,
		START_ABORTED,
		WAITING_FOR_MODEL_TO_START,
		WAITING_FOR_FILES_TO_LOAD,
		ABORTING,
		DUMPING_MEASUREMENTS,
		MEASUREMENTS_DUMPED
	}
}
