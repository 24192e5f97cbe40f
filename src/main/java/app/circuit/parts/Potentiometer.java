/*
 * Draws a three-terminal variable resistor and its front-panel knob, both positioned by the
 * model's wiper position in percent. The constructor sets the given resistance on a new model and
 * turns the part clockwise, while rotate() turns it counter-clockwise. draw() places the zigzag
 * between pins 1 and 2, with pin 3 leading to an arrowed wiper whose tip slides along the body.
 * paintDecorations() turns the knob bitmap over a 0 to 10 scale to the same position.
 */
package app.circuit.parts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.ComponentCanvas;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;
import circuit.element.PotentiometerModel;
import circuit.element.Quantity;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.R;
import com.taldavan.circuitsafari.SimulatorService;

/**
 * Variable resistor
 */
public class Potentiometer extends CircuitElement
  {
  public Potentiometer(double initialResistance)
    {
    super(new app.circuit.element2.Potentiometer(newModel(initialResistance)));
    rotateClockwise();
    }

  private static PotentiometerModel newModel(double initialResistance)
    {
    PotentiometerModel model = new PotentiometerModel();
    PotentiometerModel.resistanceProperty.setValue(model, new Quantity(initialResistance, PotentiometerModel.resistanceProperty.unit));
    return model;
    }

  /**
   * Draws the schematic symbol.
   * @param canvas interface for drawing operations
   */
  @Override
  public void draw(GraphicsSink canvas)
    {
    PinKind outlet = PinKind.NONE;
    PinSide left = PinSide.LEFT;
    PinSide right = PinSide.RIGHT;
    float deviation = 10;
    float inputLength = 40;
    // Pins 1 and 2 sit at (±40, -10), with 25-long leads reaching the body ends at x = ±15.
    canvas.moveBy(-inputLength, -deviation);
    canvas.drawPinLabel(labelFor(1), 1, "", 25, left, outlet);
    float baseLength = 30;
    canvas.movePenTo(-baseLength/2, -deviation);
    canvas.lineBy(2.5f, -6);
    // zigzag of the resistor body
    for (int i = 0; ; i++)
      {
      canvas.lineBy(5, 12);
      if (i >= 2)
        break;
      canvas.lineBy(5, -12);
      }
    canvas.lineBy(2.5f, -6);
    canvas.moveBy(25, 0);
    canvas.drawPinLabel(labelFor(2), 2, "", 25, right, outlet);
    // Pin 3 sits at (0, 40), with a 25 lead ending at the top of the wiper at y = 15.
    canvas.movePenTo(0, inputLength);
    canvas.drawPinLabel(labelFor(3), 3, "", 25, PinSide.TOP, outlet);

    canvas.setLayer(getLayer());
    float armLength = 15;
    canvas.movePenTo(0, armLength);
    double xval = ((PotentiometerModel)elementData).wiperPosition.numericValue;
    // Position 0 puts the tip at x = 15, 50 puts it at x = 0 and 100 at x = -15, all at y = 0.67
    // just above the zigzag.
    float x = -(float)(xval/100. - 0.50)*baseLength;
    canvas.drawLineTo(x, 0.6666665f);
    // arrow head of the wiper, pointing along the wiper line
    double angle = Math.atan(x/14.333334f);
    double dangle = 0.4363323129985824;
    double contactOffset = 6;
    float x1 = -(float)(Math.sin(angle + dangle)*contactOffset);
    float y1 = (float)(Math.cos(angle + dangle)*contactOffset);
    float x2 = -(float)(Math.sin(angle - dangle)*contactOffset);
    float y2 = (float)(Math.cos(angle - dangle)*contactOffset);
    canvas.moveBy(x1, y1);
    canvas.lineBy(-x1, -y1);
    canvas.lineBy(x2, y2);

    canvas.setLayer(PcbLayer.PART_LAYER);
    canvas.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
    canvas.drawText(getLabel(), 10, 10);
    canvas.setLayer(PcbLayer.SIMULATION_LAYER);
    canvas.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    canvas.drawPropertyValue(getOutputPin(), elementData, 0, -20.666666f);
    canvas.setTextAlign(Paint.Align.RIGHT, VerticalAlign.BOTTOM);
    canvas.drawBaselineText(PotentiometerModel.wiperProperty.readDisplayText(elementData), -10, 10);
    }

  /**
   * Renders the knob.
   * @param canvas interface for drawing operations
   */
  @Override
  public void paintDecorations(ComponentCanvas canvas)
    {
    // The knob bitmap is decoded from resources on every call.
    Bitmap image = BitmapFactory.decodeResource(SimulatorService.instance.getResources(),
        R.drawable.knob);

    canvas.textAlign = Paint.Align.CENTER;
    canvas.verticalAlign = VerticalAlign.CENTER;

    float textDelta = 14/3f;
    float textInterval = 3.5f;
    // Half the bitmap width, converted from pixels by the display density, plus 2.
    float scaleRadius = image.getWidth()/2/FullscreenActivity.display.density + 2;
    float scaleSlop = 6;
    for (int i = 0; i <= 10; i++)
      {
      // scale from -150 to +150 degrees
      double angle = (i/10f*300 - 150)*Math.PI/180;
      canvas.movePenTo((float)(Math.sin(angle)*scaleRadius), -(float)(Math.cos(angle)*scaleRadius));
      canvas.drawLineTo((float)(Math.sin(angle)*(scaleRadius + scaleSlop)), -(float)(Math.cos(angle)*(scaleRadius + scaleSlop)));
      canvas.drawText(Integer.toString(i), (float)(Math.sin(angle)*(scaleRadius + scaleSlop + textDelta + textInterval)), -(float)(Math.cos(angle)*(scaleRadius + scaleSlop + textDelta + textInterval)));
      }
    // Uses the same mapping as the scale: position 0 gives -150 degrees at tick 0, 50 gives 0, and
    // 100 gives +150 at tick 10.
    canvas.rotation = (float)((PotentiometerModel)elementData).wiperPosition.numericValue/100*300 - 150;
    canvas.drawBitmap(image);
    canvas.textAlign = Paint.Align.CENTER;
    canvas.verticalAlign = VerticalAlign.TOP;
    canvas.drawBaselineText(((PotentiometerModel)elementData).legend.displayText, 0, -(scaleRadius + scaleSlop + 7/3f + 2*textInterval) - textDelta);
    }

  @Override
  public void rotate()
    {
    // Turns opposite to the constructor's initial clockwise turn.
    rotateCounterClockwise();
    }

  @Override
  public String getWikiUrl()
    {
    return "https://en.wikipedia.org/wiki/Potentiometer";
    }

  @Override
  public String getComponentName()
    {
    return "Potentiometer";
    }

  @Override
  public android.graphics.RectF getBoundingBox()
    {
    // The symbol box stops short of the pin ends at ±40; the front-panel box is a 60-unit square.
    return new RectF(-30, -25, 30, 25);
    }
  @Override
  public RectF getFrontPanelBounds()
    {
    return new RectF(-30, -30, 30, 30);
    }

  @Override
  public boolean isEmissive()
    {
    return true;
    }
  }
