/*
 * Draws the schematic box and the palette icon for a part labelled 74HC283 ADD; the part's
 * behaviour comes from the CounterCircuitA model set in the constructor. draw places pins and side
 * text from four parallel arrays indexed by row, so those arrays must stay aligned and of equal
 * length. drawLabel paints a small fixed icon at the component's position directly on a Canvas.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.automaton.rule.CounterCircuitA;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.ElementGroup;
import app.util.PaintUtil;

public class Cd74hc283Part extends AbstractGate {
  public Cd74hc283Part() {
    super(new ElementGroup());
    setModel(new CounterCircuitA());
  }

  @Override
  public String getComponentName() {
    return "Cd74hc283";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-30, -90, 30, 90);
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
    // Scaling before translating multiplies position by 4 in canvas units, and the text size set
    // above is a quarter of the paint's, so text comes out at the paint's own size.
    canvas.scale(4f, 4f);
    canvas.translate(position.x, position.y);
    // The path is drawn with y flipped, then the flip is undone so the text that follows is not
    // mirrored.
    canvas.scale(1, -1);
    canvas.drawPath(p, strokePaint);
    canvas.scale(1, -1);

    strokePaint.setStyle(Paint.Style.FILL);
    // Label inside rectangle.
    canvas.drawText("4", 0, -1.1666667f, strokePaint);
    canvas.drawText("ADD", 0, 5.833333f, strokePaint);
    canvas.restore();
  }


  @Override
  public void draw(GraphicsSink sink) {
    // Draw lead wires.
    // Each row has a left and a right pin; a pin number of 0 means the row has no pin there.
    String[] sideLabel1 = new String[]{"A0", "A1", "A2", "A3", "B0", "B1", "B2", "B3"};
    String[] sideLabel2 = new String[]{"CIN", null, "S0", "S1", "S2", "S3", null, "COUT"};
    int[] leadOrder1 = new int[]{5, 3, 14, 12, 6, 2, 15, 11};
    int[] leadOrder2 = new int[]{7, 0, 4, 1, 13, 10, 0, 9};

    // Row j sits at y = 70 - 20j, from 70 down to -70; rows 1 and 6 have pin 0 on the right, so no
    // right lead is drawn there.
    for (int j = 0; j < leadOrder1.length; j++) {
      if (leadOrder1[j] != 0) {
        // The leads end at x = ±40, and the lineBy of 10 brings them in to the outline at ±30.
        sink.movePenTo(-40, 70 - 20 * j);
        sink.markPinPosition(leadOrder1[j]);
        sink.lineBy(10, 0);
      }
      if (leadOrder2[j] != 0) {
        sink.movePenTo(+40, 70 - 20 * j);
        sink.markPinPosition(leadOrder2[j]);
        sink.lineBy(-10, 0);
      }
    }

    // Draw title and other markings.
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    // The label sits 4.67 units beyond the top edge at y = 90, ADD 4.67 inside it, and the part
    // number 4.67 beyond the bottom edge at -90.
    sink.drawText(getLabel(), 0, 94.666664f);
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    sink.drawText("ADD", 0, 85.333336f);
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    sink.drawText("74HC283", 0, -94.666664f);


    for (int j = 0; j < sideLabel1.length; j++) {
      if (sideLabel1[j] != null) {
        sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
        // Side text at ±25.33 falls just inside the outline at ±30, aligned toward its own edge; a
        // null entry skips that side of the row.
        sink.drawText(sideLabel1[j], -25.333334f, 70 - 20 * j);
      }
      if (sideLabel2[j] != null) {
        sink.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
        sink.drawText(sideLabel2[j], 25.333334f, 70 - 20 * j);
      }
    }
    sink.drawRect(-30, 90, 30, -90);
  }
}
