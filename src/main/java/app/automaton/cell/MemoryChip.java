/*
 * Simulates a memory chip with 2^baseIndex words of bitCount bits, stored as bytes in memoryBytes.
 * start fills the memory with random bytes and opens the named file. The next checkLocalState
 * overwrites the memory with 0xff and then the Intel HEX data records, once per run. Each evaluate
 * reads the address inputs and stores a word through the separate write port when there is one. It
 * then reads the addressed word and drives it onto the outputs, through voltage sources or, when
 * built without them, through resistor pairs that can also float. setDriverA and setDriverB wire
 * every threshold detector to the two supply nodes.
 */
package app.automaton.cell;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SimulationError;
import app.automaton.SolverException;
import app.automaton.VoltageSource;
import app.circuit.element2.Resistor;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MemoryChip extends PowerGroundElement {
    /**
     * Chooses the byte order used both by the store in evaluate and by the load that follows it.
     */
    public boolean bigEndian;
    /**
     * Number of address bits; the memory holds 2^baseIndex words.
     */
    public int baseIndex;
    /**
     * Bytes per word, rounded up from bitCount / 8: 8 bits give 1, while 9 or 16 bits give 2.
     */
    public int byteCount;
    public int bitCount;
    /**
     * 2 when the separate write port adds a second block of data and address terminals, else 1;
     * control terminals sit at (bitCount + baseIndex) * stride plus a fixed offset.
     */
    public int stride;
    public boolean separateControl;
    /**
     * True when the chip was built without voltage sources; the outputs then go through
     * portA/portB resistor pairs gated by an active-low enable input.
     */
    public boolean readOnlyAddress;
    public ThresholdDetector addressPins[];
    public ThresholdDetector enablePin;
    public ThresholdDetector selectPin;
    public ThresholdDetector outputPins[];
    public ThresholdDetector dataPins[];
    public ThresholdDetector writePin;
    public boolean lastWrite;
    public VoltageSource gates[];
    public Resistor portB[];
    public Resistor portA[];
    /**
     * Flat byte store; word w occupies bytes w * byteCount through (w + 1) * byteCount - 1.
     */
    public byte memoryBytes[];
    /**
     * Last word put on the outputs; evaluate compares the new word against it to decide whether to
     * re-drive them.
     */
    public long dataValue;
    public double lowLevel;
    public double highLevel;
    public Node driverB;
    public Node driverA;
    /**
     * Write-input level from the previous evaluate, used to catch the step where write is
     * released.
     */
    public boolean lastEnable;
    /**
     * Output-enable state from the previous evaluate, so that a change of enable alone also
     * re-drives the resistor outputs.
     */
    public boolean lastSelect;

    public MemoryChip(boolean separate,
               int base,
               VoltageSource[] gates,
               Resistor[] portA,
               Resistor[] portB) {
        this.baseIndex = base;
        // Data width comes from the voltage sources, or from the resistors when there are none.
        this.bitCount = gates == null ? portA.length : gates.length;
        this.readOnlyAddress = gates == null;
        // offset counts the control terminals beyond ground and power, and stride 2 adds another
        // data-plus-address block. With 4 address and 8 data bits, pinIndexes gets 14 entries for
        // a plain chip, 16 with resistor outputs, 28 with separate control and sources, and 29
        // with separate control and resistors.
        int offset = 2;
        if (separate) {
            if (readOnlyAddress) offset++;
            this.stride = 2;
        }
        else {
            if (!readOnlyAddress) offset = 0;
            this.stride = 1;
        }
        this.pinIndexes = new int[base + bitCount + 2 + offset + (base + bitCount) * (stride - 1)];
        // Terminal numbers are 1-based: entry i holds i + 1.
        for (int i = 0; i < this.pinIndexes.length; i++)
            pinIndexes[i] = i + 1;
        // evaluate reads the enable input only for resistor outputs, so here the enable terminal
        // number is skipped. With 4 address and 8 data bits enablePinIndex() is 27, so the last
        // two entries become 28 and 29.
        if (!readOnlyAddress && separate) {
            int offs;
            offs = enablePinIndex();
            for (int i = offs - 1; i < pinIndexes.length; i++)
                pinIndexes[i]++;
        }
        this.byteCount = (bitCount - 1) / 8 + 1;
        this.separateControl = separate;
        this.portA = portA;
        this.portB = portB;
        this.gates = gates;
        // Each digital input gets its own threshold detector; the write-port detectors exist only
        // with separate control, so code touching them checks separateControl first.
        addressPins = new HalfDelayModel[base];
        for (int i = 0; i < base; i++)
            addressPins[i] = new HalfDelayModel();
        selectPin = new HalfDelayModel();
        enablePin = new HalfDelayModel();
        if (separate) {
            writePin = new HalfDelayModel();
            outputPins = new HalfDelayModel[base];
            dataPins = new HalfDelayModel[bitCount];
            for (int i = 0; i < base; i++)
                outputPins[i] = new HalfDelayModel();
            for (int i = 0; i < bitCount; i++)
                dataPins[i] = new HalfDelayModel();
        }
        // One byteCount-sized slot per address: 4 address bits with 2 bytes per word give 32
        // bytes.
        memoryBytes = new byte[(int) Math.round(Math.pow(2.0, this.baseIndex)) * byteCount];
        children = new CircuitElement[] { this };
        loops = new PartPin[][] {};
    }

    @Override
    public int[] getPinIndexes() {
        return pinIndexes;
    }

    @Override
    public String getType() {
        return "U";
    }

    @Override
    public int[] getPinMap(int i) {
        return Element2.NO_PINS;
    }

    @Override
    public List<String> getPinNames() {
        // With separate control no names are reported; otherwise the one entry is the HEX file
        // name.
        if (separateControl)
            return new ArrayList<>();

        return Collections.singletonList(fileName);
    }

    public int[] pinIndexes;

    /**
     * Detectors take driverA as their in node and the element reports it as its ground pin;
     * driverB plays the same role for out nodes and the power pin.
     */
    @Override
    public Node getGroundPin() {
        return driverA;
    }

    @Override
    public Node getPowerPin() {
        return driverB;
    }

    /**
     * @param n the number of the data bit
     * @return the terminal index of data input bit n
     */
    public int dataPinIndex(int n) {
        // Data inputs follow bitCount output terminals and baseIndex address terminals: with 8
        // data and 4 address bits, data input 0 is terminal 13.
        return bitCount + baseIndex + n + 1;
    }

    /**
     * @return the terminal index of the enable pin
     */
    public int enablePinIndex() {
        // Control terminals follow every data and address block: evaluate uses +1 for ground, +3
        // for enable, +4 for select and +5 for write. With 8 data bits, 4 address bits and stride
        // 2, enable is 27.
        return (bitCount + baseIndex) * stride + 3;
    }

    /**
     * @param n the number of the address bit
     * @return the terminal index of write address bit n
     */
    public int outputPinIndex(int n) {
        // Write-address terminals follow the data inputs: with 8 data and 4 address bits,
        // write-address bit 0 is terminal 21.
        return bitCount * 2 + baseIndex + n + 1;
    }

    /**
     * Loads the Intel HEX file into memory once per run; only data records are supported.
     */
    @Override
    public boolean checkLocalState() throws SimulationError {
        // A file-open failure recorded by start is raised here once, then cleared.
        if (hasError) {
            hasError = false;
            throw new SimulationError(getLabel() + " - " + errorMessage);
        }
        // Loading runs at most once per run because stop and start reset dataLoaded; every path
        // that does not throw returns false.
        if (inputStream == null|| dataLoaded) return false;
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String inputLine;
        int checksum;
        int checksumByte;
        int recordByteCount;
        int recordAddress;
        int recordType;
        // Bytes that no record covers read as 0xff, which replaces the random fill from start.
        for (int index = 0; index < memoryBytes.length; index++)
            memoryBytes[index] = (byte) 0xff;
        try {
            while ((inputLine = bufferedReader.readLine()) != null) {
                // Upper-casing lets the end-record comparison ignore letter case.
                inputLine = inputLine.toUpperCase(Locale.ENGLISH);
                if (!inputLine.startsWith(":") || inputLine.length() < 11)
                    throw new SimulationError(getLabel() + " - " + fileName + " is not an Intel HEX file");
                // The end-of-file record stops the read, and any lines after it are ignored.
                if (inputLine.equals(":00000001FF")) {
                    bufferedReader.close();
                    break;
                }
                // Every hex pair after the colon, checksum included, must sum to 0 mod 256. For
                // :0100000041BE, 0x01 + 0x41 + 0xBE = 0x100, whose low byte is 0, and 0x41 is
                // stored at byte 0.
                checksum = 0;
                for (int i = 1; i <= inputLine.length() - 2; i += 2)
                    checksum += Integer.parseInt(inputLine.substring(i, i + 2), 16);
                checksumByte = checksum & 0xff;
                if (checksumByte != 0)
                    throw new SimulationError(getLabel() + " - checksum error in " + fileName + " - " + checksumByte);
                // The fields are byte count, 16-bit address and record type; only type 0 (data) is
                // accepted, so extended-address records raise an error.
                recordByteCount = Integer.parseInt(inputLine.substring(1, 3), 16);
                recordAddress = Integer.parseInt(inputLine.substring(3, 7), 16);
                recordType = Integer.parseInt(inputLine.substring(7, 9), 16);
                if (recordType != 0)
                    throw new SimulationError(getLabel() + " - unimplemented record type in Intel hex file " + recordType);
                // checksumByte is reused as the target byte address and checksum as the character
                // offset of that byte's hex pair, 9 + 2i.
                for (int i = 0; i < recordByteCount; i++) {
                    checksumByte = recordAddress + i;
                    // Bytes past the end of memory are skipped silently; record addresses count
                    // bytes, not words.
                    if (checksumByte < memoryBytes.length) {
                        checksum = 9 + i * 2;
                        if (checksum + 2 > inputLine.length())
                            throw new SimulationError(getLabel() + " - line in " + fileName + " is truncated");
                        memoryBytes[checksumByte] = (byte) Integer.parseInt(inputLine.substring(checksum, checksum + 2), 16);
                    }
                }
            }
        }
        catch (IOException ioException) {
            throw new SimulationError(getLabel() + " - IOException reading " + fileName + " - " + ioException.getMessage());
        }
        catch (NumberFormatException e) {
            // Non-hex characters anywhere in a line end up here.
            throw new SimulationError(getLabel() + " - NumberFormatException parsing hex data in " + fileName);
        }
        dataLoaded = true;
        return false;
    }

    @Override
    public void stop() {
        // Closes the file and clears the flags so the next start opens and loads it again; a close
        // failure is shown but the reset still completes.
        hasError = false;
        try {
            if (inputStream != null)
                inputStream.close();
        }
        catch (IOException e) {
            SimulatorService.showError(getLabel() + " - Failed to close " + fileName, e);
        }
        inputStream = null;
        dataLoaded = false;
    }

    @Override
    public void start(boolean proto) throws SimulationError {
        // A proto value of false is rejected, and so is the XSPICE engine.
        if (!proto)
            throw new SimulationError(getLabel() + " - memory must run in the local simulator");
        if (SimulatorService.instance.engineType == CircuitSolver.EngineType.XSPICE)
            throw new SimulationError(getLabel() + " - memory requires setting the simulator implementation to something other than XSPICE");
        dataLoaded = false;
        hasError = false;
        // Memory starts random, and with an empty file name it stays that way for the whole run.
        new Random().nextBytes(memoryBytes);
        if (!fileName.isEmpty()) {
            try {
                inputStream = SimulatorService.instance.openFile(fileName).stream;
            }
            catch (IOException e) {
                // An open failure is not thrown here; it is stored for checkLocalState to raise.
                errorMessage = "IOException: " + e.getMessage();
                hasError = true;
            }
        }
    }

    @Override
    public double evaluate() {
        boolean readEnable = false;
        double outputVoltage = 0;
        long busData = 0;
        int address = 0;
        final double groundVoltage;
        // Every input is measured against the ground terminal's next voltage.
        groundVoltage = pins[(bitCount + baseIndex) * stride + 1].node.nextVoltage;
        // Address lines are read most significant bit first.
        for (int index = 0; index < addressPins.length; index++) {
            ThresholdDetector n = addressPins[addressPins.length - index - 1];
            boolean addressBit = n.update(
                    pins[bitCount + (addressPins.length - index - 1) + 1].node.nextVoltage
                    - groundVoltage);

            // After the loop, bit i of address comes from addressPins[i]: with 3 address bits
            // reading 1, 0, 1 from the top, the address is 5.
            address <<= 1;
            address |= addressBit ? 1 : 0;
        }
        if (separateControl || readOnlyAddress) {
            // The select input is active low.
            boolean selected = !selectPin.update(
                    pins[(bitCount + baseIndex) * stride + 4].node.nextVoltage
                    - groundVoltage);

            if (separateControl) {
                // Write address and write data are assembled the same way, most significant bit
                // first.
                int portA = 0;
                for (int aTo = 0; aTo < outputPins.length; aTo++) {
                    portA <<= 1;
                    portA |= outputPins[outputPins.length - aTo - 1]
                            .update(pins[outputPinIndex(outputPins.length - aTo - 1)].node.nextVoltage
                                         - groundVoltage)
                             ? 1 : 0;
                }
                int portB = 0;
                for (int address1 = 0; address1 < dataPins.length; address1++) {
                    portB <<= 1;
                    portB |= dataPins[dataPins.length - address1 - 1]
                            .update(pins[dataPinIndex(dataPins.length - address1 - 1)].node.nextVoltage
                                         - groundVoltage)
                             ? 1 : 0;
                }

                // The write input is active low, like select.
                boolean write = !writePin.update(pins[(bitCount + baseIndex) * stride + 5].node.nextVoltage - groundVoltage);
                // Store the data word at the write address while the chip is selected.
                if (((write && !lastWrite) || (lastEnable && !write)) && selected) {
                    // Word portA starts at byte portA * byteCount. With bigEndian the least
                    // significant byte goes first, otherwise last; the read below mirrors this.
                    // Example 0x1234 at word 1 without bigEndian: 0x12 at byte 2, 0x34 at byte 3.
                    for (int aTo = 0; aTo < byteCount; aTo++) {
                        if (bigEndian) {
                            memoryBytes[portA * byteCount + aTo] = (byte) (portB >> (aTo * 8) & 0xff);
                        } else {
                            memoryBytes[byteCount * (portA + 1) - aTo - 1] = (byte) (portB >> (aTo * 8) & 0xff);
                        }
                    }
                }
                lastEnable = write;
            }
            // Only resistor-output chips read the active-low enable; for all others readEnable
            // stays false.
            if (readOnlyAddress)
                readEnable = !enablePin.update(
                        pins[enablePinIndex()].node.nextVoltage
                        - groundVoltage);

            readEnable = selected && readEnable;
        }

        // The word is read whatever the select level, and the first byte taken ends up most
        // significant: bytes 0x12, 0x34 at word 1 without bigEndian give 0x1234. Masking with 0xff
        // stops a byte such as 0x80 from sign-extending over the higher bits.
        for (int index = 0; index < byteCount; index++) {
            busData <<= 8;
            long chunk = (bigEndian ? memoryBytes[byteCount * (address + 1) - index - 1] : memoryBytes[address * byteCount + index]) & 0xff;
            busData |= chunk;
        }
        // Outputs are re-driven only when the word changed or, for resistor outputs, when the
        // enable state changed; the returned 1 or 0 reports this.
        boolean stepFlag = !(dataValue == busData) || (readOnlyAddress && lastSelect != readEnable);

        dataValue = busData;
        lastSelect = readEnable;

        if (stepFlag) {
            if (readOnlyAddress && !readEnable) {

                // Output disabled: both resistors high, so the data pins float.
                for (int index = 0; index < portB.length; index++) {
                    portA[index].setResistance(1.2E07);
                    portB[index].setResistance(1.2E07);
                }

            } else {
                // For a set bit the sources get highLevel, or the pair makes portA 1 ohm and portB
                // 12 Mohm; for a clear bit the sources get the ground voltage, or the pair swaps.
                for (int index = 0; index < bitCount; index++) {
                    if ((dataValue & (1 << index)) != 0) {
                        outputVoltage = highLevel;
                        if (readOnlyAddress) {
                            outputVoltage = 0;
                            portA[index].setResistance(1.0);
                            portB[index].setResistance(1.2E07);
                        }
                    }

                    else {
                        outputVoltage = groundVoltage;
                        if (readOnlyAddress) {
                            outputVoltage = 0;
                            portA[index].setResistance(1.2E07);
                            portB[index].setResistance(1.0);
                        }
                    }

                    if (!readOnlyAddress) {
                        // The source level is relative to ground, so with highLevel 5 V and ground
                        // 0 V a set bit gives level 5; the node voltage is written as well.
                        gates[index].level = outputVoltage - groundVoltage;
                        gates[index].getPinSignal(1).node.voltage = outputVoltage;
                    }

                }
            }
            // Only the resistor path asks the service for an update.
            if (readOnlyAddress) {
                SimulatorService.instance.requestUpdate();
            }
        }
        return stepFlag ? 1 : 0;
    }

    /**
     * Write-port detectors exist only with separate control, hence the check.
     */
    public void setDriverA(Node node) {
        for (int index = 0; index < addressPins.length; index++)
            addressPins[index].inNode = node;
        if (separateControl) {
            for (int index = 0; index < outputPins.length; index++)
                outputPins[index].inNode = node;
            for (int index = 0; index < dataPins.length; index++)
                dataPins[index].inNode = node;
            writePin.inNode = node;
        }
        selectPin.inNode = node;
        enablePin.inNode = node;
        driverA = node;
    }

    public void setDriverB(Node node) {
        for (int index = 0; index < addressPins.length; index++)
            addressPins[index].outNode = node;
        if (separateControl) {
            for (int index = 0; index < outputPins.length; index++)
                outputPins[index].outNode = node;
            for (int index = 0; index < dataPins.length; index++)
                dataPins[index].outNode = node;
            writePin.outNode = node;
        }
        selectPin.outNode = node;
        enablePin.outNode = node;
        driverB = node;
    }

    @Override
    public void setRange(double lowVoltage, double highVoltage) throws SolverException {
        super.setRange(lowVoltage, highVoltage);
        int index;
        double voltage;
        // When driverA has no signal on pin 1, this returns before levels, detectors or outputs
        // are set.
        if (driverA.getPinSignal(1) == null)
            return;
        // highLevel is what evaluate drives for a set bit; lowLevel is the reference for the
        // initial source levels below.
        lowLevel = getGroundVoltage();
        highLevel = getPowerVoltage();
        for (index = 0; index < addressPins.length; index++) {
            addressPins[index].randomizeState();
        }
        if (separateControl) {
            for (index = 0; index < dataPins.length; index++)
                dataPins[index].randomizeState();
            for (index = 0; index < outputPins.length; index++)
                outputPins[index].randomizeState();
            writePin.randomizeState();
        }
        selectPin.randomizeState();
        enablePin.randomizeState();
        // The initial word is random in 0 to 2^bitCount - 1: with 8 bits, a draw of 0.5 gives 128.
        double d = Math.random();
        dataValue = (int) (d * Math.pow(2, bitCount));
        for (index = 0; index < bitCount; index++) {
            // Resistor outputs start floating with enable recorded as off, so the first evaluate
            // that sees enable on counts as a change.
            if (readOnlyAddress) {
                portA[index].setResistance(1.2E07);
                portB[index].setResistance(1.2E07);
                lastSelect = false;
                continue;
            }

            // Source outputs start at the random word's bit levels relative to lowLevel; a source
            // with no pin-1 net or node gets only its level set.
            if ((dataValue & (1 << index)) != 0)
                voltage = highLevel;
            else
                voltage = lowLevel;
            gates[index].level = voltage - lowLevel;
            CircuitSolver.Net signal = gates[index].getPinSignal(1);
            if (signal == null)
                continue;
            CircuitSolver.Node net = signal.node;
            if (net == null)
                continue;
            net.voltage = voltage;
        }
        // Cleared so the first evaluate cannot take a write release from a stale level.
        lastEnable = false;
    }

    @Override
    public Object clone() {
        // New detectors keep the copy free of the original's threshold state; setDriverA and
        // setDriverB set their nodes.
        MemoryChip chip = (MemoryChip) super.clone();
        chip.addressPins = new HalfDelayModel[addressPins.length];
        for (int index = 0; index < addressPins.length; index++)
            chip.addressPins[index] = new HalfDelayModel();
        chip.selectPin = new HalfDelayModel();
        if (separateControl) {
            chip.outputPins = new HalfDelayModel[outputPins.length];
            for (int index = 0; index < outputPins.length; index++)
                chip.outputPins[index] = new HalfDelayModel();
            chip.dataPins = new HalfDelayModel[dataPins.length];
            for (int index = 0; index < dataPins.length; index++)
                chip.dataPins[index] = new HalfDelayModel();
            chip.writePin = new HalfDelayModel();
        }
        chip.enablePin = new HalfDelayModel();
        // The copy gets new arrays of the same length rather than sharing the original's resistors
        // or sources.
        if (readOnlyAddress) {
            chip.portB = new Resistor[portB.length];
            chip.portA = new Resistor[portA.length];
        }
        else {
            chip.gates = new VoltageSource[gates.length];
        }
        // Memory contents are copied, so later writes in either chip leave the other unchanged.
        chip.memoryBytes = new byte[memoryBytes.length];
        for (int index = 0; index < memoryBytes.length; index++)
            chip.memoryBytes[index] = memoryBytes[index];
        return chip;
    }

    /**
     * hasError and errorMessage carry an open failure from start to checkLocalState; dataLoaded
     * stops the file from being parsed twice in one run.
     */
    public boolean hasError;
    public boolean dataLoaded;
    public String fileName;
    public String errorMessage;
    /**
     * Set by start when a file name is given; stop closes it and clears it.
     */
    public InputStream inputStream;
}
