/*
 * Turns a text directive into a labelled element with no pins. When the directive is enabled and
 * begins with .meas, the text is parsed and the name of its first parsed record becomes the label.
 * The element can also own a single mutual-inductance child, which is created on demand and
 * removed when the directive has no node lines.
 */
package app.automaton;

import app.circuit.element2.MutualInductance;
import app.circuit.element.PhasorElement;
import circuit.element.SpiceSimulation;
import app.expr.ExpressionParser;
import sim.state.CircuitState;
import sim.state.SpiceNetlistParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class MeasureDirective extends PhasorElement {
    public MutualInductance measurement;
    public String measureResult;

    public MeasureDirective() {
        this.children = new CircuitElement[0];
        this.loops = new PartPin[0][];
    }

    @Override
    public void loadParameters() {
        super.loadParameters();
        SpiceSimulation m = (SpiceSimulation) this.node;
        String str = m.directiveText();
        // The .meas check ignores case; any other directive, or a disabled one, gets the fixed
        // label.
        if ((m.spiceDirectiveFlag.enabled) && (str.toLowerCase(Locale.ENGLISH).startsWith(".meas"))) {
            SpiceNetlistParser sp = new SpiceNetlistParser(ExpressionParser.Dialect.NGSPICE);
            CircuitState net = sp.parse("foo", new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8)), "UTF-8");
            ArrayList<CircuitState.ElementRecord> elements = new ArrayList<>();
            // Records are gathered in the order op, dc, ac, tran, then the general list, so the
            // first one found in that order names the label. If no record is found, the previous
            // label stays.
            elements.addAll(net.opRecords);
            elements.addAll(net.dcRecords);
            elements.addAll(net.acRecords);
            elements.addAll(net.tranRecords);
            elements.addAll(net.allRecords);
            if (!elements.isEmpty()) {
                this.measureResult = elements.iterator().next().name.toUpperCase(Locale.ENGLISH);
            }
        } else {
            this.measureResult = "FOOBAR";
        }
        if (m.nodeLines != null) {
            // The child is built once and reused on later loads; only its coupling and branches
            // are refreshed.
            if (this.measurement == null) {
                this.measurement = new MutualInductance();
                this.measurement.setState(simulator);
                this.children = new CircuitElement[] {this.measurement};
            }
            this.measurement.coupling = m.couplingCoefficientValue.numericValue;
            this.measurement.branches = m.nodeLines;
        } else if (this.measurement != null) {
            this.measurement = null;
            this.children = new CircuitElement[0];
        }
    }

    @Override
    public Object clone() {
        MeasureDirective result = (MeasureDirective) super.clone();
        for (int i = 0; i < this.children.length; i++) {
            // Relinks measurement to the clone's child at the same position.
            if (this.children[i] == this.measurement) {
                result.measurement = (MutualInductance) result.children[i];
            }
        }
        return result;
    }

    @Override
    public String getType() {
        return "Text";
    }

    @Override
    public String getLabel3() {
        return this.measureResult;
    }

    @Override
    public int[] getPinIndexes() {
        return NO_PINS;
    }
}
