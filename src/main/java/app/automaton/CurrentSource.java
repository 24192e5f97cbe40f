/*
 * A two-terminal source whose current is a value pushed in by setValue or, if there is none, a
 * reading evaluated from the linked part's expression in setRange. getCurrent returns that current
 * with opposite signs on the two pins. getSourceName and getFileName turn it into netlist text,
 * and getFileName reports only changes since the last text written. Signed and complex values are
 * forwarded to the wrapped VoltageSource.
 */
package app.automaton;

import app.expr.EvalException;
import app.matrix.Complex;
import app.util.PaintUtil;

public class CurrentSource extends Element2 implements InitElement, Component {
    public double acAmplitude;
    public double acPhase;
    /**
     * Holds the last current written by getSourceName or getFileName, so getFileName can skip
     * values that have not changed.
     */
    public double lastReported;
    public double sourceValue;
    /**
     * Set by setValue and cleared by resetValue; while it is true, sourceValue takes the place of
     * reading everywhere.
     */
    public boolean hasSource;

    public double reading;

    @Override
    public double getCurrent(int n, int dir) {
        // Pin 2 gets the current as it is and any other pin gets its negation, e.g. a current of
        // 0.5 gives 0.5 at pin 2 and -0.5 at pin 1.
        if (n == 2) {
            return hasSource ? sourceValue : reading;
        } else {
            return -(hasSource ? sourceValue : reading);
        }
    }

    @Override
    public void setRange(double dt, double time) {
        // A null node leaves reading unchanged; a node of any other class fails the cast with
        // ClassCastException.
        circuit.element.CurrentSource cs = (circuit.element.CurrentSource) node;
        if (cs != null) {
            try {
                reading = cs.current.parsedValue.evaluate(getValueType());
            } catch (EvalException e) {
                e.printStackTrace();
                // An evaluation failure is printed and then surfaces as an unchecked
                // AssertionError instead of the checked EvalException.
                throw new AssertionError();
            }
        }
    }

    @Override
    public void setValue(double source) {
        hasSource = true;
        sourceValue = source;
    }

    @Override
    public String getFileName() {
        double cv = hasSource ? sourceValue : reading;
        if (cv != lastReported) {
            lastReported = cv;
            // Text is returned only once per distinct value; calling again with the same current
            // returns null.
            return spiceName("I") + " current " + cv;
        } else {
            return null;
        }
    }

    public VoltageSource delegate;

    public CurrentSource(VoltageSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public double getSignedValue(int n) {
        return delegate.getSignedValue(n);
    }

    @Override
    public Complex getComplexValueAt(int m) {
        return delegate.getComplexValueAt(m);
    }

    /**
     * Not supported for this element; every call throws.
     */
    @Override
    public double getInitialValue() { throw new AssertionError(); }
    @Override
    public void resetValue() { hasSource = false; }
    @Override
    public boolean isEnabled() { return true; }
    @Override
    public String getType() { return "I"; }

    @Override
    public String getSourceName() {
        // Recording the written value here means a following getFileName with an unchanged current
        // returns null.
        lastReported = hasSource ? sourceValue : reading;
        return spiceName("I") + " " + getPinSignal(1).node.netName + " " + getPinSignal(2).node.netName + " " + lastReported +
                (acAmplitude == 0 ? "" : PaintUtil.builder(" AC ").append(acAmplitude).append(" ").append(acPhase).toString());
    }
}
