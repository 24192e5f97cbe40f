/*
 * Models a diode junction by replacing the exponential Shockley law with a linear equivalent:
 * loadVoltageSource behind loadResistance, plus a parallel current linearizedCurrent, exposed
 * through getMatrixValue, getResistance and getCurrent. setRange resets the bias to zero and
 * derives temperature-scaled parameters through updateTemperatureParams. refreshChanged finds the
 * exact junction point for the source seen at the pins with solveOperatingPoint and sets nextA and
 * nextB; commit adopts that current as the new bias and relinearizes, and updateCompanion rebuilds
 * the equivalent. Transit-time and depletion capacitances enter either as a resistance in parallel
 * or, when a callback Capacitor is given, through that capacitor.
 */
package circuit.element2;

import app.automaton.RestartElement;
import app.circuit.element2.Capacitor;
import app.circuit.element2.ReactiveElement;
import app.expr.EvalException;
import circuit.element.DiodeModel;
import circuit.element.DiodeModel2;
import circuit.element.DiodeElement;
import circuit.element.Quantity;

import com.taldavan.circuitsafari.SimulatorService;

public class ShockleyDiodeModel extends DiodeBase implements RestartElement, ReactiveElement, Branch {
   /**
    * Current the linearization is taken around; set from current in commit and to 0 by setRange.
    */
   public double biasCurrent;
   /**
    * Transit time times dI/dV at biasCurrent, passed to solveOperatingPoint as the previous-step
    * capacitance term.
    */
   public double conductance;
   /**
    * Voltage of the resistive branch, picked in updateCompanion from mode and state flags.
    */
   public double shockleyVoltageSource;
   /**
    * loadResistance and loadVoltageSource form the equivalent handed out by getResistance and
    * getMatrixValue, contact resistance included.
    */
   public double loadResistance;
   public double loadVoltageSource;
   /**
    * Resistance of the capacitive branch; infinite when that branch is absent or handled by
    * solverCallbackCapacitor.
    */
   public double combinedResistance;
   public double linearizedCurrent;
   /**
    * Forward tangent intercept, so that V ≈ shockleyVoltage + resistance·I.
    */
   public double shockleyVoltage;
   /**
    * Reverse tangent intercept, so that I ≈ linearizedOffset + V/resistance.
    */
   public double linearizedOffset;
   /**
    * dynamicResistance at biasCurrent.
    */
   public double resistance = 1.0D;
   public boolean forceOpenCircuitFlag = false;
   public Capacitor solverCallbackCapacitor;
   public double nominalTemperature;
   public double temperature;
   /**
    * Snapshot fields written by saveState and read by restoreState.
    */
   public double savedBiasCurrent;
   public double savedResistance;
   public double savedVoltage;
   /**
    * Is after area and temperature scaling.
    */
   public double saturationCurrent;
   public double thermalVoltageRatio;
   public Quantity temperatureParameter;
   public double bandGapNominal;
   public double bandGapEnergy;
   public double saturationTempExponent;
   /**
    * Breakdown voltage less the breakdown branch's drop at IBV; see updateTemperatureParams.
    */
   public double offsetVoltage;
   /**
    * Holds a resistance, series resistance divided by area, added in series in updateCompanion and
    * solveOperatingPoint.
    */
   public double contactVoltage;
   public double depletionCoefficient;
   public double junctionPotential;
   public double zeroBiasCapacitance;
   public double current;
   public double requestedTemperature;
   /**
    * Junction voltage at the last accepted point; charge changes are measured from it.
    */
   public double diodeVoltageDrop;
   /**
    * Divides capacitance-times-voltage-change terms, so sourceValue/C acts as a resistance.
    */
   public double sourceValue;
   public double transitTime;
   public double sourceVoltage;
   public double sourceResistance;
   public double depletionCapacitance;
   public double junctionAreaScaled;
   // Not read or written by this model.
   public double spareValue;
   /**
    * Holds a resistance despite its name: 0, infinity, 0.001 or resistance, depending on mode and
    * stateB.
    */
   public double sourceConductance;
   public double junctionVoltage;
   // Model parameters as loaded by loadParameters, before area and temperature scaling.
   public double baseSaturationCurrent;
   public double emissionCoefficient;
   public double seriesResistance;
   public double breakdownCurrent;
   public double breakdownVoltage;
   // The source seen by the junction in the last solution: its current and its resistance.
   public double gain;
   public double magnitude;

