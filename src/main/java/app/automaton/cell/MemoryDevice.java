/*
 * Models the memory part as a subcircuit: a MemoryChip core, one output driver per data line and
 * two rail nodes, joined to the part's pins through the children and loops that rebuild produces.
 * loadParameters copies the part's settings and calls rebuild only when the rail nets or the bus
 * shape change, then sets the byte order and file name on whichever core is current. rebuild also
 * fills pinIds, the outer pins present for the current shape. clone depends on children keeping
 * the same order in the copy, and re-points every field and core driver at the copy's children.
 */
package app.automaton.cell;

import app.automaton.CircuitElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SimulationError;
import app.automaton.VoltageSource;
import app.circuit.element2.Resistor;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of the memory part: a MemoryChip core with its output drivers and its supply nets,
 * wired to the part's pins. Outer pins: D0.. (1 to data), A0.. (data + 1 to data + address), ~RD
 * (data + address + 1, tri-state only), ~CS (+ 2, RAM or tri-state), ~WR (+ 3, RAM), DIN0..
 * (address + data + 4.., RAM without common address and data lines) and WA0.. (after DIN, RAM
 * without common address lines). Push-pull outputs are a voltage source from each data pin to
 * ground; tri-state outputs a resistor pair to VCC and to ground.
 */
public class MemoryDevice extends PowerGroundElement {
    public MemoryChip chip;
    public Node groundNode, vccNode;
    /**
     * Only one driver kind exists at a time: gates for push-pull outputs, portA and portB for
     * tri-state ones, with the other kind left null.
     */
    public VoltageSource[] gates;
    public Resistor[] portA, portB;
    public int dataLines, addressLines;
    public boolean ram, triState, commonAddress, commonData;
    /**
     * Outer pin numbers in the order rebuild adds them; empty until the first rebuild.
     */
    public int[] pinIds = NO_PINS;

    /**
     * The defaults give a ROM with push-pull outputs, 8 data lines and 8 address lines, on nodes
     * named "0" and "VCC" with no depth prefix.
     */
    public MemoryDevice() {
        groundNode = new Node("0");
        vccNode = new Node("VCC");
        dataLines = 8;
        addressLines = 8;
        rebuild();
    }

    @Override
    public void loadParameters() {
        // The cast requires the owning part's node to be a circuit.element.MemoryChip.
        circuit.element.MemoryChip m = (circuit.element.MemoryChip) node;
        // The core and its drivers are rebuilt when the bus shape or the rail nets change.
        boolean rebuildNeeded = !vccNode.name.equals(m.powerNetValue.displayText) ||
                !groundNode.name.equals(m.groundNetValue.displayText) ||
                m.dataLines != dataLines || m.addressLines != addressLines ||
                m.isRam.enabled != ram || m.isTriState.enabled != triState ||
                m.commonAddressLines.enabled != commonAddress || m.commonDataLines.enabled != commonData;
        if (rebuildNeeded) {
            // New rail nodes are built instead of renamed, so the old core and children keep their
            // own nodes until rebuild replaces them.
            vccNode = new Node(m.powerNetValue.displayText);
            vccNode.setPrefix(depth);
            groundNode = new Node(m.groundNetValue.displayText);
            groundNode.setPrefix(depth);
            dataLines = m.dataLines;
            addressLines = m.addressLines;
            ram = m.isRam.enabled;
            triState = m.isTriState.enabled;
            commonAddress = m.commonAddressLines.enabled;
            commonData = m.commonDataLines.enabled;
            rebuild();
        }
        // These two are set after any rebuild because rebuild creates a new core and clears its
        // file name.
        chip.bigEndian = m.isBigEndian.enabled;
        chip.fileName = m.fileName.displayText;
    }

