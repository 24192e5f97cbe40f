package com.taldavan.circuitsafari;

import app.circuit.view.ParameterRow;
import app.circuit.parts.ElementInterface;
import android.content.Intent;
import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.media.AudioTrack;
import android.os.Parcelable;

import app.automaton.cell.SerialPortLogic;
import app.automaton.cell.SerialPortModel;
import app.circuit.editor.CircuitState;
import app.circuit.view.RingBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static app.automaton.CircuitSolverTest.circuit;
import static app.automaton.CircuitSolverTest.net;
import static app.automaton.CircuitSolverTest.part;
import static app.automaton.CircuitSolverTest.play;
import static app.automaton.DevicePartsTest.tran;
import static com.taldavan.circuitsafari.UserActions.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Parts that talk to the device (sensors, microphone, speaker and buzzer, serial ports), played with
 * the built-in engine in the service that the main screen starts and binds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = {DeviceIoTest.PcmTrack.class, DeviceIoTest.UsbCable.class, DeviceIoTest.QueuedRead.class})
public class DeviceIoTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    SimulatorService service;
    FullscreenActivity activity;

    @Before
    public void setUp() {
        shadowOf(light).setMaximumRange(1000f);
        sensors.addSensor(accelerometer);
        sensors.addSensor(light);
        AndroidRuntime.provideServices();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        settle();
        service = activity.simulatorService;
    }

    String log() {
        return String.join("\n", service.logger.lines);
    }

    double voltage(CircuitState circuit, String label) {
        return circuit.findPart(label).getModel().getMeterAt(1).voltage;
    }

    /**
     * Job: the accelerometer and the solar cell follow the device's sensors: the service, started
     * by the main screen, registers its listeners, and the events they get drive the parts.
     */
    @Test
    public void sensorPartsFollowSensorEvents() throws Exception {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{2f, -4f, 9.8f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                .setValues(new float[]{500f}).build());
        CircuitState circuit = play(service, circuit(
                part("accelerometer", "U1", "sensitivity", "2"),
                part("resistor", "RX", "resistance", "1k"),
                part("resistor", "RY", "resistance", "1k"),
                part("resistor", "RZ", "resistance", "1k"),
                part("solarCell", "SC1"),
                part("resistor", "RL", "resistance", "1"),
                part("ground", "GND1"),
                net("U1.1", "RX.1"), net("U1.2", "RY.1"), net("U1.3", "RZ.1"), net("SC1.1", "RL.1"),
                net("U1.4", "RX.2", "RY.2", "RZ.2", "SC1.2", "RL.2", "GND1.1")), null, 1e-3);
        assertTrue(log(), log().contains("End of successful simulation"));
        // 2 V per g, one g taken as 10 m/s^2
        assertEquals(0.4, voltage(circuit, "RX"), 1e-6);
        assertEquals(-0.8, voltage(circuit, "RY"), 1e-6);
        assertEquals(1.96, voltage(circuit, "RZ"), 1e-6);
        // half the full light: half the short-circuit current of 1 A into 1 ohm (and 0.1 ohm in
        // the cell), less the 22 mA that the cell's diode takes at 0.53 V and 27 degrees C (at full
        // light it holds the cell open at 0.6 V)
        assertEquals(0.47799, voltage(circuit, "RL"), 1e-4);
    }

    /**
     * Job: the microphone records from the device's microphone (a 440 Hz tone here) and drives the
     * circuit with what it hears; without the permission to record it asks for it and gives its message.
     */
    @Test
    public void microphoneDrivesTheCircuit() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++)
                    buffer[offset + i] = (short) (16000 * Math.sin(2 * Math.PI * 440 * n / 11025.0));
                return size;
            }
        });
        String microphone = circuit(
                part("microphone", "MK1", "highestHarmonic", "1", "filterOrder", "2", "minimumFrequency", "440"),
                part("resistor", "R1", "resistance", "1k"),
                part("ground", "GND1"),
                net("MK1.1", "R1.1"), net("MK1.2", "R1.2", "GND1.1"));
        play(service, microphone, tran(2), 1e-4);
        assertTrue(log(), log().contains("Record audio permission is not granted"));
        assertFalse(log(), log().contains("End of successful simulation"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CircuitState circuit = play(service, microphone, tran(2), 1e-4);
        assertTrue(log(), log().contains("End of successful simulation"));
        // the recording runs in real time beside the faster engine: the runs that follow carry the tone
        runUntil(() -> {
            RingBuffer trace = service.currentRun.getHistoryFor(circuit.findPart("R1").getModel().getMeterAt(1).voltmeter);
            double peak = 0;
            for (int i = 0; trace != null && i < trace.size(); i++) peak = Math.max(peak, Math.abs(trace.get(i)));
            return peak > 1;
        });
    }

    /**
     * Job: the speaker plays the signal across it and the buzzer sounds its tone while its supply
     * is on; each writes 16-bit samples to its own AudioTrack (told apart by their sample rates).
     */
    @Test
    public void speakerAndBuzzerPlayThroughAudioTracks() throws Exception {
        CircuitState circuit = play(service, circuit(
                part("voltageSource", "V1", "mode", "function_generator", "frequency", "440", "amplitude", "5"),
                part("speaker", "LS1", "samplingRate", "8000"),
                part("dcVoltageSource", "V2", "voltage", "5"),
                part("buzzer", "BZ1", "samplingRate", "11025"),
                part("dcVoltageSource", "V3", "voltage", "2"),
                part("buzzer", "BZ2", "samplingRate", "16000"),
                part("ground", "GND1"),
                net("V1.1", "LS1.1"), net("V2.1", "BZ1.1"), net("V3.1", "BZ2.1"),
                net("V1.2", "LS1.2", "V2.2", "BZ1.2", "V3.2", "BZ2.2", "GND1.1")), tran(0.2), 1e-5);
        assertTrue(log(), log().contains("End of successful simulation"));
        Map<Integer, Integer> peaks = PcmTrack.peaks;
        assertTrue(peaks.toString(), peaks.get(8000) > 100);
        assertTrue(peaks.toString(), peaks.get(11025) > 1000);
        // the buzzer sounds only above half its operating voltage of 5 V
        assertEquals(peaks.toString(), 0, (int) peaks.get(16000));
    }

    /**
     * A serial port with 'A' (0x41) on its data inputs, read and write enabled; on each rising edge
     * of its clock it sends the byte on its inputs and puts the next byte received on its outputs.
     */
    static String serialPortCircuit(String... traits) {
        return circuit(
                part("dcVoltageSource", "V1", "voltage", "5"),
                part("netName", "N1", "netName", "VCC"),
                part("voltageSource", "V2", "timeDependence", "pulse", "initialValue", "0", "pulsedValue", "5",
                        "riseTime", "1u", "fallTime", "1u", "onTime", "1m", "period", "2m"),
                part("serialPort", "J1", traits),
                part("ground", "GND1"),
                net("V1.1", "N1.1", "J1.9", "J1.15", "J1.17", "J1.19", "J1.20", "J1.24", "J1.26", "J1.28"),
                net("V2.1", "J1.18"),
                net("V1.2", "V2.2", "J1.10", "J1.11", "J1.12", "J1.13", "J1.14", "J1.16", "GND1.1"));
    }

    /** Plays the circuit until the device got "AAA" and the byte on the outputs is 'K' (the device sent "OK"). */
    void exchangeBytes(java.util.function.Supplier<String> received) throws InterruptedException {
        service.play();
        runUntil(() -> received.get().startsWith("AAA") && readByte(service.circuit) == 'K');
        service.requestRewind();
        runUntil(() -> service.playbackState == SimulatorService.PlaybackState.REWOUND);
    }

    /**
     * Job: a serial port on a USB serial adapter. With no device attached it says so and the run
     * does not start; with one (a CDC-ACM device plugged in here), the bytes that the circuit writes
     * reach the device and the bytes that the device sends reach the circuit.
     */
    @Test
    public void serialPortExchangesBytesWithUsbDevice() throws Exception {
        play(service, serialPortCircuit("port", "/dev/bus/usb/001/002", "baudRate", "9600"), tran(10), 1e-4);
        assertTrue(log(), log().contains("J1 - USB device is not attached"));
        assertEquals(SimulatorService.PlaybackState.REWOUND, service.playbackState);

        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new Parcelable[]{data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x43, 2, 0, 0, "Maker", "Board", "1.0",
                new UsbConfiguration[]{configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbCable.fromDevice.offer("OK".getBytes(StandardCharsets.US_ASCII));
        exchangeBytes(UsbCable::received);
        assertTrue(log(), log().contains("Connected to CDC device /dev/bus/usb/001/002, Maker, Board"));
    }

    /**
     * Job: the serial port over Bluetooth (SPP client of the device with the address chosen). With
     * Bluetooth off it says so and the run does not start; with it on, bytes go both ways through
     * the socket.
     */
    @Test
    public void serialPortExchangesBytesOverBluetooth() throws Exception {
        play(service, serialPortCircuit("portType", "bluetooth"), tran(10), 1e-4);
        assertTrue(log(), log().contains("J1 - Bluetooth adapter is not enabled"));
        // The MAC Address row of the property panel opens the device picker; the address chosen comes back.
        activity.editor.setPage(0); // the schematic shows the circuit played
        ElementInterface j1 = service.circuit.findPart("J1");
        activity.showPartEditor(java.util.Collections.singleton((ElementInterface) j1.clone()), (ElementInterface) j1.clone());
        for (ParameterRow row : activity.parameterRows) if (row.param.key.equals("MacAddress")) UserActions.doubleTap(row.row);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectBluetoothDeviceActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtras(picker).putExtra("BluetoothDevice", "00:11:22:33:44:55 (Phone)"));
        assertEquals("00:11:22:33:44:55", ((circuit.element.SerialPortElement) service.circuit.findPart("J1").getNode()).macAddress.displayText);

        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        SerialPortModel port = ((SerialPortLogic) service.circuit.findPart("J1").getModel()).port;
        StringBuilder received = new StringBuilder();
        boolean[] sent = {false};
        exchangeBytes(() -> {
            try {
                if (port.socket != null && !sent[0]) {
                    shadowOf(port.socket).getInputStreamFeeder().write("OK".getBytes(StandardCharsets.US_ASCII));
                    sent[0] = true;
                }
                InputStream sink = port.socket == null ? InputStream.nullInputStream() : shadowOf(port.socket).getOutputStreamSink();
                while (sink.available() > 0) received.append((char) sink.read());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return received.toString();
        });
    }

    /** The byte on the serial port's data outputs (pins 1 to 8, bit 0 first). */
    static int readByte(CircuitState circuit) {
        int value = 0;
        for (int bit = 0; bit < 8; bit++)
            if (circuit.findPart("J1").getModel().getMeterAt(bit + 1).voltage > 2.5) value |= 1 << bit;
        return value;
    }

    /** Idles the main looper, where the service's loop runs, until the condition holds. */
    void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(log() + "\n" + service.playbackState + ", device got: " + UsbCable.received(), condition.getAsBoolean());
    }

    /** Android's audio output under Robolectric, which also hands on the 16-bit samples: the peak per sample rate. */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        static final Map<Integer, Integer> peaks = new ConcurrentHashMap<>();
        @RealObject
        AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            int peak = 0;
            for (int i = offset; i < offset + size; i++) peak = Math.max(peak, Math.abs(data[i]));
            peaks.merge(track.getSampleRate(), peak, Math::max);
            return size;
        }
    }

    /**
     * Android's USB host API as a device plugged into it behaves: a queued read completes when the
     * device sends bytes (requestWait waits for that), and bulk transfers reach the device.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbCable {
        static final LinkedBlockingQueue<byte[]> fromDevice = new LinkedBlockingQueue<>();
        static final LinkedBlockingQueue<QueuedRead> reads = new LinkedBlockingQueue<>();
        static final ByteArrayOutputStream toDevice = new ByteArrayOutputStream();

        static String received() {
            synchronized (toDevice) {
                return toDevice.toString(StandardCharsets.US_ASCII);
            }
        }

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            synchronized (toDevice) {
                toDevice.write(buffer, offset, length);
            }
            return length;
        }

        @Implementation
        protected UsbRequest requestWait() {
            try {
                QueuedRead read = reads.take();
                byte[] bytes = fromDevice.take();
                if (read.request == null) return null;
                read.buffer.put(bytes);
                return read.request;
            } catch (InterruptedException e) {
                return null;
            }
        }

        @Implementation
        protected void close() {
            reads.offer(new QueuedRead());
            fromDevice.offer(new byte[0]);
        }
    }

    @Implements(UsbRequest.class)
    public static class QueuedRead {
        @RealObject
        UsbRequest request;
        ByteBuffer buffer;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            this.buffer = buffer;
            UsbCable.reads.offer(this);
            return true;
        }

        @Implementation
        protected boolean cancel() {
            return true;
        }

        @Implementation
        protected void close() {
        }
    }
}
