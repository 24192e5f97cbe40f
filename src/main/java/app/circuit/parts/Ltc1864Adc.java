/*
 * ADC part drawn as a box with four pins per side, backed by a HysteresisSwitch model. draw walks
 * parallel arrays of pin numbers and names row by row. Left pins run 1 to 4 and right pins 8 down
 * to 5, top to bottom, so the numbering runs around the package. drawLabel paints a compact icon
 * with four leads per side onto a Canvas at four times scale.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.automaton.HysteresisSwitch;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.DefaultComponent;
import app.util.PaintUtil;

public class Ltc1864Adc extends CircuitElement {

  public Ltc1864Adc() {
    super(new DefaultComponent());

    setModel(new HysteresisSwitch());
  }

  @Override public boolean isSpecial() {
    return true;
  }

  @Override public String getComponentName() {
    return "Ltc1864";
  }

  @Override public RectF getBoundingBox() {
    int height = 50;
    return new RectF(-40, -height, 40, height);
  }

  @Override public void draw(GraphicsSink g) {
    String[] leftLabels = new String[] {
        "VREF", "IN+", "IN-", "GND"
    };

    String[] rightLabels = new String[] {
        "VCC", "SCK", "SDO", "CONV"
    };

    int[] leftPins = new int[] {
        1, 2, 3, 4
    };

    int[] rightPins = new int[] {
        8, 7, 6, 5
    };

    // This must not exceed the length of the four arrays, which are all indexed by the same row.
    int rows = 4;

    for (int i = 0;
         i < rows; i++)
    {
      // A pin number of 0 would leave that row without a lead; every row here is filled.
      if (leftPins[i] != 0)
      {
        // Rows sit at y 30, 10, -10 and -30, 20 units apart inside the ±50 box. Leads run 10 units
        // from x ±50 to the box edge.
        g.movePenTo(-50, 30 - i * 20);
        g.markPinPosition(leftPins[i]);
        g.lineBy(10, 0);
      }

      if (rightPins[i] != 0)
      {
        g.movePenTo(50, 30 - i * 20);
        g.markPinPosition(rightPins[i]);
        g.lineBy(-10, 0);
      }
    }

    float center = 0;

    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    g.drawText(getLabel(), center, 54.666668f);

    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    g.drawText("ADC", center, 45.333332f);

    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    g.drawText("LTC1864", center, -54.666668f);

    for (int j = 0;
         j < rows; j++)
    {
      if (leftLabels[j] != null)
      {
        g.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
        // Names start 4.67 units inside the box edge and are aligned toward the centre.
        g.drawText(leftLabels[j], -35.333332f, 30 - j * 20);
      }

      if (rightLabels[j] != null)
      {
        g.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
        g.drawText(rightLabels[j], 35.333332f, 30 - j * 20);
      }
    }

    g.drawRect(-40, 50, 40, -50);
  }

  @Override public void drawLabel(Canvas canvas, Paint p) {
    Path path = new Path();

    Paint paint = new Paint(p);
    PaintUtil.scaleStrokeWidth(p, 4f, paint);
    paint.setStyle(Paint.Style.STROKE);

    canvas.save();

    float scale = 4f;
    canvas.scale(scale, scale);
    canvas.translate(position.x, position.y);
    canvas.scale(1f, -1f);

    // The icon box is 20 by 40 in the flipped, y-up units.
    path.addRect(-10, 20, 10, -20, Path.Direction.CW);

    // y runs 15, 5, -5 and -15, giving four leads on each side, 10 units apart.
    for (int y = 15; y >= -15; y -= 10) {
      path.moveTo(-20, y);
      path.lineTo(-10, y);
      path.moveTo(20, y);
      path.lineTo(10, y);
    }

    // Dividing by the canvas scale makes the text match the caller's size on screen.
    float textSize = p.getTextSize() / 4;
    paint.setTextSize(textSize);
    paint.setTypeface(Typeface.SANS_SERIF);
    paint.setTextAlign(Paint.Align.CENTER);

    canvas.drawPath(path, paint);

    canvas.scale(1f, -1f);

    paint.setStyle(Paint.Style.FILL);

    canvas.drawText("ADC", 0, 2.3333333f, paint);

    canvas.restore();

  }
}
