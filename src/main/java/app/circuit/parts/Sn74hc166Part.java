/*
 * Draws the schematic box and the palette icon for a part labelled 74HC166 SHIFT, with behaviour
 * from the Sn74hc166Behavior model set in the constructor. draw places pins and side text from
 * four parallel arrays indexed by row and adds a wedge marker on the right edge. drawLabel paints
 * the same icon outline as the 74HC283 part, with different text.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.automaton.rule.Sn74hc166Behavior;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.ElementGroup;
import app.util.PaintUtil;

public class Sn74hc166Part extends AbstractGate {
  public Sn74hc166Part() {
    super(new ElementGroup());
    setModel(new Sn74hc166Behavior());
  }

  @Override
  public String getComponentName() {
    return "Sn74hc166";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-40, -90, 40, 90);
  }

  @Override
  public boolean isSpecial() {
    return true;
  }

  @Override
  public void drawLabel(Canvas canvas, Paint paint) {
    // Assemble the icon.
    Path p = new Path();
    Paint strokePaint = new Paint(paint);
    PaintUtil.applyStrokeWidth(paint, 4f, strokePaint);
    strokePaint.setStyle(Paint.Style.STROKE);

    // Outline rectangle.
    p.addRect(-10, 20, 10, -20, Path.Direction.CW);

    // Leads.
    for (int j = 15; j >= -15; j -= 10) {
      p.moveTo(-20, j);
      p.lineTo(-10, j);
      p.moveTo(20, j);
      p.lineTo(10, j);
    }

    strokePaint.setTextSize(paint.getTextSize() / 4);
    strokePaint.setTypeface(Typeface.SANS_SERIF);
    strokePaint.setTextAlign(Paint.Align.CENTER);

    // Draw the model.
    canvas.save();
    // Scaling before translating multiplies position by 4, and the quarter-size text paint renders
    // at the paint's own size after this scale.
    canvas.scale(4f, 4f);
    canvas.translate(position.x, position.y);
    canvas.scale(1, -1);
    canvas.drawPath(p, strokePaint);
    canvas.scale(1, -1);

    strokePaint.setStyle(Paint.Style.FILL);
    // Label inside rectangle.
    canvas.drawText("8", 0, -1.1666667f, strokePaint);
    canvas.drawText("SFT", 0, 5.833333f, strokePaint);
    canvas.restore();
  }


  @Override
  public void draw(GraphicsSink sink) {
    // Draw lead wires.
    // Each row has a left and a right pin; a pin number of 0 means the row has no pin there.
    String[] sideLabel1 = new String[]{"A", "B", "C", "D", "E", "F", "G", "H"};
    String[] sideLabel2 = new String[]{"QH", null, null, "~CLR", "CLK INH", "SH/~LD", "SER", null};
    int[] leadOrder1 = new int[]{2, 3, 4, 5, 10, 11, 12, 14};
    int[] leadOrder2 = new int[]{13, 0, 0, 9, 6, 15, 1, 7};

    // The loop bound is a literal 8, so all four arrays need at least eight entries; rows run from
    // y = 70 down to -70, and rows 1, 2 and 7 have no right pin.
    for (int j = 0; j < 8; j++) {
      if (leadOrder1[j] != 0) {
        sink.movePenTo(-50, 70 - 20 * j);
        sink.markPinPosition(leadOrder1[j]);
        sink.lineBy(10, 0);
      }
      if (leadOrder2[j] != 0) {
        sink.movePenTo(50, 70 - 20 * j);
        sink.markPinPosition(leadOrder2[j]);
        sink.lineBy(-10, 0);
      }
    }

    // Draw the wedge marker.
    sink.movePenTo(40, -75);
    sink.lineBy(-labelOffset2, 5);
    sink.lineBy(labelOffset2, 5);

    // Draw title and other markings.
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    // Title text sits 4.67 units beyond the top edge at y = 90, SHIFT 4.67 inside it, and the part
    // number beyond the bottom edge.
    sink.drawText(getLabel(), 0, 94.666664f);
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    sink.drawText("SHIFT", 0, 85.333336f);
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    sink.drawText("74HC166", 0, -94.666664f);


    for (int j = 0; j < 8; j++) {
      if (sideLabel1[j] != null) {
        sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
        // Side text at ±35.33 falls just inside the outline at ±40; null entries leave that side
        // of the row blank.
        sink.drawText(sideLabel1[j], -35.333332f, 70 - 20 * j);
      }
      if (sideLabel2[j] != null) {
        sink.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
        sink.drawText(sideLabel2[j], 35.333332f, 70 - 20 * j);
      }
    }
    sink.drawRect(-40, 90, 40, -90);
  }
}
