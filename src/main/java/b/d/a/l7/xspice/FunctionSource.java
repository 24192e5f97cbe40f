/*
 * Drives a function-generator source whose frequency is set by the voltage on pin 2, both through
 * its own stepping and as an XSPICE netlist line. loadParameters copies the part's settings into
 * fields and into the inner generator. setRange fixes the starting input value, and updateState
 * turns the input into a frequency. getSourceName writes the same waveform and linear frequency
 * range as an A instance plus its .model line. The children array and the fields that point into
 * it must stay in step, which clone restores for copies.
 */
package b.d.a.l7.xspice;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SolverException;
import app.automaton.VoltageCurrentSource;
import app.automaton.WaveGenerator;
import circuit.element.OscillatorSource;

import com.taldavan.circuitsafari.SimulatorService;

public class FunctionSource extends ControlledSourceBase {
   public Node dcValue = new Node("0");

   public VoltageCurrentSource functionGenerator;

   public WaveGenerator.Waveform waveform;

   public double dutyCycle;

   public double offset;

   public double amplitude;

   public double startFrequency;

   public double freqSpan;

   public boolean logSweep;

   public double phase;

   public double startTime;

   public FunctionSource() {
      // children orders this part, the inner source and the output node, and clone matches fields
      // by these positions. loops joins this part's pin 1 to the source's pin 1, leaves pin 2 on
      // its own, and joins dcValue's pin 1 to the source's pin 2.
      children = new CircuitElement[] {this, functionGenerator= new VoltageCurrentSource(false), dcValue};
      functionGenerator.sourceKind = VoltageCurrentSource.SourceKind.FUNCTION_GENERATOR;
      loops = new PartPin[][] {new PartPin[] {new PartPin(this, 1), new PartPin(functionGenerator, 1)}, new PartPin[] {new PartPin(this, 2)}, new PartPin[] {new PartPin(dcValue, 1), new PartPin(functionGenerator, 2)}};
   }

   @Override
   public Node getOutputNode() {
      return dcValue;
   }

   @Override
   public int[] getPinIndexes() {
      return Element2.PINS_2;
   }

   @Override
   public String getType() {
      return "V";
   }

   @Override
   public boolean isAnalog() {
      // True only for the XSPICE engine, outside live mode, with a linear sweep; a log sweep or
      // live mode answers false.
      return (SimulatorService.instance.engineType == CircuitSolver.EngineType.XSPICE) && !logSweep && !SimulatorService.instance.isLiveMode();
   }

   @Override
   public boolean isNonlinear() {
      return false;
   }

   @Override
   public void loadParameters() {
      // Throws ClassCastException unless node is an OscillatorSource. freqSpan comes from
      // gainValue and means frequency per unit of input when linear, octaves per unit when
      // logSweep.
      OscillatorSource source = (OscillatorSource) node;
      waveform = source.waveformType;
      amplitude = source.amplitudeValue.numericValue;
      offset = source.dcOffsetValue.numericValue;
      dutyCycle = source.dutyCycleValue.numericValue;
      phase = source.phaseShiftValue.numericValue;
      WaveGenerator generator = functionGenerator.functionGenerator;
      generator.scale=amplitude;
      generator.offset=offset;
      generator.dutyPercent=dutyCycle;
      generator.waveform=waveform;
      generator.phaseOffset=phase;
      startFrequency = source.lowFrequencyValue.numericValue;
      freqSpan = source.gainValue.numericValue;
      logSweep = source.logarithmicValue.enabled;
   }

   @Override
   public boolean updateState() {
      // the frequency follows the change of the control input, either in octaves or linearly
      double time = getPinSignal(2).node.voltage - startTime;
      // Example: startFrequency 1000, freqSpan 2 and an input 0.5 above startTime give 2^1·1000 =
      // 2000 when logSweep, else 1000 + 0.5·2 = 1001; the result goes into the generator's output
      // field.
      if(logSweep) {
         functionGenerator.functionGenerator.output=Math.pow(2,time*freqSpan)*startFrequency;
      } else {
         functionGenerator.functionGenerator.output=startFrequency+time*freqSpan;
      }
      return false;
   }
   @Override
   public void setRange(double timeBegin, double timeEnd) throws SolverException {
      // updateState measures the input from this starting value; pin 1's node, when it exists,
      // starts at the same value.
      startTime = readInputValue();
      if (getPinSignal(1) != null && getPinSignal(1).node != null) {
         getPinSignal(1).node.initialValue = startTime;
      }
   }

   @Override
   public String getSourceName() {
      String typeName = Element2.nextName();
      // Pin 2's net is written before pin 1's, then a fresh model name that also heads the .model
      // line.
      String fn = spiceName("A") + " " + getPinSignal(2).node.netName + " " + getPinSignal(1).node.netName + " " + typeName +'\n' + ".model "
              + typeName + " ";
      fn += switch(waveform) {
         case SINE -> "sine";
         case SQUARE -> "square";
         case TRIANGLE -> "triangle";
         // Any waveform other than these three throws AssertionError.
         default -> throw new AssertionError();
      };
      fn += " cntl_array=[0 1] freq_array=[";
      // The control range 0..1 maps to startFrequency..startFrequency+freqSpan, and the output
      // swings offset±amplitude: offset 1 and amplitude 2 give out_low=-1 and out_high=3.
      fn += startFrequency + " " + (startFrequency+freqSpan) + "]" + " out_low=" + (offset-amplitude);
      fn += " out_high=" + (offset+amplitude);
      // dutyCycle is held as a percent, so 50 is written as 0.5; sine leaves it out.
      if(waveform!= WaveGenerator.Waveform.SINE) fn += " duty_cycle=" + dutyCycle/100;
      if(waveform== WaveGenerator.Waveform.SQUARE) {
         // Square edges rise and fall within one simulator step time.
         double edgeTime = SimulatorService.instance.getStepTime();
         fn+=" rise_time="+edgeTime;
         fn+=" fall_time="+edgeTime;
      }
      return fn;
   }

   @Override
   public Object clone() {
      // Repoints the copy's fields to the entries at the same index in its own children, so the
      // fields and the array stay in agreement.
      FunctionSource source = (FunctionSource) super.clone();
      Object[] objects = children;
      // Compares by identity with this object's fields, so source.children must hold the copies at
      // the same indexes.
      for (int i = 0; i < objects.length; i++) {
         if (objects[i] == dcValue) {
            source.dcValue = ((Node)source.children[i]);
         }
         if(objects[i] == functionGenerator) {
            source.functionGenerator = (VoltageCurrentSource) source.children[i];
         }
      }
      return source;
   }

}