   // Thermal voltage kT/q for a temperature given in degrees Celsius.
   public static double thermalVoltage(double temperature) {
      // Example: 27 °C is 300.15 K, giving about 0.02586 V; the constants are Boltzmann's constant
      // and the elementary charge.
      return (temperature - -273.15D) * 1.38064852e-23D / 1.60217662e-19D;
   }

   /**
    * Shockley law I = Is·(exp(V/(n·Vt)) − 1), with voltageFromCurrent as its inverse; V = 0 gives
    * 0 and large negative V tends to −Is.
    */
   public static double diodeCurrent(double voltage, double diodeSaturationCurrent, double diodeEmissionCoefficient, double diodeTemperature) {
      return diodeSaturationCurrent * (Math.exp(voltage / (diodeEmissionCoefficient * thermalVoltage(diodeTemperature))) - 1.0D);
   }

   /**
    * Returns transitTime times the slope dI/dV = (I + Is)/(n·Vt) of diodeCurrent; a negative or
    * NaN bias current gives 0.
    */
   public static double smallSignalConductance(double biasCurrent, double saturationCurrent, double diodeEmissionCoefficient, double diodeTemperature, double transitTime) {
      if (!(biasCurrent >= 0.0D)) {
         return 0.0D;
      } else {
         return (saturationCurrent + biasCurrent) * transitTime / (diodeEmissionCoefficient * thermalVoltage(diodeTemperature));
      }
   }

   /**
    * Keeps the zero-bias value for non-negative junction voltage and divides by (1 − V/φ)^m below
    * it. Example: Cj0 = 1 pF, φ = 1 V, m = 0.5 at V = −3 V gives 1 pF / 2 = 0.5 pF. A NaN result
    * is reported only if no error is already pending.
    */
   public static double junctionCapacitance(double zeroBiasCapacitance, double potential, double depletionCoefficient2, double junctionVoltage) {
      double result = zeroBiasCapacitance;
      if (!(junctionVoltage >= 0.0D)) {
         result /= Math.pow(1.0D - junctionVoltage / potential, depletionCoefficient2);
      }

      if (Double.isNaN(result)) {
         SimulatorService simulator = SimulatorService.instance;
         if (simulator.errorMessage == null) {
            simulator.errorMessage = " - NaN for depletion capacitance in ShockleyDiodeModel";
         }
      }

      return result;
   }

   /**
    * Temperature must be in kelvin; only the ratio of two results is used, in
    * temperatureAdjustedPotential, where the fixed product under the square root cancels.
    */
   public static double intrinsicCarrierDensity(double diodeTemperature, double bandGapEnergy2) {
      double ratio = Math.pow(diodeTemperature / 300.0D, 1.5D);
      double density = Math.sqrt(ratio * 1.83E19D * (2.81E19D * ratio));
      return Math.exp(-bandGapEnergy2 * 1.60217662e-19D / (diodeTemperature * 2.76129704e-23D)) * density;
   }

   /**
    * Moves the potential from t1 to t2, both kelvin: φ(t2) = (t2/t1)·φ +
    * 2·k·t2/q·ln(ni(t1)/ni(t2)). With t2 = t1 the log is 0 and φ is returned unchanged.
    */
   public static double temperatureAdjustedPotential(double t2, double t1, double bandGapNominal2, double bandGapEnergy2) {
      double potential = t2 / t1 * bandGapNominal2;
      double carrierDensityT2 = intrinsicCarrierDensity(t2, bandGapEnergy2);
      double carrierDensityT1 = intrinsicCarrierDensity(t1, bandGapEnergy2);
      potential += (2.0D * t2 * 1.38064852e-23D / 1.60217662e-19D) * Math.log(carrierDensityT1 / carrierDensityT2);
      return potential;
   }

   /**
    * Combines the pin-1-to-pin-2 voltage with the linearization the flags select: with stateA the
    * forward intercept minus it, with stateB it plus offsetVoltage, otherwise the larger of its
    * distance from the voltage the Shockley law gives for current and of −offsetVoltage minus it.
    */
   @Override
   public double getVoltage() {
      double diodeVoltage = this.getPinEnergy(1, 2);
      if (this.stateA) {
         return this.shockleyVoltage - diodeVoltage;
      } else {
         return this.stateB ? diodeVoltage + this.offsetVoltage : Math.max(Math.abs(diodeVoltage - voltageFromCurrent(this.current, this.saturationCurrent, this.emissionCoefficient, this.temperature)), -this.offsetVoltage - diodeVoltage);
      }
   }

