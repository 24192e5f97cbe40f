/*
 * Meter with no reading or drawn current of its own, whose setRange throws SimulationError unless
 * the simulator service reports the one engine type it supports.
 */
package app.circuit.element;

import app.automaton.Component;
import app.automaton.CircuitSolver;
import app.automaton.SimulationError;
import com.taldavan.circuitsafari.SimulatorService;

public class Ohmmeter extends BaseMeter implements Component, MeterMarker
{
  //----------------------------------------------------------------------------
  @Override
  public void setRange(double altTx, double altTanRes) throws SimulationError
  {
    // Checked on every setRange call, so the engine type is tested again each time.
    if (SimulatorService.instance.engineType != CircuitSolver.EngineType.TALDAVAN) {
      throw new SimulationError("The ohmmeter requires setting the Simulator implementation to Brightwell");
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public double getScalarValue()
  {
    return 0;
  }
}
