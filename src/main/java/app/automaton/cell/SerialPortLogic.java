package app.automaton.cell;

import app.automaton.CircuitElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SimulationError;
import app.automaton.VoltageSource;
import circuit.element.SerialPortElement;

/**
 * The model of the serial port part: a SerialPortModel core with a voltage source for each of its
 * outputs and its supply nets, wired to the part's 30 pins. Outer pins: DOUT0..7 (1 to 8), DIN0..7
 * (9 to 16), ~RESET 17, clock 18, RD 19, WR 20, RxRDY 21, TxRDY 22, ~DSR 23, ~DTR 24, ~CTS 25,
 * ~RTS 26, ~BRKINT 27, ~BREAK 28, ~DCD 29, ~RI 30. Core pins: data out 1 to 8, data in 9 to 16,
 * ground 17, VCC 18, read 19, write 20, reset 21, valid 22, signals A to C 23 to 25 (driven to the
 * device as DTR, RTS and break) and the status outputs 26 to 32 (TxRDY, RxRDY, then lines A, B, E,
 * C and D, received from the device as CTS, DSR, break interrupt, DCD and RI).
 */
public class SerialPortLogic extends PowerGroundElement {
    public static final int DATA_BITS = 8;
    /** Outer pin of each status source, in the core's order TxRDY, RxRDY, lines A, B, E, C, D. */
    public static final int[] statusPins = {22, 21, 25, 23, 27, 29, 30};
    /** Outer pin of the core's reset, valid, read, write and signal A to C inputs (core 21, 22, 19, 20, 23 to 25). */
    public static final int[] controlPins = {17, 18, 19, 20, 24, 26, 28};
    public static final int[] controlCorePins = {21, 22, 19, 20, 23, 24, 25};
    public static final int[] pinIds = new int[30];

    static {
        for (int i = 0; i < pinIds.length; i++)
            pinIds[i] = i + 1;
    }

    public SerialPortModel port;
    public Node groundNode, vccNode;
    public VoltageSource[] dataSources = new VoltageSource[DATA_BITS];
    public VoltageSource[] statusSources = new VoltageSource[7];

    public SerialPortLogic() {
        groundNode = new Node("0");
        vccNode = new Node("VCC");
        rebuild();
    }

    @Override
    public void loadParameters() {
        SerialPortElement e = (SerialPortElement) node;
        if (!vccNode.name.equals(e.powerNetValue.displayText) || !groundNode.name.equals(e.groundNetValue.displayText)) {
            vccNode = new Node(e.powerNetValue.displayText);
            vccNode.setPrefix(depth);
            groundNode = new Node(e.groundNetValue.displayText);
            groundNode.setPrefix(depth);
            rebuild();
        }
        port.connectionKind = e.portTypeMode;
        port.baudRateValue = e.baudRate;
        port.deviceAddress = e.macAddress.displayText;
        port.serverMode = e.isServer.enabled;
        port.portName = e.port.displayText;
        port.interfaceIndex = e.interfaceNumber;
        port.dataBits = e.dataBits;
        port.stopBits = e.stopBits;
        port.parity = e.parityMode;
        port.flowControl = e.flowControlMode;
        port.dtrEnabled = e.hasDtrOnUsb();
        port.dsrEnabled = e.hasDsrOnUsb();
        port.rtsEnabled = e.hasRtsOnUsb();
        port.ctsEnabled = e.hasCtsOnUsb();
        port.dcdEnabled = e.hasDcdOnUsb();
        port.riEnabled = e.hasRiOnUsb();
        port.breakEnabled = e.hasBreakOnUsb();
        port.breakInterruptEnabled = e.hasBreakInterruptOnUsb();
    }

