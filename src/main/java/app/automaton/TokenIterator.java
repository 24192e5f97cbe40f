/*
 * Adapts a token reader to Iterator. hasNext reads one token ahead into next, and next hands that
 * token over and clears it. Subclasses supply the reading and the input control.
 */
package app.automaton;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class TokenIterator implements Iterator<String> {
    public String next;

    public abstract void reset();

    public abstract void skipWhitespace();

    public abstract void setInput(String paramString);

    public abstract int getPosition();

    public abstract int getLength();

    public abstract boolean isEndOfInput();

    @Override
    public String next() {
        // next does not read on its own, so calling it without a preceding hasNext throws
        // NoSuchElementException even when input remains.
        String str = this.next;
        if (str == null) {
            throw new NoSuchElementException();
        }
        this.next = null;
        return str;
    }

    public abstract double readDouble();

    @Override
    public boolean hasNext() {
        // A new token is read into next only when none is pending, so calling hasNext twice
        // without next keeps the same token.
        if (this.next == null) {
            this.next = readToken();
        }
        return this.next != null;
    }

    public abstract String readToken();

    public abstract String peekToken();

    public abstract void setDelimiter(String paramString);

    @Override
    public void remove() {
        // Removal is not supported, so any call throws.
        throw new UnsupportedOperationException();
    }
}
