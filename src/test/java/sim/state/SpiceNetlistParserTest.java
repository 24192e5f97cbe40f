/*
 * Tests that netlist text turns into a CircuitState. It covers a subcircuit with its pins and
 * parts joined by node, a .model's parameters, SIN and PWL source waveforms, .param and .tran
 * directives read from schematic text labels, and .meas records. It also checks that a malformed
 * line is reported with its file and line while the lines around it are still read. Each test
 * first creates SimulatorService under Robolectric. Text goes in through the parse helper or
 * SimulatorService.parseFile, and the trait helper reads part properties back as text for string
 * comparison.
 */
package sim.state;

import android.os.Looper;

import app.automaton.SubcircuitModel;
import app.expr.ExpressionParser;
import app.expr.NumberLiteral;

import com.taldavan.circuitsafari.SimulatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpiceNetlistParserTest {
    /**
     * The text is encoded as UTF-8 and the same charset name is passed to the parser, so the two
     * always agree; the dialect is fixed to NGSPICE for every test that uses this helper.
     */
    static CircuitState parse(String fileName, String text) {
        return new SpiceNetlistParser(ExpressionParser.Dialect.NGSPICE).parse(fileName,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8");
    }

    /**
     * Finds the part by its label and reads the property through the part itself, giving its text
     * form, e.g. "2K" for R2's 2k below.
     */
    static String trait(app.circuit.editor.CircuitState circuit, String label, String key) {
        circuit.element.Part part = circuit.findPart(label).getNode();
        return part.findProperty(key).readText(part);
    }

    @Test
    public void subcircuitAndModel() {
        // As the main screen opens a netlist file.
        Robolectric.buildService(SimulatorService.class).create().get();
        // The first line is the deck's title and the "+" line continues R2's line, so R2 still
        // gets its 2k value.
        String text = "divider library\n"
                + "* a comment\n"
                + ".subckt div in out gnd\n"
                + "R1 in out 1k ; upper\n"
                + "R2 out gnd\n"
                + "+ 2k\n"
                + ".ends div\n"
                + ".model D1N4148 D(IS=2.52n N=1.752)\n";
        CircuitState deck = SimulatorService.parseFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                "text/plain", "lib.cir", 0L, false);
        // The subcircuit is looked up by its upper-cased name "DIV" and keeps its source text,
        // starting at the .subckt line, in the model's comment.
        assertTrue(deck.instances.get("DIV").getModel2().comment.contains(".subckt div in out gnd\nR1 in out 1k"));
        assertEquals("divider library", deck.title);
        assertTrue(deck.errors.toString(), deck.errors.isEmpty());
        SubcircuitModel model = deck.instances.get("DIV").getModel2();
        assertEquals(Arrays.asList("in", "out", "gnd"), Arrays.asList(model.pinNames));
        assertEquals(3, model.nodeIds.length);
        // The element lines become parts of the subcircuit's circuit, joined by node.
        app.circuit.editor.CircuitState circuit = deck.instances.get("DIV").getLabelStyle();
        assertEquals("2K", trait(circuit, "R2", "Resistance"));
        Set<String> outNet = null;
        // Turns each net of layer 0 into "designator.pin" strings and keeps the net that holds pin
        // 2 of R1.
        for (Set<app.circuit.editor.Pin> net : circuit.getConnectionLayer(0)) {
            Set<String> pins = new TreeSet<>();
            for (app.circuit.editor.Pin pin : net) pins.add(pin.getReferenceDesignator() + "." + pin.pinNumber);
            if (pins.contains("R1.2")) outNet = pins;
        }
        // R1's second node and R2's first are both "out", so their pins share a net; P2.1 is on it
        // too, though no element line names P2.
        assertEquals(new TreeSet<>(Arrays.asList("P2.1", "R1.2", "R2.1")), outNet);
        // The n suffix scales by 1e-9, so IS=2.52n gives 2.52e-9; a tolerance of 1e-21 leaves room
        // only for rounding.
        assertEquals(2.52e-9, deck.dcSweeps.get("D1N4148").get("IS").numericValue, 1e-21);
        assertEquals(1.752, deck.dcSweeps.get("D1N4148").get("N").numericValue, 1e-12);
    }

    @Test
    public void sinAndPwlSourcesTakeTheirWaveforms() {
        Robolectric.buildService(SimulatorService.class).create().get();
        // In SIN(0 2 1k 0 0 90) the third value is the frequency, read back upper-cased as "1K";
        // PWL is followed by AC 1 after its closing parenthesis.
        CircuitState deck = parse("sources.cir", "sources\nV1 a 0 DC 1 SIN(0 2 1k 0 0 90)\nI1 b 0 PWL(0 0 1m {2*1m}) AC 1\n");
        app.circuit.editor.CircuitState circuit = deck.instances.get("TOP_LEVEL").getLabelStyle();
        assertEquals("SIN", trait(circuit, "V1", "TimeDependence"));
        assertEquals("1K", trait(circuit, "V1", "Frequency"));
        // A value past the named ones (the phase) is skipped, not taken as the DC value.
        assertEquals("1", trait(circuit, "V1", "DcValue"));
        assertEquals("PWL", trait(circuit, "I1", "TimeDependence"));
        // The PWL list is kept as written, with the braced expression left unevaluated, and the AC
        // 1 after it still sets the AC magnitude.
        assertEquals("0 0 1m {2*1m}", trait(circuit, "I1", "Data"));
        assertEquals("1", trait(circuit, "I1", "AcMagnitude"));
    }

    /**
     * Builds a schematic text element flagged as a SPICE directive, so that its text is read as a
     * netlist line.
     */
    static app.circuit.parts.CircuitElement textLabel(String label, String text) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("referenceDesignator", label);
        attributes.put("isSpiceDirective", "true");
        attributes.put("spiceGui", "off");
        attributes.put("text", text);
        return app.circuit.parts.CircuitElement.createWithAttributes("text", attributes);
    }

    @Test
    public void paramAndTranDirectives() {
        // Directives written in the text labels of a schematic, read as the editor reads them
        // before a run.
        Robolectric.buildService(SimulatorService.class).create().get();
        app.circuit.editor.CircuitState circuit = new app.circuit.editor.CircuitState();
        circuit.addEmptyLayer();
        circuit.getPartMap(0).put("T1", textLabel("T1", ".param rload = {2*1k}"));
        circuit.getPartMap(0).put("T2", textLabel("T2", ".tran 1u 10m uic"));
        // Both calls run before any check; parse errors are then read from circuit.netlist.
        circuit.buildNetlist();
        circuit.updateNetlist();
        assertTrue(circuit.netlist.errors.toString(), circuit.netlist.errors.isEmpty());
        // The braced expression is evaluated, 2*1k = 2000, and the parameter is looked up by its
        // upper-cased name.
        assertEquals(2000.0, circuit.getParameter("RLOAD").numericValue, 1e-9);
        // The 1u step becomes a numeric default step of 1e-6, while the stop time keeps its text
        // "10m".
        assertEquals(1e-6, circuit.analysisOptions.defaultStep.value, 1e-18);
        assertEquals("10m", circuit.netlist.tranCommand.stop.text);
        assertTrue(circuit.netlist.tranCommand.useInitialConditions);
    }

    @Test
    public void measureDirective() {
        // A text label holding a .meas directive names its result after the measurement.
        Robolectric.buildService(SimulatorService.class).create().get();
        app.circuit.parts.CircuitElement label = textLabel("T1", ".meas tran vmax max v(out) from=1m to=2m");
        app.automaton.MeasureDirective measure = (app.automaton.MeasureDirective) label.getModel();
        // loadParameters is called before the label is read; the measurement name comes back
        // upper-cased as "VMAX".
        measure.loadParameters();
        assertEquals("VMAX", measure.getLabel3());

        // The deck starts directly with a directive, and both records are expected, so a leading
        // .meas line is not taken as the title.
        CircuitState deck = parse("foo", ".meas tran vmax max v(out) from=1m to=2m\n"
                + ".measure tran rise_time trig v(out) val=0.5 rise=1 targ v(out) = 4.5 td = 1u rise = last\n");
        assertTrue(deck.errors.toString(), deck.errors.isEmpty());
        assertEquals(2, deck.tranRecords.size());
        CircuitState.ElementRecord max = deck.tranRecords.get(0);
        // Unlike getLabel3 above, the record keeps the name's case as written.
        assertEquals("vmax", max.name);
        assertEquals(CircuitState.MeasureFunction.MAX, max.function);
        // from= and to= land in the trigger and target values as 1e-3 and 2e-3.
        assertEquals(1e-3, ((NumberLiteral) max.trigger.value).value, 1e-15);
        assertEquals(2e-3, ((NumberLiteral) max.target.value).value, 1e-15);
        CircuitState.ElementRecord rise = deck.tranRecords.get(1);
        // A trig/targ pair gives ABSCISSA_DISTANCE; rise=1 gives RISE and rise = last gives
        // RISE_LAST, with spaces around "=" accepted.
        assertEquals(CircuitState.MeasureFunction.ABSCISSA_DISTANCE, rise.function);
        assertEquals(CircuitState.EdgeType.RISE, rise.trigger.edge);
        assertEquals(CircuitState.EdgeType.RISE_LAST, rise.target.edge);
        // "= 4.5" after the target's signal becomes its right-hand side, and "td = 1u" becomes a
        // delay of 1e-6.
        assertEquals(4.5, ((NumberLiteral) rise.target.rhs).value, 1e-12);
        assertEquals(1e-6, ((NumberLiteral) rise.target.delay).value, 1e-18);
    }

    @Test
    public void malformedLineNamesFileAndLine() {
        // The service is kept here because its logger is read below.
        SimulatorService service = Robolectric.buildService(SimulatorService.class).create().get();
        String text = "title\nR1 a b 1k\nC1 a\n.tran 1u 1m\n";
        CircuitState deck = SimulatorService.parseFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                "text/plain", "bad.cir", 0L, false);
        // Runs the main looper's pending tasks before the logger's lines are read.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = null;
        for (String line : service.logger.lines) {
            if (line.contains("C1 a")) shown = line;
        }
        assertNotNull(service.logger.lines.toString(), shown);
        assertTrue(shown, shown.startsWith("bad.cir line 3"));
        // The lines around it are read all the same.
        assertNotNull(deck.tranCommand);
        assertNotNull(deck.instances.get("TOP_LEVEL").getLabelStyle().findPart("R1"));
    }
}