    /**
     * Builds the core and its sources and wires them to the outer pins and the supply nodes.
     */
    public final void rebuild() {
        for (int i = 0; i < DATA_BITS; i++)
            dataSources[i] = new VoltageSource(false);
        for (int i = 0; i < statusSources.length; i++)
            statusSources[i] = new VoltageSource(false);
        port = new SerialPortModel(dataSources, null, null, statusSources[0], statusSources[1],
                statusSources[2], statusSources[3], statusSources[4], statusSources[5], statusSources[6]);
        port.setInputNode(groundNode);
        port.setOutputNode(vccNode);

        CircuitElement[] elements = new CircuitElement[4 + DATA_BITS + statusSources.length];
        elements[0] = this;
        elements[1] = port;
        elements[2] = groundNode;
        elements[3] = vccNode;
        PartPin[][] nets = new PartPin[DATA_BITS * 2 + controlPins.length + statusSources.length + 2][];
        PartPin[] groundNet = new PartPin[2 + DATA_BITS + statusSources.length];
        int n = 0;
        groundNet[0] = new PartPin(groundNode, 1);
        groundNet[1] = new PartPin(port, 17);
        for (int i = 0; i < DATA_BITS; i++) {
            elements[4 + i] = dataSources[i];
            nets[n++] = new PartPin[]{new PartPin(this, i + 1), new PartPin(port, i + 1), new PartPin(dataSources[i], 1)};
            nets[n++] = new PartPin[]{new PartPin(this, i + 9), new PartPin(port, i + 9)};
            groundNet[2 + i] = new PartPin(dataSources[i], 2);
        }
        for (int i = 0; i < controlPins.length; i++)
            nets[n++] = new PartPin[]{new PartPin(this, controlPins[i]), new PartPin(port, controlCorePins[i])};
        for (int i = 0; i < statusSources.length; i++) {
            elements[4 + DATA_BITS + i] = statusSources[i];
            nets[n++] = new PartPin[]{new PartPin(this, statusPins[i]), new PartPin(port, 26 + i), new PartPin(statusSources[i], 1)};
            groundNet[2 + DATA_BITS + i] = new PartPin(statusSources[i], 2);
        }
        nets[n++] = groundNet;
        nets[n] = new PartPin[]{new PartPin(vccNode, 1), new PartPin(port, 18)};
        children = elements;
        loops = nets;
    }

    @Override
    public Object clone() {
        SerialPortLogic copy = (SerialPortLogic) super.clone();
        // Fields are re-pointed by index at the clone's children, and the core is handed the
        // copy's sources and nodes again.
        copy.dataSources = new VoltageSource[DATA_BITS];
        copy.statusSources = new VoltageSource[statusSources.length];
        for (int i = 0; i < children.length; i++) {
            CircuitElement c = copy.children[i];
            if (children[i] == groundNode)
                copy.groundNode = (Node) c;
            else if (children[i] == vccNode)
                copy.vccNode = (Node) c;
            else if (children[i] == port)
                copy.port = (SerialPortModel) c;
            for (int bit = 0; bit < DATA_BITS; bit++)
                if (children[i] == dataSources[bit])
                    copy.dataSources[bit] = (VoltageSource) c;
            for (int k = 0; k < statusSources.length; k++)
                if (children[i] == statusSources[k])
                    copy.statusSources[k] = (VoltageSource) c;
        }
        for (int bit = 0; bit < DATA_BITS; bit++)
            copy.port.voltageSources[bit] = copy.dataSources[bit];
        copy.port.txReadySource = copy.statusSources[0];
        copy.port.rxAvailSource = copy.statusSources[1];
        copy.port.lineASource = copy.statusSources[2];
        copy.port.lineBSource = copy.statusSources[3];
        copy.port.lineESource = copy.statusSources[4];
        copy.port.lineCSource = copy.statusSources[5];
        copy.port.lineDSource = copy.statusSources[6];
        copy.port.setInputNode(copy.groundNode);
        copy.port.setOutputNode(copy.vccNode);
        return copy;
    }

    @Override
    public void setDescription(String desc) {
        super.setDescription(desc);
        // The core's messages (connection errors) name the part itself.
        port.setDescription(desc);
    }

    @Override
    public void start(boolean local) throws SimulationError {
        port.start(local);
    }

    @Override
    public int[] getPinIndexes() {
        return pinIds;
    }

    @Override
    public Node getGroundPin() {
        return groundNode;
    }

    @Override
    public Node getPowerPin() {
        return vccNode;
    }
}
