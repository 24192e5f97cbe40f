/*
 * Common interface for sample-by-sample filters with adjustable frequency and reset.
 */
package math.filter;

public interface Filter {
    double process(double sample);
    void setFrequency(double frequency);
    void reset();
}
