/*
 * Models a four-pin transmission line in one of two modes. A lossy line does no stepping of its
 * own and only writes a SPICE LTRA instance and model card. A lossless line keeps a delayed
 * history of the waves at both ends. step interpolates that history at t minus delay into
 * forwardWave and reflectedWave, which getMatrixValue hands out per pin, and onEvent then records
 * the new port voltages and drops samples older than the delay. setRange must run first to seed
 * the history, and step must run before each onEvent, because onEvent advances time by the dt that
 * step saved.
 */
package app.circuit.element2;

import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.EventElement;
import app.automaton.NetworkPort;
import app.automaton.SimulationError;
import app.expr.EvalException;
import app.expr.Expression;
import circuit.element.LossyLine;
import circuit.element.TransmissionLineParams;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Iterator;
import java.util.LinkedList;

public class LossyTransmissionLine extends Element2 implements NetworkPort, EventElement {
   /**
    * Indexed by port number 1 to 4, with slot 0 null, so getPinMap(0) returns null.
    */
   public static int[][] nodeMap = new int[][] {null, PIN_TWO, PIN_ONE, PIN_FOUR, PIN_THREE};
   public boolean isLossy;
   public String netlistSuffix = ""; // if lossy
   public Expression delayEvaluator; // if lossless
   public double impedance, delay;
   /** Whether the line joins its two ends; while false its port voltages are recorded as zero. */
   public boolean connected = true;

   /**
    * The three lists are parallel and grow and shrink together: delayQueue holds sample times,
    * timeQueue holds the wave sent from the first end (2·va − reflectedWave) and voltageQueue
    * holds the wave from the second end (2·vb − forwardWave).
    */
   public LinkedList<Double> voltageQueue   = new LinkedList<>();
   public LinkedList<Double> timeQueue    = new LinkedList<>();
   public LinkedList<Double> delayQueue = new LinkedList<>();
   public double time, timeStep;
   /**
    * These three fields hold the last sample popped from delayQueue, timeQueue and voltageQueue,
    * which step uses as the lower interpolation point when no queued sample lies before t minus
    * delay.
    */
   public double forwardHistory;
   public double reflectedHistory;
   public double delayedWave;
   public double reflectedWave;
   public double forwardWave;
   @Override
   public double getMatrixValue(int n, int i) {
      // forwardWave, taken from the first end's samples, drives pins 3 and 4, and reflectedWave,
      // taken from the second end's samples, drives pin 1 and, negated, every other pin.
      return (n == 3 || n == 4) ? (((n==3) ? forwardWave : -forwardWave)) : ((n == 1) ? reflectedWave : -reflectedWave);
   }
    
   @Override
   public void loadParameters() {
      LossyLine lossyLine = (LossyLine)node;
      isLossy = lossyLine.lossyValue.enabled;
      if (isLossy) {
         TransmissionLineParams params = (TransmissionLineParams)lossyLine.getModel();
         netlistSuffix = params.toSpiceString(); // add the parameters, for the netlist
      } else {
         impedance = LossyLine.characteristicImpedance.getValue(lossyLine).numericValue;
         delayEvaluator = lossyLine.delayValue.parsedValue;
      }
   }

   @Override
   public void start(boolean initial) throws SimulationError {
      if (!isLossy) { // lossless
         try {
            delay = delayEvaluator.evaluate(simulator);
            // Under the Taldavan engine the delay is raised so it is never shorter than the
            // solver's minimum time step.
            if (SimulatorService.instance.solver.engineType == CircuitSolver.EngineType.TALDAVAN && delay < SimulatorService.instance.solver.getMinTimeStep())
               delay = SimulatorService.instance.solver.getMinTimeStep();
         } catch (EvalException exception) {
            throw new SimulationError("SpiceExpressionEvaluationException - " + exception.getMessage());
         }
      }
   }
   @Override
   public double getResistance(int n, int i) {return impedance;}
   @Override
   public boolean isConnected(int n, int i) {return true;}

