/*
 * Wraps a native FFT from the library loaded in the static block and keeps a window of the chosen
 * type in a Java array. The constructor fixes the size, allocates the native side, and then builds
 * the window. setWindowType rebuilds the window whenever the type changes and scales the weights
 * so they average 1. nativeDoubleFftTransform takes a spectrum array supplied by the caller, and
 * the window is exposed as a field.
 */
package com.taldavan.circuitsafari.fft;

public class DoubleFft {

    static {
        System.loadLibrary("kiss_fft130");
    }

    public final native void nativeDoubleFftAlloc(int fftSize);
    public final native void nativeDoubleFftTransform(double[] spectrum);


    public enum WindowType {
        BLACKMAN,
        HAMMING,
        HANN,
        RECTANGULAR,
    }


    public int size;
    public double[] window;
    public WindowType windowType;


    public DoubleFft(int fftSize, WindowType windowType) {
        // The size is forced to be even and at least 2; e.g. 1 becomes 2 and 7 becomes 8. The
        // native allocation and the window both use this adjusted size.
        if (fftSize < 2) {
            fftSize = 2;
        }
        if (fftSize % 2 != 0) {
            fftSize += 1;
        }
        this.size = fftSize;
        this.nativeDoubleFftAlloc(fftSize);
        this.window = new double[fftSize];
        this.setWindowType(windowType);
    }

    public int getSize() {
        return this.size;
    }

    public void setWindowType(WindowType windowType) {
        // The field starts as null, so the constructor's call always builds the window, while
        // later calls with the same type leave the array unchanged.
        if (this.windowType == windowType) {
            return;
        }
        this.windowType = windowType;
        double a0;
        double a1;
        int i;
        switch (windowType) {
        case BLACKMAN:
            a0 = 0.42000000178813934;
            a1 = -0.5;
            double a2 = 0.07999999821186066;
            for (i = 0; i < window.length; i++) {
                // Angles are divided by the full length rather than length - 1, which gives a
                // periodic window; e.g. a Hann window of length 4 is 0, 0.5, 1, 0.5 before
                // scaling.
                double stepAngle = Math.PI * 2 * i / window.length;
                this.window[i] = a0 + a1 * Math.cos(stepAngle) + a2 * Math.cos(2.0 * stepAngle);
            }
            break;
        case HAMMING:
        case HANN:
            // Hann and Hamming share the form a0 - (1 - a0)·cos and differ only in a0.
            a0 = windowType == WindowType.HANN ? 0.50 : 0.54347825050354;
            a1 = 1.0 - a0;
            for (i = 0; i < window.length; i++) {
                double stepAngle = Math.PI * 2 * i / window.length;
                this.window[i] = a0 - a1 * Math.cos(stepAngle);
            }
            break;
        case RECTANGULAR:
            for (i = 0; i < window.length; i++) {
                this.window[i] = 1.0;
            }
            break;
        default:
            throw new AssertionError();
        }
        // Scale the window so that its mean weight is 1.
        double totalWeight = 0.0;
        for (i = 0; i < window.length; i++) {
            totalWeight += this.window[i];
        }
        double avgWeight = totalWeight / window.length;
        for (i = 0; i < window.length; i++) {
            // Continuing the length-4 Hann example, the mean of 0.5 turns the weights into 0, 1,
            // 2, 1.
            this.window[i] /= avgWeight;
        }
    }
}
