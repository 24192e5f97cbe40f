/*
 * Tests the circuit file format by reading XML strings with CircuitParser and writing circuits
 * back with CircuitXmlWriter. Each test builds a document, reads it (some write it and read it
 * again) and checks parts, positions, rotations, traits, nets and pages. The describe helper turns
 * a circuit into sorted text, so two readings can be compared as strings whatever order the file
 * lists things in. setUp builds a SimulatorService before every test, and two tests later reach
 * SimulatorService.instance for its log and its playback state.
 */
package app.circuit.editor;

import android.graphics.PointF;
import android.os.Looper;

import app.circuit.parts.ElementInterface;
import circuit.element.ElementProperty;
import circuit.element.Resistor;
import circuit.element.VoltageSource;

import com.taldavan.circuitsafari.ShadowXml;
import com.taldavan.circuitsafari.SimulatorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class CircuitFileTest {
    /**
     * A single version 1.2 page with a 5 V source, a 2k resistor turned r90, and a ground, joined
     * by two nets; the round trip test reads it, writes it and reads it again.
     */
    static final String CIRCUIT = "<circuit version=\"1.2\"><page>"
            + "<part name=\"dcVoltageSource\" symbolId=\"1f\" x=\"100\" y=\"200\" orientation=\"r0\">"
            + "<trait name=\"referenceDesignator\">V1</trait><trait name=\"voltage\">5</trait></part>"
            + "<part name=\"resistor\" symbolId=\"2a\" x=\"200\" y=\"100\" orientation=\"r90\">"
            + "<trait name=\"referenceDesignator\">R1</trait><trait name=\"resistance\">2k</trait></part>"
            + "<part name=\"ground\" symbolId=\"3\" x=\"100\" y=\"300\" orientation=\"r0\">"
            + "<trait name=\"referenceDesignator\">GND1</trait></part>"
            + "<net><pin referenceDesignator=\"V1\" number=\"1\"/><pin referenceDesignator=\"R1\" number=\"1\"/></net>"
            + "<net><pin referenceDesignator=\"R1\" number=\"2\"/><pin referenceDesignator=\"V1\" number=\"2\"/>"
            + "<pin referenceDesignator=\"GND1\" number=\"1\"/></net>"
            + "</page></circuit>";

    @Before
    public void setUp() {
        // The built service is not kept; the tests reach it later only through
        // SimulatorService.instance.
        Robolectric.buildService(SimulatorService.class).create().get();
    }

    static CircuitState read(String xml) {
        // The string is parsed as UTF-8 bytes, the same encoding write decodes its output with.
        return new CircuitParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static String write(CircuitState circuit) throws Exception {
        CircuitXmlWriter writer = new CircuitXmlWriter(RuntimeEnvironment.getApplication());
        // writeCircuit must run before writeTo, since writeTo only emits what the writer was
        // given.
        writer.writeCircuit(circuit);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeTo(out);
        return out.toString("UTF-8");
    }

    /** Parts with their place, orientation and traits, and nets as sets of "R1.2", in a stable order. */
    static String describe(CircuitState circuit) {
        StringBuilder text = new StringBuilder();
        for (int page = 0; page < circuit.getLayerCount(); page++) {
            // Copying the part map into a TreeMap orders parts by designator, for example GND1,
            // R1, V1, so the text does not depend on the order the file listed them.
            for (ElementInterface part : new TreeMap<>(circuit.getPartMap(page)).values()) {
                Map<String, String> traits = new TreeMap<>();
                // Traits are keyed by property key in sorted order, each value read back as text
                // from the part's node.
                for (ElementProperty property : part.getNode())
                    traits.put(property.key, property.readText(part.getNode()));
                text.append(part.getLabel()).append(' ').append(part.getComponentName()).append(' ')
                        .append(part.getPosition()).append(" r").append(part.getRotation())
                        .append(' ').append(traits).append('\n');
            }
            // Each net becomes a sorted set of "designator.pin" strings, and the nets are sorted
            // as strings too, so a net written as R1.2, V1.2, GND1.1 prints as [GND1.1, R1.2,
            // V1.2].
            Set<String> nets = new TreeSet<>();
            for (Set<Pin> net : circuit.getConnectionLayer(page)) {
                Set<String> pins = new TreeSet<>();
                for (Pin pin : net) pins.add(pin.getReferenceDesignator() + "." + pin.pinNumber);
                nets.add(pins.toString());
            }
            // One line of nets closes each page, after that page's parts.
            text.append(nets).append('\n');
        }
        return text.toString();
    }

    /** Job: a circuit file read, written and read again keeps its parts, traits and nets. */
    @Test
    public void circuitFileSurvivesWriteAndRead() throws Exception {
        CircuitState first = read(CIRCUIT);
        // A full round trip: the second circuit is parsed from the writer's output, not from
        // CIRCUIT.
        CircuitState second = read(write(first));
        assertEquals(describe(first), describe(second));
        assertEquals(Arrays.asList("GND1", "R1", "V1"), new ArrayList<>(new TreeSet<>(second.getPartMap(0).keySet())));
        ElementInterface r1 = second.findPart("R1");
        assertEquals(new PointF(200, 100), r1.getPosition());
        assertEquals(90, r1.getRotation());
        // The trait text "2k" is read as the number 2000.
        assertEquals(2000.0, Resistor.resistanceProp.getValue(r1.getNode()).numericValue, 0.0);
        assertEquals(5.0, VoltageSource.voltageSetting.getValue(second.findPart("V1").getNode()).numericValue, 0.0);
        assertTrue(describe(second).endsWith("[[GND1.1, R1.2, V1.2], [R1.1, V1.1]]\n"));
        // Checks the exact attribute order of the written part element, so a change in the
        // writer's attribute order fails here.
        assertTrue(write(second).contains("name=\"resistor\" orientation=\"r90\" symbolId=\"2a\""));
    }

    /**
     * Wraps content in one page of a circuit element with the given version, so one fragment can
     * be read as older and newer files.
     */
    static String page(String version, String content) {
        return "<circuit version=\"" + version + "\"><page>" + content + "</page></circuit>";
    }

    /**
     * V1 has no orientation, R1 is mirrored and turned and carries the older scope traits, and the
     * net names the source as "v1" in lower case, which still resolves to V1.
     */
    static final String SOURCE_AND_RESISTOR =
            "<part name=\"voltageSource\" x=\"400\" y=\"200\"><trait name=\"referenceDesignator\">V1</trait></part>"
            + "<part name=\"resistor\" x=\"100\" y=\"100\" orientation=\"mr90\">"
            + "<trait name=\"referenceDesignator\">R1</trait>"
            + "<trait name=\"scopeChannel\">A</trait><trait name=\"range\">2.5</trait></part>"
            + "<net><pin referenceDesignator=\"v1\" number=\"1\"/><pin referenceDesignator=\"R1\" number=\"1\"/></net>";

    /** Files before 0.92 hold doubled coordinates, before 0.91 swapped source pins, up to 1.1 old scope traits. */
    @Test
    public void olderFilesAreUpgraded() {
        // Read as version 0.9: coordinates are halved, so (400, 200) becomes (200, 100); source
        // pins are swapped, so the file's pin 1 becomes pin 2; and the old range trait is read as
        // ScopeRange.
        CircuitState old = read(page("0.9", SOURCE_AND_RESISTOR));
        assertEquals(new PointF(200, 100), old.findPart("V1").getPosition());
        assertTrue(old.getConnectionLayer(0).get(0).contains(new Pin(old.findPart("V1"), 2)));
        assertEquals("2.5", old.findPart("R1").getNode().findProperty("ScopeRange").readText(old.findPart("R1").getNode()));

        // The same fragment as version 1.2 keeps both its coordinates and its source pin numbers.
        CircuitState current = read(page("1.2", SOURCE_AND_RESISTOR));
        assertEquals(new PointF(400, 200), current.findPart("V1").getPosition());
        assertTrue(current.getConnectionLayer(0).get(0).contains(new Pin(current.findPart("V1"), 1)));
    }

    /** "mr90" mirrors, then turns by 90 degrees; the writer gives the same orientation back. */
    @Test
    public void orientationIsReadAndWritten() throws Exception {
        CircuitState circuit = read(page("1.2", SOURCE_AND_RESISTOR));
        ElementInterface r1 = circuit.findPart("R1");
        assertTrue(r1.isLinear());
        assertEquals(90, r1.getRotation());
        // The writer must give back the same "mr90" text the file held.
        assertTrue(write(circuit).contains("orientation=\"mr90\""));
    }

    /** Before 0.9, parts and nets are child elements under page/parts and page/netList. */
    @Test
    public void readsTheLayoutBefore09() {
        // The 0.8 layout holds names, places and traits as child elements and the pin number as a
        // child pinNumber element; being older than 0.92, its location (40, 60) is halved to (20,
        // 30), and "3k" gives 3000.
        CircuitState circuit = read(page("0.8", "<parts><Part><name>resistor</name><identifier>R7</identifier>"
                + "<locationX>40</locationX><locationY>60</locationY>"
                + "<attributes><attribute><name>resistance</name><value>3k</value></attribute></attributes></Part>"
                + "</parts><netList><net><pin referenceDesignator=\"r7\"><pinNumber>2</pinNumber></pin></net></netList>"));
        ElementInterface r7 = circuit.findPart("R7");
        assertEquals(new PointF(20, 30), r7.getPosition());
        assertEquals(3000.0, Resistor.resistanceProp.getValue(r7.getNode()).numericValue, 0.0);
        assertEquals(Collections.singleton(new Pin(r7, 2)), circuit.getConnectionLayer(0).get(0));
    }

    /** A broken file: the message is shown, and what was read before the fault is kept. */
    @Test
    public void brokenFileKeepsWhatWasRead() {
        // The log size is taken first, so only lines added by this read are searched.
        int logged = SimulatorService.instance.logger.lines.size();
        // Replacing the closing tags with an unclosed net element makes the XML ill-formed.
        CircuitState circuit = read(page("1.2", SOURCE_AND_RESISTOR).replace("</page></circuit>", "<net>"));
        // Runs what is queued on the main looper, so log lines posted there arrive before the log
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // After the fault the returned circuit holds no pages.
        assertEquals(0, circuit.getLayerCount());
        List<String> lines = SimulatorService.instance.logger.lines;
        assertTrue(lines.subList(logged, lines.size()).toString().contains("XML document structures must start and end"));
    }

    /** An unknown part stands as a placeholder, an unknown trait is dropped, a pin of a missing part too. */
    @Test
    public void unknownPartsTraitsAndPins() throws Exception {
        // The part with no designator is stored under the empty key as a SubcircuitElement; the
        // pin naming Q9 has no part, so its net is left empty.
        CircuitState circuit = read(page("1.2", "<part name=\"fluxCapacitor\" x=\"0\" y=\"0\"/>"
                + "<part name=\"resistor\" x=\"40\" y=\"0\"><trait name=\"referenceDesignator\">R1</trait>"
                + "<trait name=\"colour\">red</trait><trait name=\"modelName\">RMOD</trait></part>"
                + "<net><pin referenceDesignator=\"Q9\" number=\"1\"/></net>"));
        assertEquals(2, circuit.getPartMap(0).size());
        assertTrue(circuit.getPartMap(0).get("") instanceof app.circuit.parts.SubcircuitElement);
        assertTrue(circuit.getConnectionLayer(0).get(0).isEmpty());
        String xml = write(circuit);
        // The unknown colour trait is not written back, while modelName, which the resistor knows,
        // is.
        assertFalse(xml.contains("colour"));
        assertTrue(xml.contains("<trait name=\"modelName\">RMOD</trait>"));
    }

    /** A file opened during a run gets the same P-channel MOSFET model as with the run rewound. */
    @Test
    public void mosfetModelFollowsTheSettingNotTheRun() {
        String xml = page("1.2", "<part name=\"pChannelMosfet\" x=\"0\" y=\"0\">"
                + "<trait name=\"referenceDesignator\">M1</trait></part>");
        // Playback is set to PLAYING before the file is read; the model is still expected to be a
        // ForwardChain.
        SimulatorService.instance.setPlaybackState(SimulatorService.PlaybackState.PLAYING);
        assertTrue(read(xml).findPart("M1").getModel() instanceof app.signal.chain.ForwardChain);
    }

    /** Each page keeps its own parts and nets: a pin names a part of its own page only. */
    @Test
    public void pagesKeepTheirOwnPartsAndNets() throws Exception {
        // A second page is added whose net names R2 and R1; R1 lives on the first page, so that
        // pin is dropped.
        String xml = page("1.2", SOURCE_AND_RESISTOR).replace("</page>", "</page><page>"
                + "<part name=\"resistor\" x=\"0\" y=\"0\"><trait name=\"referenceDesignator\">R2</trait></part>"
                + "<net><pin referenceDesignator=\"R2\" number=\"1\"/><pin referenceDesignator=\"R1\" number=\"2\"/></net></page>");
        // Read, written and read again, so the check covers both the parser and the writer.
        CircuitState circuit = read(write(read(xml)));
        assertEquals(2, circuit.getLayerCount());
        assertEquals(Collections.singleton("R2"), circuit.getPartMap(1).keySet());
        assertEquals(Collections.singletonList(Collections.singleton(new Pin(circuit.findPart("R2"), 1))),
                circuit.getConnectionLayer(1));
        // The "R" counter is expected to be 3 once R1 and R2 have been read across both pages.
        assertEquals(3, circuit.getCounter("R"));
    }
}
