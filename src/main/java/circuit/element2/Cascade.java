/*
 * Models eight Stage elements that share common pin 9, each with a 1e9 resistor across it, with
 * outer pins 1 to 8 going to stages A to H in that order. buildStages creates the stages and
 * resistors, fills children and loops, and reads the reversed flag to decide which stage pin meets
 * the common pin. loadParameters takes that flag from the display part's common-anode setting,
 * rebuilds the wiring when the flag changes, and then pushes the part and simulator into every
 * stage. clone points the stage fields at the cloned children.
 */
package circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.Element2;
import app.automaton.PartPin;
import app.circuit.element2.Resistor;
import circuit.element.CommonAnodeDisplay;
import app.util.PaintUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Восемь Stage с общим выводом 9; параллельно каждому подключён резистор.
 * 
 */
public class Cascade extends Composite {

    public Stage stageA;
    public Stage stageB;
    public Stage stageC;
    public Stage stageE;
    public Stage stageF;
    public Stage stageG;
    public Stage stageD;
    public Stage stageH;
    public boolean reversed;

    @Override public Object clone() {
        final var o = (Cascade)super.clone();
        
		// Each stage field is pointed at the clone's child at the same index as in the original,
		// so stageC at index 3 becomes o.children[3]; a stage not found in children keeps the
		// value super.clone gave it.
		for (int i = 0; i < children.length; ++i)
			if (children[i] == stageA)
				o.stageA = (Stage)o.children[i];

		for (int i = 0; i < children.length; ++i)
			if (children[i] == stageB)
				o.stageB = (Stage)o.children[i];

		for (int i = 0; i < children.length; ++i)
			if (children[i] == stageC)
				o.stageC = (Stage)o.children[i];

		for (int i = 0; i < children.length; ++i)
			if (children[i] == stageD)
				o.stageD = (Stage)o.children[i];
			
		for (int i = 0; i < children.length; ++i)
			if (children[i] == stageE)
				o.stageE = (Stage)o.children[i];

		for (int i = 0; i < children.length; ++i)
			if (children[i] == stageF)
				o.stageF = (Stage)o.children[i];

		for (int i = 0; i < children.length; ++i)
			if (children[i] == stageG)
				o.stageG = (Stage)o.children[i];

		for (int i = 0; i < children.length; ++i)
			if (children[i] == stageH)
				o.stageH = (Stage)o.children[i];
					
        return o;
    }
    
	@Override
	public void loadParameters() {
        // The node must be a CommonAnodeDisplay; the cast fails for any other part type.
        final var cc = (CommonAnodeDisplay)this.node;
        boolean rev = cc.commonAnode.enabled;
        // reversed is updated before buildStages runs because buildStages reads it to choose stage
        // pins; the stages are rebuilt only when the flag actually changes.
        if (rev != reversed) {
            reversed = rev;
            buildStages();
        }
        // Only the eight stages are in getElements, so the resistors receive no properties or
        // state here.
        for (var el: getElements()) {
            el.setProperties(cc);
            el.setState(simulator);
        }
	}

    /**
     * Builds with reversed still false, so each stage's pin 2 starts on common pin 9.
     */
    public Cascade() {
        buildStages();
    }

