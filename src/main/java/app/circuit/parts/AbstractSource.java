/*
 * Draws the schematic symbol for a voltage or current source in one of three shapes, chosen from
 * the element's mode, its waveform type and isCurrentSource(): a battery, a diamond or a circle.
 * The constructor builds the simulation model from isCurrentSource(). getTypeName() tests the same
 * conditions in the same order as draw(), so the type name matches the shape drawn. needsRedraw()
 * compares the value's display text with the cached label and flags a redraw when it changes. In
 * every shape the terminals sit at y = ±40 and the body lies within ±30.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.tasks.TextUtil;
import app.automaton.SimulationError;
import app.automaton.SolverException;
import app.automaton.VoltageCurrentSource;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;

/**
 * Common ancestor for voltage sources and current sources.
 */
public abstract class AbstractSource extends ColoredComponent
  {

  /**
   * Last value text seen; a change marks the symbol for redrawing.
   */
  public String label = "";

  public AbstractSource(circuit.element.Part source)
    {
    super(source);
    // isCurrentSource() is called here while construction is still in AbstractSource, so an
    // override must answer without reading subclass fields, which are not yet initialised.
    setModel(new VoltageCurrentSource(isCurrentSource()));
    }

  /**
   * Decides the model kind, whether an arrow replaces the polarity signs, which pin sits on top,
   * and whether the battery and generator shapes can be used.
   */
  public abstract boolean isCurrentSource();

  @Override
  public void draw(GraphicsSink canvas)
    {
    PinKind outlet = PinKind.NONE;
    PinSide bottom = PinSide.BOTTOM;
    PinSide top = PinSide.TOP;
    VerticalAlign hl = VerticalAlign.BOTTOM;
    VerticalAlign resetLabel = VerticalAlign.TOP;
    // Only an independent DC voltage source gets the battery; a DC current source falls through to
    // the circle.
    if (((circuit.element.IndependentSource)elementData).mode == VoltageCurrentSource.SourceKind.INDEPENDENT_SOURCE &&
        ((circuit.element.IndependentSource)elementData).timeDependence == VoltageCurrentSource.WaveformType.DC && !isCurrentSource())
      {
      int fragmentCount = 2;

      // Pin 1 sits at y = 40 with a 16.33 lead, so the body runs from y = 23.67 down to -23.67 and
      // meets the pin 2 lead, which is also 16.33 long, at y = -40.
      float vdy = 40;
      canvas.moveBy(0, vdy);
      canvas.drawPinLabel(labelFor(1), 1, "+", 16.333334f, top, outlet);
      canvas.movePenTo(0, 23.666666f);
      canvas.lineBy(0, -10);

      // battery cells, each a long and a short plate
      for (int i = 0; i < fragmentCount; i++)
        {
        // Each cell draws a 27.33-wide plate centred on x = 0, then a 13.67-wide plate 9.11 lower,
        // and leaves the pen back at x = 0. The extra gap is skipped after the last cell. Traced,
        // the plates fall at y = 13.67, 4.56, -4.56 and -13.67.
        canvas.moveBy(-13.666666f, 0);
        canvas.lineBy(27.333332f, 0);
        canvas.moveBy(-6.833333f, -9.111111f);
        canvas.lineBy(-13.666666f, 0);
        canvas.moveBy(6.833333f, 0);
        if (i != fragmentCount - 1)
          canvas.moveBy(0, -9.111111f);
        }
      canvas.lineBy(0, -10);
      canvas.moveBy(0, -16.333334f);
      canvas.drawPinLabel(labelFor(2), 2, "-", 26.333334f, bottom, outlet);

      // plus sign at the positive terminal
      canvas.movePenTo(7.1666665f, 18.333332f);
      canvas.lineBy(0, 5);
      canvas.moveBy(2.5f, -2.5f);
      canvas.lineBy(-5, 0);
      canvas.setVerticalText(true);
      canvas.setTextAlign(Paint.Align.CENTER, hl);
      // The name goes vertically at x = -18.33 and the value at +18.33. Only the battery shows the
      // output pin's value rather than the value property.
      canvas.drawText(getLabel(), -18.333332f, 0);
      canvas.setLayer(getLayer());
      canvas.setTextAlign(Paint.Align.CENTER, resetLabel);
      canvas.drawPropertyValue(getOutputPin(), elementData, 18.333332f, 0);
      }
    else
      {
      float vdy = 40;
      // Unlike the battery, the diamond starts from the bottom terminal at y = -40.
      if (((circuit.element.IndependentSource)elementData).mode == VoltageCurrentSource.SourceKind.BEHAVIORAL_SOURCE)
        {
        canvas.moveBy(0, -vdy);
        // A current source puts pin 1 at the bottom and pin 2 on top, and a voltage source the
        // reverse; the circle shape follows the same rule.
        if (isCurrentSource())
          canvas.drawPinLabel(labelFor(1), 1, "+", 25.333334f, bottom, outlet);
        else
          canvas.drawPinLabel(labelFor(2), 2, "-", 25.333334f, bottom, outlet);

        // diamond outline
        float sourceSide = 14.666666f;
        // The vertices are (0, ±14.67) and (±14.67, 0), so the 25.33 leads from y = ±40 end
        // exactly on the top and bottom vertices.
        canvas.movePenTo(0, -sourceSide);
        canvas.lineBy(sourceSide, +sourceSide);
        canvas.lineBy(-sourceSide, +sourceSide);
        canvas.lineBy(-sourceSide, -sourceSide);
        canvas.lineBy(sourceSide, -sourceSide);
        // Moves from the closing vertex at y = -14.67 to the top vertex, then on to y = 40 for the
        // top pin.
        canvas.moveBy(0, 2*sourceSide);

        canvas.moveBy(0, 25.333334f);
        if (isCurrentSource())
          canvas.drawPinLabel(labelFor(2), 2, "-", 25.333334f, top, outlet);
        else
          canvas.drawPinLabel(labelFor(1), 1, "+", 25.333334f, top, outlet);

        if (!isCurrentSource())
          {
          // plus and minus signs
          canvas.movePenTo(0, 10);
          canvas.lineBy(0, -5);
          canvas.moveBy(2.5f, 2.5f);
          canvas.lineBy(-5, 0);
          canvas.movePenTo(2.5f, -7.5f);
          canvas.lineBy(-5, 0);
          }
        else
          {
          canvas.movePenTo(0, 5);
          canvas.drawLineTo(0, -10);
          }

        if (isCurrentSource())
          {
          // The arrow head has its base on the shaft end at y = 5, a half-width of 3.5 and its tip
          // at y = 10, so it points toward the top terminal.
          float amp = 5;
          canvas.fillTriangle(-amp*7/10f, amp, amp*7/10f, amp, 0, 2*amp);
          }
        canvas.setVerticalText(true);
        canvas.setTextAlign(Paint.Align.CENTER, hl);
        canvas.drawText(getLabel(), -19.333332f, 0);
        canvas.setLayer(getLayer());
        }
      else
        {
        // The circle shape puts one pin at y = 40 and the other at -40, each with a 25.33 lead
        // ending on the radius-14.67 circle drawn below.
        canvas.moveBy(0, vdy);
        if (isCurrentSource())
          canvas.drawPinLabel(labelFor(2), 2, "-", 25.333334f, top, outlet);
        else
          canvas.drawPinLabel(labelFor(1), 1, "+", 25.333334f, top, outlet);

        canvas.movePenTo(0, -vdy);
        if (isCurrentSource())
          canvas.drawPinLabel(labelFor(1), 1, "+", 25.333334f, bottom, outlet);
        else
          canvas.drawPinLabel(labelFor(2), 2, "-", 25.333334f, bottom, outlet);

        VoltageCurrentSource.SourceKind mode = ((circuit.element.IndependentSource)elementData).mode;
        // Only voltage generators get the waveform preview; current generators get the plain
        // arrow.
        if ((mode == VoltageCurrentSource.SourceKind.FUNCTION_GENERATOR
          || mode == VoltageCurrentSource.SourceKind.SWEEP_GENERATOR) && !isCurrentSource())
          {
          // polarity marks
          canvas.movePenTo(4.6666665f, 18.166666f);
          canvas.lineBy(5, 0);
          canvas.moveBy(-2.5f, -2.5f);
          canvas.lineBy(0, 5);
          canvas.movePenTo(7.1666665f, -15.666666f);
          canvas.lineBy(0, -5);
          canvas.setLayer(getLayer());

          // throwaway generator used to trace a preview of the waveform
          VoltageCurrentSource segment = new VoltageCurrentSource(false);
          segment.sourceKind = VoltageCurrentSource.SourceKind.FUNCTION_GENERATOR;
          segment.functionGenerator.output = 1;
          segment.functionGenerator.waveform = ((circuit.element.IndependentSource)elementData).waveform;
          segment.functionGenerator.phaseOffset = ((circuit.element.IndependentSource)elementData).phaseShift.numericValue;
          segment.functionGenerator.dutyPercent = ((circuit.element.IndependentSource)elementData).dutyCycle.numericValue;
          segment.sinOffset = 0;
          segment.functionGenerator.offset = 0;
          segment.oscillator.signalFrequency = 0;
          segment.setTimeScale(1);
          segment.dcValue = 0;
          segment.enabled = true;

          try
            {
            segment.start(false);
            }
          catch (SimulationError e)
            {
            throw new AssertionError(); // Should not be possible
            }
          try
            {
            segment.setRange(0, 0);
            }
          catch (SolverException e)
            {
            throw new AssertionError(); // Should not be possible
            }
          catch (SimulationError e)
            {
            throw new AssertionError(); // Should not be possible
            }

          float rectHeight = 18;
          float rectWidth = 9;
          float waveHeight = 5.6666665f;
          // The trace starts at y = -9 with x = -9 times the output. Sample i lies at y = i·18/16
          // - 9, reaching +9 at i = 16 after 16 steps of 1/16.
          canvas.movePenTo(-rectWidth*(float)segment.outputValue, -rectWidth);
          for (int i = 1; i <= 16; i++)
            {
            try
              {
              segment.step(1/16.);
              }
            catch (SimulationError e)
              {
              throw new AssertionError(); // Should not be possible
              }
            float y = i*rectHeight/16 - 14.666666f + waveHeight;
            canvas.drawLineTo(-rectWidth*(float)segment.outputValue, y);
            segment.onEvent();
            }
          // Returns to the part layer after the preview, so the circle and name are not drawn on
          // the component's layer.
          canvas.setLayer(PcbLayer.PART_LAYER);
          }
        else
          {
          if (isCurrentSource())
            {
            canvas.movePenTo(0, 5);
            canvas.drawLineTo(0, -10);
            }
          else
            {
            // plus and minus signs
            canvas.movePenTo(0, 10);
            canvas.lineBy(0, -5);
            canvas.moveBy(2.5f, 2.5f);
            canvas.lineBy(-5, 0);
            canvas.movePenTo(2.5f, -7.5f);
            canvas.lineBy(-5, 0);
            }
          float sourceAmp = 5;
          if (isCurrentSource())
            canvas.fillTriangle(-sourceAmp*7/10f, sourceAmp, sourceAmp*7/10f, sourceAmp, 0, sourceAmp*2);
          }

        // The radius of 14.67 matches the lead ends and the horizontal extent of the bounding box.
        canvas.drawArcSegment(0, 0, 14.666666f);

        canvas.setVerticalText(true);
        canvas.setTextAlign(Paint.Align.CENTER, hl);
        canvas.drawText(getLabel(), -19.333332f, 0);
        canvas.setLayer(PcbLayer.SIMULATION_LAYER);
        }
      canvas.setTextAlign(Paint.Align.CENTER, resetLabel);
      // Both non-battery shapes show the element's value property rather than the output pin.
      canvas.drawPropertyValue(elementData.valueProperty(), elementData, 19.333332f, 0);
      }
    }

  @Override
  public boolean needsRedraw()
    {
    circuit.element.Part elm = elementData;
    // Fails the check when no element is attached, before any value is read.
    TextUtil.check(elm != null);
    String newLabel = elm.valueProperty().readDisplayText(elm);
    // The label starts empty, so the first non-empty text sets dirty. Storing the new text stops a
    // later call with unchanged text from setting it again.
    if (!label.equals(newLabel))
      {
      label = newLabel;
      dirty = true;
      }
    return super.needsRedraw();
    }

  @Override
  public String getTypeName()
    {
    // An independent DC current source and a generator current source both fall through to
    // CurrentSource.
    return ((circuit.element.IndependentSource)elementData).mode == VoltageCurrentSource.SourceKind.INDEPENDENT_SOURCE &&
      ((circuit.element.IndependentSource)elementData).timeDependence == VoltageCurrentSource.WaveformType.DC && !isCurrentSource()
      ? "Battery"
        : ((circuit.element.IndependentSource)elementData).mode == VoltageCurrentSource.SourceKind.BEHAVIORAL_SOURCE
          ? isCurrentSource() ? "BehavioralCurrentSource" : "BehavioralVoltageSource"
          : (((circuit.element.IndependentSource)elementData).mode == VoltageCurrentSource.SourceKind.FUNCTION_GENERATOR
          || ((circuit.element.IndependentSource)elementData).mode == VoltageCurrentSource.SourceKind.SWEEP_GENERATOR) && !isCurrentSource()
            ? "FunctionGenerator" : isCurrentSource() ? "CurrentSource" : "VoltageSource";
    }

  @Override
  public android.graphics.RectF getBoundingBox()
    {
    // Spans ±14.67 horizontally, the width of the diamond and circle, and ±30 vertically; the
    // terminals at ±40 and the side text lie outside it.
    return new RectF(-14.666666f, -30, 14.666666f, 30);
    }
  }