   @Override
   public void updateTaldavan() {
      // The depletion capacitance must be set before updateCompanion, which reads it together
      // with diodeVoltageDrop.
      this.diodeVoltageDrop = this.junctionVoltage;
      // Both values are taken at the bias adopted by the last commit.
      this.conductance = smallSignalConductance(this.biasCurrent, this.saturationCurrent, this.emissionCoefficient, this.temperature, this.transitTime);
      this.depletionCapacitance = junctionCapacitance(this.zeroBiasCapacitance, this.junctionPotential, this.depletionCoefficient, this.diodeVoltageDrop);
      this.updateCompanion();
   }

   @Override
   public void commit() {
      super.commit();
      // The point found by refreshChanged becomes the new bias.
      this.biasCurrent = this.current;
      // stateA is expected to agree with a non-negative bias; a mismatch only records an error and
      // linearization goes on.
      if (this.stateA != this.biasCurrent >= 0.0D) {
         SimulatorService simulator = SimulatorService.instance;
         if (simulator.errorMessage == null) {
            simulator.errorMessage = this.getLabel() + " - wrong polarity for bias current in ShockleyDiodeModel";
         }
      }

      // Forward tangent. Example: Is = 1e-14 A, n = 1, Vt = 0.02586 V, I = 1 mA gives resistance ≈
      // 25.86 Ω, ln(1e11 + 1) ≈ 25.33, V ≈ 0.655 V and shockleyVoltage ≈ 0.629 V.
      if (this.stateA) {
         this.resistance = this.dynamicResistance(this.biasCurrent);
         this.shockleyVoltage = this.emissionCoefficient * thermalVoltage(this.temperature) * Math.log(this.biasCurrent / this.saturationCurrent + 1.0D) - this.resistance * this.biasCurrent;
         this.linearizedOffset = 0.0D;
      } else {
         // Norton form through the point (junctionVoltage, biasCurrent) with slope 1/resistance.
         this.resistance = this.dynamicResistance(this.biasCurrent);
         this.linearizedOffset = this.biasCurrent - this.junctionVoltage / this.resistance;
         this.shockleyVoltage = 0.0D;
      }

      this.updateCompanion();
   }

   public void setMode(Mode mode) {
      this.mode = mode;
      this.updateCompanion();
   }

   @Override
   public void restoreState() {
      // The companion values are not recomputed here; they follow on the next updateCompanion or
      // commit.
      this.stateA = this.savedA;
      this.stateB = this.savedB;
      this.biasCurrent = this.savedBiasCurrent;
      this.resistance = this.savedResistance;
      this.shockleyVoltage = this.savedVoltage;
   }

   @Override
   public void saveState() {
      this.savedA = this.stateA;
      this.savedB = this.stateB;
      this.savedBiasCurrent = this.biasCurrent;
      this.savedResistance = this.resistance;
      this.savedVoltage = this.shockleyVoltage;
   }

   @Override
   public void loadParameters() {
      DiodeModel model = (DiodeModel)this.node;
      DiodeModel2 params = (DiodeModel2)model.model;
      // Set first because updateTemperatureParams, called after each assignment, reads it through
      // hasTemperatureExpression.
      this.temperatureParameter = model.tempValue;
      this.updateTemperatureParams();
      // The area is set before the junction capacitance so setJunctionArea below scales by the new
      // area.
      this.setArea(model.areaValue.numericValue);
      this.baseSaturationCurrent = params.saturationCurrent.numericValue;
      this.updateTemperatureParams();
      this.emissionCoefficient = params.emissionCoefficient.numericValue;
      this.updateTemperatureParams();
      this.seriesResistance = params.seriesResistance.numericValue;
      this.updateTemperatureParams();
      this.breakdownCurrent = params.breakdownCurrent.numericValue;
      this.updateTemperatureParams();
      this.breakdownVoltage = params.breakdownVoltage.numericValue;
      this.updateTemperatureParams();
      Quantity q = params.parameters.get("XTI");
      // XTI and EG fall back to 3 and 1.11 when the parameter map has no entry.
      this.saturationTempExponent = q == null ? 3.0D : q.numericValue;
      this.updateTemperatureParams();
      q = params.parameters.get("EG");
      this.bandGapEnergy = q == null ? 1.11D : q.numericValue;
      this.updateTemperatureParams();
      this.transitTime = params.transitTime.numericValue;
      this.setJunctionArea(params.junctionCapacitance.numericValue);
      // The junction potential is stored in bandGapNominal, which updateTemperatureParams passes
      // to temperatureAdjustedPotential.
      this.bandGapNominal = params.junctionPotential.numericValue;
      this.updateTemperatureParams();
      this.depletionCoefficient = params.gradingCoefficient.numericValue;
      this.updateTemperatureParams();
   }

