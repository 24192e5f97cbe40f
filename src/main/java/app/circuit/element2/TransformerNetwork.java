/*
 * Builds a five-pin transformer from three coupled Transformer2 parts. Two parts share the primary
 * on outer pins 1 and 2, each drives one half of a secondary, and the third couples the two
 * halves. loadParameters copies the component's values into fields, and updateTransformers derives
 * each part's settings from those fields. clone points the part fields at their copies.
 */
package app.circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.Element2;
import app.automaton.PartPin;
import circuit.element.InductorComponent;

public class TransformerNetwork extends AbstractTerminalElement {
    public Transformer2 primaryToSecondary1, primaryToSecondary2, secondary1ToSecondary2;
    
    public TransformerNetwork(InductorComponent model0) {
        primaryToSecondary1 = new Transformer2(new InductorComponent());
        primaryToSecondary2 = new Transformer2(new InductorComponent());
        secondary1ToSecondary2 = new Transformer2(new InductorComponent());
        
        primaryToSecondary1.setDescription("primaryToSecondary1Transformer");
        primaryToSecondary2.setDescription("primaryToSecondary2Transformer");
        secondary1ToSecondary2.setDescription("secondary1ToSecondary2Transformer");

        // Field initializers run before this constructor body, so the defaults declared below are
        // already set when this call runs.
        updateTransformers();

        children = new CircuitElement[] {this,
            primaryToSecondary1, primaryToSecondary2, secondary1ToSecondary2
        };
        // Outer pin 5 joins pin 4 of primaryToSecondary1, pin 3 of primaryToSecondary2 and pins 2
        // and 3 of secondary1ToSecondary2, making it the shared point of the two halves; outer
        // pins 3 and 4 are the far ends.
        loops = new PartPin[][] {
            { new PartPin(this, 1), new PartPin(primaryToSecondary1, 1), new PartPin(primaryToSecondary2, 1) },
            { new PartPin(this, 2), new PartPin(primaryToSecondary1, 2), new PartPin(primaryToSecondary2, 2) },
            { new PartPin(this, 3), new PartPin(primaryToSecondary1, 3), new PartPin(secondary1ToSecondary2, 1) },
            { new PartPin(this, 5), new PartPin(primaryToSecondary1, 4), new PartPin(secondary1ToSecondary2, 2),
                    new PartPin(primaryToSecondary2, 3), new PartPin(secondary1ToSecondary2, 3) },
            { new PartPin(this, 4), new PartPin(primaryToSecondary2, 4), new PartPin(secondary1ToSecondary2, 4) }
        };

        setProperties(model0);
    }

    @Override
    public void loadParameters() {
        InductorComponent model = (InductorComponent) this.node;
        primaryInductance = model.primaryInductanceValue.numericValue;
        turnsRatio = model.primaryTurnsValue.numericValue;
        // secondaryInductance takes the secondary turns value and turnsRatio takes the primary
        // turns value; updateTransformers passes both on as turns counts.
        secondaryInductance = model.secondaryTurnsValue.numericValue;
        coupling = model.couplingValue.numericValue;
        primaryResistance = model.primaryResistanceValue.numericValue;
        secondaryResistance = model.secondaryResistanceValue.numericValue;
        updateTransformers();
    }

    // each secondary half couples to the primary, and the two halves couple to each other
    public final void updateTransformers() {
        // turnsRatio must be nonzero. Example: secondaryInductance 4 and turnsRatio 2 give ratio 2
        // and sqratio 4.
        double ratio = secondaryInductance / turnsRatio;
        double sqratio = ratio * ratio;

        InductorComponent tp = primaryToSecondary1.copyTransformer();
        tp.setCouplingCoefficient(coupling);
        // With the defaults, primaryInductance 1e-3 becomes 3e-3 here, primaryResistance 1e-3
        // becomes 2e-3, and secondaryInductance 1 gives half-winding turns of 0.5.
        tp.setPrimaryInductance(primaryInductance * 3);
        tp.setPrimaryTurns(turnsRatio);
        tp.setSecondaryTurns(secondaryInductance / 2);
        tp.setPrimaryResistance(primaryResistance * 2);
        tp.setSecondaryResistance(secondaryResistance);
        primaryToSecondary1.setProperties(tp);

        tp = primaryToSecondary2.copyTransformer();
        tp.setCouplingCoefficient(coupling);
        tp.setPrimaryInductance(primaryInductance * 3);
        tp.setPrimaryTurns(turnsRatio);
        tp.setSecondaryTurns(secondaryInductance / 2);
        tp.setPrimaryResistance(primaryResistance * 2);
        tp.setSecondaryResistance(secondaryResistance);
        primaryToSecondary2.setProperties(tp);

        // The primary inductance is scaled by sqratio and then by 3/4; with primaryInductance 1e-3
        // and sqratio 4 this gives 4e-3 and then 3e-3.
        double primaryInductance2 = primaryInductance * sqratio;
        tp = secondary1ToSecondary2.copyTransformer();
        tp.setCouplingCoefficient(coupling);
        tp.setPrimaryInductance(primaryInductance2 * 3 / 4);
        tp.setPrimaryTurns(secondaryInductance / 2);
        tp.setSecondaryTurns(secondaryInductance / 2);
        tp.setPrimaryResistance(secondaryResistance);
        tp.setSecondaryResistance(secondaryResistance);
        secondary1ToSecondary2.setProperties(tp);
    }
    
    public double primaryInductance = 1e-3;
    public double turnsRatio = 1;
    public double secondaryInductance = 1;
    public double coupling = .999;
    public double primaryResistance = 1e-3;
    public double secondaryResistance = 1e-3;

    @Override
    public Object clone() {
        TransformerNetwork o = (TransformerNetwork) super.clone();
        // All three parts are always in children, so each field is rebound to the copy found at
        // the same index.
        for (int i = 0; i < children.length; i++) {
            if (children[i] == primaryToSecondary1)
                o.primaryToSecondary1 = (Transformer2) o.children[i];
            if (children[i] == primaryToSecondary2)
                o.primaryToSecondary2 = (Transformer2) o.children[i];
            if (children[i] == secondary1ToSecondary2)
                o.secondary1ToSecondary2 = (Transformer2) o.children[i];
        }
        return o;
    }

    @Override
    public int[] getPinIndexes() {
        // Five outer pins, matching indices 1 to 5 used in loops.
        return Element2.PINS_5;
    }
    
}
