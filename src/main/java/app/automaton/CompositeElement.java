/*
 * Models a circuit element made of child elements. It keeps the children and the loops of
 * connected pins among them, and derives per-group solver data from them. recalculate first
 * recalculates the children kept by its isEnabled filter. It then indexes loops that have a
 * non-linear load by node name, and uses collectPins to gather, for each such loop, the child pins
 * feeding it, the pin of this element it ends on and its pin source, stored as the parallel arrays
 * solverGroups, groupPins and groupNodes. setCoordinates and clearHistory read those arrays, so
 * recalculate must run first. Most other overrides apply the base behavior, then forward the call
 * to each child except this element itself.
 */
package app.automaton;

import app.expr.EvalException;
import app.circuit.editor.CircuitState;
import app.matrix.Complex;
import app.tasks.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CompositeElement extends Element2 {
    /**
     * The array may hold this element itself; every traversal skips that entry so it does not
     * recurse into itself, and clone maps it to the copy.
     */
    public volatile CircuitElement[] children;
    /**
     * Children kept by recalculate's isEnabled filter. It is null until recalculate runs and again
     * after clone, so setCoordinates and clearHistory need recalculate first, while commitChanges
     * tolerates null.
     */
    public volatile CircuitElement[] subElements;
    // solver info
    public volatile PartPin[][] loops;
    /**
     * Parallel arrays built by recalculate, one entry per group: solverGroups[j] holds the child
     * pins feeding group j, groupPins[j] the pin of this element it ends on, and groupNodes[j] its
     * PinSource, or null when the loop has none. Each loops entry is a set of PartPins that
     * recalculate, isPinOpen and hasCleanPath treat as one connection.
     */
    public volatile PartPin[][] solverGroups;
    public volatile int[] groupPins;
    public volatile PinSource[] groupNodes;

    public static int instanceCounter = 1;
    public int depth;

    /**
     * Depth-first walk from the net named nodeName. Every loop listed under that name in loopMap
     * is scanned, except prevLoop, the loop the walk came from. A Node at pin 1 with another name
     * continues the walk into that node's loops. A pin of any unlocked element other than this,
     * whose pin slot exists and that isn't a PinSource, is appended to nlPins. Example: walking
     * from N1 with prevLoop A scans the other N1 loop B, and a node N2 at pin 1 in B starts a walk
     * from N2 with prevLoop B.
     */
    public final void collectPins(Map<String, List<PartPin[]>> loopMap, String nodeName, PartPin[] prevLoop,
                             List<PartPin> nlPins) {
        for (PartPin[] loop : loopMap.get(nodeName)) {
            if (loop != prevLoop) {
                for (PartPin pp : loop) {
                    Element2 e = (Element2) pp.part;
                    int pinIndex = pp.pinIndex;
                    if (e instanceof Node) {
                        if (pinIndex == 1) {
                            String nodeName2 = ((Node) e).name;
                            if (!nodeName2.equals(nodeName))
                                collectPins(loopMap, nodeName2, loop, nlPins);
                        }
                    } else if (e != this && !e.isLocked()) {
                        String msg;
                        if (pinIndex >= e.pins.length)
                            msg = "foobar " + this + " " + e.getLabel() + " pin " + pinIndex + ", length = " + e.pins.length;
                        // Fails when a loop names a pin past the element's pin array; the
                        // condition below still guards the access.
                        TextUtil.check(pinIndex < e.pins.length);

                        // PinSource pins are left out here because recalculate records a loop's
                        // source separately in groupNodes.
                        if (pinIndex < e.pins.length && e.pins[pinIndex] != null && !(e instanceof PinSource))
                            nlPins.add(pp);
                    }
                }
            }
        }

    }

    /**
     * Stamps the summed current of each solver group onto its pins.
     */
    @Override
    public void setCoordinates(double pA, double qA, double rA) {
        // The initialized flag makes an element shared by several parents stamp only once per pass.
        if (initialized) return;
        String x;
        if (subElements == null)
            x = "" + this;
        // Children are stamped before this element's groups.
        for (CircuitElement e : subElements) {
            if (e != this)
                e.setCoordinates(pA, qA, rA);
        }
        // A Component uses the inherited Element2 stamping and skips the group pass.
        if (this instanceof Component) {
            super.setCoordinates(pA, qA, rA);
        } else {
            int j = 0;
            // j walks groupPins and groupNodes in step with solverGroups. Example: a group whose
            // two pins carry magnitudes 0.2 and 0.3 gives i = 0.5, so pin 1 of the group's
            // PinSource receives -0.5 and this element's group pin receives 0.5.
            for (PartPin[] w : solverGroups) {
                double i = 0;
                for (PartPin n : w)
                    i += ((Element2) n.part).pins[n.pinIndex].magnitude;
                // groupNodes[j] is null when the loop had no PinSource; then only this element's
                // pin is stamped.
                if (groupNodes[j] != null)
                    groupNodes[j].pins[1].stampCurrent(-i, pA, qA, rA);

                pins[groupPins[j]].stampCurrent(i, pA, qA, rA);
                j++;
            }
        }
        initialized = true;
    }

    /**
     * Reports whether the connections of node n reach only open pins. A group is examined only if
     * it holds a node with n's name and does not hold n itself. In such a group, meeting this
     * element or a PinSource fails, a node with another name must itself have a clean path, and
     * any other element must report its pin open. Groups that don't qualify are ignored, so with
     * none the result is true.
     */
    public final boolean hasCleanPath(Node n) {
        for (PartPin[] group : loops) {
            boolean found = false;
            for (PartPin loop : group) {
                CircuitElement element = loop.part;
                if (element instanceof Node) {
                    if (((Node) element) == n) {
                        // we came to where we started,
                        // there's no point in exploring this
                        // path further
                        found = false;
                        break;
                    }
                    // Matching by name catches other Node objects that stand for the same net as
                    // n.
                    if (((Node) element).name.equals(n.name))
                        found = true;
                }
            }
            if (!found) continue;
            for (PartPin loop : group) {
                CircuitElement element = loop.part;
                if (element == this)
                    // if this isn't an open connection,
                    // then the path isn't clean
                    return false;
                if (element instanceof Node) {
                    if (((Node) element).name.equals(n.name))
                        continue;
                    if (!hasCleanPath((Node) element))
                        return false;
                } else if (element instanceof PinSource) {
                    return false;
                } else {
                    if (!element.isPinOpen(loop.pinIndex))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Passes d down the hierarchy: nested composites recurse with the same d. The pin nodes of
     * each SubcircuitModel child, and each child Node that isBypassed doesn't exclude, get
     * setPrefix(d).
     */
    public final void setDepth(int d) {
        depth = d;
        for (CircuitElement element : children) {
            if (element == this) continue;
            if (element instanceof SubcircuitModel) {
                for (int i = 0; i < element.getPinIndexes().length; i++) {
                    Node n = ((SubcircuitModel) element).pinNodes[i];
                    if (n != null) {
                        n.setPrefix(d);
                    }
                }
            } else if (element instanceof CompositeElement) {
                ((CompositeElement) element).setDepth(d);
            } else if (element instanceof Node) {
                Node n = (Node) element;
                if (!isBypassed(n))
                    n.setPrefix(d);
            }
        }
    }


    /**
     * Search order is the inherited lookup, then the children in array order. A child Node matches
     * on exact name, and any other child except a BaseCircuit or this element is searched
     * recursively. The first hit wins, and null means no match.
     */
    @Override
    public Node findPart(String name) {
        Node n = super.findPart(name);
        if (n != null) return n;
        for (CircuitElement e : children)
            if (e instanceof Node) {
                if (((Node) e).name.equals(name))
                    return (Node) e;
            } else if (!(e instanceof BaseCircuit)) {
                if (e.equals(this)) continue;
                n = e.findPart(name);
                if (n != null)
                    return n;
            }
        return null;
    }

    /**
     * Each child gets desc + "$" + its label. The label is the reference designator's display text
     * when this is a BaseCircuit and the child has properties, otherwise the child's text. Empty
     * labels are numbered in order from 1: desc "X1" with labels "", "R2", "" gives "X1$1",
     * "X1$R2", "X1$2". A null child or a child with no label throws AssertionError.
     */
    @Override
    public void setDescription(String desc) {
        super.setDescription(desc);
        int index = 1;
        for (CircuitElement e : children) {
            if (e == this) continue;
            if (e == null)
                throw new AssertionError();
            String text;
            if (e.getProperties() != null && this instanceof BaseCircuit)
                text = e.getProperties().referenceDesignator.displayText;
            else if (e.getText() != null)
                text = e.getText();
            else
                throw new AssertionError();
            if ("".equals(text)) {
                e.setDescription(desc + "$" + index);
                index++;
            } else {
                e.setDescription(desc + "$" + text);
            }
        }
    }

    /**
     * Deep-copies the children, mapping a self-reference to the copy, then rebuilds every loop to
     * point at the copied child at the same index in children. A loop member not found among the
     * children fails the check. The derived solver arrays are cleared, not shared, so the copy
     * needs recalculate before setCoordinates or clearHistory.
     */
    @Override
    public Object clone() {
        CompositeElement m = (CompositeElement) super.clone();
        m.children = new CircuitElement[children.length];
        m.loops = new PartPin[loops.length][];
        for (int i = 0; i < children.length; i++)
            if (children[i] == this) {
                m.children[i] = m;
            } else {
                m.children[i] = (CircuitElement) children[i].clone();
            }
        for (int i = 0; i < loops.length; i++) {
            m.loops[i] = new PartPin[loops[i].length];
            for (int j = 0; j < loops[i].length; j++) {
                boolean found = false;
                // Matching is by identity, and the first index holding that exact object is used.
                for (int k = 0; k < children.length; k++)
                    if (children[k] == loops[i][j].part) {
                        m.loops[i][j] = new PartPin(m.children[k], loops[i][j].pinIndex);
                        found = true;
                        break;
                    }
                if (!found)
                    TextUtil.check(found);
            }
        }
        m.subElements = null;
        m.solverGroups = null;
        m.groupPins = null;
        m.groupNodes = null;
        return m;
    }


    /**
     * Mirrors setCoordinates with admittances: children first, then the inherited version for a
     * Component. Otherwise each group's pin admittances are summed; the total goes on this
     * element's group pin and its negation on pin 1 of the group's PinSource, each with the
     * absolute value as magnitude. Example: 1+2i and 3-1i give 4+1i here and -4-1i on the source,
     * both of magnitude sqrt(17), about 4.12.
     */
    @Override
    public void clearHistory() {
        final Complex zero = Complex.ZERO;
        if (initialized) return;
        for (CircuitElement e : subElements) {
            // avoid infinite loop
            if (e == this) continue;
            e.clearHistory();
        }
        if (this instanceof Component) {
            super.clearHistory();
        } else {
            // recalculate must have built the groups before this runs, or the check fails.
            if ((solverGroups == null)) {
                String x = "" + this;
                TextUtil.check(false);
            }
            int i = 0;
            for (PartPin[] group : solverGroups) {
                Complex total = zero;
                for (PartPin nc2 : group)
                    total = total.add(nc2.part.getPinGraphic(nc2.pinIndex).admittance);
                if (groupNodes[i] != null) {
                    CircuitSolver.Net sourcePin = groupNodes[i].pins[1];
                    Complex negated = zero.subtract(total);
                    sourcePin.admittance = negated;
                    sourcePin.magnitude = negated.abs();
                }
                CircuitSolver.Net groupPin = pins[groupPins[i]];
                groupPin.admittance = total;
                groupPin.magnitude = total.abs();
                i++;
            }
        }
        initialized = true;
    }


    /**
     * A pin is open when, in every loop containing this element's pin, every other member is open
     * too. Another pin of this element fails, a node needs a clean path, and a PinSource must be
     * sourced at this same pin and have its own pin open. Any other element must report its pin
     * open. Loops without the pin are skipped, so a pin in no loop counts as open.
     */
    @Override
    public boolean isPinOpen(int pin) {
        for (PartPin[] loop : loops) {
            boolean found = false;
            for (PartPin loop1 : loop) {
                if (loop1.part == this && loop1.pinIndex == pin) {
                    found = true;
                    break;
                }
            }
            if (!found) continue;
            for (PartPin loop2 : loop) {
                CircuitElement element = loop2.part;
                if (element == this) {
                    if (loop2.pinIndex != pin)
                        return false;
                } else if (element instanceof Node) {
                    if (!hasCleanPath((Node) element))
                        return false;
                } else if (element instanceof PinSource) {
                    if (((PinSource) element).sourcePin != pin)
                        return false;

                    if (!element.isPinOpen(loop2.pinIndex))
                        return false;
                } else {
                    if (!element.isPinOpen(loop2.pinIndex))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the solver groups: for each loop with a non-linear load, the pins
     * feeding it, the pin of this element it ends on and its pin source.
     */
    @Override
    public void recalculate() {
        // The initialized flag avoids doing the work twice in one pass. A locked element keeps its
        // previous groups.
        if (initialized || isLocked()) return;
        // subElements is rebuilt on each pass from the children that pass the isEnabled filter,
        // leaving out this element.
        List<CircuitElement> temp = new ArrayList<>();
        for (CircuitElement e : children) {
            if (e != this && !e.isEnabled())
                temp.add(e);
        }
        subElements = temp.toArray(new CircuitElement[0]);
        List<PartPin[]> newWires = new ArrayList<>();
        List<Integer> newPins = new ArrayList<>();
        List<PinSource> newNodes = new ArrayList<>();
        // Children are recalculated before super.recalculate and before their loops are indexed
        // below.
        for (CircuitElement element : subElements) {
            if (element != this)
                element.recalculate();
        }
        super.recalculate();
        // loopMap lists, for each node name, the loops that reach that net through a node's pin 1;
        // collectPins walks this map. Of this element's own loops, only those whose first pin's
        // meter reports a non-linear load are indexed.
        Map<String, List<PartPin[]>> loopMap = new HashMap<>();
        for (PartPin[] group : loops) {
            CircuitSolver.Node meters = group[0].part.getMeterAt(group[0].pinIndex);
            if (meters == null || !meters.hasNonLinearLoad) continue;
            for (PartPin loop : group) {
                Element2 element = (Element2) loop.part;
                int pi = loop.pinIndex;
                if (element instanceof Node && pi == 1) {
                    String fullNodeName = ((Node) element).name;
                    List<PartPin[]> g = loopMap.get(fullNodeName);
                    if (g == null) {
                        g = new ArrayList<>();
                        loopMap.put(fullNodeName, g);
                    }
                    g.add(group);
                }
            }
        }
        // Nested composites add their own connections. A SubcircuitModel adds a one-pin loop for
        // each non-null pin node, under that node's name. Any other composite adds each of its
        // loops once, under the name of the first node in it.
        for (CircuitElement subElement : subElements)
            if (subElement instanceof CompositeElement) {
                if ((subElement instanceof SubcircuitModel)) {
                    SubcircuitModel sub = (SubcircuitModel) subElement;
                    for (int i = 0; i < sub.getPinIndexes().length; i++) {
                        int thisPin = sub.getPinIndexes()[i];
                        Node n = sub.pinNodes[i];
                        if (n == null) continue;
                        String fullNodeName = n.name;
                        List<PartPin[]> g = loopMap.get(fullNodeName);
                        if (g == null) {
                            g = new ArrayList<>();
                            loopMap.put(fullNodeName, g);
                        }
                        g.add(new PartPin[]{new PartPin(sub, thisPin)});
                    }
                } else {
                    for (PartPin[] group : ((CompositeElement) subElement).loops) {
                        for (PartPin loop : group) {
                            CircuitElement element = loop.part;
                            if (!(element instanceof Node))
                                continue;
                            String fullNodeName = ((Node) element).name;
                            List<PartPin[]> g = loopMap.get(fullNodeName);
                            if (g == null) {
                                g = new ArrayList<>();
                                loopMap.put(fullNodeName, g);
                            }
                            g.add(group);
                            break;
                        }
                    }
                }
            }

        // Second pass, building one solver group per non-linear loop. Node pins 1 pull in pins
        // reached through other loops via collectPins, with the current loop excluded. A PinSource
        // sets the source and sets thisPin from its sourcePin, this element's own pin sets
        // thisPin, and other existing pins are kept. Both checks require every pin of this element
        // seen in the loop to agree.
        for (PartPin[] group : loops) {
            CircuitSolver.Node meters = group[0].part.getMeterAt(group[0].pinIndex);
            if (meters == null || !meters.hasNonLinearLoad) continue;
            List<PartPin> nlLoop = new ArrayList<>();
            PinSource nonLinearSource = null;
            int thisPin = 0;
            for (PartPin loop : group) {
                Element2 loopElement = (Element2) loop.part;
                int loopPinIndex = loop.pinIndex;
                if (loopElement instanceof Node) {
                    if (loopPinIndex == 1)
                        collectPins(loopMap, ((Node) loopElement).name, group, nlLoop);
                } else if (loopElement != this) {
                    if (loopElement instanceof PinSource) {
                        // A PinSource is recalculated here, before its pins and sourcePin are
                        // read.
                        loopElement.recalculate();
                    }
                    if (loopElement.pins.length != 0 &&
                            loopElement.pins[loopPinIndex] != null) {
                        if (loopElement instanceof PinSource) {
                            TextUtil.check(thisPin == 0 || thisPin ==
                                    ((PinSource) loopElement).sourcePin);
                            nonLinearSource = (PinSource) loopElement;
                            thisPin = nonLinearSource.sourcePin;
                        } else
                            nlLoop.add(loop);
                    }
                } else {
                    TextUtil.check(thisPin == 0 || thisPin == loopPinIndex);
                    thisPin = loopPinIndex;
                }
            }
            // thisPin stays 0 when neither this element nor a PinSource set it, so pin 0 of this
            // element never becomes a group pin and the loop is skipped.
            if (thisPin == 0) continue;
            // A loop with no collected pins adds nothing; otherwise the three lists grow together,
            // keeping the arrays below aligned by index. Example: a loop with pin 2 of this
            // element, a PinSource whose sourcePin is 2 and one other element's pin yields
            // solverGroups entry {that pin}, groupPins entry 2 and that PinSource.
            if (nlLoop.size() > 0) {
                newWires.add(nlLoop.toArray(new PartPin[0]));
                newPins.add(thisPin);
                newNodes.add(nonLinearSource);
            }
        }
        solverGroups = newWires.toArray(new PartPin[0][]);
        groupNodes = newNodes.toArray(new PinSource[0]);
        groupPins = new int[newPins.size()];
        for (int i = 0; i < newPins.size(); i++) {
            groupPins[i] = newPins.get(i);
        }
    }

    /**
     * Default: not analog, so getPinBounds reports NONE.
     */
    public boolean isAnalog() {
        return false;
    }

    /**
     * Returning false makes setDepth prefix every child Node.
     */
    public boolean isBypassed(Node n) {
        return false;
    }

    /**
     * This element's pin names come first, then each child's in children order; duplicates are
     * kept.
     */
    @Override
    public List<String> getNotes() {
        List<String> ret = new ArrayList<String>(getPinNames());
        for (CircuitElement e : children)
            if (e != this)
                ret.addAll(e.getPinNames());
        return ret;
    }


    @Override
    public void reset() {
        super.reset();
        for (CircuitElement e : children)
            if (e != this)
                e.reset();
    }

    /**
     * Scales this element first, then each child; a SimulationError from one child stops the
     * remaining children.
     */
    @Override
    public void setScale2(double mult2) throws SimulationError {
        super.setScale2(mult2);
        for (CircuitElement e : children) {
            if (e != this)
                e.setScale2(mult2);

        }
    }

    @Override
    public void deselect() {
        super.deselect();
        for (CircuitElement e : children)
            if (e != this)
                e.deselect();
    }

    /**
     * Every child receives the same cx, cy as this element; an exception from one child leaves
     * later children unmoved.
     */
    @Override
    public void setPosition(double cx, double cy) throws SimulationError, SolverException {
        super.setPosition(cx, cy);
        for (CircuitElement e : children)
            if (e != this)
                e.setPosition(cx, cy);
    }

    @Override
    public void select() throws EvalException {
        super.select();
        for (CircuitElement e : children)
            if (e != this)
                e.select();
    }

    @Override
    public void setFlipped(boolean flip) throws SimulationError {
        super.setFlipped(flip);
        for (CircuitElement e : children)
            if (e != this)
                e.setFlipped(flip);
    }

    /**
     * A BaseCircuit updates only itself; other composites pass the state on to each child.
     */
    @Override
    public void setState(CircuitState circuit) {
        super.setState(circuit);
        if (this instanceof BaseCircuit) return;
        for (CircuitElement e : children)
            if (e != this)
                e.setState(circuit);
    }

    @Override
    public boolean isValid() throws SimulationError {
        boolean res = super.isValid();
        for (CircuitElement e : children)
            if (e != this)
                res |= e.isValid();
        return res;
    }

    /**
     * Any call that reaches this implementation throws; the shown code calls getPinIndexes only on
     * SubcircuitModel children.
     */
    @Override
    public int[] getPinIndexes() {
        throw new AssertionError();
    }

    @Override
    public DigitalState getPinBounds(int index) {
        return isAnalog() ? DigitalState.ANALOG : DigitalState.NONE;
    }

    /**
     * Returns the shared empty array for every index.
     */
    @Override
    public int[] getPinMap(int index) {
        return Element2.NO_PINS;
    }

    @Override
    public void rotate() {
        super.rotate();
        for (CircuitElement e : children)
            if (e != this)
                e.rotate();
    }

    @Override
    public void commitChanges() {
        super.commitChanges();
        // subElements is null before the first recalculate and after clone; then only this element
        // commits.
        if (subElements == null) return;

        for (CircuitElement e : subElements) {
            if (e != this)
                e.commitChanges();
        }
    }


}
