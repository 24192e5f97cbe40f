package app.automaton;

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

  double getEnergy(int fromPin, int toPin);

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

  void change();

  void setLabelText(String text);

  /**
   * The parameter names put row first here but column first in setCoordinates, so check the
   * argument order when calling either.
   */
  void setPosition(double newRow, double newCol) throws SimulationError, SolverException;

  void setCoordinates(double newColumn, double newRow, double newType);

  void deselect();

  void setFlipped(boolean flipHorizontally) throws SimulationError;

  void setCircuitState(CircuitState newState);

  Node findPart(String name);

  double getPinPower(int pinIndex);

  PinCache.CachedCurrent getPinPoint(int pinIndex);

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

  void setComment(String comment);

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

  String getKey();

  Netlist.Junction getMeterAt(int pinIndex);

  void select();

  String getValue();

  /**
   * Implementations may return a shared array, as PowerSupplyCircuit does, so callers must not
   * modify the result.
   */
  int[] getPinIndexes();

  long getTimestamp();

  boolean isPinConnected(int pinIndex);

  boolean isDirty();

  List<String> getNotes();

  void update();

  Part getProperties();

  String getName();

  double getVoltage(int fromPin, int toPin);

  void setRange(double newStartValue, double newEndValue) throws SimulationError, SolverException;

  Voltmeter getPinModel(int pinIndex);

  boolean isPowered();

  int[] getPinMap(int pinIndex);

  String getLocalizedName() throws EvalException;

  void setDescription(String description);

  void setMeterAt(int pinIndex, Netlist.Junction junction);

  void setHighlighted(boolean highlighted);

  void setSignal(int pinIndex, Netlist.Net net);

  void clearHistory();

  void notifyListeners();

  List<String> getPinNames();

  double getSpeed();

  void stop();

  void setPinActive(int pinIndex, boolean active);

  boolean isActive(int pinIndex);

  boolean isEnabled();

  PinCache.CachedVoltage getModelAt(int pinIndex);

  void step();

  String getFileName() throws EvalException;

  String getSourceName() throws EvalException;

  Netlist.Net getPinSignal(int pinIndex);
}
