/*
 * Draws a fuse as two half-ellipse arcs between pins A and B, with the model set in the
 * constructor supplying a melted flag. needsRedraw copies that flag into tripped and marks the
 * part dirty, and draw then shortens both arcs when tripped is set.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.circuit.element2.Fuse;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;
import circuit.element.FuseModel;

/**
 * Component representing a fuse.
 */
public class FusePart extends ColoredComponent {
  public FusePart() {
    super(new FuseModel());
    setModel(new Fuse());
  }
  
  @Override
  public String getComponentName() {
    return "Fuse";
  }

  @Override
  public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Fuse_(electrical)";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-20, -7.5f, 20, 7.5f);
  }

  @Override
  public void draw(GraphicsSink sink) {
    // Draw lead wires.
    float strokeWidth = sink.getFillPaint().getStrokeWidth() / 2f;
    sink.movePenTo(-30, 0);
    // Half the fill paint's stroke width, quartered, lengthens each lead; a stroke width of 4 adds
    // 0.5, giving 15.5.
    sink.drawLabel(1, "A", 15f + strokeWidth / 4f, PinSide.LEFT, PinKind.NONE);
    sink.movePenTo(30, 0);
    sink.drawLabel(2, "B", 15f + strokeWidth / 4f, PinSide.RIGHT, PinKind.NONE);

    // Draw the label and value.
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    sink.drawText(getLabel(), 0, 12.166666f);
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    sink.drawPropertyValue(elementData.valueProperty(), elementData, 0, -12.166666f);

    // Draw the fuse element; a tripped fuse is drawn with shortened arcs.
    if (!drawing) {
      sink.setLayer(PcbLayer.SIMULATION_LAYER);
    }
    // A tripped fuse sweeps 135 degrees instead of 180 on each arc, leaving a 45-degree gap in
    // each half.
    float innerArc = tripped ? 135 : 180;
    sink.drawArc(-15, 7.5f, 0, -7.5f, 180, innerArc);
    sink.drawArc(0, 7.5f, 15, -7.5f, 0, innerArc);
  }

  public boolean tripped;

  @Override
  public boolean needsRedraw() {
    // tripped flips only when it differs from melted, so repeated calls set dirty once per change;
    // the cast expects elementData.circuit to be a Fuse.
    if (tripped != ((Fuse) elementData.circuit).melted) {
      tripped = !tripped;
      dirty = true;
    }
    return super.needsRedraw();
  }
}
