/*
 * Flip-flop and latch part: its size, pin list and drawing all depend on the FlipFlop element's
 * flipFlopType and on whether its set and reset inputs are active. getWidth and getHeight size the
 * body. getPinNodes returns the pin ids in order. draw stacks the left-side pins downward from the
 * top row and then places Q and ~Q to line up with them. getBoundingBox is derived from the same
 * width and height. drawLabel instead paints a fixed icon straight onto an Android Canvas. Every
 * method reads the shared elementData cast to FlipFlop, so it must hold a FlipFlop.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.automaton.cell.FlipFlopElement;
import app.automaton.cell.FlipFlopElement.FlipFlopType;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;
import circuit.element.FlipFlop;
import circuit.element.Part;

public class FlipFlopComponent extends AbstractGate {
	public FlipFlopComponent() {
		super(new FlipFlop());

		setModel(new FlipFlopElement());
	}

	public float getWidth() {
		switch (((FlipFlop) elementData).flipFlopType) {
			case SrNorLatch:
				return 80f;
			case SrNandLatch:
			case DLatch:
				return 100f;
			case DFlipFlop:
			case TFlipFlop:
				return 80f;
			case JkFlipFlop:
				return 80f;
		}

		// Reached only when flipFlopType matches none of the cases above.
		throw new AssertionError();
	}

	public float getHeight() {
		FlipFlop flipFlop = (FlipFlop) elementData;

		// Base of two rows (40), plus 20 per active set or reset pin; SR latches drop the two rows
		// for data and clock, and JK adds one row for K. For example, a JK with set and reset is
		// 40+20+20+20 = 100, an SR latch with both is 40+20+20-40 = 40, and a plain D flip-flop
		// stays 40.
		float height = 40f;
		
		if (flipFlop.setInputActive()) {
			height += 20f;
		}
		
		if (flipFlop.resetInputActive()) {
			height += 20f;
		}
		
		if (flipFlop.isSrLatch()) {
			height -= 40f;
		} else if (flipFlop.flipFlopType == FlipFlopType.JkFlipFlop) {
			height += 20;
		}
		
		return height;
	}

	@Override
	public String getDisplayValue() {
		switch (((FlipFlop) elementData).flipFlopType) {
			case SrNorLatch:
				return "SR NOR latch on Wikipedia";
			case SrNandLatch:
				return "SR NAND latch on Wikipedia";
			case DLatch:
				return "D latch on Wikipedia";
			case DFlipFlop:
				return "D flip-flop on Wikipedia";
			case TFlipFlop:
				return "T flip-flop on Wikipedia";
			case JkFlipFlop:
				return "JK flip-flop on Wikipedia";
		}

		throw new AssertionError();
	}

	@Override
	public String getWikiUrl() {
		switch (((FlipFlop) elementData).flipFlopType) {
			case SrNorLatch:
				return "https://en.wikipedia.org/wiki/Flip-flop_(electronics)#SR_NOR_latch";
			case SrNandLatch:
				return "https://en.wikipedia.org/wiki/Flip-flop_(electronics)#SR_NAND_latch";
			case DLatch:
				return "https://en.wikipedia.org/wiki/Flip-flop_(electronics)#Gated_D_latch";
			case DFlipFlop:
				return "https://en.wikipedia.org/wiki/Flip-flop_(electronics)#Master%E2%80%93slave_edge-triggered_D_flip-flop";
			case TFlipFlop:
				return "https://en.wikipedia.org/wiki/Flip-flop_(electronics)#T_flip-flop";
			case JkFlipFlop:
				return "https://en.wikipedia.org/wiki/Flip-flop_(electronics)#JK_flip-flop";
		}

		throw new AssertionError();
	}

	@Override
	public int[] getPinNodes() {

		FlipFlop flipFlop = (FlipFlop) elementData;

		// Pin ids: 1 = D/T/J, 9 = K, 2 = clock, 7 = Q, 6 = ~Q, 3 = set/preset, 5 = reset/clear
		if (flipFlop.isSrLatch()) {
			// An SR latch has no data or clock pin, so it always lists Q, ~Q, set and reset,
			// whether or not setInputActive/resetInputActive report true.
			return new int[]{7, 6, 3, 5};
		}

		// The remaining branches keep one order: data (1), K (9, only for JK), clock (2), Q (7),
		// ~Q (6), then set (3) and reset (5) when active.
		if (flipFlop.setInputActive()) {
			if (flipFlop.resetInputActive()) {
				if (flipFlop.flipFlopType == FlipFlopType.JkFlipFlop) {
					return new int[]{1, 9, 2, 7, 6, 3, 5};
				} else {
					return new int[]{1, 2, 7, 6, 3, 5};
				}
			} else {
				if (flipFlop.flipFlopType == FlipFlopType.JkFlipFlop) {
					return new int[]{1, 9, 2, 7, 6, 3};
				} else {
					return new int[]{1, 2, 7, 6, 3};
				}
			}
		}
		if (flipFlop.resetInputActive()) {
			if (flipFlop.flipFlopType == FlipFlopType.JkFlipFlop) {
				return new int[]{1, 9, 2, 7, 6, 5};
			} else {
				return new int[]{1, 2, 7, 6, 5};
			}
		}
		if (flipFlop.flipFlopType == FlipFlopType.JkFlipFlop) {
			return new int[]{1, 9, 2, 7, 6};
		} else {
			return new int[]{1, 2, 7, 6};
		}


	}

	@Override
	public void draw(GraphicsSink gs) {

		gs.setDrawPinNames(true);

		// dy starts on the top pin row and drops 20 per left pin drawn. For a plain D flip-flop
		// (height 40), D sits at 10 and the clock at -10, and dy ends at -30.
		float dy = getHeight() / 2 - 10;


		FlipFlop flipFlop = (FlipFlop) elementData;

		if (flipFlop.setInputActive()) {
			gs.movePenTo(getWidth() / -2, (flipFlop.usesNandLatch() ? dy : dy - 20));
			// NAND-based latches prefix "~" and use an inverted pin. SR latches are labelled S/R,
			// and the other types PRE/CLR.
			gs.drawLabel(3, (flipFlop.usesNandLatch() ? "~" : "") + (flipFlop.isSrLatch() ? "S" :"PRE"), 20f, PinSide.LEFT, (flipFlop.usesNandLatch() ? PinKind.INVERTED : PinKind.NONE));
			dy -= 20;
		}

		if (((FlipFlop) elementData).resetInputActive()) {
			gs.movePenTo(getWidth() / -2, (flipFlop.usesNandLatch() ? dy : dy + 20));
			gs.drawLabel(5, (!flipFlop.usesNandLatch() ? "" : "~") + (flipFlop.isSrLatch() ? "R" :"CLR"), 20f, PinSide.LEFT, (((FlipFlop) elementData).usesNandLatch() ? PinKind.INVERTED : PinKind.NONE));
			dy -= 20;
		}
		if (!flipFlop.isSrLatch()) {
			// D/T/J

			gs.movePenTo(getWidth() / -2, dy);

			gs.drawLabel(1, flipFlop.flipFlopType == FlipFlopType.TFlipFlop ? "T" : flipFlop.flipFlopType == FlipFlopType.JkFlipFlop ? "J" : "D", 20f, PinSide.LEFT, PinKind.NONE);
			dy -= 20;

			if (flipFlop.flipFlopType == FlipFlopType.JkFlipFlop) {
				// draw K
				gs.movePenTo(getWidth() / -2, dy);
				gs.drawLabel(9, "K", 20f, PinSide.LEFT, PinKind.NONE);
				dy -= 20;
			}

			// CK
			gs.movePenTo(getWidth() / -2, dy);
			// A D latch gets a plain pin labelled ~LE. Every other type gets an unlabelled pin
			// drawn with the clock marker.
			gs.drawLabel(2, flipFlop.flipFlopType == FlipFlopType.DLatch ? "~LE" : "", 20f, PinSide.LEFT, (flipFlop.flipFlopType == FlipFlopType.DLatch ? PinKind.NONE : PinKind.CLOCK));

			// For JK, dy is not lowered after the clock, so Q and ~Q land beside J and K instead
			// of J and clock. With height 60, dy = 20: J is at 20, K at 0, the clock at -20, ~Q at
			// 0 and Q at 20.
			if (flipFlop.flipFlopType != FlipFlopType.JkFlipFlop) {
				dy -= 20;
			}
		}


		// Outputs are placed relative to the final dy, so Q sits 20 above ~Q and both align with
		// the last two left rows.
		gs.movePenTo(getWidth() / 2, dy + 20);

		gs.drawLabel(6, "~Q", 20f, PinSide.RIGHT, PinKind.INVERTED);


		gs.movePenTo(getWidth() / 2, dy + 40);

		gs.drawLabel(7, "Q", 20f, PinSide.RIGHT, PinKind.NONE);

		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		// The part label goes just past the +height/2 edge and the value property just past the
		// opposite edge, each 4.67 out from the body.
		gs.drawText(getLabel(), 0, getHeight() / 2 + 4.6666665f);

		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
		gs.drawPropertyValue(Part.valueProperty, elementData, 0, -getHeight() / 2 - 4.6666665f);

		// The body is inset 20 from each side, so the 20-long pin stubs that start at ±width/2 end
		// exactly on its edges.
		gs.drawRect(getWidth() / -2 + 20, getHeight() / 2, getWidth() / 2 - 20, -getHeight() / 2);
	}

	@Override
	public void drawLabel(Canvas canvas, Paint defaultPaint) {


		// The icon is built in units of size: a 20-wide by 40-tall box, three stubs, a clock wedge
		// and a bubble.
		float size = 10;


		Path path = new Path();

		Paint pa = new Paint(defaultPaint);

		PaintUtil.copyWithStrokeWidth(defaultPaint, 4, pa);

		pa.setStyle(Paint.Style.STROKE);


		path.addRect(-size, size * 2, size, -size * 2, Path.Direction.CW);

		path.moveTo(-size * 2, size);
		path.lineTo(-size, size);

		path.moveTo(-size * 2, -size);
		path.lineTo(-size, -size);

		path.moveTo(size * 2, size);
		path.lineTo(size, size);

		// ">"
		path.moveTo(-size, -size - size / 2);
		path.lineTo(-size + labelOffset2, -size);
		path.lineTo(-size, -size + size / 2);


		path.addCircle(size * 1.5f, -size, size / 2, Path.Direction.CW);


		// Text size is divided by 4 to cancel the canvas scale of 4 applied below.
		pa.setTextSize(defaultPaint.getTextSize() / 4);
		pa.setTypeface(Typeface.SANS_SERIF);
		pa.setTextAlign(Paint.Align.CENTER);

		canvas.save();
		canvas.scale(4, 4);
		canvas.translate(position.x, position.y);

		// The y axis is flipped only while the path is drawn, then restored, so that the "D" text
		// is not mirrored.
		canvas.scale(1, -1);
		canvas.drawPath(path, pa);
		canvas.scale(1, -1);

		pa.setStyle(Paint.Style.FILL);


		pa.setTextAlign(Paint.Align.LEFT);

		canvas.drawText("D", -5.3333335f, -5.3333335f, pa);
		canvas.restore();

	}

	@Override
	public RectF getBoundingBox() {
		// The horizontal inset of 10 keeps half of each 20-long pin stub inside the box. For
		// example, a width of 80 gives x from -30 to 30.
		return new RectF(0f - getWidth() / 2 + 10f, 0f - getHeight() / 2, getWidth() / 2 + 0f - 10f, getHeight() / 2 + 0f);
	}

	@Override
	public String getComponentName() {
		return "FlipFlop";
	}

	@Override
	public boolean isSpecial() {
		return true;
	}
}
