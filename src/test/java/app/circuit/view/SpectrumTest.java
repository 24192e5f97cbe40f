/*
 * Checks that a spectrum computed from a simulated sine trace peaks at the sine's frequency with
 * about its RMS size. A 1 kHz, 1 V sine source drives a 1k resistor through a 10 ms transient. The
 * voltmeter history at the resistor is bound to the first scope channel, and computeSpectrum turns
 * it into a new run. That run holds bin frequencies as its active history and magnitudes as the
 * meter's secondary history.
 */
package app.circuit.view;

import app.automaton.CircuitSolverTest;
import app.circuit.editor.CircuitState;
import app.circuit.element.Voltmeter;
import app.expr.NumberLiteral;

import com.taldavan.circuitsafari.ShadowXml;
import com.taldavan.circuitsafari.SimulatorService;
import com.taldavan.circuitsafari.fft.DoubleFft;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.automaton.CircuitSolverTest.net;
import static app.automaton.CircuitSolverTest.part;

/**
 * Job 7 (FFT): the spectrum of a sine trace through SimulationRun.computeSpectrum, transformed by
 * libkiss_fft130 (stubs/native/kiss_fft130.c, Debian's FFTW): its peak is at the sine's frequency.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class SpectrumTest {
    SimulatorService service;

    @Before
    public void setUp() {
        // Robolectric builds and creates a fresh simulator service before each test, so no run
        // state carries over between tests.
        service = Robolectric.buildService(SimulatorService.class).create().get();
    }

    @Test
    public void sineTracePeaksAtItsFrequency() throws Exception {
        // This TranCommand is the one nested in sim.state.CircuitState, not in the
        // app.circuit.editor class imported above; its stop time bounds the simulated trace to 10
        // ms.
        sim.state.CircuitState.TranCommand tran = new sim.state.CircuitState.TranCommand();
        tran.stop = new NumberLiteral("10m", 10e-3);
        CircuitState circuit = CircuitSolverTest.play(service, "<circuit version=\"1.2\"><page>" + String.join("",
                part("voltageSource", "V1", "mode", "function_generator", "waveform", "sine",
                        "frequency", "1k", "amplitude", "1", "dcOffset", "0"),
                part("resistor", "R1", "resistance", "1k"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "V1.2", "GND1.1")) + "</page></circuit>", tran, 10e-6);
        SimulationRun run = service.currentRun;
        Voltmeter meter = circuit.findPart("R1").getModel().getMeterAt(1).voltmeter;
        RingBuffer trace = run.getHistoryFor(meter);
        // Without enough samples, the 256-point transform over 10 ms would rest on too few real
        // points to show a clear peak.
        assertTrue("samples: " + trace.size(), trace.size() > 500);

        // the played trace, bound to the first scope channel
        run.bindings[0] = new SimulationRun.NodeBinding(meter, "R1");

        // 256 points over 10 ms: bins 100 Hz apart, so 1 kHz is bin 10
        SimulationRun spectrum = run.computeSpectrum(new DoubleFft(256, DoubleFft.WindowType.HANN), 0.0, 10e-3);
        RingBuffer frequencies = spectrum.getActiveHistory();
        RingBuffer magnitudes = spectrum.getSecondaryNodeHistory(meter);
        // A 256-point real transform yields 256/2 + 1 = 129 bins, from 0 Hz up to the Nyquist bin.
        assertEquals(129, magnitudes.size());
        int peak = 0;
        for (int i = 1; i < magnitudes.size(); i++) {
            // The strict comparison keeps the lower bin on a tie.
            if (magnitudes.get(i) > magnitudes.get(peak)) peak = i;
        }
        assertEquals(1000.0, frequencies.get(peak), 1e-6);
        // scaled by computeSpectrum to about the sine's RMS value: 1 V / sqrt(2) * 128 / 129
        assertEquals(Math.sqrt(0.5) * 128 / 129, magnitudes.get(peak), 0.02);
    }
}