   /**
    * Computes n·Vt·ln(I/Is + 1); currents at or below −Is give no finite result.
    */
   public static double voltageFromCurrent(double current, double saturationCurrent, double diodeEmissionCoefficient, double diodeTemperature) {
      return diodeEmissionCoefficient * thermalVoltage(diodeTemperature) * Math.log(current / saturationCurrent + 1.0D);
   }

   /**
    * Inverse slope of diodeCurrent, n·Vt/(I + Is). At zero bias with Is = 1e-14 A and Vt = 0.02586
    * V this is about 2.6e12 Ω.
    */
   public double dynamicResistance(double biasCurrent) {
      return this.emissionCoefficient * thermalVoltage(this.temperature) / (biasCurrent + this.saturationCurrent);
   }

   public final void updateTemperatureParams() {
      double dTemperature;
      // A temperature expression takes priority over requestedTemperature.
      if (this.hasTemperatureExpression()) {
         dTemperature = this.evaluateSpecifiedTemperature();
      } else {
         dTemperature = this.requestedTemperature;
      }

      this.temperature = dTemperature;
      // Is scales with area, then by (T/Tnom)^(XTI/n) and exp((1/Tnom − 1/T)·Eg·q/(n·k)); at T =
      // Tnom both factors are 1, leaving Is·area.
      double scaledSaturationCurrent = this.baseSaturationCurrent * this.offsetB;
      double absoluteTemperature = dTemperature - -273.15D;
      double absoluteNominal = this.nominalTemperature - -273.15D;
      double temperatureFactor = Math.pow(absoluteTemperature / absoluteNominal, this.saturationTempExponent / this.emissionCoefficient) * scaledSaturationCurrent;
      this.saturationCurrent = Math.exp((1.0D / absoluteNominal - 1.0D / absoluteTemperature) * (this.bandGapEnergy * 1.60217662e-19D / this.emissionCoefficient / 1.38064852e-23D)) * temperatureFactor;
      // Series resistance shrinks with area: 10 Ω at area 2 gives 5 Ω.
      this.contactVoltage = this.seriesResistance / this.offsetB;
      this.thermalVoltageRatio = thermalVoltage(this.temperature) * this.emissionCoefficient / this.saturationCurrent;
      // Subtracts the IBV drop across 0.001 Ω plus the contact resistance, the same path
      // updateCompanion uses in stateB. Example: BV = 100 V, IBV = 1 mA, RS = 0 gives 99.999999 V.
      this.offsetVoltage = this.breakdownVoltage - (this.contactVoltage + 0.001D) * this.breakdownCurrent;
      double kelvin = this.temperature - -273.15D;
      double nominalKelvin = this.nominalTemperature - -273.15D;
      this.junctionPotential = temperatureAdjustedPotential(kelvin, nominalKelvin, this.bandGapNominal, this.bandGapEnergy);
      // Cj0 = scaled CJO·(1 + m·(4e-4·(T − Tnom) + 1 − φ(T)/φ(Tnom))); at T = Tnom the ratio is 1
      // and the bracket is 1, leaving junctionAreaScaled.
      this.zeroBiasCapacitance = ((1.0D - temperatureAdjustedPotential(kelvin, nominalKelvin, this.bandGapNominal, this.bandGapEnergy) / temperatureAdjustedPotential(nominalKelvin, nominalKelvin, this.bandGapNominal, this.bandGapEnergy)) * this.depletionCoefficient + ((kelvin - nominalKelvin) * (4.0E-4D * this.depletionCoefficient) + 1.0D)) * this.junctionAreaScaled;
   }

   /**
    * Undoes the area scaling to recover the unscaled capacitance; offsetB must be non-zero.
    */
   public double getBaseArea() {
      return this.junctionAreaScaled / this.offsetB;
   }

   public boolean hasTemperatureExpression() {
      return !this.temperatureParameter.text.equals("");
   }

   /**
    * Without a callback capacitor, updateCompanion folds the capacitance into combinedResistance.
    */
   public ShockleyDiodeModel() {
      this.node = new DiodeElement();
      this.loadParameters();
   }

   /**
    * With a capacitor, updateCompanion hands the capacitance to it and keeps combinedResistance
    * infinite.
    */
   public ShockleyDiodeModel(Capacitor capacitor) {
      this.solverCallbackCapacitor = capacitor;
      this.node = new DiodeElement();
      this.loadParameters();
   }

