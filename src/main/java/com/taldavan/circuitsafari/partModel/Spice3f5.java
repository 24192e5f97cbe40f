/*
 * Exposes a native spice3f5 binding, loaded by the static block, through the TokenIterator methods
 * with the same mapping as Ngspice. setDelimiter opens, setInput writes, skipWhitespace flushes,
 * readDouble and readToken read a number or a line, and peekToken reads stderr. getPosition and
 * getLength return the exit code and pid, and reset closes.
 */
package com.taldavan.circuitsafari.partModel;

import app.automaton.TokenIterator;

public class Spice3f5 extends TokenIterator {

    static {
        System.loadLibrary("spice3f5");
    }

    public native void nativeOpen(String cmd);
    public native void nativeClose();
    public native void nativeFputs(String input);
    public native int nativeGetExitCode();
    public native int nativeGetPid();
    public native boolean nativeHasNextDouble();
    public native double nativeNextDouble();
    public native String nativeNextLine();
    public native String nativeNextLineFromStderr();
    public native void nativeFlush();


    @Override
    public void reset() {
        nativeClose();
    }

    @Override
    public void skipWhitespace() {
        nativeFlush();
    }

    @Override
    public void setInput(String input) {
        nativeFputs(input);
    }

    @Override
    public int getPosition() {
        return nativeGetExitCode();
    }

    @Override
    public int getLength() {
        return nativeGetPid();
    }

    @Override
    public boolean isEndOfInput() {
        // The result is the native side's answer to whether a next double is available, passed
        // through unchanged.
        return nativeHasNextDouble();
    }

    @Override
    public double readDouble() {
        return nativeNextDouble();
    }

    @Override
    public String readToken() {
        return nativeNextLine();
    }

    @Override
    public String peekToken() {
        return nativeNextLineFromStderr();
    }

    @Override
    public void setDelimiter(String cmd) {
        nativeOpen(cmd);
    }
}
