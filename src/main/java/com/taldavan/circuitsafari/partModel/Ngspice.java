/*
 * Exposes a native ngspice binding, loaded by the static block, through the TokenIterator methods.
 * Each override forwards to one native call, and the mapping does not follow the method names.
 * setDelimiter opens with a command string, setInput writes text, and skipWhitespace flushes.
 * readDouble reads a number, readToken reads a line, and peekToken reads a line from stderr.
 * getPosition and getLength return the exit code and pid, and reset closes.
 */
package com.taldavan.circuitsafari.partModel;

import app.automaton.TokenIterator;

public class Ngspice extends TokenIterator {

    static {
        System.loadLibrary("ngspice-33");
    }

    public native void nativeOpen(String cmd);
    public native void nativeClose();
    public native void nativeFputs(String input);
    public native void nativeFlush();
    public native int nativeGetExitCode();
    public native int nativeGetPid();
    public native boolean nativeHasNextDouble();
    public native double nativeNextDouble();
    public native String nativeNextLine();
    public native String nativeNextLineFromStderr();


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