   /**
    * A failed evaluation is reported once and 27 °C, the unit thermalVoltage expects, is used
    * instead.
    */
   public double evaluateSpecifiedTemperature() {
      try {
         return this.temperatureParameter.parsedValue.evaluate(this.simulator);
      } catch (EvalException exception) {
         SimulatorService simulator = SimulatorService.instance;
         if (simulator.errorMessage == null) {
            simulator.errorMessage = this.getLabel() + " - SpiceExpressionEvaluationException for specifiedTemperature: " + exception.getMessage();
         }

         return 27.0D;
      }
   }

   @Override
   public void setRange(double requestedTemperature, double sourceValue) {
      // Starts from zero bias with neither state flag set.
      this.stateA = false;
      this.stateB = false;
      this.sourceValue = sourceValue;
      double gmin = SimulatorService.instance.solverOptions.gmin;
      this.biasCurrent = 0.0D;
      this.resistance = this.dynamicResistance(0.0D);
      Quantity q = ((DiodeModel2) ((DiodeModel) this.node).model).parameters.get("TNOM");
      // TNOM from the model, else the solver's nominal temperature; it must be set before
      // updateTemperatureParams scales Is.
      this.nominalTemperature = q == null ? SimulatorService.instance.solverOptions.nominalTemperature : q.numericValue;
      this.updateTemperatureParams();
      this.requestedTemperature = requestedTemperature;
      // The first update still used the previous requestedTemperature; this one applies the new
      // value.
      this.updateTemperatureParams();
      // Recomputed because the zero-bias resistance depends on saturationCurrent and temperature,
      // which were just updated.
      this.resistance = this.dynamicResistance(0.0D);
      this.diodeVoltageDrop = 0.0D;
      // At 0 V the depletion capacitance equals zeroBiasCapacitance.
      this.depletionCapacitance = junctionCapacitance(this.zeroBiasCapacitance, this.junctionPotential, this.depletionCoefficient, 0.0D);
      this.conductance = smallSignalConductance(this.biasCurrent, this.saturationCurrent, this.emissionCoefficient, this.temperature, this.transitTime);
      this.updateCompanion();
   }

   /**
    * Reads the unscaled capacitance with the old area before replacing it, then rescales. Example:
    * junctionAreaScaled 2 pF at area 2, then setArea(4), gives base 1 pF and 4 pF.
    */
   public void setArea(double area) {
      double baseArea = this.getBaseArea();
      double resistanceValue = this.seriesResistance;
      this.offsetB = area;
      this.seriesResistance = resistanceValue;
      this.updateTemperatureParams();
      this.setJunctionArea(baseArea);
      this.updateTemperatureParams();
   }

   /**
    * offsetB must already hold the area; each call refreshes the temperature-dependent values.
    */
   public void setJunctionArea(double area) {
      this.junctionAreaScaled = area * this.offsetB;
      this.updateTemperatureParams();
   }

