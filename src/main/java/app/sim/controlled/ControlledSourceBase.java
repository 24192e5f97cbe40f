package app.sim.controlled;

import app.automaton.CompositeElement;

// base class for dependent sources built from other elements
public abstract class ControlledSourceBase extends CompositeElement {
}
