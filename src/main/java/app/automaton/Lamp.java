/*
 * Models a lamp whose resistance follows a filtered heating signal; an internal resistor sits
 * across the lamp's two pins, and onEvent recomputes its value. Each event squares the pin voltage
 * difference over the present resistance and scales the result into a target for the filament
 * variable. That target is filtered by a one-pole stage whose time constant depends on whether the
 * value is heating or cooling, and the result sets the resistor. A three-stage filter further
 * smooths the filament value into heat. step stores the drive value used for both filter
 * frequencies, and setRange resets all state before a run.
 */
package app.automaton;

import app.circuit.element2.Resistor;
import circuit.element.BulbElement;
import circuit.element.ComponentProperty;
import math.filter.CascadeFilter;
import math.filter.CascadedFilter;
import math.filter.OnePoleFilter;

public class Lamp extends CurrentElement implements EventElement, NetworkPort {
    public Resistor thermalSolver = new Resistor(new circuit.element.Resistor());
    public OnePoleFilter integrator = new OnePoleFilter();
    public CascadeFilter smoother;
    public double coldResistance;
    public double ratedVoltage;
    public double ratedCurrent;
    public double onResistance;
    public double offResistance;
    public double filament;
    public double heat;
    public double drive;

    public Lamp() {
        super();
        CascadedFilter fs = new CascadedFilter();
        fs.setStageCount(3);
        smoother = fs;
        thermalSolver.setProperties(new circuit.element.Resistor());
        children = new CircuitElement[] {
                this,
                thermalSolver
        };
        // Each lamp pin shares a group with the matching resistor pin, which puts the resistor in
        // parallel across the lamp.
        loops = new PartPin[][] {
                { new PartPin(this, 1), new PartPin(thermalSolver, 1) },
                { new PartPin(this, 2), new PartPin(thermalSolver, 2) }
        };
    }

    @Override
    public void loadParameters() {
        super.loadParameters();
        BulbElement bulb = (BulbElement) this.node;
        this.coldResistance = bulb.voltageRating.numericValue;
        this.ratedVoltage = bulb.coldResistance.numericValue;
        this.ratedCurrent = bulb.hotResistance.numericValue;
        this.onResistance = bulb.warmupTime.numericValue;
        this.offResistance = bulb.cooldownTime.numericValue;
    }

    @Override
    public Object clone() {
        Lamp clone = (Lamp) super.clone();
        for (int i = 0; i < this.children.length; i++)
        {
            if (this.children[i] == this.thermalSolver) {
                clone.thermalSolver = (Resistor) clone.children[i];
            }
            if (this.children[i] == this.integrator) {
                clone.integrator = (OnePoleFilter) clone.children[i];
            }
            if (this.children[i] == this.smoother) {
                clone.smoother = (CascadeFilter) clone.children[i];
            }
        }
        // The filters are replaced with their own clones so the copy does not share filter
        // instances with the original.
        clone.integrator = (OnePoleFilter) integrator.clone();
        clone.smoother = (CascadeFilter) smoother.clone();
        return clone;
    }

    @Override
    public void setRange(double time, double dt) {
        this.filament = 0.0D;
        this.heat = 0.0D;
        this.integrator.reset();
        this.smoother.reset();
        // Starts from the resistance held in ratedVoltage, which is the value onEvent gives for a
        // filament value of zero.
        this.thermalSolver.setProperty(circuit.element.Resistor.resistanceProp, this.ratedVoltage);
    }

    @Override
    public void onEvent() {
        double deltaV = getVoltage(1) - getVoltage(2);
        double i = (deltaV * deltaV) / this.thermalSolver.getValue2();
        double rCold = this.coldResistance;
        double rOff = this.ratedCurrent;
        double rOn = this.ratedVoltage;
        // Relative rise between the two resistances. With ratedVoltage 10 and ratedCurrent 100,
        // deltaRh is 9, and a filament value of 9 then sets the resistor to 10 * 9 + 10 = 100.
        double deltaRh = (rOff - rOn) / rOn;
        double x = (i * deltaRh) / ((rCold * rCold) / rOff);
        double r;
        // heating and cooling use different time constants
        if (x > this.filament) {
            r = this.onResistance;
        } else {
            r = this.offResistance;
        }
        // The cutoff is drive / (2π r), so a larger r slows the response; heating and cooling
        // therefore settle at different speeds.
        this.integrator.setFrequency(this.drive / (6.283185307179586D * r));
        this.filament = this.integrator.process(x);
        Element2 element = this.thermalSolver;
        ComponentProperty resistance2 = circuit.element.Resistor.resistanceProp;
        double rVal = this.filament * this.ratedVoltage + this.ratedVoltage;
        element.setProperty(resistance2, rVal);
        this.smoother.setFrequency(this.drive * 10.0D);
        // Dividing by deltaRh makes the input 0 when the filament value is 0 and 1 when it reaches
        // deltaRh, before smoothing.
        this.heat = this.smoother.process(this.filament / deltaRh);
    }

    @Override
    public double getBranchCurrent() {
        // Divides the inherited branch current by the present filament resistance, so the result
        // changes every step.
        return super.getBranchCurrent() / this.thermalSolver.getValue2();
    }

    @Override
    public int[] getPinIndexes() {
        return PINS_2;
    }

    @Override
    public String getType() {
        return "Lamp";
    }

    @Override
    public double getValue2() {
        return this.thermalSolver.getValue2();
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public void step(double dr) {
        this.drive = dr;
    }

}
