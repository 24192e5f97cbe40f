package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.automaton.SubcircuitModel;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.KicadComponent;
import app.drawing.layout.VerticalAlign;
import circuit.element.Pin;
import circuit.element.SubcircuitComponent;

/**
 * Subcircuit part. With a library symbol chosen (getControlPanel() not null) that symbol is drawn;
 * otherwise a box with the subcircuit's pins, placed by the side and offset its PinSymbols gave.
 * Pins are numbered from 1 in the model's pin order, and only the pins of the unit in use are drawn.
 */
public class SubcircuitElement extends AbstractSimulatedPart {
  /** Distance between two pin offsets, and the length of every lead. */
  public static final float PIN_PITCH = 20;

  public SubcircuitElement() {
    super(new SubcircuitComponent());
    setModel(new SubcircuitModel());
  }

  @Override public String getComponentName() {
    return "Subcircuit";
  }

  /** The unit in use, from 1; pins of other units are not drawn. */
  public int getUnit() {
    return ((SubcircuitComponent) elementData).sortIndex;
  }

  public boolean isPinShown(SubcircuitModel model, int pin) {
    return model.pinModels[pin] != Pin.Side.HIDDEN
        && (model.revision <= 1 || model.pinGroups[pin] == getUnit());
  }

  /** Half the body width, from the largest offset of the top and bottom pins. */
  public float getHalfWidth() {
    return PIN_PITCH * (getLargestOffset(Pin.Side.TOP, Pin.Side.BOTTOM) + 1) / 2;
  }

  /** Half the body height, from the largest offset of the left and right pins. */
  public float getHalfHeight() {
    return PIN_PITCH * (getLargestOffset(Pin.Side.LEFT, Pin.Side.RIGHT) + 1) / 2;
  }

  public int getLargestOffset(Pin.Side side1, Pin.Side side2) {
    SubcircuitModel model = getModel2();
    int largest = 1;
    for (int i = 0; i < model.pinModels.length; i++) {
      if (isPinShown(model, i) && (model.pinModels[i] == side1 || model.pinModels[i] == side2)) {
        largest = Math.max(largest, model.pinOffsets[i]);
      }
    }
    return largest;
  }

  @Override public RectF getBoundingBox() {
    KicadComponent symbol = getControlPanel();
    if (symbol != null) {
      RectF bounds = new RectF(symbol.getUnitBounds(getUnit()));
      bounds.sort();
      return bounds;
    }
    float halfWidth = getHalfWidth();
    float halfHeight = getHalfHeight();
    return new RectF(-halfWidth, -halfHeight, halfWidth, halfHeight);
  }

  @Override public void draw(GraphicsSink g) {
    KicadComponent symbol = getControlPanel();
    if (symbol != null) {
      g.setActiveMode(getUnit());
      symbol.draw(g, getLabel(), getValue(), 1, this);
      return;
    }
    SubcircuitModel model = getModel2();
    float halfWidth = getHalfWidth();
    float halfHeight = getHalfHeight();
    g.setDrawPinNames(true);
    for (int i = 0; i < model.pinModels.length; i++) {
      if (!isPinShown(model, i)) {
        continue;
      }
      float offset = PIN_PITCH * model.pinOffsets[i];
      PinKind kind = model.pinEnabled[i]
          ? (model.pinOpen[i] ? PinKind.INVERTED_CLOCK : PinKind.CLOCK)
          : (model.pinOpen[i] ? PinKind.INVERTED : PinKind.NONE);
      PinSide side;
      switch (model.pinModels[i]) {
        case LEFT:
          g.movePenTo(-halfWidth - PIN_PITCH, halfHeight - offset);
          side = PinSide.LEFT;
          break;
        case RIGHT:
          g.movePenTo(halfWidth + PIN_PITCH, halfHeight - offset);
          side = PinSide.RIGHT;
          break;
        case TOP:
          g.movePenTo(-halfWidth + offset, halfHeight + PIN_PITCH);
          side = PinSide.TOP;
          break;
        default:
          g.movePenTo(-halfWidth + offset, -halfHeight - PIN_PITCH);
          side = PinSide.BOTTOM;
          break;
      }
      g.drawPinLabel(labelFor(i + 1), i + 1, model.getPinName(i), PIN_PITCH, side, kind);
    }
    g.drawRect(-halfWidth, halfHeight, halfWidth, -halfHeight);
    g.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
    g.drawText(getLabel(), -halfWidth, halfHeight + 4.6666665f);
    g.setLayer(getLayer());
    g.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
    g.drawPropertyValue(getOutputPin(), elementData, -halfWidth, -halfHeight - 4.6666665f);
  }
}