    public final void buildStages() {
        stageA = new Stage();
        stageB = new Stage();
        stageC = new Stage();
        stageD = new Stage();
        stageE = new Stage();
        stageF = new Stage();
        stageG = new Stage();
        stageH = new Stage();

		// Each stage gets a 1e9 resistor across the same two nodes as the stage.
		Resistor aRes = new Resistor(PaintUtil.createResistor(1e9));
		Resistor bRes = new Resistor(PaintUtil.createResistor(1e9));
		Resistor cRes = new Resistor(PaintUtil.createResistor(1e9));
		Resistor dRes = new Resistor(PaintUtil.createResistor(1e9));
		Resistor eRes = new Resistor(PaintUtil.createResistor(1e9));
		Resistor fRes = new Resistor(PaintUtil.createResistor(1e9));
		Resistor gRes = new Resistor(PaintUtil.createResistor(1e9));
		Resistor hRes = new Resistor(PaintUtil.createResistor(1e9));

        // Slot 0 is the composite, slots 1 to 8 are stages A to H, and slots 9 to 16 are their
        // resistors in the same order.
        var es = new CircuitElement[17];
        es[0] = this;
        es[1] = stageA;
        es[2] = stageB;
        es[3] = stageC;
        es[4] = stageD;
        es[5] = stageE;
        es[6] = stageF;
        es[7] = stageG;
        es[8] = stageH;

		es[9] = aRes;
		es[10] = bRes;
		es[11] = cRes;
		es[12] = dRes;
		es[13] = eRes;
		es[14] = fRes;
		es[15] = gRes;
		es[16] = hRes;
        children = es;

        var ls = new PartPin[9][];
        // With reversed false, each stage's pin 2 sits on common pin 9 and its pin 1 on its outer
        // pin; true swaps them, while resistor pin 2 stays on pin 9 either way.
        ls[0] = new PartPin[]{
            new PartPin(this, 9),
            new PartPin(stageA, reversed ? 1 : 2),
            new PartPin(stageB, reversed ? 1 : 2),
            new PartPin(stageC, reversed ? 1 : 2),
            new PartPin(stageD, reversed ? 1 : 2),
            new PartPin(stageE, reversed ? 1 : 2),
            new PartPin(stageF, reversed ? 1 : 2),
            new PartPin(stageG, reversed ? 1 : 2),
            new PartPin(stageH, reversed ? 1 : 2),
            new PartPin(aRes, 2),
            new PartPin(bRes, 2),
            new PartPin(cRes, 2),
            new PartPin(dRes, 2),
            new PartPin(eRes, 2),
            new PartPin(fRes, 2),
            new PartPin(gRes, 2),
            new PartPin(hRes, 2),
        };
        ls[1] = new PartPin[]{
            new PartPin(this, 1),
            new PartPin(stageA, reversed ? 2 : 1),
            new PartPin(aRes, 1),
        };
        ls[2] = new PartPin[]{
            new PartPin(this, 2),
            new PartPin(stageB, reversed ? 2 : 1),
            new PartPin(bRes, 1),
        };
        ls[3] = new PartPin[]{
            new PartPin(this, 3),
            new PartPin(stageC, reversed ? 2 : 1),
            new PartPin(cRes, 1),
        };
        ls[4] = new PartPin[]{
            new PartPin(this, 4),
            new PartPin(stageD, reversed ? 2 : 1),
            new PartPin(dRes, 1),
        };
        ls[5] = new PartPin[]{
            new PartPin(this, 5),
            new PartPin(stageE, reversed ? 2 : 1),
            new PartPin(eRes, 1),
        };
        ls[6] = new PartPin[]{
            new PartPin(this, 6),
            new PartPin(stageF, reversed ? 2 : 1),
            new PartPin(fRes, 1),
        };
        ls[7] = new PartPin[]{
            new PartPin(this, 7),
            new PartPin(stageG, reversed ? 2 : 1),
            new PartPin(gRes, 1),
        };
        ls[8] = new PartPin[]{
            new PartPin(this, 8),
            new PartPin(stageH, reversed ? 2 : 1),
            new PartPin(hRes, 1),
        };

        loops = ls;
    }

	@Override
	public int[] getPinIndexes() {
		return Element2.PINS_9;
	}

    /**
     * Reads the stage fields at call time, so after a rebuild it lists the new stages rather than
     * the earlier ones.
     */
    @Override
    public List<Branch> getElements() {
        final ArrayList<Branch> res = new ArrayList<>();
        res.add(stageA);
        res.add(stageB);
        res.add(stageC);
        res.add(stageD);
        res.add(stageE);
        res.add(stageF);
        res.add(stageG);
        res.add(stageH);
        return res;
    }
}
