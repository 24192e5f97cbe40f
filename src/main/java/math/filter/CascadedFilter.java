/*
 * Low-pass filter built as a chain of single-pole stages that all share one cutoff frequency. Each
 * input sample passes through every stage in order, so n stages give an n-th order response. The
 * stage count and frequency are held here and pushed into the stages whenever either changes, and
 * clone produces an independent chain.
 */
package math.filter;

/**
 * A lowpass filter composed of cascaded single pole lowpass filters
 */
public class CascadedFilter implements Cloneable, CascadeFilter {
    public int stageCount = 0;
    public double frequency = 0.0;
    public OnePoleFilter[] stages = new OnePoleFilter[stageCount];

    public CascadedFilter() {
        for (int stageIndex = 0; stageIndex < stageCount; stageIndex++) {
            stages[stageIndex].updateCoefficients();
        }
    }

    @Override
    public void setStageCount(int stageCount) {
        // Stages are rebuilt only when the count changes, which discards their state; new stages
        // take the current frequency.
        if (this.stageCount != stageCount) {
            this.stageCount = stageCount;
            stages = new OnePoleFilter[stageCount];
            for (int southWestFilter = 0; southWestFilter < this.stageCount; southWestFilter++) {
                stages[southWestFilter] = new OnePoleFilter();
                stages[southWestFilter].setFrequency(frequency);
            }
        }
    }

    @Override
    public double process(double input) {
        // With no stages the input is returned as is.
        double output = 1.0 * input;
        for (int j = 0; j < stages.length; j++) {
            output = stages[j].process(output);
        }
        return output;
    }

    @Override
    public void setFrequency(double frequency) {
        if (this.frequency != frequency) {
            this.frequency = frequency;
            for (int southWest = 0; southWest < stageCount; southWest++) {
                stages[southWest].setFrequency(this.frequency);
            }
        }
    }

    @Override
    public void reset() {
        // Resetting each stage also sets its own frequency to 0 and zeroes its state.
        frequency = 0.0;
        for (int southWest = 0; southWest < stages.length; southWest++) {
            stages[southWest].reset();
        }
    }

    @Override
    public Object clone() {
        try {
            CascadedFilter that = (CascadedFilter)super.clone();
            // Each stage is cloned as well so the filter state of the copy evolves independently.
            that.stages =stages.clone();
            for (int stageIndex = 0; stageIndex < stages.length; stageIndex++) {
                that.stages[stageIndex] = (OnePoleFilter) stages[stageIndex].clone();
            }
            return that;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(); // Program execution cannot reach this point.
        }
    }

}
