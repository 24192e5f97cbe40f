package com.taldavan.circuitsafari;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import app.circuit.parts.ElementInterface;
import app.circuit.parts.TextLabel;
import circuit.element.SpiceSimulation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.taldavan.circuitsafari.RunJobTest.runUntil;
import static com.taldavan.circuitsafari.RunJobTest.tapButton;
import static com.taldavan.circuitsafari.UserActions.settle;
import static com.taldavan.circuitsafari.UserActions.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The netlist jobs from the start: a SPICE netlist handed to the main screen becomes the circuit
 * being edited, its directives text labels, and it runs with the built-in engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class NetlistJobTest {
    /** Starts the main screen with the netlist as the intent's file; waits until it is the circuit being edited. */
    static FullscreenActivity open(String fileName, String text) throws Exception {
        return open(fileName, text.getBytes(StandardCharsets.UTF_8));
    }

    static FullscreenActivity open(String fileName, byte[] content) throws Exception {
        File file = new File(Files.createTempDirectory("netlist").toFile(), fileName);
        Files.write(file.toPath(), content);
        AndroidRuntime.provideServices();
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        settle();
        waitUntil(() -> fileName.equals(activity.simulatorService.loadFileName));
        return activity;
    }

    /** Presses play and waits until the log holds the text. */
    static String play(FullscreenActivity activity, String expected) {
        SimulatorService service = activity.simulatorService;
        tapButton(activity.playButton);
        runUntil(service, () -> String.join("\n", service.logger.lines).contains(expected));
        return String.join("\n", service.logger.lines);
    }

    /** The value the log gives for a .meas result, the last time it was reported. */
    static double measured(String log, String name) {
        return Double.parseDouble(log.substring(log.lastIndexOf(name + ": ") + name.length() + 2).split("\n")[0]);
    }

    /** The text label whose directive starts so. */
    static TextLabel label(FullscreenActivity activity, String directive) {
        for (ElementInterface part : activity.editor.getPagePartValues()) {
            if (part instanceof TextLabel && ((TextLabel) part).getTextProperties().directiveText().startsWith(directive)) {
                return (TextLabel) part;
            }
        }
        throw new AssertionError(directive);
    }

    @Test
    public void subcircuitAndModelOfTheNetlistRun() throws Exception {
        FullscreenActivity activity = open("clamp.cir", "divider and diode\n"
                + ".subckt div in out gnd\n"
                + "R1 in out 1k\n"
                + "R2 out gnd 1k\n"
                + ".ends div\n"
                + ".subckt third in out gnd\n"
                + "R1 in out 2k\n"
                + "R2 out gnd 1k\n"
                + ".ends third\n"
                + ".model DX D(IS=1e-9 N=3)\n"
                + ".options implementation=taldavan\n"
                + ".options temp=27\n"
                + "V1 a 0 10\n"
                + "X1 a b 0 div\n"
                + "D1 b 0 DX\n");
        // The .model label shown as a form: its parameters take their units from the definitions.
        TextLabel model = label(activity, ".model");
        activity.showParameterEditor(Collections.singletonList(model), model, SpiceSimulation.spiceGuiProperty,
                new TextView(activity), null, false);
        UserActions.answer("on");
        assertEquals("A", model.getTextProperties().getParameterMap().get("IS").unit);
        // X1 pointed at the other subcircuit of the file while nothing runs: pressing play binds it.
        ElementInterface x1 = activity.editor.findPart("X1");
        activity.showParameterEditor(Collections.singletonList(x1), x1, circuit.element.SubcircuitElement.modelNameProperty,
                new TextView(activity), null, false);
        UserActions.answer("third");
        String log = play(activity, "End of successful simulation");
        // 10/3 V behind 667 ohm into the diode of the .model at the 27 degrees C of .options (the
        // default too): 1.16358 V as ngspice gives (1.229 V with the subcircuit bound at load,
        // 0.691 V with the default model, 0 V without the subcircuit's resistors, 1.165 V with
        // the diode at 0 degrees C).
        assertTrue(log, log.contains("V(_B) = 1.1635"));
        // The temperature edited in its label: 1.15595 V at 100 degrees C, as ngspice gives.
        TextLabel options = label(activity, ".options temp");
        activity.showParameterEditor(Collections.singletonList(options), options, SpiceSimulation.textProperty,
                new TextView(activity), null, false);
        UserActions.answer(".options temp=100");
        play(activity, "V(_B) = 1.1559");
    }

    @Test
    public void paramFuncTranAndMeasDirectivesInTextLabelsChangeTheRun() throws Exception {
        FullscreenActivity activity = open("divider.cir", "divider\n"
                + "V1 in 0 {vin}\n"
                + "R1 in out {twice(r)}\n"
                + "R2 out 0 1k\n"
                + ".param r=1.5k vin=4\n"
                + ".func twice(x) {2*x}\n"
                + ".tran 10u 1m\n"
                + ".meas tran vout find v(out) at=0.5m\n"
                + ".options implementation=taldavan\n");
        // A .meas tran result is reported only when the run is a transient.
        String log = play(activity, "vout: ");
        assertEquals(1.0, measured(log, "vout"), 1e-6);

        // The .param label edited with the value dialog: the next run takes the new values, the
        // source's too.
        TextLabel param = label(activity, ".param");
        activity.showParameterEditor(Collections.singletonList(param), param, SpiceSimulation.textProperty,
                new TextView(activity), null, false);
        UserActions.answer(".param r=0.5k vin=8");
        SimulatorService service = activity.simulatorService;
        service.logger.lines.clear();
        log = play(activity, "vout: ");
        assertEquals(4.0, measured(log, "vout"), 1e-6);
    }

    /** A node's voltage, the last time the operating point in the log gave it. */
    static double voltage(String log, String node) {
        String key = "V(_" + node + ") = ";
        return Double.parseDouble(log.substring(log.lastIndexOf(key) + key.length()).split("\n")[0]);
    }

    @Test
    public void transistorOfASubcircuitAmplifies() throws Exception {
        FullscreenActivity activity = open("stage.cir", "common emitter stage\n"
                + ".subckt stage vcc b c e\n"
                + "R1 vcc b 100k\n"
                + "R2 b 0 22k\n"
                + "RC vcc c 4.7k\n"
                + "RE e 0 1k\n"
                + "Q1 c b e QN\n"
                + ".ends stage\n"
                + ".model QN NPN(BF=100)\n"
                + ".options implementation=taldavan\n"
                + "V1 s 0 12\n"
                + "X1 s base col emit stage\n");
        String log = play(activity, "End of successful simulation");
        double vb = voltage(log, "BASE"), vc = voltage(log, "COL"), ve = voltage(log, "EMIT");
        // The copy of the transistor that the subcircuit runs has its own controlled sources and
        // shunts: Ic = Ie BF/(BF+1) as on the top level, and the divider feeds the base current.
        double ic = (12 - vc) / 4.7e3, ie = ve / 1e3;
        assertEquals(log, ie * 100 / 101, ic, ie * 1e-3);
        assertEquals(log, (12 - vb) / 100e3 - vb / 22e3, ie - ic, (ie - ic) * 0.01);
    }

    @Test
    public void pulseSourceOfTheNetlistRunsInTransient() throws Exception {
        FullscreenActivity activity = open("pulse.cir", "pulse\n"
                + "V1 in 0 PULSE(0 5 1m 0 0 0.5m 1m)\n"
                + "R1 in 0 1k\n"
                + ".tran 10u 2m\n"
                + ".meas tran before find v(in) at=0.8m\n"
                + ".meas tran high find v(in) at=1.2m\n"
                + ".meas tran low find v(in) at=1.7m\n"
                + ".meas tran mean avg v(in) from=1m to=2m\n"
                + ".meas tran tail avg v(in) from=1m\n"
                + ".options implementation=taldavan\n");
        String log = play(activity, "mean: ");
        // 0 V until the delay, 5 V for the pulse width, 0 V for the rest of the period.
        assertEquals(0.0, measured(log, "before"), 1e-6);
        assertEquals(5.0, measured(log, "high"), 1e-6);
        assertEquals(0.0, measured(log, "low"), 1e-6);
        // Over the period that ends on the stop time: half of it high.
        assertEquals(2.5, measured(log, "mean"), 0.1);
        // Without an end, from the start to the stop time: the same period.
        assertEquals(2.5, measured(log, "tail"), 0.1);
    }

    @Test
    public void littleEndianUtf16NetlistWithoutByteOrderMarkRuns() throws Exception {
        // UTF-16LE with no byte order mark, as some Windows tools write netlists.
        FullscreenActivity activity = open("divider.net", ("divider\n"
                + "V1 in 0 6\n"
                + "R1 in out 2k\n"
                + "R2 out 0 1k\n"
                + ".options implementation=taldavan\n").getBytes(StandardCharsets.UTF_16LE));
        String log = play(activity, "End of successful simulation");
        assertTrue(log, log.contains("V(_OUT) = 2.00000"));
    }

    @Test
    public void malformedLineIsReportedWithFileAndLine() throws Exception {
        FullscreenActivity activity = open("bad.cir", "title\n"
                + "V1 a 0 5\n"
                + "C1 a\n"
                + "R1 a 0 1k\n"
                + ".options implementation=taldavan\n"
                + ".param =3\n");
        String log = play(activity, "End of successful simulation");
        assertTrue(log, log.contains("bad.cir line 3: C1 a - 2 nodes expected"));
        // A malformed directive too, once: its text label is not read again when the circuit opens or runs.
        assertTrue(log, log.contains("bad.cir line 6: parameter name expected at ="));
        assertEquals(log, log.indexOf("parameter name"), log.lastIndexOf("parameter name"));
        // The other lines are read and run all the same.
        assertTrue(log, log.contains("V(_A) = 5.00000"));
    }
}
