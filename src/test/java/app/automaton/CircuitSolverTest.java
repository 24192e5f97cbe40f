package app.automaton;

import app.circuit.editor.CircuitParser;
import app.circuit.editor.CircuitState;
import app.circuit.parts.ElementInterface;
import app.circuit.view.RingBuffer;
import app.circuit.view.SimulationRun;
import app.expr.NumberLiteral;

import com.taldavan.circuitsafari.ShadowXml;
import com.taldavan.circuitsafari.SimulatorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The built-in engine on circuits read as the editor reads them, run through the steps of the
 * service's loop and the SimulationHost thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class CircuitSolverTest {
    SimulatorService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SimulatorService.class).create().get();
    }

    public static String part(String name, String label, String... traits) {
        StringBuilder text = new StringBuilder("<part name=\"" + name + "\" x=\"0\" y=\"0\" orientation=\"r0\">"
                + "<trait name=\"referenceDesignator\">" + label + "</trait>");
        for (int i = 0; i < traits.length; i += 2)
            text.append("<trait name=\"").append(traits[i]).append("\">").append(traits[i + 1]).append("</trait>");
        return text.append("</part>").toString();
    }

    public static String net(String... pins) {
        StringBuilder text = new StringBuilder("<net>");
        for (String pin : pins) {
            String[] p = pin.split("\\.");
            text.append("<pin referenceDesignator=\"").append(p[0]).append("\" number=\"").append(p[1]).append("\"/>");
        }
        return text.append("</net>").toString();
    }

    public static String circuit(String... items) {
        return "<circuit version=\"1.2\"><page>" + String.join("", items) + "</page></circuit>";
    }

    /** Runs the circuit as the loop does; returns the solver, or null when it was not created. */
    CircuitSolver run(String xml, CircuitSolver.AnalysisType analysis, double step) throws Exception {
        CircuitState circuit = new CircuitParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        service.circuit = circuit;
        service.engineType = CircuitSolver.EngineType.TALDAVAN;
        service.analysisType = analysis;
        circuit.analysisOptions.defaultStep = new NumberLiteral("", step);
        service.currentRun = new SimulationRun(service);
        service.playbackState = SimulatorService.PlaybackState.PLAYING;
        for (int layer = 0; layer < circuit.getLayerCount(); layer++) {
            for (ElementInterface element : circuit.getPartMap(layer).values()) {
                element.getModel().rotate();
                element.getModel().reset();
                element.getModel().setMoving(false);
                element.getModel().recalculate();
            }
        }
        while (!service.pendingOps.isEmpty()) service.pendingOps.remove().execute();
        prepareModels(circuit);
        CircuitSolver solver = service.createSolver(circuit, CircuitSolver.EngineType.TALDAVAN, false);
        if (solver == null) return null;
        prepareModels(circuit);
        solver.initialize();
        solver.load(circuit, "");
        prepareModels(circuit);
        service.applyToElements(true);
        solver.beginRun();
        SimulationRun run = service.currentRun;
        run.prepareMeasurements();
        prepareModels(circuit);
        run.analyze(true);
        run.setCircuit(solver);
        run.prepare(service);
        SimulationHost host = new SimulationHost();
        host.start2(service, solver, run);
        host.thread.join(20000);
        shadowOf(service.getMainLooper()).idle();
        return solver;
    }

    /**
     * Plays the circuit through the service's own loop with the built-in engine (as the directive
     * ".options implementation=taldavan" asks) until the first run has ended; returns the circuit.
     */
    CircuitState play(String xml, sim.state.CircuitState.TranCommand tran, double step) throws Exception {
        return play(service, xml, tran, step);
    }

    public static CircuitState play(SimulatorService service, String xml,
            sim.state.CircuitState.TranCommand tran, double step) throws Exception {
        return play(service, xml, tran, step, "TALDAVAN", null);
    }

    /** Plays the circuit with the engine ".options implementation=engine" asks for, and the AC command ac. */
    public static CircuitState play(SimulatorService service, String xml, sim.state.CircuitState.TranCommand tran,
            double step, String engine, sim.state.CircuitState.AcCommand ac) throws Exception {
        CircuitState circuit = new CircuitParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        circuit.netlist.options.put("IMPLEMENTATION", engine);
        circuit.netlist.acCommand = ac;
        circuit.netlist.tranCommand = tran;
        circuit.analysisOptions.defaultStep = new NumberLiteral("", step);
        service.circuit = circuit;
        service.sampleCount = 4096;
        service.play();
        boolean started = false;
        for (int i = 0; i < 2000; i++) {
            shadowOf(service.getMainLooper()).idleFor(Duration.ofMillis(10));
            SimulatorService.PlaybackState state = service.playbackState;
            if (state == SimulatorService.PlaybackState.DUMPING_MEASUREMENTS
                    || state == SimulatorService.PlaybackState.MEASUREMENTS_DUMPED
                    || state == SimulatorService.PlaybackState.REWOUND && started) break;
            started = true;
            Thread.sleep(2);
        }
        return circuit;
    }

    void prepareModels(CircuitState circuit) throws Exception {
        for (int layer = 0; layer < circuit.getLayerCount(); layer++)
            for (ElementInterface element : circuit.getPartMap(layer).values())
                element.getModel().setPosition(circuit.getSimulationOptions().getTemperature(), 1.0 / service.getSampleRate());
    }

    double voltage(CircuitSolver solver, String label, int pin) {
        return solver.target.findPart(label).getModel().getMeterAt(pin).voltage;
    }

    String log() {
        return String.join("\n", service.logger.lines);
    }

    /**
     * Job: operating point of a voltage divider; the log shows the node voltages, its lines
     * written on the main thread, where the Log screen reads them.
     */
    @Test
    public void operatingPointOfDivider() throws Exception {
        java.util.List<Thread> writers = new java.util.concurrent.CopyOnWriteArrayList<Thread>();
        service.logger.lines = new java.util.LinkedList<String>() {
            @Override
            public boolean add(String line) {
                writers.add(Thread.currentThread());
                return super.add(line);
            }
        };
        CircuitState circuit = play(circuit(
                part("dcVoltageSource", "V1", "voltage", "10"),
                part("resistor", "R1", "resistance", "1k"),
                part("resistor", "R2", "resistance", "3k"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "R2.1"), net("R2.2", "V1.2", "GND1.1")), null, 1e-3);
        assertEquals(7.5, circuit.findPart("R2").getModel().getMeterAt(1).voltage, 1e-6);
        assertTrue(log(), log().contains("= 7.50000"));
        assertTrue(log(), log().contains("= 10.0000"));
        assertTrue(log(), log().contains("End of successful simulation"));
        assertFalse(writers.isEmpty());
        for (Thread writer : writers) assertEquals(service.getMainLooper().getThread(), writer);
    }

    /** Job: transient of an RC step; the capacitor voltage in the run's trace rises with time constant RC. */
    @Test
    public void transientOfRcStep() throws Exception {
        sim.state.CircuitState.TranCommand tran = new sim.state.CircuitState.TranCommand();
        tran.stop = new NumberLiteral("1m", 1e-3);
        CircuitState circuit = play(circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("resistor", "R1", "resistance", "1k"),
                part("capacitor", "C1", "capacitance", "1u"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "C1.1"), net("C1.2", "V1.2", "GND1.1")), tran, 1e-6);
        SimulationRun run = service.currentRun;
        RingBuffer times = run.getActiveHistory();
        RingBuffer trace = run.getHistoryFor(circuit.findPart("C1").getModel().getMeterAt(1).voltmeter);
        assertEquals(1001, times.size());
        assertEquals(1001, trace.size());
        // 5 V (1 - exp(-t / RC)) with RC = 1 ms
        for (int i = 0; i <= 1000; i += 250)
            assertEquals("t = " + times.get(i), 5 * (1 - Math.exp(-times.get(i) / 1e-3)), trace.get(i), 0.01);
        // the last step ends on the stop time itself
        assertEquals(1e-3, times.get(1000), 0);
    }

    /** Job: an inline PWL source that does not repeat runs whatever its repeat start time. */
    @Test
    public void pwlSourceWithoutRepeatRuns() throws Exception {
        sim.state.CircuitState.TranCommand tran = new sim.state.CircuitState.TranCommand();
        tran.stop = new NumberLiteral("3m", 3e-3);
        CircuitState circuit = play(circuit(
                part("voltageSource", "V1", "timeDependence", "pwl", "data", "1m 1 2m 3"),
                part("resistor", "R1", "resistance", "1k"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "V1.2", "GND1.1")), tran, 1e-4);
        assertTrue(log(), log().contains("End of successful simulation"));
        RingBuffer trace = service.currentRun.getHistoryFor(circuit.findPart("R1").getModel().getMeterAt(1).voltmeter);
        assertEquals(2.0, trace.get(15), 1e-6);
    }

    /** An AC analysis at the one frequency f. */
    void acAt(double f) {
        service.acCommand = new sim.state.CircuitState.AcCommand();
        service.acCommand.logKind = sim.state.CircuitState.SweepScale.LINEAR;
        service.acCommand.points = new NumberLiteral("1", 1);
        service.acCommand.start = new NumberLiteral("", f);
        service.acCommand.stop = new NumberLiteral("", f);
    }

    /** Job: AC sweep of a series RLC circuit; magnitude and phase at resonance. */
    @Test
    public void acSweepOfRlcAtResonance() throws Exception {
        double f0 = 1 / (2 * Math.PI * Math.sqrt(1e-3 * 1e-6));
        acAt(f0);
        CircuitSolver solver = run(circuit(
                part("voltageSource", "V1", "dcValue", "0", "acMagnitude", "1"),
                part("resistor", "R1", "resistance", "10"),
                part("inductor", "L1", "inductance", "1m"),
                part("capacitor", "C1", "capacitance", "1u"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "L1.1"), net("L1.2", "C1.1"), net("C1.2", "V1.2", "GND1.1")),
                CircuitSolver.AnalysisType.AC, 1e-6);
        assertNotNull(solver);
        app.matrix.Complex source = solver.target.findPart("V1").getModel().getMeterAt(1).phasor;
        app.matrix.Complex lc = solver.target.findPart("L1").getModel().getMeterAt(1).phasor;
        app.matrix.Complex c = solver.target.findPart("C1").getModel().getMeterAt(1).phasor;
        assertEquals(1.0, source.abs(), 1e-6);
        // at resonance L and C cancel: the whole source lies across R, and C carries Q = 3.16 times
        // the source, lagging by 90 degrees
        assertEquals(0.0, lc.abs(), 1e-3);
        assertEquals(Math.sqrt(1e-3 / 1e-6) / 10, c.abs(), 1e-3);
        assertEquals(-90.0, Math.toDegrees(c.arg()), 0.1);
    }

    /** Job: DC sweep of a source across a diode; Newton iteration finds the diode current. */
    @Test
    public void dcSweepAcrossDiode() throws Exception {
        service.sweepSpec = new sim.state.CircuitState.SweepSpec();
        service.sweepSpec.referenceDesignator = "V1";
        service.sweepSpec.start = new NumberLiteral("0", 0);
        service.sweepSpec.stop = new NumberLiteral("5", 5);
        service.sweepSpec.increment = new NumberLiteral("1", 1);
        CircuitSolver solver = run(circuit(
                part("dcVoltageSource", "V1", "voltage", "0"),
                part("resistor", "R1", "resistance", "1k"),
                part("diode", "D1"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "D1.1"), net("D1.2", "V1.2", "GND1.1")),
                CircuitSolver.AnalysisType.DC, 1e-6);
        assertNotNull(solver);
        assertEquals(log(), SimulatorService.PlaybackState.END_OF_SIMULATION, service.playbackState);
        // the last point, 5 V: the resistor current is the junction's Shockley current
        double vd = voltage(solver, "D1", 1);
        circuit.element2.ShockleyDiodeModel junction = null;
        for (CircuitElement e : solver.elements)
            if (e instanceof circuit.element2.ShockleyDiodeModel) junction = (circuit.element2.ShockleyDiodeModel) e;
        assertNotNull(junction);
        double current = (5 - vd) / 1000;
        assertTrue("Vd = " + vd, vd > 0.4 && vd < 0.9);
        assertEquals(current, circuit.element2.ShockleyDiodeModel.diodeCurrent(vd - current * junction.contactVoltage,
                junction.saturationCurrent, junction.emissionCoefficient, junction.temperature), current * 0.01);
    }

    /**
     * Job: a circuit with no ground and one with a zero-ohm loop give their messages; no run
     * starts. A node that has no DC path to ground (through a capacitor to an open-ended
     * resistor) and a singular matrix end the run with theirs.
     */
    @Test
    public void badCircuitsAreRefused() throws Exception {
        play(circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("resistor", "R1", "resistance", "1k"),
                net("V1.1", "R1.1"), net("R1.2", "V1.2")), null, 1e-3);
        assertTrue(log(), log().contains("Circuit is not grounded"));
        assertEquals(SimulatorService.PlaybackState.REWOUND, service.playbackState);
        play(circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("dcVoltageSource", "V2", "voltage", "3"),
                part("ground", "GND1"),
                net("V1.1", "V2.1"), net("V1.2", "V2.2", "GND1.1")), null, 1e-3);
        assertTrue(log(), log().contains("Zero ohm loop at V"));
        assertEquals(SimulatorService.PlaybackState.REWOUND, service.playbackState);
        assertFalse(log(), log().contains("End of successful simulation"));
        play(circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("capacitor", "C1", "capacitance", "1u"),
                part("resistor", "R1", "resistance", "1k"),
                part("ground", "GND1"),
                net("V1.1", "C1.1"), net("C1.2", "R1.1"), net("V1.2", "GND1.1")), null, 1e-3);
        assertTrue(log(), log().contains("Cannot find solution"));
        // (the run's end is dumped on a thread of its own, which the next play must not overlap)
        while (service.playbackState == SimulatorService.PlaybackState.DUMPING_MEASUREMENTS) Thread.sleep(10);
        // Without the junctions' gmin shunts, a diode with an open end leaves the matrix that
        // stands for the rest of the circuit singular.
        play(circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("resistor", "R1", "resistance", "1k"),
                part("diode", "D1"),
                part("text", "TEXT1", "isSpiceDirective", "true", "spiceGui", "off", "text", ".options gmin=0"),
                part("text", "TEXT2", "isSpiceDirective", "true", "spiceGui", "off", "text", ".options implementation=taldavan"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "D1.1"), net("V1.2", "GND1.1")), null, 1e-3);
        assertTrue(log(), log().contains("The matrix is singular"));
        assertFalse(log(), log().contains("End of successful simulation"));
    }

    /**
     * Job: a resistor whose temperature expression names no parameter: the run ends with the
     * evaluation error shown.
     */
    @Test
    public void badTemperatureExpressionIsReported() throws Exception {
        play(circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("resistor", "R1", "resistance", "1k", "tc1", "0.004", "temp", "{tamb}"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "V1.2", "GND1.1")), null, 1e-3);
        assertTrue(log(), log().contains("TAMB is undefined"));
        assertEquals(SimulatorService.PlaybackState.REWOUND, service.playbackState);
        assertFalse(log(), log().contains("End of successful simulation"));
    }

    /**
     * Job: a transistor amplifier's operating point. An NPN common-emitter stage (12 V, base
     * divider 100k/22k, collector 4.7k, emitter 1k) sits in its active region.
     */
    @Test
    public void commonEmitterOperatingPoint() throws Exception {
        CircuitState circuit = play(circuit(
                part("dcVoltageSource", "V1", "voltage", "12"),
                part("resistor", "R1", "resistance", "100k"),
                part("resistor", "R2", "resistance", "22k"),
                part("resistor", "RC", "resistance", "4.7k"),
                part("resistor", "RE", "resistance", "1k"),
                part("npn", "Q1"),
                part("ground", "GND1"),
                net("V1.1", "R1.1", "RC.1"), net("R1.2", "R2.1", "Q1.2"), net("RC.2", "Q1.1"),
                net("Q1.3", "RE.1"), net("R2.2", "RE.2", "V1.2", "GND1.1")), null, 1e-3);
        assertTrue(log(), log().contains("End of successful simulation"));
        double vb = circuit.findPart("Q1").getModel().getMeterAt(2).voltage;
        double vc = circuit.findPart("Q1").getModel().getMeterAt(1).voltage;
        double ve = circuit.findPart("Q1").getModel().getMeterAt(3).voltage;
        String at = "Vb = " + vb + ", Vc = " + vc + ", Ve = " + ve;
        // the divider's 2.16 V less the base current's drop across its 18k; one junction below
        assertTrue(at, vb > 1.7 && vb < 2.2 && vb - ve > 0.6 && vb - ve < 0.85);
        // active region: the collector between the base and the supply
        assertTrue(at, vc > vb && vc < 11.5);
        // Ebers-Moll with the default BF = 100 and no Early effect (VAF infinite): Ic = Ie BF/(BF+1)
        // with Ie = Ve/Re; 0.1% leaves room for the gmin shunts and the Newton tolerance, while a
        // wrong gain (BF/(BF+1) off by 1%) or no transfer at all fails
        double ic = (12 - vc) / 4.7e3, ie = ve / 1e3;
        assertEquals(at, ie * 100 / 101, ic, ie * 1e-3);
        // the base current Ie - Ic is what the divider does not carry to ground
        assertEquals(at, (12 - vb) / 100e3 - vb / 22e3, ie - ic, (ie - ic) * 0.01);
    }

    /**
     * Job: logic gates and a flip-flop; digital relaxation settles a NAND latch from its random
     * power-up state: set low makes Q high and not-Q low.
     */
    @Test
    public void nandLatchSettles() throws Exception {
        CircuitState circuit = play(circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("netName", "N1", "netName", "VCC"),
                part("nand", "U1"),
                part("nand", "U2"),
                part("ground", "GND1"),
                net("V1.1", "N1.1", "U2.2"), net("U1.1", "U2.3"), net("U2.1", "U1.3"),
                net("U1.2", "V1.2", "GND1.1")), null, 1e-6);
        assertTrue(log(), log().contains("End of successful simulation"));
        assertEquals(5.0, circuit.findPart("U1").getModel().getMeterAt(1).voltage, 1e-6);
        assertEquals(0.0, circuit.findPart("U2").getModel().getMeterAt(1).voltage, 1e-6);
    }

    /**
     * Job: AND and NAND gates read from a file without an input count have two inputs: one input
     * high and the other low give 0 V and 5 V.
     */
    @Test
    public void andAndNandGatesHaveTwoInputs() throws Exception {
        CircuitState circuit = play(circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("netName", "N1", "netName", "VCC"),
                part("and", "U1"),
                part("nand", "U2"),
                part("ground", "GND1"),
                net("V1.1", "N1.1", "U1.2", "U2.2"), net("U1.3", "U2.3", "V1.2", "GND1.1")), null, 1e-6);
        assertTrue(log(), log().contains("End of successful simulation"));
        assertEquals(0.0, circuit.findPart("U1").getModel().getMeterAt(1).voltage, 1e-6);
        assertEquals(5.0, circuit.findPart("U2").getModel().getMeterAt(1).voltage, 1e-6);
    }

    /**
     * Job: a flip-flop circuit. A D flip-flop with not-Q fed back to D toggles at each rising edge
     * of a 1 kHz clock; the meters in the same circuit show the current and the voltage.
     */
    @Test
    public void flipFlopTogglesAndMetersRead() throws Exception {
        sim.state.CircuitState.TranCommand tran = new sim.state.CircuitState.TranCommand();
        tran.stop = new NumberLiteral("5m", 5e-3);
        CircuitState circuit = play(circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("netName", "N1", "netName", "VCC"),
                part("voltageSource", "V2", "timeDependence", "PULSE", "initialValue", "0", "pulsedValue", "5",
                        "delay", "0.25m", "onTime", "0.5m", "period", "1m"),
                part("dFlipFlop", "U1"),
                part("resistor", "R1", "resistance", "1k"),
                part("ammeter", "A1"),
                part("voltmeter", "VM1"),
                part("ground", "GND1"),
                net("V1.1", "N1.1", "U1.3", "U1.5", "R1.1", "VM1.1"), net("U1.1", "U1.6"), net("V2.1", "U1.2"),
                net("R1.2", "A1.1"), net("A1.2", "VM1.2", "V1.2", "V2.2", "GND1.1")), tran, 1e-5);
        RingBuffer notQ = service.currentRun.getHistoryFor(circuit.findPart("U1").getModel().getMeterAt(6).voltmeter);
        int toggles = 0;
        for (int i = 1; i < notQ.size(); i++) if (Math.abs(notQ.get(i) - notQ.get(i - 1)) > 2.5) toggles++;
        // rising edges at 0.25, 1.25, ... 4.25 ms
        assertEquals(5, toggles);
        app.circuit.parts.MeterSymbol ammeter = (app.circuit.parts.MeterSymbol) circuit.findPart("A1");
        app.circuit.parts.MeterSymbol voltmeter = (app.circuit.parts.MeterSymbol) circuit.findPart("VM1");
        ammeter.needsRedraw();
        voltmeter.needsRedraw();
        assertEquals(5e-3, ammeter.reading, 1e-9);
        assertEquals(5.0, voltmeter.reading, 1e-9);
    }

    /**
     * The settings screen's built-in engine settings reach the engine: "convergence_attempts" and
     * "convergence_precision" end the Newton iteration of two diodes in series, "cgmin" puts a
     * capacitance across each PN junction, "maximum_iteration_rate" holds the transient to that
     * many steps a second.
     */
    @Test
    public void engineSettingsAreRead() throws Exception {
        android.content.SharedPreferences settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(service);
        String twoDiodes = circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("resistor", "R1", "resistance", "1k"),
                part("diode", "D1"),
                part("diode", "D2"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "D1.1"), net("D1.2", "D2.1"), net("D2.2", "V1.2", "GND1.1"));
        // converged: two junction drops, one each
        assertEquals(2 * play(twoDiodes, null, 1e-3).findPart("D2").getModel().getMeterAt(1).voltage,
                service.circuit.findPart("D1").getModel().getMeterAt(1).voltage, 1e-3);
        // one attempt, or a change of 100% taken as converged: the first junction still near open
        settings.edit().putString("convergence_attempts", "1").commit();
        assertTrue(play(twoDiodes, null, 1e-3).findPart("D1").getModel().getMeterAt(1).voltage > 4);
        settings.edit().putString("convergence_attempts", "100").putString("convergence_precision", "100").commit();
        assertTrue(play(twoDiodes, null, 1e-3).findPart("D1").getModel().getMeterAt(1).voltage > 4);

        // 1k into an unbiased diode with 1 uF across it: half power at 1 / (2 pi RC)
        settings.edit().putString("cgmin", "1u").commit();
        double f = 1 / (2 * Math.PI * 1e3 * 1e-6);
        acAt(f);
        CircuitSolver solver = run(circuit(
                part("voltageSource", "V1", "dcValue", "0", "acMagnitude", "1"),
                part("resistor", "R1", "resistance", "1k"),
                part("diode", "D1"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "D1.1"), net("D1.2", "V1.2", "GND1.1")),
                CircuitSolver.AnalysisType.AC, 1e-6);
        assertEquals(Math.sqrt(0.5), solver.target.findPart("D1").getModel().getMeterAt(1).phasor.abs(), 1e-3);

        // 50 steps at 100 a second take half a second at least
        settings.edit().putString("maximum_iteration_rate", "100").commit();
        sim.state.CircuitState.TranCommand tran = new sim.state.CircuitState.TranCommand();
        tran.stop = new NumberLiteral("50m", 50e-3);
        long begun = System.nanoTime();
        play(circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("resistor", "R1", "resistance", "1k"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "V1.2", "GND1.1")), tran, 1e-3);
        assertEquals(51, service.currentRun.getActiveHistory().size());
        assertTrue(System.nanoTime() - begun >= 500000000L);
    }
}
