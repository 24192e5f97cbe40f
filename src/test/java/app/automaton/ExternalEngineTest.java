package app.automaton;

import app.circuit.editor.CircuitState;
import app.circuit.view.RingBuffer;
import app.expr.NumberLiteral;
import app.matrix.Complex;

import com.taldavan.circuitsafari.ShadowXml;
import com.taldavan.circuitsafari.SimulatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static app.automaton.CircuitSolverTest.circuit;
import static app.automaton.CircuitSolverTest.net;
import static app.automaton.CircuitSolverTest.part;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 6: the external engines (ngspice, spice3f5 and XSPICE through libngspice-33 and
 * libspice3f5, stubs/native, running Debian's ngspice) played through the service's loop as the
 * built-in engine is in CircuitSolverTest; their results agree with the built-in engine's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class ExternalEngineTest {
    SimulatorService service;

    /** Plays the circuit on a service of its own (a run of its own, from the start). */
    CircuitState play(String xml, sim.state.CircuitState.TranCommand tran, String engine,
            sim.state.CircuitState.AcCommand ac) throws Exception {
        // the loop of the service before would play its circuit again, on the same engine process
        if (service != null) service.loopHandler.removeCallbacksAndMessages(null);
        service = Robolectric.buildService(SimulatorService.class).create().get();
        return CircuitSolverTest.play(service, xml, tran, 1e-6, engine, ac);
    }

    String log() {
        return String.join("\n", service.logger.lines);
    }

    static final String RC = circuit(
            part("dcVoltageSource", "V1", "voltage", "5"),
            part("resistor", "R1", "resistance", "1k"),
            part("capacitor", "C1", "capacitance", "1u"),
            part("ground", "GND1"),
            net("V1.1", "R1.1"), net("R1.2", "C1.1"), net("C1.2", "V1.2", "GND1.1"));

    /** The capacitor's trace of the RC step played with engine, at every 100th step. */
    double[] rcTrace(String engine) throws Exception {
        sim.state.CircuitState.TranCommand tran = new sim.state.CircuitState.TranCommand();
        tran.stop = new NumberLiteral("1m", 1e-3);
        CircuitState circuit = play(RC, tran, engine, null);
        assertTrue(log(), log().contains("End of successful simulation"));
        RingBuffer times = service.currentRun.getActiveHistory();
        RingBuffer trace = service.currentRun.getHistoryFor(circuit.findPart("C1").getModel().getMeterAt(1).voltmeter);
        assertEquals(engine, 1001, trace.size());
        // the last step ends on the stop time itself
        assertEquals(engine, 1e-3, times.get(1000), 0);
        double[] samples = new double[11];
        for (int i = 0; i <= 10; i++) samples[i] = trace.get(i * 100);
        return samples;
    }

    /** Job: an RC transient with NGSPICE and with SPICE3F5 agrees with the built-in engine's. */
    @Test
    public void rcTransientAgreesWithBuiltIn() throws Exception {
        double[] builtIn = rcTrace("TALDAVAN");
        for (String engine : new String[]{"NGSPICE", "SPICE3F5"}) {
            double[] trace = rcTrace(engine);
            for (int i = 0; i <= 10; i++) assertEquals(engine + " at step " + i * 100, builtIn[i], trace[i], 0.01);
        }
    }

    /**
     * Job: a function-generator sine across a resistor, fed to NGSPICE a sample a step, follows
     * the built-in engine's trace sample by sample (its stream neither restarts nor lags).
     */
    @Test
    public void generatorSineAgreesWithBuiltIn() throws Exception {
        sim.state.CircuitState.TranCommand tran = new sim.state.CircuitState.TranCommand();
        tran.stop = new NumberLiteral("250u", 250e-6);
        double[][] traces = new double[2][];
        String[] engines = {"TALDAVAN", "NGSPICE"};
        for (int k = 0; k < 2; k++) {
            CircuitState circuit = play(circuit(
                    part("voltageSource", "V1", "mode", "function_generator", "waveform", "sine",
                            "frequency", "1k", "amplitude", "1", "dcOffset", "0"),
                    part("resistor", "R1", "resistance", "1k"),
                    part("ground", "GND1"),
                    net("V1.1", "R1.1"), net("R1.2", "V1.2", "GND1.1")), tran, engines[k], null);
            assertTrue(log(), log().contains("End of successful simulation"));
            RingBuffer trace = service.currentRun.getHistoryFor(circuit.findPart("R1").getModel().getMeterAt(1).voltmeter);
            assertEquals(engines[k], 251, trace.size());
            traces[k] = new double[11];
            for (int i = 0; i <= 10; i++) traces[k][i] = trace.get(i * 25);
        }
        for (int i = 0; i <= 10; i++) assertEquals("step " + i * 25, traces[0][i], traces[1][i], 0.001);
    }

    /**
     * Job: an RLC AC sweep with NGSPICE and with SPICE3F5: at resonance the values the built-in
     * engine gives (CircuitSolverTest). A sweep the engine refuses ends with its error shown.
     */
    @Test
    public void rlcAcSweepAgreesWithBuiltIn() throws Exception {
        double f0 = 1 / (2 * Math.PI * Math.sqrt(1e-3 * 1e-6));
        sim.state.CircuitState.AcCommand ac = new sim.state.CircuitState.AcCommand();
        ac.logKind = sim.state.CircuitState.SweepScale.LINEAR;
        ac.points = new NumberLiteral("1", 1);
        ac.start = new NumberLiteral("", f0);
        ac.stop = new NumberLiteral("", f0);
        for (String engine : new String[]{"NGSPICE", "SPICE3F5"}) {
            CircuitState circuit = play(circuit(
                    part("voltageSource", "V1", "dcValue", "0", "acMagnitude", "1"),
                    part("resistor", "R1", "resistance", "10"),
                    part("inductor", "L1", "inductance", "1m"),
                    part("capacitor", "C1", "capacitance", "1u"),
                    part("ground", "GND1"),
                    net("V1.1", "R1.1"), net("R1.2", "L1.1"), net("L1.2", "C1.1"), net("C1.2", "V1.2", "GND1.1")),
                    null, engine, ac);
            assertTrue(log(), log().contains("End of successful simulation"));
            Complex lc = circuit.findPart("L1").getModel().getMeterAt(1).phasor;
            Complex c = circuit.findPart("C1").getModel().getMeterAt(1).phasor;
            assertEquals(engine, 1.0, circuit.findPart("V1").getModel().getMeterAt(1).phasor.abs(), 1e-6);
            assertEquals(engine, 0.0, lc.abs(), 1e-3);
            assertEquals(engine, Math.sqrt(1e-3 / 1e-6) / 10, c.abs(), 1e-3);
            assertEquals(engine, -90.0, Math.toDegrees(c.arg()), 0.1);
        }
        ac.logKind = sim.state.CircuitState.SweepScale.DECADE;
        ac.start = new NumberLiteral("0", 0);
        play(circuit(
                part("voltageSource", "V1", "dcValue", "0", "acMagnitude", "1"),
                part("resistor", "R1", "resistance", "10"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "V1.2", "GND1.1")), null, "NGSPICE", ac);
        assertTrue(log(), log().contains("AC startfreq <= 0"));
        assertFalse(log(), log().contains("End of successful simulation"));
    }

    /**
     * Job: gates on NGSPICE (the default engine), where they are not devices of the engine: from
     * its node voltages they take their outputs, run after run. A = 0 V: the inverter gives 5 V,
     * the next inverter 0 V, a NAND of the two 5 V, an AND of the first and the NAND 5 V.
     */
    @Test
    public void gatesComputeOnNgspice() throws Exception {
        for (int run = 0; run < 3; run++) {
            CircuitState circuit = play(circuit(
                    part("dcVoltageSource", "V1", "voltage", "5"),
                    part("dcVoltageSource", "V2", "voltage", "0"),
                    part("netName", "N1", "netName", "VCC"),
                    part("nand", "U1", "numberOfInputs", "1"),
                    part("nand", "U2", "numberOfInputs", "1"),
                    part("nand", "U3", "numberOfInputs", "2"),
                    part("gate", "U4", "numberOfInputs", "2", "isInverted", "false"),
                    part("resistor", "R1", "resistance", "10k"),
                    part("resistor", "R2", "resistance", "10k"),
                    part("ground", "GND1"),
                    net("V1.1", "N1.1"), net("V2.1", "U1.2"), net("U1.1", "U2.2", "U3.2", "U4.2"),
                    net("U2.1", "U3.3"), net("U3.1", "U4.3", "R1.1"), net("U4.1", "R2.1"),
                    net("R1.2", "R2.2", "V1.2", "V2.2", "GND1.1")), null, "NGSPICE", null);
            assertTrue(log(), log().contains("End of successful simulation"));
            double[] levels = {5, 0, 5, 5};
            for (int u = 1; u <= 4; u++)
                assertEquals("U" + u + " in run " + run + log(), levels[u - 1],
                        circuit.findPart("U" + u).getModel().getMeterAt(1).voltage, 1e-6);
        }
    }

    /** Job: a NAND gate as an XSPICE digital device, bridged to the analog nets around it. */
    @Test
    public void xspiceNandGate() throws Exception {
        for (String level : new String[]{"0", "5"}) {
            CircuitState circuit = play(circuit(
                    part("dcVoltageSource", "V1", "voltage", "5"),
                    part("dcVoltageSource", "V2", "voltage", level),
                    part("netName", "N1", "netName", "VCC"),
                    part("nand", "U1", "numberOfInputs", "2"),
                    part("resistor", "R1", "resistance", "1k"),
                    part("ground", "GND1"),
                    net("V1.1", "N1.1", "U1.2"), net("V2.1", "U1.3"), net("U1.1", "R1.1"),
                    net("R1.2", "V1.2", "V2.2", "GND1.1")), null, "XSPICE", null);
            assertTrue(log(), log().contains("End of successful simulation"));
            assertEquals("input " + level + log(), level.equals("5") ? 0.0 : 5.0,
                    circuit.findPart("R1").getModel().getMeterAt(1).voltage, 1e-6);
        }
    }
}