   @Override
   public void refreshChanged() {
      // Passed to solveOperatingPoint as the capacitance at 0 V.
      double capacitance = this.zeroBiasCapacitance;
      if (!this.enabled) {
         Math.abs((this.getValueAt(1) - this.getValueAt(2) - (this.getDerivativeAt(1) - this.getDerivativeAt(2))) / this.gain);
      }

      double derivativeDrop = this.getDerivativeAt(1) - this.getDerivativeAt(2);
      double gain = this.gain;
      // gain and magnitude describe the source seen at the pins; its resistance is used as a
      // magnitude.
      double absoluteResistance = Math.abs(this.magnitude);
      if (this.tripped) {
         this.sourceVoltage = derivativeDrop;
      }

      this.sourceResistance = absoluteResistance;
      double pinVoltage = this.getPinEnergy(1, 2);
      if (this.sourceResistance < 0.0D) {
         SimulatorService simulator = SimulatorService.instance;
         if (simulator.errorMessage == null) {
            simulator.errorMessage = this.getLabel() + " - source resistance is negative in ShockleyDiodeModel";
         }
      }

      // The open-circuit voltage comes from pin values when reversed, from pin energy when
      // enabled, and otherwise from source current times resistance plus the derivative
      // difference.
      double easyDy = this.getValueAt(1) - this.getValueAt(2);
      if (this.reversed) {
         this.sourceVoltage = easyDy;
      } else if (this.enabled) {
         this.sourceVoltage = pinVoltage;
      } else {
         this.sourceVoltage = gain * this.sourceResistance + derivativeDrop;
      }

      // A NaN source voltage is taken as 0 V so the search still returns a point.
      if (Double.isNaN(this.sourceVoltage)) {
         this.sourceVoltage = 0.0D;
      }

      OperatingPoint operatingPoint = solveOperatingPoint(this.sourceVoltage, this.sourceResistance, this.saturationCurrent, this.emissionCoefficient, this.temperature, this.diodeVoltageDrop, this.conductance, this.transitTime, this.sourceValue, capacitance, this.junctionPotential, this.depletionCoefficient, this.contactVoltage);
      double solvedCurrent = operatingPoint.current;
      this.current = solvedCurrent;
      this.junctionVoltage = operatingPoint.voltage;
      // nextA marks a non-negative current; nextB marks a voltage on the junction side of the
      // source resistance at or below −offsetVoltage.
      this.nextA = solvedCurrent >= 0.0D;
      this.nextB = this.sourceVoltage - solvedCurrent * this.sourceResistance <= -this.offsetVoltage;
      if (Double.isNaN(this.sourceResistance)) {
         SimulatorService simulator = SimulatorService.instance;
         if (!simulator.errorsSuppressed && simulator.errorMessage == null) {
            simulator.errorMessage = this.getLabel() + " - source resistance is NaN in ShockleyDiodeModel";
         }
      }

      // Relative change from the committed bias, floored by Is. Example: 1 mA to 1.1 mA gives
      // 0.1/1.1 ≈ 0.091; a new current of exactly 0 gives 0 if the bias was also 0, else 1.
      if (this.current != 0.0D) {
         this.result = Math.abs((this.biasCurrent - this.current) / Math.max(Math.abs(this.current), this.saturationCurrent));
      } else {
         this.result = this.biasCurrent == this.current ? 0.0D : 1.0D;
      }

      // A change in either stateA or stateB counts as a state change here.
      this.changed = this.stateA != this.nextA || this.stateB != this.nextB;
      // An infinite current comes from solveOperatingPoint running into infinity; the message is
      // posted through simulator.handler and errorMessage is overwritten even when already set.
      if (Double.isInfinite(this.current)) {
         SimulatorService simulator = SimulatorService.instance;
         if (!simulator.errorsSuppressed) {
            Runnable runnable = new Runnable() {
               @Override
               public void run() {
                  SimulatorService.showMessage("Diode " + ShockleyDiodeModel.this.getLabel() + " failed to converge");
               }
            };
            simulator.handler.post(runnable);
            SimulatorService.instance.errorMessage = this.getLabel() + " ShockleyDiodeModel failed to converge";
         }
      }

   }

   /**
    * Only the divisor sourceValue changes; updateCompanion rebuilds the equivalent with it.
    */
   @Override
   public void step(double sourceValue) {
      this.sourceValue = sourceValue;
      double gmin = SimulatorService.instance.solverOptions.gmin;
      this.updateCompanion();
   }