    /**
     * Builds the core, its drivers, the children and the loops for the present bus shape.
     */
    public final void rebuild() {
        if (triState) {
            gates = null;
            // Each tri-state line gets two 1.2e7 ohm resistors, portA to VCC and portB to ground,
            // so an undriven data pin sits between the rails.
            portA = new Resistor[dataLines];
            portB = new Resistor[dataLines];
            for (int i = 0; i < dataLines; i++) {
                portA[i] = new Resistor(new circuit.element.Resistor().setResistance(1.2e7));
                portB[i] = new Resistor(new circuit.element.Resistor().setResistance(1.2e7));
            }
        } else {
            gates = new VoltageSource[dataLines];
            portA = null;
            portB = null;
            for (int i = 0; i < dataLines; i++)
                gates[i] = new VoltageSource(false);
        }
        // The core receives the live driver arrays, so it can switch the same sources and
        // resistors that are listed in children.
        chip = new MemoryChip(ram, addressLines, gates, portA, portB);
        chip.setDriverA(groundNode);
        chip.setDriverB(vccNode);
        chip.fileName = "";

        // The order this, core, ground, VCC, then the drivers is what clone matches against by
        // index.
        List<CircuitElement> elements = new ArrayList<>();
        elements.add(this);
        elements.add(chip);
        elements.add(groundNode);
        elements.add(vccNode);
        List<PartPin[]> nets = new ArrayList<>();
        List<PartPin> groundNet = new ArrayList<>();
        List<PartPin> vccNet = new ArrayList<>();
        groundNet.add(new PartPin(groundNode, 1));
        vccNet.add(new PartPin(vccNode, 1));
        // A RAM core has two sets of bus pins, so its rail and control pins come after twice the
        // bus width. Example: 8 data and 8 address lines give corePower 33 for a RAM (VCC 34, ~RD
        // 35, ~CS 36, ~WR 37) and 17 for a ROM.
        int stride = ram ? 2 : 1;
        int busWidth = dataLines + addressLines;
        int corePower = busWidth * stride + 1;
        groundNet.add(new PartPin(chip, corePower));
        vccNet.add(new PartPin(chip, corePower + 1));
        // With 8 data and 8 address lines, ~RD is outer pin 17, ~CS 18 and ~WR 19.
        int readPin = dataLines + addressLines + 1;
        // Data outputs, with their drivers. Without separate data-in pins the core reads its write
        // data from the same pins.
        boolean dataInPins = ram && (!commonAddress || !commonData);
        for (int i = 0; i < dataLines; i++) {
            List<PartPin> net = new ArrayList<>();
            net.add(new PartPin(this, i + 1));
            net.add(new PartPin(chip, i + 1));
            // With shared data lines, the core's write-data pin is joined to the same net as its
            // output.
            if (ram && !dataInPins)
                net.add(new PartPin(chip, chip.dataPinIndex(i)));
            if (triState) {
                elements.add(portA[i]);
                elements.add(portB[i]);
                net.add(new PartPin(portA[i], 1));
                net.add(new PartPin(portB[i], 1));
                vccNet.add(new PartPin(portA[i], 2));
                groundNet.add(new PartPin(portB[i], 2));
            } else {
                elements.add(gates[i]);
                net.add(new PartPin(gates[i], 1));
                groundNet.add(new PartPin(gates[i], 2));
            }
            nets.add(net.toArray(new PartPin[0]));
        }
        // Read addresses; with common address lines they are also the write addresses.
        for (int i = 0; i < addressLines; i++) {
            List<PartPin> net = new ArrayList<>();
            net.add(new PartPin(this, dataLines + i + 1));
            net.add(new PartPin(chip, dataLines + i + 1));
            // With shared address lines, the core's write-address pin joins the read-address net.
            if (ram && commonAddress)
                net.add(new PartPin(chip, chip.outputPinIndex(i)));
            nets.add(net.toArray(new PartPin[0]));
        }
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= dataLines + addressLines; i++)
            ids.add(i);
        // Outer ~RD exists only for tri-state parts and ~CS only for RAM or tri-state parts, so
        // pinIds can have gaps in its numbering.
        if (triState) {
            nets.add(new PartPin[]{new PartPin(this, readPin), new PartPin(chip, corePower + 2)});
            ids.add(readPin);
        }
        if (ram || triState) {
            nets.add(new PartPin[]{new PartPin(this, readPin + 1), new PartPin(chip, corePower + 3)});
            ids.add(readPin + 1);
        }
        if (ram) {
            nets.add(new PartPin[]{new PartPin(this, readPin + 2), new PartPin(chip, corePower + 4)});
            ids.add(readPin + 2);
            // Numbering goes on after ~WR whether or not ~RD is present. Example: an 8/8 RAM with
            // separate lines has DIN0..7 at 20 to 27 and WA0..7 at 28 to 35.
            int next = readPin + 3;
            if (dataInPins) {
                for (int i = 0; i < dataLines; i++) {
                    nets.add(new PartPin[]{new PartPin(this, next), new PartPin(chip, chip.dataPinIndex(i))});
                    ids.add(next++);
                }
            }
            if (!commonAddress) {
                for (int i = 0; i < addressLines; i++) {
                    nets.add(new PartPin[]{new PartPin(this, next), new PartPin(chip, chip.outputPinIndex(i))});
                    ids.add(next++);
                }
            }
        }
        // The rail nets come last because every driver added one pin to them inside the loops
        // above.
        nets.add(groundNet.toArray(new PartPin[0]));
        nets.add(vccNet.toArray(new PartPin[0]));
        children = elements.toArray(new CircuitElement[0]);
        loops = nets.toArray(new PartPin[0][]);
        pinIds = new int[ids.size()];
        for (int i = 0; i < pinIds.length; i++)
            pinIds[i] = ids.get(i);
    }

    @Override
    public Object clone() {
        MemoryDevice copy = (MemoryDevice) super.clone();
        // Fields are re-pointed by index at the clone's children; the core's driver arrays are
        // refilled because MemoryChip.clone leaves them empty.
        for (int i = 0; i < children.length; i++) {
            CircuitElement e = children[i];
            CircuitElement c = copy.children[i];
            if (e == groundNode)
                copy.groundNode = (Node) c;
            else if (e == vccNode)
                copy.vccNode = (Node) c;
            else if (e == chip)
                copy.chip = (MemoryChip) c;
        }
        // The copy gets its own driver arrays, so filling them does not change the original's
        // arrays.
        if (triState) {
            copy.portA = new Resistor[dataLines];
            copy.portB = new Resistor[dataLines];
        } else {
            copy.gates = new VoltageSource[dataLines];
        }
        // Each child is checked against every bit, which matches each driver to its clone by
        // position.
        for (int i = 0; i < children.length; i++) {
            for (int bit = 0; bit < dataLines; bit++) {
                if (triState && children[i] == portA[bit])
                    copy.portA[bit] = (Resistor) copy.children[i];
                if (triState && children[i] == portB[bit])
                    copy.portB[bit] = (Resistor) copy.children[i];
                if (!triState && children[i] == gates[bit])
                    copy.gates[bit] = (VoltageSource) copy.children[i];
            }
        }
        if (triState) {
            for (int bit = 0; bit < dataLines; bit++) {
                copy.chip.portA[bit] = copy.portA[bit];
                copy.chip.portB[bit] = copy.portB[bit];
            }
        } else {
            for (int bit = 0; bit < dataLines; bit++)
                copy.chip.gates[bit] = copy.gates[bit];
        }
        // The copy's core is pointed at the copy's rail nodes rather than the original's.
        copy.chip.setDriverA(copy.groundNode);
        copy.chip.setDriverB(copy.vccNode);
        return copy;
    }

    @Override
    public void setDescription(String desc) {
        super.setDescription(desc);
        // The core's messages (file errors) name the part itself.
        chip.setDescription(desc);
    }

    @Override
    public void start(boolean local) throws SimulationError {
        // Only the core is started.
        chip.start(local);
    }

    @Override
    public int[] getPinIndexes() {
        // The array itself is returned, and the next rebuild replaces it with a new one.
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
