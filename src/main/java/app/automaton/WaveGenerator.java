/*
 * Holds the state of a periodic waveform and steps it through time. advance turns dt and the
 * frequency held in output into a new angle, maps that angle to a value from -1 to 1 for the
 * chosen shape, and then applies scale and offset. When sweeping, it also moves phase along the
 * sweep and recomputes output from it: geometrically between amplitude and endValue when
 * bidirectional is set, and linearly otherwise. advance reads previousAngle but never writes it,
 * so the caller must copy accumulatedAngle back between steps, as WaveStream does.
 */
package app.automaton;

import app.util.PreconditionUtils;

public class WaveGenerator implements Cloneable {
    public Waveform waveform;
    public double value;
    public double amplitude;
    public double dutyPercent;
    public double output;
    public boolean isSweep;
    public SweepDirection direction;
    public double endValue;
    public double period;
    public double phase;
    public boolean bidirectional;
    public boolean reversing;

    public double accumulatedAngle;
    public double previousAngle;

    public double offset;
    public double scale;

    /**
     * Puts phase at the start of the sweep: in the bidirectional form that is 1 for DOWN and 0
     * otherwise, else endValue for DOWN and amplitude otherwise. Setting reversing makes an
     * UP_DOWN sweep begin by climbing.
     */
    public void resetSweep() {
        phase = bidirectional ? (direction == SweepDirection.DOWN ? 1 : 0) :
                (direction == SweepDirection.DOWN ? endValue : amplitude);
        reversing = true;
    }

    /**
     * Advances the current state by dt.
     *
     * Updates the {@link #value} field, and {@link #output} in the case of a sweep.
     */
    public void advance(double dt) {
        // First, update the angle.
        accumulatedAngle = previousAngle + dt * 360 * output;
        // Java's % keeps the sign, so the angle can still be negative here; the next steps bring
        // it into 0 to 360, e.g. phaseOffset -400 with 0 accumulated gives -40 and then 320.
        accumulatedAngle = accumulatedAngle % 360;
        double angle = (phaseOffset + accumulatedAngle + 360) % 360;
        if (angle < 0) {
            angle += 360;
        }

        PreconditionUtils.checkArgument(waveform != null);
        switch (waveform) {
            case SINE: {
                value = Math.sin(angle * Math.PI / 180);
                break;
            }
            case SQUARE: {
                // The square wave is +1 for the first dutyPercent of the cycle and -1 after that;
                // with duty 25 it switches at 90 degrees.
                value = angle >= (dutyPercent * 360) / 100 ? -1 : 1;
                break;
            }
            case TRIANGLE: {
                // The 90-degree shift makes the triangle pass upward through zero at angle 0, as
                // the sine does: with duty 50, angle 0 gives a = 90, f = 90 and a final value of
                // 0.
                double a = (angle + 360/4) % 360;
                double f1 = (dutyPercent / 100) * 360;
                // The rising part (a below f1) maps to 0 to 180 and the rest to 180 to 360, so
                // dutyPercent sets how long the ramp rises; value peaks at f = 180.
                double f = a < f1 ? a / f1 * 180 : (a - f1) / (360 - f1) * 180 + 180;
                value = f < 180 ? f / 180 : ((360 - f) / 180);
                value = (value - 0.5) * 2;
                break;
            }
            default: throw new AssertionError();
        }
        // e.g. scale 2 and offset 1 turn a raw value of 0.5 into 2.
        value = scale * value + offset;

        if (isSweep) {
            PreconditionUtils.checkState(direction != null);
            if (bidirectional) {
                switch (direction) {
                    case UP: {
                        // In the bidirectional form phase is a fraction of the sweep from 0 to 1,
                        // moving by dt/period, e.g. period 10 and dt 1 move it 0.1 per step.
                        phase += dt / period;
                        if (phase > 1) { // exactly 1 is ok
                            phase -= 1;
                        }
                        break;
                    }
                    case DOWN: {
                        phase -= dt / period;
                        if (phase < 0) {
                            phase += 1;
                        }
                        break;
                    }
                    case UP_DOWN: {
                        if (reversing) {
                            // UP_DOWN covers both legs in one period, so it moves twice as fast
                            // and reflects off the ends instead of wrapping.
                            phase += dt * 2 / period;
                            if (phase > 1) {
                                phase = 1 - (phase - 1); // start descending
                                reversing = false;
                            }
                        } else {
                            phase -= dt * 2 / period;
                            if (phase < 0) {
                                phase = -phase; // start ascending
                                reversing = true;
                            }
                        }
                        break;
                    }
                    default: throw new UnsupportedOperationException();
                }
                // Geometric interpolation: phase 0 gives amplitude, phase 1 gives endValue, and
                // 0.5 gives their geometric mean, e.g. 100 and 10000 give 1000.
                output = amplitude * Math.pow(endValue / amplitude, phase);
            } else {
                switch (direction) {
                    case UP: {
                        // Here phase is the output itself, moving linearly between amplitude and
                        // endValue over one period and wrapping to the other end when it passes
                        // one.
                        phase += dt * (endValue - amplitude) / period;
                        if (phase > endValue) {
                            phase -= endValue - amplitude;
                        }
                        break;
                    }
                    case DOWN: {
                        phase -= dt * (endValue - amplitude) / period;
                        if (phase < amplitude) {
                            phase += endValue - amplitude;
                        }
                        break;
                    }
                    case UP_DOWN: {
                        if (reversing) {
                            phase += dt * (endValue - amplitude) * 2 / period;
                            if (phase > endValue) {
                                phase = endValue - (phase - endValue); // start descending
                                reversing = false;
                            }
                        } else {
                            phase -= dt * (endValue - amplitude) * 2 / period;
                            if (phase < amplitude) {
                                phase = amplitude + (amplitude - phase); // start ascending
                                reversing = true;
                            }
                        }
                        break;
                    }
                    default: throw new UnsupportedOperationException();
                }
                output = phase;
            }
        }
    }

    @Override
    public Object clone() {
        try {
            // Every field is a primitive or an enum, so this shallow copy has its own independent
            // state.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    /**
     * An offset in degrees, added to the accumulated angle before the shape is evaluated.
     */
    public double phaseOffset;

    public enum Waveform {
        SINE,
        SQUARE,
        TRIANGLE;
    }

    public enum SweepDirection {
        UP,
        DOWN,
        UP_DOWN;
    }
}