   @Override
   public void updateCompanion() {
      Mode openCircuit = Mode.OPEN_CIRCUIT;
      // Recomputed from biasCurrent here rather than read from the conductance field.
      double diodeConductance = smallSignalConductance(this.biasCurrent, this.saturationCurrent, this.emissionCoefficient, this.temperature, this.transitTime);
      // The capacitive branch drops out when forced open, in OPEN_CIRCUIT mode, or when both
      // capacitances are zero.
      if (this.forceOpenCircuitFlag || this.mode == openCircuit || diodeConductance == 0.0D && this.depletionCapacitance == 0.0D) {
         this.combinedResistance = Double.POSITIVE_INFINITY;
      } else {
         Capacitor capacitor = this.solverCallbackCapacitor;
         if (capacitor == null) {
            // Example: C = 1 nF and sourceValue 1e-6 give 1000 Ω.
            this.combinedResistance = this.sourceValue / (diodeConductance + this.depletionCapacitance);
         } else {
            this.combinedResistance = Double.POSITIVE_INFINITY;
            capacitor.setCapacitance(diodeConductance + this.depletionCapacitance);
         }
      }

      Mode shortCircuit = Mode.SHORT_CIRCUIT;
      // SHORT_CIRCUIT shorts the resistive branch, OPEN_CIRCUIT opens it, stateB uses 0.001 Ω,
      // otherwise the dynamic resistance.
      if (this.mode == shortCircuit) {
         this.sourceConductance = 0.0D;
      } else if (this.mode == openCircuit) {
         this.sourceConductance = Double.POSITIVE_INFINITY;
      } else {
         this.sourceConductance = this.stateB ? 0.001D : this.resistance;
      }

      if (Double.isNaN(this.loadResistance)) {
         SimulatorService simulator = SimulatorService.instance;
         if (!simulator.errorsSuppressed && simulator.errorMessage == null) {
            simulator.errorMessage = this.getLabel() + " - load resistance is NaN in ShockleyDiodeModel";
         }
      }

      if (this.loadResistance < 0.0D) {
         SimulatorService simulator = SimulatorService.instance;
         if (simulator.errorMessage == null) {
            simulator.errorMessage = this.getLabel() + " - load resistance is negative in ShockleyDiodeModel";
         }
      }

      // The source voltage matches the tangent chosen in commit: the forward intercept with
      // stateA, −offsetVoltage with stateB, none in the Norton case.
      if (this.mode != shortCircuit && this.mode != openCircuit) {
         if (this.stateA) {
            this.shockleyVoltageSource = this.shockleyVoltage;
         } else if (this.stateB) {
            this.shockleyVoltageSource = -this.offsetVoltage;
         } else {
            this.shockleyVoltageSource = 0.0D;
         }
      } else {
         this.shockleyVoltageSource = 0.0D;
      }

      if (Double.isNaN(this.shockleyVoltageSource)) {
         SimulatorService simulator = SimulatorService.instance;
         if (!simulator.errorsSuppressed && simulator.errorMessage == null) {
            simulator.errorMessage = this.getLabel() + " - NaN for shockleyVoltageSource in ShockleyDiodeModel";
         }
      }

      // Only the non-forward linearization carries a parallel current.
      if (this.mode != shortCircuit && this.mode != openCircuit && !this.stateA) {
         this.linearizedCurrent = this.linearizedOffset;
      } else {
         this.linearizedCurrent = 0.0D;
      }

      // Parallel combination; in Java 1/0 is infinity, so a 0 Ω branch yields 0. Example: 25.86 Ω
      // with 1000 Ω gives about 25.21 Ω.
      if (Double.isInfinite(this.combinedResistance)) {
         this.loadResistance = this.sourceConductance;
      } else {
         this.loadResistance = 1.0D / (1.0D / this.sourceConductance + 1.0D / this.combinedResistance);
      }

      // Millman merge of shockleyVoltageSource behind sourceConductance and diodeVoltageDrop
      // behind combinedResistance. Example: 0.629 V behind 25.86 Ω and 0.6 V behind 1000 Ω give
      // about 0.628 V.
      if (Double.isInfinite(this.combinedResistance)) {
         this.loadVoltageSource = this.shockleyVoltageSource;
      } else if (Double.isInfinite(this.sourceConductance)) {
         this.loadVoltageSource = this.diodeVoltageDrop;
      } else {
         this.loadVoltageSource = (this.shockleyVoltageSource * this.combinedResistance + this.diodeVoltageDrop * this.sourceConductance) / (this.sourceConductance + this.combinedResistance);
      }

      // The area-scaled series resistance goes in series after the merge.
      this.loadResistance += this.contactVoltage;
      if (Double.isNaN(this.loadVoltageSource)) {
         SimulatorService simulator = SimulatorService.instance;
         if (!simulator.errorsSuppressed && simulator.errorMessage == null) {
            simulator.errorMessage = this.getLabel() + " - NaN for loadVoltageSource in ShockleyDiodeModel";
         }
      }

      if (this.loadResistance == 0.0D) {
         SimulatorService simulator = SimulatorService.instance;
         if (!simulator.errorsSuppressed && simulator.errorMessage == null) {
            simulator.errorMessage = this.getLabel() + " - loadResistance is 0 in ShockleyDiodeModel";
         }
      }

   }

   @Override
   public void setHistoryFlag(boolean stampEnabled) {
   }

   /**
    * Disconnected only when loadResistance is infinite, as in OPEN_CIRCUIT mode.
    */
   @Override
   public boolean isConnected(int t1, int t2) {
      return !Double.isInfinite(this.loadResistance);
   }

   /**
    * Only the capacitive branch is removed; the resistive branch stays, unlike OPEN_CIRCUIT mode.
    */
   @Override
   public void setMode(boolean forceOpenCircuit) {
      this.forceOpenCircuitFlag = forceOpenCircuit;
      this.updateCompanion();
   }

