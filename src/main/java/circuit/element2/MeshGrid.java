/*
 * Builds a rows by cols grid of Stage elements, each with a 1e9 resistor across it, where pins 1
 * to rows are row lines and pins rows+1 to rows+cols are column lines. loadParameters reads the
 * dot-matrix part and rebuilds through initGrid when its size or anode-row flag differs, then
 * pushes the part and simulator into every stage.
 */
package circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.PartPin;
import app.circuit.element2.Resistor;
import circuit.element.DotMatrixComponent;
import app.util.PaintUtil;

import java.util.ArrayList;
import java.util.List;

public class MeshGrid extends Composite {

	public int rows;
	public int cols;
	public int[] nodeOrder;
	public boolean alternate;

	@Override
	public void loadParameters() {
		final var p = (DotMatrixComponent)node;
		if (p.rows != this.rows || p.columns != this.cols || p.anodeRowValue.enabled != this.alternate) {
			// Set before initGrid because the flag chooses which stage pin meets the row line.
			this.alternate = p.anodeRowValue.enabled;
			initGrid(p.rows, p.columns);
		}
		for (var el: getElements()) {
			el.setProperties(p);
			el.setState(this.simulator);
		}
	}

    public Stage getElement(int row, int col) {
		var c = children;
		int index = (row * cols) + col;
		// children holds 2n+1 entries for n stages, so length/2 is n; index 5 in a 2 by 3 grid
		// maps to children[6], while an index of n or more falls back to children[1].
		if (index >= c.length / 2) 
			index = 1;
		else
			++index;
		return (Stage)c[index];
	}

	public final void initGrid(final int rows, final int cols) {
		this.rows = rows;
		this.cols = cols;
		this.nodeOrder = new int[rows + cols];
		for (int i = 0; i < nodeOrder.length; ++i) {
			nodeOrder[i] = i + 1;
		}
		
		final var c = new CircuitElement[rows * cols * 2 + 1];
		c[0] = this;

		int offset = rows * cols;
		for (int i = 1; i <= rows * cols; ++i) {
			c[i] = new Stage();
			c[i + offset] = new Resistor(PaintUtil.createResistor(1e9));
		}
		children = c;

		final var pins = new PartPin[nodeOrder.length][];
		for (int i = 0; i < rows; ++i) {
			final var pp = new PartPin[cols * 2 + 1];
			int k = i + 1;
			pp[0] = new PartPin(this, k);
			for (int j = 0; j < cols; ++j) {
				final var ii = (i * cols) + j + 1;
				// Row lines get stage pin 1, or pin 2 when alternate is set, plus resistor pin 1.
				pp[1 + j] = new PartPin(c[ii], alternate ? 2 : 1);
				pp[1 + cols + j] = new PartPin(c[ii + offset], 1);
			}
			pins[i] = pp;
		}
		for (int i = 0; i < cols; ++i) {
			final var pp = new PartPin[rows * 2 + 1];
			int k = i + rows;
			pp[0] = new PartPin(this, k + 1);
			for (int j = 0; j < rows; ++j) {
				final var ii = (j * cols) + i + 1;
				pp[1 + j] = new PartPin(c[ii], alternate ? 1 : 2);
				pp[1 + rows + j] = new PartPin(c[ii + offset], 2);
			}
			pins[k] = pp;
		}
		loops = pins;
	}

	public MeshGrid(int row, int col) {
		this.initGrid(row, col);
	}

    @Override
    public List<Branch> getElements() {
        final var res = new ArrayList<Branch>();
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                res.add(getElement(row, col));
            }
        }
        return res;
    }

	@Override
	public int[] getPinIndexes() { 
		return nodeOrder;
	}
}
