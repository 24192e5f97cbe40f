/*
 * Models a serial port as a circuit part that moves bytes between the simulated circuit and a real
 * link: USB serial, Bluetooth socket streams, or a Bluetooth LE GATT service. Each solver pass,
 * evaluate samples the strobe, reset, valid and data pins, queues outgoing bytes in outputQueue,
 * takes incoming bytes from inputQueue and drives the data, status and line outputs. Other threads
 * and main-thread callbacks fill inputQueue and drain outputQueue, so both queues are concurrent.
 * start launches a connect thread; checkLocalState then reports it still waiting until that
 * connect finishes or fails. stop tears every link down.
 */
package app.automaton.cell;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SimulationError;
import app.automaton.SolverException;
import app.automaton.VoltageSource;
import app.circuit.element2.Resistor;
import app.tasks.TextUtil;
import circuit.element.SerialOptions;
import circuit.element.StringAttributeValue;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SerialPortModel extends PowerGroundElement {
	/**
	 * GATT service and the two characteristics that gattWriteTask and the GATT callbacks use for
	 * the LE link.
	 */
	public static UUID SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	public static UUID READ_CHARACTERISTIC_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	public static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	/**
	 * Static, so it counts waiting calls of checkLocalState across every port instance.
	 */
	public static int waitCount = 0;
	/**
	 * Milliseconds before scanTimeoutTask gives up on the LE scan, here 10 seconds.
	 */
	public static final long LE_SCAN_TIMEOUT = 10000;

	public Node inNode;
	public Node outNode;
	public double highVoltage;
	public double lowVoltage;

	/**
	 * The resistor arrays are used in resistor mode and the voltage sources otherwise; the
	 * constructor fills exactly one kind.
	 */
	public Resistor resistorsB[], resistorsA[];
	public VoltageSource voltageSources[];
	/**
	 * Pin layout, counted from stride * pinCount: +1 ground, +3 read strobe, +4 write strobe, +5
	 * reset, +6 valid, +7..+9 signals A to C. Data pins sit at pinCount + 1 + i.
	 */
	public int pinIndexTable[];
	public int stride, pinCount;
	/**
	 * Byte currently driven onto the data pins, bit i on data pin i.
	 */
	public int pinBits;

	public boolean resistorMode;
	public boolean useBluetooth;
	public int baudRate;
	public ThresholdDetector dataDetectors[];
	public ThresholdDetector readStrobe, writeStrobe, resetDetector, validDetector;
	public ThresholdDetector signalADetector, signalBDetector, signalCDetector;
	/**
	 * lastPinFlag holds the read strobe from the last evaluate, but only in resistor mode;
	 * otherwise it is forced false.
	 */
	public boolean lastPinFlag, txReady, rxAvailable;
	public VoltageSource txReadySource, rxAvailSource, lineASource, lineBSource, lineCSource, lineDSource, lineESource;
	public boolean lineA, lineB, lineC, lineD, lineE;
	/**
	 * Pending line values that evaluate copies into lineA, lineB and lineE. lineEFlag is consumed
	 * on the valid edge.
	 */
	public boolean lineAFlag, lineBFlag, lineEFlag;
	public SerialOptions.PortType connectionKind;
	public UsbSerialDevice serialDevice;
	public boolean serialReady;
	public boolean ready = true;
	public boolean signalAState, signalBState, signalCState;
	/**
	 * Filled by USB, socket and GATT threads and drained by evaluate, so both queues are lock-free
	 * concurrent queues.
	 */
	public Queue<Byte> inputQueue = new ConcurrentLinkedQueue<>();
	public Queue<Byte> outputQueue = new ConcurrentLinkedQueue<>();
	public Thread writeThread, readThread;
	public Thread workerThread;
	public Thread connectThread;
	/** Bluetooth classic: listen for the partner (server) instead of connecting to it (client). */
	public boolean serverMode;
	/** USB serial settings, taken from the SerialPortElement. */
	public String portName;
	public int interfaceIndex;
	public int dataBits;
	public int stopBits;
	public SerialOptions.Parity parity;
	public SerialOptions.FlowControl flowControl;
	public boolean breakEnabled;
	public boolean breakInterruptEnabled;
	public boolean running, connecting, failed;
	public String errorMessage;

	public StringAttributeValue baudRateValue;
	/**
	 * Runs on the USB driver's thread; it only enqueues, and evaluate removes the bytes one at a
	 * time.
	 */
	public UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback() {
		public void onReceivedData(byte[] bytes) {
			for (byte b : bytes)
				inputQueue.offer(b);
		}
	};

	public boolean discoveryStarted;
	public boolean deviceFound;
	public String deviceAddress;
	public boolean dataReady;
	public BluetoothAdapter bluetoothAdapter;
	public BluetoothSocket socket;
	public BluetoothServerSocket serverSocket;
	public BluetoothDevice bluetoothDevice;
	public Handler mainHandler;
	public int retries;
	public BluetoothGatt gatt;
	public BluetoothGattService uartService;
	public int pendingCount;
	public int statusCode;

	/**
	 * Highest outputQueue size at which evaluate still accepts a byte; start sets it to 16 for
	 * Bluetooth.
	 */
	public int queueLimit;
	public OutputStream outputStream = null;
	public InputStream inputStream = null;
	public String lastStatus;
	public boolean stopped;
	/**
	 * Value of the valid input at the previous evaluate, so a byte moves only on a low-to-high
	 * change of valid.
	 */
	public boolean lastFlowAllowed;
	public boolean rtsEnabled;
	public boolean ctsEnabled;
	public boolean dtrEnabled;
	public boolean dsrEnabled;
	public boolean dcdEnabled;
	public boolean riEnabled;

	public final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public SerialPortModel(VoltageSource vsrc[], Resistor resA[], Resistor resB[],
						   VoltageSource txReadySource, VoltageSource rxAvailSource,
						   VoltageSource lineASource, VoltageSource lineBSource, VoltageSource lineESource,
						   VoltageSource lineCSource, VoltageSource lineDSource) {
		// parsed, but the result is not kept
		UUID.fromString("0000110B-0000-1000-8000-00805F9B34FB");
		// A null source array selects resistor mode, and the pin count then comes from resA.
		pinCount = (vsrc == null) ? resA.length : vsrc.length;
		resistorMode = (vsrc == null);
		stride = 2;
		// Two entries per data pin plus 16 more, numbered from 1; with 8 data pins this is 32
		// entries, 1 to 32.
		pinIndexTable = new int[pinCount * 2 + 7 + 7 + 2];
		for (int i = 0; i != pinIndexTable.length; i++)
			pinIndexTable[i] = i + 1;
		this.resistorsA = resA;
		this.resistorsB = resB;
		this.voltageSources = vsrc;
		this.txReadySource = txReadySource;
		this.rxAvailSource = rxAvailSource;
		this.lineASource = lineASource;
		this.lineBSource = lineBSource;
		this.lineCSource = lineCSource;
		this.lineDSource = lineDSource;
		this.lineESource = lineESource;

		readStrobe = new HalfDelayModel();
		resetDetector = new HalfDelayModel();
		validDetector = new HalfDelayModel();
		writeStrobe = new HalfDelayModel();
		signalADetector = new HalfDelayModel();
		signalBDetector = new HalfDelayModel();
		signalCDetector = new HalfDelayModel();
		dataDetectors = new HalfDelayModel[pinCount];
		for (int i = 0; i != pinCount; i++)
			dataDetectors[i] = new HalfDelayModel();

		// The part is its own single child and has no loops.
		children = new CircuitElement[] { this };
		loops = new PartPin[0][];
	}

	/**
	 * Signal A input; with stride 2 and 8 data pins this is pin 23, and signals B and C follow at
	 * 24 and 25.
	 */
	public int firstPinIndex() {
		return stride * pinCount + 7;
	}

	public int secondPinIndex() {
		return stride * pinCount + 8;
	}

	public int thirdPinIndex() {
		return stride * pinCount + 9;
	}

	/**
	 * With 8 data pins, data pin 0 is pins[9] and data pin 7 is pins[16].
	 */
	public int dataPinIndex(int i) {
		return pinCount + 1 + i;
	}

	// samples the inputs, moves bytes between the pins and the queues and drives the outputs;
	// returns 1 when an output changed, else 0
	@Override
	public double evaluate() {
		// Every input is measured against this ground pin's next voltage.
		double ground = pins[stride * pinCount + 1].node.nextVoltage;
		double vs = pins[stride * pinCount + 5].node.nextVoltage - ground;
		// Reset is active low: it counts as asserted when the detector reports false.
		boolean resetVal = !resetDetector.update(vs);
		vs = pins[firstPinIndex()].node.nextVoltage - ground;
		boolean signalAVal = !signalADetector.update(vs);
		// Signals A, B and C are also active low and drive DTR, RTS and break on the USB device;
		// the calls go out only when a value changes.
		if (signalAVal != signalAState) {
			if (serialDevice != null) serialDevice.setDTR(signalAVal);
			signalAState = signalAVal;
		}

		vs = pins[secondPinIndex()].node.nextVoltage - ground;
		boolean signalBVal = !signalBDetector.update(vs);
		if (signalBVal != signalBState) {
			if (serialDevice != null) serialDevice.setRTS(signalBVal);
			signalBState = signalBVal;
		}

		vs = pins[thirdPinIndex()].node.nextVoltage - ground;
		boolean signalCVal = !signalCDetector.update(vs);
		if (signalCVal != signalCState) {
			if (serialDevice != null) serialDevice.setBreak(signalCVal);
			signalCState = signalCVal;
		}

		// Reset empties both queues before any byte can be added or taken this pass.
		if (resetVal) {
			outputQueue.clear();
			inputQueue.clear();
		}

		vs = pins[stride * pinCount + 6].node.nextVoltage - ground;
		boolean validVal = validDetector.update(vs);
		int dataVal = 0;
		// Builds the word from the highest detector down, so dataDetectors[0] ends up in bit 0.
		// With 8 pins and only detectors 0 and 2 true, dataVal is 5.
		for (int i = 0; i != dataDetectors.length; i++) {
			vs = pins[dataPinIndex(dataDetectors.length - i - 1)].node.nextVoltage - ground;
			dataVal = (dataVal << 1) | (dataDetectors[dataDetectors.length - i - 1].update(vs) ? 1 : 0);
		}

		vs = pins[stride * pinCount + 4].node.nextVoltage - ground;
		boolean doFlag = writeStrobe.update(vs);

		int count = outputQueue.size();
		// Queues a byte only when valid has just risen while the write strobe is high and the
		// queue has room. count is increased so txReady below sees the new size.
		if (!resetVal && doFlag && !lastFlowAllowed && validVal && count < queueLimit) {
			outputQueue.offer((byte) dataVal);
			count++;
		}

		vs = pins[stride * pinCount + 3].node.nextVoltage - ground;
		boolean readVal = readStrobe.update(vs);

		// Reset clears the output byte. On a valid rising edge with the read strobe high, the next
		// received byte is taken; otherwise the old byte is kept.
		int newPinBits;
		if (resetVal)
			newPinBits = 0;
		else if (readVal && !lastFlowAllowed && validVal && !inputQueue.isEmpty())
			newPinBits = inputQueue.remove() & 0xff;
		else newPinBits = pinBits;

		// Outside resistor mode the read strobe does not gate the data outputs, so it is dropped
		// before it is compared and stored.
		if (!resistorMode) readVal = false;

		// Both status outputs change only on a valid rising edge. Reset forces rxAvailable false
		// and txReady true, and otherwise they reflect queue contents and room.
		boolean newRxAvailable = (resetVal)
				? false
				: (lastFlowAllowed || !validVal) ? rxAvailable : !inputQueue.isEmpty();
		boolean newTxReady = (resetVal)
				? true
				: (lastFlowAllowed || !validVal) ? txReady : (count < queueLimit);
		boolean newLineAFlag = lineAFlag;
		boolean newLineBFlag = lineBFlag;
		// On a valid rising edge lineE takes the pending lineEFlag, which is then cleared;
		// otherwise lineE holds.
		boolean newLineEFlag;
		if (resetVal) {
			lineEFlag = false;
			newLineEFlag = false;
		}
		else {
			if (!lastFlowAllowed && validVal) {
				newLineEFlag = lineEFlag;
				lineEFlag = false;
			}
			else {
				newLineEFlag = lineE;
			}
		}

		// Compares each new output with the last one; only a change rewrites the sources and
		// resistors, and the 1 or 0 returned tells the caller whether anything moved.
		boolean modified = (pinBits != newPinBits ||
				(resistorMode && lastPinFlag != readVal) ||
				txReady != newTxReady || rxAvailable != newRxAvailable ||
				lineA != newLineAFlag || lineB != newLineBFlag ||
				lineC != false || lineD != false || lineE != newLineEFlag);
		// lineC and lineD are forced false each pass.
		double returnValue = (modified) ? 1 : 0;
		pinBits = newPinBits;
		lastPinFlag = readVal;
		rxAvailable = newRxAvailable;
		txReady = newTxReady;
		lineA = newLineAFlag;
		lineB = newLineBFlag;
		lineC = false;
		lineD = false;
		lineE = newLineEFlag;
		lastFlowAllowed = validVal;
		if (modified) {
			// txReady and rxAvailable are driven high when true. Each source gets both its level
			// above ground and its node voltage, so the node holds the value at once.
			double voltage = (txReady) ? highVoltage : ground;
			txReadySource.level = (txReady) ? highVoltage - ground : 0;
			txReadySource.getPinSignal(1).node.voltage = voltage;
			voltage = (rxAvailable) ? highVoltage : ground;
			rxAvailSource.level = (rxAvailable) ? highVoltage - ground : 0;
			rxAvailSource.getPinSignal(1).node.voltage = voltage;
			// Lines A to E are inverted: true drives ground and false drives the high voltage.
			voltage = (lineA) ? ground : highVoltage;
			lineASource.level = (lineA) ? 0 : highVoltage - ground;
			lineASource.getPinSignal(1).node.voltage = voltage;
			voltage = (lineB) ? ground : highVoltage;
			lineBSource.level = (lineB) ? 0 : highVoltage - ground;
			lineBSource.getPinSignal(1).node.voltage = voltage;
			voltage = (lineC) ? ground : highVoltage;
			lineCSource.level = (lineC) ? 0 : highVoltage - ground;
			lineCSource.getPinSignal(1).node.voltage = voltage;
			voltage = (lineD) ? ground : highVoltage;
			lineDSource.level = (lineD) ? 0 : highVoltage - ground;
			lineDSource.getPinSignal(1).node.voltage = voltage;
			voltage = (lineE) ? ground : highVoltage;
			lineESource.level = (lineE) ? 0 : highVoltage - ground;
			lineESource.getPinSignal(1).node.voltage = voltage;

			// In resistor mode with the read strobe low, both resistors of every pin go to 12 MΩ,
			// so the pins are not driven.
			if (resistorMode && !lastPinFlag) {
				for (int i = 0; i != resistorsB.length; i++) {
					resistorsA[i].setResistance(12e6);
					resistorsB[i].setResistance(12e6);
				}
			}
			else {
				// For each bit one resistor of the pair is 1 Ω and the other 12 MΩ, chosen by the
				// bit. With pinBits 0x05, pins 0 and 2 have resistorsA at 1 Ω and the rest have
				// resistorsB at 1 Ω.
				for (int i = 0; i != pinCount; i++) {
					double v;
					if ((pinBits & (1 << i)) != 0) {
						if (!resistorMode)
							v = highVoltage;
						else {
							resistorsA[i].setResistance(1);
							resistorsB[i].setResistance(12e6);
							v = 0;
						}
					} else {
						if (!resistorMode)
							v = ground;
						else {
							resistorsA[i].setResistance(12e6);
							resistorsB[i].setResistance(1);
							v = 0;
						}
					}
					if (!resistorMode) {
						voltageSources[i].level = v - ground;
						voltageSources[i].getPinSignal(1).node.voltage = v;
					}
				}
			}

			// Changed resistances alter the circuit, so the service is asked for an update;
			// voltage sources are already set above.
			if (resistorMode) SimulatorService.instance.requestUpdate();
		}

		return returnValue;
	}

	/**
	 * The same node goes to every detector and is what getGroundPin returns.
	 */
	public void setInputNode(Node node) {
		for (int i = 0; i != dataDetectors.length; i++)
			dataDetectors[i].inNode = node;
		writeStrobe.inNode = node;
		resetDetector.inNode = node;
		validDetector.inNode = node;
		readStrobe.inNode = node;
		signalADetector.inNode = node;
		signalBDetector.inNode = node;
		signalCDetector.inNode = node;
		inNode = node;
	}

	/**
	 * The same node goes to every detector and is what getPowerPin returns.
	 */
	public void setOutputNode(Node node) {
		for (int i = 0; i != dataDetectors.length; i++)
			dataDetectors[i].outNode = node;
		writeStrobe.outNode = node;
		resetDetector.outNode = node;
		validDetector.outNode = node;
		readStrobe.outNode = node;
		signalADetector.outNode = node;
		signalBDetector.outNode = node;
		signalCDetector.outNode = node;
		outNode = node;
	}

	@Override
	public void setRange(double v1, double v2) throws SolverException {
		super.setRange(v1, v2);
		// Until the input node has a net, the voltages and outputs below are left as they are.
		if (inNode.getPinSignal(1) == null) return;
		lowVoltage = getGroundVoltage();
		highVoltage = getPowerVoltage();
		for (int i = 0; i != dataDetectors.length; i++)
			dataDetectors[i].randomizeState();
		writeStrobe.randomizeState();
		resetDetector.randomizeState();
		validDetector.randomizeState();
		readStrobe.randomizeState();
		signalADetector.randomizeState();
		signalBDetector.randomizeState();
		signalCDetector.randomizeState();
		// Starts from a random output byte; Math.random() is below 1, so with 8 pins pinBits falls
		// in 0 to 255.
		double v = Math.random();
		pinBits = (int) (v * Math.pow(2, pinCount));
		for (int i = 0; i != pinCount; i++) {
			if (resistorMode) {
				resistorsA[i].setResistance(12e6);
				resistorsB[i].setResistance(12e6);
				lastPinFlag = false;
			}
			else {
				v = ((pinBits & (1 << i)) != 0) ? highVoltage : lowVoltage;
				voltageSources[i].level = v - lowVoltage;
				CircuitSolver.Net net = voltageSources[i].getPinSignal(1);
				if (net != null && net.node != null)
					net.node.voltage = v;
			}
		}

		// Random start levels for the txReady and rxAvailable sources; only the sources get them,
		// not the fields.
		boolean a = (Math.random() >= .5);
		boolean b = (Math.random() >= .5);
		lineA = (Math.random() >= .5);
		lineB = (Math.random() >= .5);
		lineC = (Math.random() >= .5);
		lineD = (Math.random() >= .5);
		lineE = (Math.random() >= .5);

		v = (b) ? highVoltage : lowVoltage;
		txReadySource.level = (b) ? highVoltage - lowVoltage : 0;
		CircuitSolver.Net net = txReadySource.getPinSignal(1);
		if (net != null && net.node != null)
			net.node.voltage = v;
		v = (a) ? highVoltage : lowVoltage;
		rxAvailSource.level = (a) ? highVoltage - lowVoltage : 0;
		net = rxAvailSource.getPinSignal(1);
		if (net != null && net.node != null)
			net.node.voltage = v;
		v = (!lineA) ? highVoltage : lowVoltage;
		lineASource.level = (!lineA) ? highVoltage - lowVoltage : 0;
		net = lineASource.getPinSignal(1);
		if (net != null && net.node != null)
			net.node.voltage = v;
		v = (!lineB) ? highVoltage : lowVoltage;
		lineBSource.level = (!lineB) ? highVoltage - lowVoltage : 0;
		net = lineBSource.getPinSignal(1);
		if (net != null && net.node != null)
			net.node.voltage = v;
		v = (!lineC) ? highVoltage : lowVoltage;
		lineCSource.level = (!lineC) ? highVoltage - lowVoltage : 0;
		net = lineCSource.getPinSignal(1);
		if (net != null && net.node != null)
			net.node.voltage = v;
		v = (!lineD) ? highVoltage : lowVoltage;
		lineDSource.level = (!lineD) ? highVoltage - lowVoltage : 0;
		net = lineDSource.getPinSignal(1);
		if (net != null && net.node != null)
			net.node.voltage = v;

		v = (!lineE) ? highVoltage : lowVoltage;
		lineESource.level = (!lineE) ? highVoltage - lowVoltage : 0;
		net = lineESource.getPinSignal(1);
		if (net != null && net.node != null)
			net.node.voltage = v;

		// With the last valid taken as low, a valid that is high on the first evaluate counts as a
		// rising edge.
		lastFlowAllowed = false;
		signalAState = false;
		signalBState = false;
		signalCState = false;
		// The USB control lines are set to match the cleared signal states, so evaluate sends DTR,
		// RTS or break only after a real change.
		if (serialDevice != null) {
			serialDevice.setDTR(false);
			serialDevice.setRTS(signalBState);
			serialDevice.setBreak(signalCState);
		}
	}

	/**
	 * Writer thread body: every 100 ms it sends what outputQueue held when sampled. Bytes added
	 * during the pass wait for the next one.
	 */
	public Runnable outputTask = new WriteStream() {
		@Override
		public void run() {
			while (true) {
				int count = outputQueue.size();
				byte[] bytes = new byte[count];
				for (int i = 0; i < count; i++)
					bytes[i] = outputQueue.remove();
				UsbSerialDevice activeDriver = serialDevice;
				if (activeDriver != null && count != 0)
					activeDriver.write(bytes);
				// The stream gets the array even when it is empty; a write failure ends the
				// thread.
				OutputStream stream = outputStream;
				if (stream != null) {
					try {
						stream.write(bytes);
					} catch (IOException e) {
						// stop clears running before closing the streams, so a failure caused by
						// stop posts no message.
						if (running) {
							SimulatorService.instance.handler.post(new Runnable() {
								@Override
								public void run() {
									SimulatorService.showMessage(getLabel() + " - IoException writing to iosocket: " + e.getMessage());
								}
							});
						}
						return;
					}
				}
				try {
					// An interrupt from stop during this sleep ends the thread.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	};

	/**
	 * Reader thread body: copies each chunk the stream yields, up to 1024 bytes, into inputQueue.
	 */
	public Runnable inputTask = new ReadStream() {
		@Override
		public void run() {
			while (true) {
				byte[] bytes = new byte[1024];
				InputStream stream = inputStream;
				if (stream != null) {
					try {
						// At end of stream read returns -1, so nothing is queued and the loop
						// keeps polling every 100 ms.
						int count = stream.read(bytes);
						for (int i = 0; i < count; i++)
							inputQueue.offer(bytes[i]);
					} catch (IOException e) {
						if (running) {
							SimulatorService.instance.handler.post(new Runnable() {
								@Override
								public void run() {
									SimulatorService.showMessage(getLabel() + " - IoException reading from iosocket: " + e.getMessage());
								}
							});
						}
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	};

	/**
	 * LE scan results are matched by address against deviceAddress; batch results and failures are
	 * only logged.
	 */
	public ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			SimulatorService.instance.logger.log("onBatchScanResults");
		}

		@Override
		public void onScanFailed(int error) {
			SimulatorService.instance.logger.log("LE scan failed, errorCode = " + error);
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			SimulatorService.instance.logger.log("BLE onScanResult");
			SimulatorService.instance.logger.log("bluetoothDevice.getAddress() = " +
					result.getDevice().getAddress());
			// deviceFound keeps a second matching result from restarting the chain. The timeout is
			// cancelled, and scanStopTask runs 100 ms later.
			if (!deviceFound && result.getDevice().getAddress().equals(deviceAddress)) {
				deviceFound = true;
				bluetoothDevice = result.getDevice();
				mainHandler.removeCallbacks(scanTimeoutTask);
				mainHandler.postDelayed(scanStopTask, 100);
			}
		}
	};

	/**
	 * Runs only if no matching device was seen. It marks the connect as failed so checkLocalState
	 * throws errorMessage, then stops the scan.
	 */
	public Runnable scanTimeoutTask = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			failed = true;
			errorMessage = "Bluetooth LE scan timeout.";
			TextUtil.check(SimulatorService.instance.busy);
			bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
		}
	};

	/**
	 * Stops the scan, then starts the GATT connect 100 ms later on the main handler.
	 */
	public Runnable scanStopTask = new Runnable() {
		@Override
		public void run() {
			TextUtil.check(SimulatorService.instance.busy);
			bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
			mainHandler.postDelayed(gattConnectTask, 100);
		}
	};

	/**
	 * Sends at most 20 bytes per write. While outputQueue is empty it polls itself again every 100
	 * ms.
	 */
	public Runnable gattWriteTask = new Runnable() {
		@Override
		public void run() {
			uartService.getCharacteristic(READ_CHARACTERISTIC_UUID);
			BluetoothGattCharacteristic writeCharacteristic =
					uartService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);

			int size = outputQueue.size();
			if (size == 0) {
				mainHandler.postDelayed(gattWriteTask, 100);
				return;
			}

			int maxSize = 20;
			if (size > maxSize) size = maxSize;
			byte[] bytes = new byte[size];
			// Bytes are copied without removing them, so a write that is refused loses nothing.
			Iterator<Byte> pending = outputQueue.iterator();
			for (int i = 0; i < size; i++)
				bytes[i] = pending.next();
			writeCharacteristic.setValue(bytes);
			writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			// A refused write is retried after 100 ms. An accepted one removes exactly the bytes
			// sent, and this task does not post itself again here.
			if (!gatt.writeCharacteristic(writeCharacteristic))
				mainHandler.postDelayed(gattWriteTask, 100);
			else
				for (int i = 0; i < size; i++)
					outputQueue.poll();
		}
	};

	/**
	 * Starts the Bluetooth LE scan for deviceAddress; scanCallback stops it when the device is
	 * found, scanTimeoutTask when it is not found within LE_SCAN_TIMEOUT ms.
	 */
	public Runnable leConnectTask = new Runnable() {
		// deviceFound is cleared first so a new scan can match again.
		@Override
		public void run() {
			deviceFound = false;
			bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
			mainHandler.postDelayed(scanTimeoutTask, LE_SCAN_TIMEOUT);
		}
	};

	/**
	 * A GATT connection attempt of this port. Its callback hands each event to a task on the main
	 * thread.
	 */
	public class Connection {
		/**
		 * Lets code that holds only a callback reach its port through device, outer or getElement.
		 */
		public final SerialPortModel device = SerialPortModel.this;

		public class GattCallback extends BluetoothGattCallback {
			public final Connection outer = Connection.this;

			public SerialPortModel getElement() {
				return device;
			}
		}
	}

	/**
	 * The thread body that moves bytes from inputStream into inputQueue.
	 */
	public abstract class ReadStream implements Runnable {
		public final SerialPortModel device = SerialPortModel.this;
	}

	/**
	 * The thread body that moves bytes from outputQueue to outputStream.
	 */
	public abstract class WriteStream implements Runnable {
		public final SerialPortModel device = SerialPortModel.this;
	}

	/**
	 * Connects to the device found by the scan, without auto-connect. Connection, service, write
	 * and descriptor-read events are posted as tasks to the service's handler.
	 */
	public Runnable gattConnectTask = new Runnable() {
		@Override
		public void run() {
			SimulatorService.showMessage("Attempting to connect to GATT server.");
			gatt = bluetoothDevice.connectGatt(SimulatorService.instance, false, new Connection().new GattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					SimulatorService.instance.handler.post(
							new GattConnectionStateTask(this, status, newState));
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					SimulatorService.instance.handler.post(
							new GattServicesDiscoveredTask(this, status));
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt,
													BluetoothGattCharacteristic characteristic) {
					// Notifications that arrive after stop has cleared gatt are dropped.
					if (SerialPortModel.this.gatt != null) {
						byte value[] = characteristic.getValue();
						for (byte b : value) inputQueue.offer(b);
					}
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt,
												  BluetoothGattCharacteristic characteristic, int status) {
					if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
						SimulatorService.instance.logger.log(
								"onCharacteristicWrite error: status = GATT_WRITE_NOT_PERMITTED");
					SimulatorService.instance.handler.post(
							new CharacteristicWriteTask(this, status));
				}

				@Override
				public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					SimulatorService.instance.handler.post(
							new DescriptorWriteTask(this, status));
				}

				@Override
				public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
											  int status) {
					if (status != BluetoothGatt.GATT_SUCCESS)
						SimulatorService.instance.logger.log("onDescriptorWrite error: status = " + status);
				}
			});
			// A null handle from connectGatt ends the attempt; checkLocalState then reports
			// errorMessage.
			if (gatt == null) {
				connecting = false;
				failed = true;
				errorMessage = "Unable to connect to Bluetooth GATT server.";
			}
		}
	};


	/**
	 * Rejects non-local runs and the XSPICE engine, then starts the connect thread for the chosen
	 * link. The simulation waits on it through checkLocalState.
	 */
	@Override
	public void start(boolean localMode) throws SimulationError {
		stopped = false;
		if (!localMode)
			throw new SimulationError(getLabel() +
				" - a serial port must run in the local simulator");

		if (SimulatorService.instance.engineType == CircuitSolver.EngineType.XSPICE) {
			throw new SimulationError(getLabel() +
					" - a serial port requires setting the simulator implementation to" +
					" something other than XSPICE");
		}
		mainHandler = new Handler(Looper.getMainLooper());
		switch (connectionKind) {
			case Bluetooth:
				if (useBluetooth) {
					// On API 23 and later, missing fine-location permission is requested and this
					// start still fails; the request is asynchronous, so it does not count until a
					// later start.
					boolean havePermission = true;
					if (Build.VERSION.SDK_INT >= 23
							&& FullscreenActivity.instance.checkSelfPermission(
									Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(FullscreenActivity.instance,
								new String[] {
										Manifest.permission.ACCESS_FINE_LOCATION
								},
								1);
						havePermission = false;
					}
					if (!havePermission)
						throw new SimulationError("Access fine location permission is not granted");
				}
				running = true;
				connecting = true;
				// Bluetooth connects run on their own thread; connecting stays true until it is
				// cleared.
				queueLimit = 16;
				connectThread = new Thread(new BluetoothConnectTask(this));
				connectThread.start();
				break;
			case USB:
				if (dcdEnabled)
					throw new SimulationError(getLabel() + ": DCD is not implemented");
				if (riEnabled)
					throw new SimulationError(getLabel() + ": RI is not implemented");
				running = true;
				failed = false;
				try {
					// The baud rate comes from the attribute's display text. "abc" fails to parse
					// and "0" fails the range check; both give the same error.
					baudRate = Integer.parseInt(baudRateValue.displayText);
				} catch (NumberFormatException e) {
					throw new SimulationError(getLabel() + ": Invalid baud rate");
				}
				if (baudRate < 1 || baudRate > 16000000)
					throw new SimulationError(getLabel() + ": Invalid baud rate");
				connectThread = new Thread(new SerialPortOpener(this));
				connectThread.start();
				break;
			default:
				throw new AssertionError();
		}
	}

	@Override
	public void stop() {
		// stopped is set first so any other code reading it sees the stop.
		stopped = true;
		if (connectThread != null) {
			// The connect thread is interrupted only while a connect is still under way.
			if (connecting) {
				connectThread.interrupt();
				connecting = false;
			}
			connectThread = null;
		}
		// running is cleared before the streams close, so the reader and writer threads end
		// quietly on the resulting IOException.
		running = false;
		failed = false;
		if (serialDevice != null) serialDevice.close();
		serialReady = false;
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		uartService = null;
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				SimulatorService.showMessage(getLabel() + " - IoException closing OutputStream for Bluetooth socket: " + e.getMessage());
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				SimulatorService.showMessage(getLabel() + " - IoException closing InputStream for Bluetooth socket: " + e.getMessage());
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				SimulatorService.showMessage(getLabel() + " - IoException closing Bluetooth socket: " + e.getMessage());
				return;
			}
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				SimulatorService.showMessage(getLabel() + " - IoException closing Bluetooth server socket: " + e.getMessage());
				return;
			}
		}
		if (writeThread != null) {
			writeThread.interrupt();
			writeThread = null;
		}
		if (readThread != null) {
			readThread.interrupt();
			readThread = null;
		}
		// Removes pending scan, connect and write tasks so none runs on the main thread after
		// stop.
		if (mainHandler != null) {
			mainHandler.removeCallbacks(scanTimeoutTask);
			mainHandler.removeCallbacks(scanStopTask);
			mainHandler.removeCallbacks(gattConnectTask);
			mainHandler.removeCallbacks(gattWriteTask);
		}
		// Queues are emptied last, after every producer and consumer has been shut down or asked
		// to end.
		outputQueue.clear();
		inputQueue.clear();
		serialDevice = null;
		inputStream = null;
		outputStream = null;
		socket = null;
		serverSocket = null;
	}

	/**
	 * Returns true while a connect thread is set or a connect is under way. A failure is thrown
	 * once and its flag is cleared first, so the next call does not throw it again.
	 */
	@Override
	public boolean checkLocalState() throws SimulationError {
		if (connectThread != null) {
			++waitCount;
			return true;
		}
		if (connecting)
			return true;
		if (failed) {
			failed = false;
			throw new SimulationError(getLabel() + " - " + errorMessage);
		}
		switch (connectionKind) {
			case Bluetooth:
				if (!useBluetooth) {
					// When useBluetooth is false, the Bluetooth link uses the stream threads,
					// started once each here; when it is true, none are started.
					if (writeThread == null) {
						writeThread = new Thread(outputTask);
						writeThread.start();
					}
					if (readThread == null) {
						readThread = new Thread(inputTask);
						readThread.start();
					}
				}
				return false;
			case USB:
				return false;
		}
		throw new AssertionError();
	}

	@Override
	public Node getGroundPin() {
		return inNode;
	}

	@Override
	public Node getPowerPin() {
		return outNode;
	}

	@Override
	public int[] getPinIndexes() {
		return pinIndexTable;
	}

	@Override
	public String getType() {
		return "U";
	}

	@Override
	public int[] getPinMap(int i) {
		return Element2.NO_PINS;
	}

	/**
	 * The copy gets its own detectors and queues, so its state is not shared with the original.
	 */
	@Override
	public Object clone() {
		SerialPortModel other = (SerialPortModel) super.clone();
		other.resetDetector = new HalfDelayModel();
		other.validDetector = new HalfDelayModel();
		other.writeStrobe = new HalfDelayModel();
		other.signalADetector = new HalfDelayModel();
		other.signalBDetector = new HalfDelayModel();
		other.signalCDetector = new HalfDelayModel();

		other.dataDetectors = new HalfDelayModel[dataDetectors.length];
		for (int i = 0; i < dataDetectors.length; i++)
			other.dataDetectors[i] = new HalfDelayModel();
		other.readStrobe = new HalfDelayModel();
		// New element arrays of the same length are left with null entries for the copy's own
		// elements.
		if (resistorMode) {
			other.resistorsB = new Resistor[resistorsB.length];
			other.resistorsA = new Resistor[resistorsA.length];
		}
		else
			other.voltageSources = new VoltageSource[voltageSources.length];

		other.inputQueue = new ConcurrentLinkedQueue<>();
		other.outputQueue = new ConcurrentLinkedQueue<>();
		return other;
	}
}
