package com.taldavan.circuitsafari.fft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Job 23: the transform through libkiss_fft130 (stubs/native/kiss_fft130.c, Debian's FFTW).
 * Run in Robolectric's sandbox, as the app's callers are: the JVM loads a JNI library
 * into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class DoubleFftTest {

    /** A sine windowed and transformed as SimulationRun.computeSpectrum does: the peak is at its bin. */
    @Test
    public void sinePeaksAtItsFrequency() {
        DoubleFft fft = new DoubleFft(1024, DoubleFft.WindowType.HANN);
        int bin = 50;
        double[] transform = new double[fft.size];
        for (int i = 0; i < fft.size; i++) {
            transform[i] = 3.0 * Math.sin(2 * Math.PI * bin * i / fft.size) * fft.window[i];
        }
        fft.nativeDoubleFftTransform(transform);
        int peak = 0;
        double peakMagnitude = 0;
        for (int i = 1; i < fft.size / 2; i++) {
            double magnitude = Math.hypot(transform[2 * i], transform[2 * i + 1]);
            if (magnitude > peakMagnitude) {
                peak = i;
                peakMagnitude = magnitude;
            }
        }
        assertEquals(bin, peak);
        // a window of mean 1 keeps the amplitude: |X[bin]| = amplitude * N / 2
        assertEquals(3.0 * fft.size / 2, peakMagnitude, 1e-6);
    }

    /** The in-place layout: DC in slot 0, the Nyquist bin in slot 1, then re, im pairs. */
    @Test
    public void packsDcAndNyquistIntoFirstPair() {
        DoubleFft fft = new DoubleFft(7, DoubleFft.WindowType.RECTANGULAR);
        assertEquals(8, fft.getSize());
        double[] x = {1, 2, 3, 4, 5, 6, 7, 8};
        fft.nativeDoubleFftTransform(x);
        assertEquals(36.0, x[0], 1e-12);
        assertEquals(-4.0, x[1], 1e-12);
        // bin 2: sum x[k] e^(-i pi k / 2) = -4 + 4i
        assertEquals(-4.0, x[4], 1e-12);
        assertEquals(4.0, x[5], 1e-12);
    }
}
