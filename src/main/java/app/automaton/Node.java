/*
 * Represents a named net label with one pin that reports summed values from the other parts
 * attached to the same net. For the ground name "0", it sums over its own net and negates the
 * total. For any other name, it walks each other node in connectedNodes and sums over that node's
 * net. Each walk first clears the visit flag on every pin, then uses connectsVia so each pin
 * counts once and the node itself is skipped. The name combines with a numeric prefix into
 * qualifiedName, which getPinResistance uses to find the matching label on a connected net.
 */
package app.automaton;

import app.circuit.element.Measurable;
import circuit.element.NetElement;
import app.matrix.Complex;

import java.util.Collection;

public class Node extends Element2 {
    public String qualifiedName;
    public String name;
    public String prefix = "";
    /**
     * Other labels sharing this net. It may include this node itself, which every walk skips; if
     * left null, a non-ground node reports zero.
     */
    public Collection<Node> connectedNodes;
    /**
     * Shared by all nodes; nextNodeName reads and increments it.
     */
    public static long nameCounter;

    /**
     * Supplies this node's pin label value. The complex and scalar forms follow the same walk as
     * getPinVoltage, summing each counted pin's own label value.
     */
    public Measurable stamp = new Measurable() {
        @Override
        public Complex getComplexValue() {
            Complex result = Complex.ZERO;
            CircuitSolver.Net signal = getPinSignal(1);
            if (signal == null) {
                return result;
            }
            // The ground node walks its own net and returns the negated sum; for example, attached
            // pins labelled 2 and 3 give -5.
            if (name.equals("0")) {
                for (PartPin pin : signal.pinRefs) {
                    pin.part.setPinFlag(pin.pinIndex, false);
                }
                Complex current = Complex.ZERO;
                for (PartPin pin : signal.pinRefs) {
                    CircuitElement part = pin.part;
                    if (connectsVia(pin, Node.this)) {
                        current = current.add(part.getPinLabelGraphic(pin.pinIndex).getComplexValue());
                    }
                }
                return result.subtract(current);
            }
            if (connectedNodes != null) {
                for (Node other : connectedNodes) {
                    if (other != Node.this) {
                        // Clearing the flags first lets connectsVia count each pin of this net at
                        // most once during the sum that follows.
                        for (PartPin pin : other.getPinSignal(1).pinRefs) {
                            pin.part.setPinFlag(pin.pinIndex, false);
                        }
                        for (PartPin pin : other.getPinSignal(1).pinRefs) {
                            CircuitElement part = pin.part;
                            if (connectsVia(pin, other)) {
                                result = result.add(part.getPinLabelGraphic(pin.pinIndex).getComplexValue());
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public double getScalarValue() {
            double current = 0.0D;
            CircuitSolver.Net signal = getPinSignal(1);
            if (signal == null) {
                return 0.0D;
            }
            if (name.equals("0")) {
                for (PartPin pin : signal.pinRefs) {
                    pin.part.setPinFlag(pin.pinIndex, false);
                }
                for (PartPin pin : signal.pinRefs) {
                    CircuitElement part = pin.part;
                    if (connectsVia(pin, Node.this)) {
                        current += part.getPinLabelGraphic(pin.pinIndex).getScalarValue();
                    }
                }
                return -current;
            }
            if (connectedNodes != null) {
                for (Node other : connectedNodes) {
                    if (other != Node.this) {
                        for (PartPin pin : other.getPinSignal(1).pinRefs) {
                            pin.part.setPinFlag(pin.pinIndex, false);
                        }
                        for (PartPin pin : other.getPinSignal(1).pinRefs) {
                            CircuitElement part = pin.part;
                            if (connectsVia(pin, other)) {
                                current += part.getPinLabelGraphic(pin.pinIndex).getScalarValue();
                            }
                        }
                    }
                }
            }
            return current;
        }
    };

    // Marks the pin as visited; true only for an unvisited pin of another element whose dirty state matches the node's.
    public final boolean connectsVia(PartPin pin, Node node) {
        CircuitSolver.Net net = pin.part.getPinSignal(pin.pinIndex);
        // A pin with no net is never counted and is left unflagged.
        if (net == null) {
            String str = "" + pin.part;
            return false;
        }
        if (pin.part.isPinActive(pin.pinIndex)) {
            return false;
        }
        // The flag is set before the null check, so a pin seen with a null node is still marked
        // visited and will not count later in the same walk.
        pin.part.setPinFlag(pin.pinIndex, true);
        if (node == null) {
            return false;
        }
        return (pin.part != node) && (pin.part.isHidden() == node.hidden);
    }

    public Node(String name) {
        setName(name);
    }

    public Node(String name, boolean ignored) {
        setName(name);
    }

    public static String nextNodeName() {
        // Names come out as $$$G0, $$$G1 and so on, one higher on each call.
        return "$$$G" + nameCounter++;
    }

    @Override
    public void setCoordinates(double t, double dt, double digitalTime) {
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void loadParameters() {
        // Takes the name from the editor net element, and qualifiedName is rebuilt with the
        // current prefix.
        setName(((NetElement) this.node).netName.text);
    }

    @Override
    public double getPinVoltage(int pin) {
        CircuitSolver.Net signal = getPinSignal(1);
        double conductance = 0.0D;
        if (signal == null) {
            return 0.0D;
        }
        if (name.equals("0")) {
            for (PartPin other : signal.pinRefs) {
                other.part.setPinFlag(other.pinIndex, false);
            }
            for (PartPin other : signal.pinRefs) {
                CircuitElement part = other.part;
                if (connectsVia(other, Node.this)) {
                    conductance += part.getPinVoltage(other.pinIndex);
                }
            }
            // Only pin 1 reports the sum; any other pin index returns 0 after the walk.
            if (pin == 1) {
                return -conductance;
            }
            return 0.0D;
        }
        if (connectedNodes != null) {
            for (Element2 element2 : connectedNodes) {
                Node other = (Node) element2;
                if (other == Node.this) {
                    continue;
                }
                for (PartPin other2 : other.getPinSignal(1).pinRefs) {
                    other2.part.setPinFlag(other2.pinIndex, false);
                }
                for (PartPin other2 : other.getPinSignal(1).pinRefs) {
                    CircuitElement part = other2.part;
                    if (connectsVia(other2, other)) {
                        conductance += part.getPinVoltage(other2.pinIndex);
                    }
                }
            }
        }
        if (pin == 1) {
            return conductance;
        }
        return 0.0D;
    }

    public void setPrefix(int prefixId) {
        if (prefixId == 0) {
            this.prefix = "";
        } else {
            this.prefix = "" + prefixId;
        }
        // Ground stays "0" whatever the prefix. Otherwise, prefix 3 with name out gives 3_out, and
        // prefix 0 gives _out.
        this.qualifiedName = (this.name.equals("0") ? this.name : this.prefix + "_" + this.name);
    }

    public void setName(String name) {
        this.name = name;
        // Uses the prefix already set, so setPrefix must be called afterwards to change it.
        this.qualifiedName = (name.equals("0") ? name : this.prefix + "_" + name);
    }
    @Override
    public String toString() {
        return super.toString() + ":" + this.qualifiedName;
    }
    @Override
    public double getPinResistance(int pin) {
        CircuitSolver.Net signal = getPinSignal(1);
        double derivative = 0.0D;
        if (signal == null) {
            return 0.0D;
        }
        if (name.equals("0")) {
            for (PartPin other : signal.pinRefs) {
                other.part.setPinFlag(other.pinIndex, false);
            }
            for (PartPin other : signal.pinRefs) {
                CircuitElement part = other.part;
                if (connectsVia(other, Node.this)) {
                    derivative += part.getPinResistance(other.pinIndex);
                }
            }
            if (pin == 1) {
                return -derivative;
            }
            return 0.0D;
        }
        if (connectedNodes != null) {
            for (Element2 element2 : connectedNodes) {
                Node other = (Node) element2;
                if (other == Node.this) {
                    continue;
                }
                for (PartPin other2 : other.getPinSignal(1).pinRefs) {
                    other2.part.setPinFlag(other2.pinIndex, false);
                }
                // Finds a node on the other net with the same qualified name, to be excluded from
                // the sum. If none is found, node stays null and connectsVia counts nothing from
                // that net, though its pins are still flagged.
                Node node = null;
                for (PartPin other3 : other.getPinSignal(1).pinRefs) {
                    CircuitElement part = other3.part;
                    if ((part instanceof Node)) {
                        Node candidate = (Node) part;
                        if (candidate.qualifiedName.equals(qualifiedName)) {
                            node = candidate;
                            break;
                        }
                    }
                }
                for (PartPin other4 : other.getPinSignal(1).pinRefs) {
                    CircuitElement part = other4.part;
                    if (connectsVia(other4, node)) {
                        derivative += part.getPinResistance(other4.pinIndex);
                    }
                }
            }
        }
        if (pin == 1) {
            return derivative;
        }
        return 0.0D;
    }
    @Override
    public Measurable getPinLabelGraphic(int pin) {
        // Every pin returns the same shared measurable.
        return this.stamp;
    }

    @Override
    public DigitalState getPinBounds(int pin) {
        return DigitalState.NONE;
    }

    @Override
    public int[] getPinMap(int pin) {
        return NO_PINS;
    }

    @Override
    public int[] getPinIndexes() {
        return PINS_1;
    }

    @Override
    public String getType() {
        return "Label";
    }
}
