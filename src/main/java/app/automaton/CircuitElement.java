package app.automaton;

/*
 * Settled model interface (one name per family; models in every package implement these names):
 *  start of run   setRange(double temperature, double dt)  local hook; fan-out setPosition(double,double)
 *  digital step   double evaluate()  (Evaluable)  returns the largest output change
 *  open           start(boolean local)  before a run: files, ports (no fan-out)
 *  poll           checkLocalState()  local "still waiting" test; fan-out boolean isValid()
 *  settings       loadParameters()  re-read the property record (Element2.node); called by invalidate()
 *  netlist text   getSourceName()  instance line(s); getSourceText()  .model card / .SUBCKT text;
 *                 getFileName()  per-step change line for an external engine
 *  instance name  spiceName(String letter)   type letter  getType()
 *  pin kind       Element2.DigitalState getPinBounds(int)
 *  outputs        Component: double getSignedValue(int pin), Complex getComplexValueAt(int pin)
 *  pin pair       isConnected(i,j), getResistance(i,j) (series R, 0 = ideal source),
 *                 getMatrixValue(i,j) (EMF), getCurrent(i,j), getTransferGain(i,j) (combined)
 *  sweepable      InitElement: setValue(double), resetValue(), getInitialValue()
 *  time step      setScale2(double dt) fan-out (SimulatorService's setTimeStep); per step a source
 *                 computes NetworkPort.step(double dt) tentatively, EventElement.onEvent() commits
 *  other fan-outs (local hook in brackets): setFlipped(boolean) = power [applyPower],
 *                 select() = DC stamp [stampDc], deselect() = end of run [stop], reset() [onPrepare],
 *                 setState(CircuitState) = attach to the circuit (was setSimulator/setCircuit/register)
 *  pins           getPinSignal(int) -> CircuitSolver.Net, getMeterAt(int) -> CircuitSolver.Node,
 *                 setPinFlag/isPinActive, getPinEnergy(i,j) = V(i)-V(j), getPinVoltage(int) = average
 *                 pin current, getPinResistance(int) = animation phase, setDescription(String);
 *                 Element2.getVoltage(int) = pin net voltage; ValueSource.getValue2() = resistance
 *  fields         children (CircuitElement[]), loops (PartPin[][]), pins (CircuitSolver.Net[]),
 *                 node (the Part), depth (node prefix), hidden (internal part), ValueElementBase.level
 *  solver types   CircuitSolver.Net {node, pinRefs}, CircuitSolver.Node {netName, voltage, nextVoltage,
 *                 phasor, matrixIndex, ...}; digital models write node.voltage, read node.nextVoltage
 */

import app.circuit.element.IntegratingMeter;
import app.circuit.element.Measurable;
import app.circuit.element.Voltmeter;
import circuit.element.Part;
import app.circuit.editor.CircuitState;
import app.expr.EvalException;
import java.util.List;

/**
 * Represents a basic circuit element interface
 */

public interface CircuitElement {

  double getPinEnergy(int fromPin, int toPin);

  void recalculate();

  boolean isVisible();

  void setSeed(long seed);

  String getLabel();

  CircuitState getValueType();

  boolean isLocked();

  double getPinVoltage(int pinIndex);

  void invalidate();

  List<CircuitElement> getChildren();

  void rotate();

  void setScale2(double newValue) throws SimulationError;

  boolean isPinOpen(int pinIndex);

  void setVisible(boolean visible);

  void commitChanges();

  void reset();

  void setLabelText(String text);

  /**
   * The parameter names put row first here but column first in setCoordinates, so check the
   * argument order when calling either.
   */
  void setPosition(double newRow, double newCol) throws SimulationError, SolverException;

  void setCoordinates(double newColumn, double newRow, double newType);

  void deselect();

  void setFlipped(boolean flipHorizontally) throws SimulationError;

  void setState(CircuitState newState);

  Node findPart(String name);

  double getPinResistance(int pinIndex);

  Element2.CachedCurrent getPinPoint(int pinIndex);

  void setUnit(String unit);

  void setSelectedFlag(boolean selected);

  Measurable getPinLabelGraphic(int pinIndex);

  IntegratingMeter getPinGraphic(int pinIndex);

  boolean isSelected();

  void setMoving(boolean direction);

  String getPinName(int pinIndex);

  double getTransferGain(int fromPin, int toPin);

  void setPinState(int pinIndex, boolean state);

  boolean isValid() throws SimulationError;

  void setName(String comment);

  /**
   * Declared here so clone() can be called through this interface; Object.clone() is protected, so
   * implementers must override it as public.
   */
  Object clone();

  String getText();

  void setEnabled(boolean enabled);

  void setProperties(Part newValue);

  double getCurrent(int fromPin, int toPin);

  String getType();

  void updatePin(int pinIndex, double value, long timestamp);

  String getUnits();

  CircuitSolver.Node getMeterAt(int pinIndex);

  void select() throws EvalException;

  String getValue();

  /**
   * Implementations may return a shared array, as PowerSupplyCircuit does, so callers must not
   * modify the result.
   */
  int[] getPinIndexes();

  long getTimestamp();

  boolean isPinConnected(int pinIndex);

  boolean isHidden();

  List<String> getNotes();

  void update();

  Part getProperties();

  String getComment();

  double getMatrixValue(int fromPin, int toPin);

  void setRange(double newStartValue, double newEndValue) throws SimulationError, SolverException;

  Voltmeter getPinModel(int pinIndex);

  boolean isFinished();

  int[] getPinMap(int pinIndex);

  String getLocalizedName() throws EvalException;

  void setDescription(String description);

  void setMeterAt(int pinIndex, CircuitSolver.Node junction);

  void setHighlighted(boolean highlighted);

  void setSignal(int pinIndex, CircuitSolver.Net net);

  void clearHistory();

  void notifyListeners();

  List<String> getPinNames();

  double getSpeed();

  void stop();

  void setPinFlag(int pinIndex, boolean active);

  boolean isPinActive(int pinIndex);

  boolean isEnabled();

  void step();

  String getFileName() throws EvalException;

  String getSourceName() throws EvalException;

  String getSourceText() throws EvalException;

  Element2.DigitalState getPinBounds(int pinIndex);

  void start(boolean local) throws SimulationError;

  CircuitSolver.Net getPinSignal(int pinIndex);

  /** Re-reads the property record (Element2.node); see "settings" above. */
  void loadParameters();

  /**
   * Sets the solved values of the nodes at this model's pins back to zero before a run, as
   * CircuitState.resetNodes does for the nets of a page. Nodes held by ideal sources (matrixIndex
   * -2) keep the voltage the sources give them, which the digital parts read for their rails.
   */
  default void clearNodes() {
    for (int pin : getPinIndexes()) {
      CircuitSolver.Node node = getMeterAt(pin);
      if (node == null || node.matrixIndex == -2) continue;
      node.voltage = 0.0;
      node.lastVoltage = 0.0;
      node.nextVoltage = 0.0;
      node.phasor = app.matrix.Complex.ZERO;
    }
  }
}
