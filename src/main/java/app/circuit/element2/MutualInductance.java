/*
 * Writes SPICE coupling lines that join pairs of the listed inductors with one shared coupling
 * value, separated by newlines; an empty list gives an empty string, and the element has no pins.
 */
package app.circuit.element2;

import app.automaton.Element2;
import java.util.List;

public class MutualInductance extends Element2 {
    public double coupling;

    public List<Inductor> branches;

    @Override
    public int[] getPinIndexes() {
        return Element2.NO_PINS;
    }

    @Override
    public String getType() {
        return "K";
    }

    @Override
    public String getSourceName() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Inductor b1 : branches) {
            for (Inductor b2 : branches) {
                // Only pairs with the larger branchCount first are written, so each unordered pair
                // appears once and equal counts give nothing. For example, counts 1, 2 and 3 give
                // names ending .2.1, .3.1 and .3.2.
                if (b1.branchCount > b2.branchCount) {
                    if (!first)
                        sb.append("\n");
                    sb.append(spiceName("K") + "." + b1.branchCount + "." + b2.branchCount + " ");
                    sb.append(b1.spiceName("L"));
                    sb.append(" ");
                    sb.append(b2.spiceName("L"));
                    sb.append(" ");
                    sb.append(coupling);
                    first = false;
                }
            }
        }
        return sb.toString();
    }
}
