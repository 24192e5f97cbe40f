package app.automaton;

import android.content.ContentValues;

import app.circuit.editor.CircuitState;
import app.circuit.view.RingBuffer;
import app.circuit.view.SimulationRun;
import app.db.schema.DatabaseHelper;
import app.db.schema.FileMetadataTable;
import app.expr.NumberLiteral;

import com.taldavan.circuitsafari.ShadowXml;
import com.taldavan.circuitsafari.SimulatorService;
import com.taldavan.circuitsafari.SynchronizerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static app.automaton.CircuitSolverTest.circuit;
import static app.automaton.CircuitSolverTest.net;
import static app.automaton.CircuitSolverTest.part;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Parts that read files or talk to a host, played with the built-in engine: each file lies in the
 * project folder of the file store, where SimulatorService.findFile finds it by name; the network
 * part's host is a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class DevicePartsTest {
    SimulatorService service;
    CircuitSolverTest circuits = new CircuitSolverTest();
    long projectFolder;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SimulatorService.class).create().get();
        circuits.service = service;
        // what the screens do when they bind the service, and when the user picks a project folder
        service.databaseHelper = new DatabaseHelper(service);
        service.userName = "";
        Robolectric.buildService(SynchronizerService.class).create().bind().get().userName = "";
        service.loadAccountIds();
        projectFolder = FileMetadataTable.nextLocalFileId();
        FileMetadataTable.insertFileMetadata(service.writableDatabase(), "Projects", projectFolder, null,
                service.rootFileId, "application/vnd.google-apps.folder", "", System.currentTimeMillis(), "", "M");
        ContentValues values = new ContentValues();
        values.put("projectDirectory", projectFolder);
        service.writableDatabase().update("Accounts", values, "user = ?", new String[]{service.userName});
        service.loadAccountIds();
    }

    void storeFile(String name, String mimeType, byte[] content) throws IOException {
        long id = FileMetadataTable.nextLocalFileId();
        FileMetadataTable.insertFileMetadata(service.writableDatabase(), name, id, null, projectFolder, mimeType, "",
                System.currentTimeMillis(), "", "M");
        File file = service.getLocalFile(id);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    public static sim.state.CircuitState.TranCommand tran(double stop) {
        sim.state.CircuitState.TranCommand tran = new sim.state.CircuitState.TranCommand();
        tran.stop = new NumberLiteral("", stop);
        return tran;
    }

    /** The voltage across R1 at the given times of the transient run, one run point per 0.1 ms. */
    double[] resistorVoltage(CircuitState circuit, double... times) {
        SimulationRun run = service.currentRun;
        RingBuffer time = run.getActiveHistory();
        RingBuffer trace = run.getHistoryFor(circuit.findPart("R1").getModel().getMeterAt(1).voltmeter);
        double[] values = new double[times.length];
        for (int i = 0; i < times.length; i++) {
            int index = (int) Math.round(times[i] / 1e-4);
            assertEquals(times[i], time.get(index), 1e-9);
            values[i] = trace.get(index);
        }
        return values;
    }

    String pwlSource(String fileType, String fileName, String channel) {
        return part("voltageSource", "V1", "timeDependence", "pwl", "externalData", "on", "fileType", fileType,
                "fileName", fileName, "fileChannelNumber", channel, "fileSamplingRate", "1k");
    }

    String log() {
        return String.join("\n", service.logger.lines);
    }

    /** Job: a PWL source reads its samples from a CSV file: one row per sample, the chosen column. */
    @Test
    public void pwlSourceFromCsvFile() throws Exception {
        storeFile("ramp.csv", "text/csv", "# time steps of 1 ms\n9,3\n9,1\n9,4\n9,2\n".getBytes(StandardCharsets.UTF_8));
        CircuitState circuit = circuits.play(circuit(
                pwlSource("csv", "ramp.csv", "1"),
                part("resistor", "R1", "resistance", "1k"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "V1.2", "GND1.1")), tran(3e-3), 1e-4);
        assertTrue(log(), log().contains("End of successful simulation"));
        double[] v = resistorVoltage(circuit, 0, 1e-3, 1.5e-3, 2e-3, 3e-3);
        assertEquals(3.0, v[0], 1e-6);
        assertEquals(1.0, v[1], 1e-6);
        assertEquals(2.5, v[2], 1e-6);
        assertEquals(4.0, v[3], 1e-6);
        assertEquals(2.0, v[4], 1e-6);
    }

    /** Job: a PWL source reads its samples from a 16-bit WAV file at the file's own sample rate. */
    @Test
    public void pwlSourceFromWavFile() throws Exception {
        short[] samples = {0, 16384, -16384, 8192};
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples.length)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(1000).putInt(2000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples.length);
        for (short s : samples) wav.putShort(s);
        storeFile("tone.wav", "audio/x-wav", wav.array());
        CircuitState circuit = circuits.play(circuit(
                pwlSource("wav", "tone.wav", "0"),
                part("resistor", "R1", "resistance", "1k"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "V1.2", "GND1.1")), tran(3e-3), 1e-4);
        assertTrue(log(), log().contains("End of successful simulation"));
        double[] v = resistorVoltage(circuit, 0, 1e-3, 2e-3, 2.5e-3, 3e-3);
        assertEquals(0.0, v[0], 1e-6);
        assertEquals(0.5, v[1], 1e-6);
        assertEquals(-0.5, v[2], 1e-6);
        assertEquals(-0.125, v[3], 1e-6);
        assertEquals(0.25, v[4], 1e-6);
    }

    /** A WAV file with an odd-sized chunk before its data: the chunk's pad byte is skipped. */
    @Test
    public void pwlSourceFromWavFileWithOddChunk() throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(56).put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(1000).putInt(2000).putShort((short) 2).putShort((short) 16)
                .put("note".getBytes(StandardCharsets.US_ASCII)).putInt(3).put(new byte[]{'a', 'b', 'c', 0})
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(8)
                .putShort((short) 0).putShort((short) 16384).putShort((short) -16384).putShort((short) 8192);
        storeFile("note.wav", "audio/x-wav", wav.array());
        CircuitState circuit = circuits.play(circuit(
                pwlSource("wav", "note.wav", "0"),
                part("resistor", "R1", "resistance", "1k"),
                part("ground", "GND1"),
                net("V1.1", "R1.1"), net("R1.2", "V1.2", "GND1.1")), tran(3e-3), 1e-4);
        assertTrue(log(), log().contains("End of successful simulation"));
        double[] v = resistorVoltage(circuit, 1e-3, 2e-3, 3e-3);
        assertEquals(0.5, v[0], 1e-6);
        assertEquals(-0.5, v[1], 1e-6);
        assertEquals(0.25, v[2], 1e-6);
    }

    /** A ROM of two address lines and 16 data lines, address 1 selected (A0 high, A1 low). */
    String romCircuit(String fileName) {
        return circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("netName", "N1", "netName", "VCC"),
                part("memory", "U1", "addressLines", "2", "dataLines", "16", "isRam", "off", "isTriState", "off",
                        "fileName", fileName),
                part("ground", "GND1"),
                net("V1.1", "N1.1", "U1.17"), net("U1.18", "V1.2", "GND1.1"));
    }

    /**
     * Job: a memory chip loaded from an Intel HEX file drives the word at its address onto the data
     * pins; word 1 of two bytes lies at bytes 2 and 3 of the file, the first byte the high one.
     */
    @Test
    public void memoryChipFromIntelHexFile() throws Exception {
        storeFile("table.hex", "text/plain", ":040000001122A55ACA\n:00000001FF\n".getBytes(StandardCharsets.US_ASCII));
        CircuitState circuit = circuits.play(romCircuit("table.hex"), null, 1e-6);
        assertTrue(log(), log().contains("End of successful simulation"));
        StringBuilder bits = new StringBuilder();
        for (int pin = 16; pin >= 1; pin--)
            bits.append(circuit.findPart("U1").getModel().getMeterAt(pin).voltage > 2.5 ? '1' : '0');
        assertEquals("1010010101011010", bits.toString());
    }

    /** Job: a HEX file with a bad checksum gives its message and no run. */
    @Test
    public void memoryChipRefusesBadChecksum() throws Exception {
        storeFile("bad.hex", "text/plain", ":0200000011A549\n:00000001FF\n".getBytes(StandardCharsets.US_ASCII));
        circuits.play(romCircuit("bad.hex"), null, 1e-6);
        assertTrue(log(), log().contains("U1 - checksum error in bad.hex - 1"));
        assertFalse(log(), log().contains("End of successful simulation"));
    }

    /**
     * Job: a RAM with separate read and write lines, and more address lines than data lines,
     * plays. Its pins: 1-2 data out, 3-6 read address, 8 ~CS, 9 ~WR, 10-11 data in, 12-15 write
     * address.
     */
    @Test
    public void ramWithSeparateLinesPlays() throws Exception {
        CircuitState circuit = circuits.play(circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("netName", "N1", "netName", "VCC"),
                part("memory", "U1", "addressLines", "4", "dataLines", "2", "isRam", "on", "isTriState", "off",
                        "commonAddressLines", "off", "commonDataLines", "off"),
                part("ground", "GND1"),
                net("V1.1", "N1.1", "U1.9"),
                net("V1.2", "GND1.1", "U1.3", "U1.4", "U1.5", "U1.6", "U1.8", "U1.10", "U1.11", "U1.12", "U1.13",
                        "U1.14", "U1.15")), null, 1e-6);
        assertTrue(log(), log().contains("End of successful simulation"));
    }

    /**
     * Job: the network part posts its measured inputs to the host its attribute names (a small
     * server on this machine) and drives its outputs with the values of the reply.
     */
    @Test
    public void networkPartExchangesValuesWithLocalServer() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/io", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                requests.add(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim());
            }
            byte[] reply = "[1.5, null, null, null, null, null, null, -2.25]".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            String host = "127.0.0.1:" + server.getAddress().getPort() + "/io";
            // The JVM's first HTTP exchange is slow: one before the run, so that the part's
            // exchanges keep pace with the engine's steps.
            new java.net.URL("http://" + host).openStream().close();
            requests.clear();
            CircuitState circuit = circuits.play(circuit(
                    part("dcVoltageSource", "V1", "voltage", "3"),
                    part("network", "J1", "ipAddress", host),
                    part("resistor", "R1", "resistance", "1k"),
                    part("resistor", "R2", "resistance", "1k"),
                    part("ground", "GND1"),
                    net("V1.1", "J1.1"), net("J1.16", "R1.1"), net("J1.9", "R2.1"),
                    net("R1.2", "R2.2", "V1.2", "GND1.1")), tran(5), 1e-3);
            assertTrue(log(), log().contains("End of successful simulation"));
            // the part posts from its own thread: the second request may come in after the run
            for (int i = 0; i < 500 && requests.size() < 2; i++) Thread.sleep(10);
            assertTrue(requests.toString(), requests.size() >= 2);
            assertEquals("POST [3.000000, null, null, null, null, null, null, null]", requests.get(1));
            assertEquals(1.5, circuit.findPart("R1").getModel().getMeterAt(1).voltage, 1e-6);
            assertEquals(-2.25, circuit.findPart("R2").getModel().getMeterAt(1).voltage, 1e-6);
        } finally {
            server.stop(0);
        }
    }
}