   @Override
   public void setRange(final double t0, final double dt0) throws SimulationError {
      if (SimulatorService.instance.solver.engineType == CircuitSolver.EngineType.TALDAVAN && isLossy)
         throw new SimulationError("A lossy transmission line requires setting the simulator implementation to something other than Taldavan");
      forwardWave = reflectedWave = 0;
      forwardHistory = reflectedHistory = 0;
      delayedWave = 0.0;
      timeQueue.clear();
      voltageQueue.clear();
      delayQueue.clear();

      // A single zero sample at time 0 gives step a lower point to interpolate from before
      // any step has been stored.
      delayQueue.add(0.0);
      timeQueue.add(0.0);
      voltageQueue.add(0.0);
      time = 0;
   }
   @Override
   public void onEvent() {
      if (isLossy)
         return;

      // timeStep is the value saved by the last step call, so step must run before
      // onEvent.
      time += timeStep;
      double va = 0, vb = 0;
      if (pins[1] != null && pins[2] != null && pins[3] != null && pins[4] != null && connected) {
         va = pins[1].node.voltage - pins[2].node.voltage;
         vb = pins[3].node.voltage - pins[4].node.voltage;
      }
      delayQueue.add(time);
      timeQueue.add(va*2 - reflectedWave);
      voltageQueue.add(vb*2 - forwardWave);
      // Pops every sample older than time − delay, leaving the last one popped in the history
      // fields. For example, with delay 2 and time 5, samples before 3 are dropped and the latest
      // of them is kept as history.
      while (!delayQueue.isEmpty() && delayQueue.peek() < time - delay) {
         forwardHistory     = delayQueue.pop();
         reflectedHistory   = timeQueue.pop();
         delayedWave        = voltageQueue.pop();
      }
   }
   @Override
   public void step(final double dt0) {
      if (isLossy)
         return;

      timeStep = dt0;
      double t = time + dt0;
      // lossless: interpolate the stored waves at t - delay
      Iterator<Double> itDelay   = delayQueue.iterator();
      Iterator<Double> itReflectedTime   = timeQueue.iterator();

      Iterator<Double> itForward = voltageQueue.iterator();

      double prevTime         = forwardHistory;
      double prevReflectedWave   = reflectedHistory;
      double prevDelayedWave  = delayedWave;
      double nextTime         = prevTime;

      // Walks to the first stored time not before t − delay and keeps the sample before it as
      // prev; if no queued sample precedes that time, the history fields stay as the lower point.
      while (itDelay.hasNext()) {
         nextTime  = itDelay.next();
         if (!(nextTime < t - delay))
            break;
         prevReflectedWave = itReflectedTime.next();
         prevDelayedWave   = itForward.next();
         prevTime          = nextTime;
      }
      // Waves change only when a later sample exists and t − delay is past zero; otherwise they
      // keep their last values, which are zero right after setRange. For example, prevTime 1,
      // nextTime 3 and t − delay 2 give frac 0.5, the midpoint of the two samples.
      if (itReflectedTime.hasNext() && t - delay > 0.0) {
         double frac = (t - delay - prevTime) / (nextTime - prevTime);
         forwardWave = (itReflectedTime.next() - prevReflectedWave) * frac + prevReflectedWave;
         reflectedWave     = (itForward.next() - prevDelayedWave) * frac + prevDelayedWave;
      }
   }    
   @Override
   public String getType() {return isLossy ? "O" : "T";}
   @Override
   public int[] getPinMap(int portNumber) {return nodeMap[portNumber];}
   @Override
   public int[] getPinIndexes() {return PINS_4;}
   @Override
   public String getSourceName() {
      String result = spiceName(getType()) + " " + getPinSignal(1).node.netName + " " + getPinSignal(2).node.netName + " " + getPinSignal(3).node.netName + " " + getPinSignal(4).node.netName;
      if (isLossy) {
         // A lossy line gets a suffix from nextName that is shared by its model reference and the
         // .model LTRA card carrying the parameters; a lossless line writes Z0 and TD instead.
         String suffix = nextName();
         result += " O" + suffix + "\n" + ".model O" + suffix + " LTRA" + netlistSuffix;
      } else
         result = result + " Z0=" + impedance + " TD=" + delay;
      return result;
   }
}
