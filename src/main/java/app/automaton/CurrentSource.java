package app.automaton;

import app.expr.EvalException;
import app.matrix.Complex;
import support.text.PaintUtil;

/**
 * Source whose current is either forced by setValue or taken from the element's expression. Node
 * values and info come from the VoltageSource given at construction.
 */
public class CurrentSource extends Element2 implements InitElement, Component {
    public double acAmplitude;
    public double acPhase;
    public double lastReported;
    public double sourceValue;
    public boolean hasSource;

    public double reading;

    @Override
    public double getCurrentAt(int n, int dir) {
        // Pin 2 gets the current with a positive sign and every other pin gets it negated. A
        // forced value always wins over the measured reading.
        if (n == 2) {
            return hasSource ? sourceValue : reading;
        } else {
            return -(hasSource ? sourceValue : reading);
        }
    }

    @Override
    public void measure(double dt, double time) {
        app.element.CurrentSource cs = (app.element.CurrentSource) element;
        // With no element attached, reading keeps its previous value.
        if (cs != null) {
            try {
                reading = cs.current.expression.evaluate(cs.circuit.getValueType());
            } catch (EvalException e) {
                e.printStackTrace();
                // A failed evaluation aborts the run instead of leaving a stale reading.
                throw new AssertionError();
            }
        }
    }

    /**
     * The value stays forced until resetValue clears hasSource.
     */
    @Override
    public void setValue(double source) {
        hasSource = true;
        sourceValue = source;
    }

    @Override
    public String reportChange() {
        // Returns null when the value is unchanged, so only real changes are reported.
        double cv = hasSource ? sourceValue : reading;
        if (cv != lastReported) {
            lastReported = cv;
            return prefixedName("I") + " current " + cv;
        } else {
            return null;
        }
    }

    public VoltageSource delegate;

    public CurrentSource(VoltageSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public double getNodeValue(int n) {
        return delegate.getNodeValue(n);
    }

    @Override
    public Complex getInfo(int m) {
        return delegate.getInfo(m);
    }

    @Override
    public double getInitialValue() { throw new AssertionError(); }
    @Override
    public void resetValue() { hasSource = false; }
    @Override
    public boolean isEnabled() { return true; }
    @Override
    public String getTypeName() { return "I"; }

    @Override
    public String describe() {
        // Recording the described value here stops the next reportChange from repeating it.
        lastReported = hasSource ? sourceValue : reading;
        return prefixedName("I") + " " + getPin(1).node.name + " " + getPin(2).node.name + " " + lastReported +
                (acAmplitude == 0 ? "" : PaintUtil.builder(" AC ").append(acAmplitude).append(" ").append(acPhase).toString());
    }
}