   /**
    * Source voltage counted positive at pin 1 and negative at pin 2.
    */
   @Override
   public double getMatrixValue(int t1, int t2) {
      return t1 == 1 ? this.loadVoltageSource : -this.loadVoltageSource;
   }

   /**
    * Both this and getTransferGain report the same equivalent resistance.
    */
   @Override
   public double getResistance(int t1, int t2) {
      return this.loadResistance;
   }

   @Override
   public double getTransferGain(int t1, int t2) {
      return this.loadResistance;
   }

   /**
    * Parallel current counted positive at pin 2.
    */
   @Override
   public double getCurrent(int t1, int t2) {
      return t1 == 2 ? this.linearizedCurrent : -this.linearizedCurrent;
   }

   /**
    * Solves sourceVoltage = totalResistance·(I + charging current) + Vj, where the charging
    * current is the average of old and new capacitances times (Vj − diodeVoltageDrop) divided by
    * sourceValue.
    */
   public static OperatingPoint solveOperatingPoint(double sourceVoltage, double sourceResistance, double saturationCurrent, double emissionCoefficient, double temperature, double diodeVoltageDrop, double diodeConductance, double transitTime, double sourceValue, double zeroBiasCapacitance, double junctionPotential, double depletionCoefficient, double contactVoltage) {
      double totalResistance = sourceResistance + contactVoltage;
      // With no resistance the source drives the junction directly.
      if (totalResistance == 0.0D) {
         return new OperatingPoint(diodeCurrent(sourceVoltage, saturationCurrent, emissionCoefficient, temperature), sourceVoltage);
      } else {
         // Bisection over the raw bit pattern: non-negative values stand for a current,
         // negative values for a junction voltage.
         long high = Long.MIN_VALUE;

         // Each pass sets one bit, sign bit first, and undoes it when the candidate overshoots, so
         // the passes home in on the solution in bit-pattern order. Example: the first pass gives
         // +0.0; with diodeVoltageDrop 0 the required voltage is 0, so a positive sourceVoltage
         // keeps the sign clear and the search stays among currents.
         for(long bit = Long.MIN_VALUE; bit != 0L; bit >>>= 1) {
            high ^= bit;
            double candidate = Double.longBitsToDouble(high);
            // Reaching infinity stops the search with that bit kept; positive infinity becomes an
            // infinite current, which refreshChanged reports.
            if (Double.isInfinite(candidate)) {
               break;
            }

            double junctionVoltage;
            double solvedCurrent;
            if (candidate >= 0.0D) {
               junctionVoltage = voltageFromCurrent(candidate, saturationCurrent, emissionCoefficient, temperature);
               solvedCurrent = candidate;
            } else {
               solvedCurrent = diodeCurrent(candidate, saturationCurrent, emissionCoefficient, temperature);
               junctionVoltage = candidate;
            }

            double dGeq = smallSignalConductance(solvedCurrent, saturationCurrent, emissionCoefficient, temperature, transitTime);
            double dCeq = junctionCapacitance(zeroBiasCapacitance, junctionPotential, depletionCoefficient, diodeVoltageDrop);
            double totalDrop = ((dGeq + diodeConductance + junctionCapacitance(zeroBiasCapacitance, junctionPotential, depletionCoefficient, junctionVoltage) + dCeq) * (junctionVoltage - diodeVoltageDrop) / 2.0D / sourceValue + solvedCurrent) * totalResistance;
            double V = candidate >= 0.0D ? totalDrop + voltageFromCurrent(candidate, saturationCurrent, emissionCoefficient, temperature) : totalDrop + candidate;
            // For currents, a required voltage above sourceVoltage means too large; for voltages,
            // one at or below it means too negative.
            if (V > sourceVoltage == candidate >= 0.0D) {
               high ^= bit;
            }
         }

         double converged = Double.longBitsToDouble(high);
         // Non-negative results are currents and take their voltage from the inverse law; negative
         // ones are voltages.
         if (converged >= 0.0D) {
            return new OperatingPoint(converged, converged >= 0.0D ? voltageFromCurrent(converged, saturationCurrent, emissionCoefficient, temperature) : converged);
         } else {
            return new OperatingPoint(diodeCurrent(converged, saturationCurrent, emissionCoefficient, temperature), converged);
         }
      }
   }

   /**
    * Junction current and voltage returned together by solveOperatingPoint.
    */
   public static class OperatingPoint {
      public double current;
      public double voltage;

      public OperatingPoint(double current, double voltage) {
         this.current = current;
         this.voltage = voltage;
      }
   }
}
