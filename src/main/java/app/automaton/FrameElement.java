/*
 * An element with no pins whose type is reported as Frame.
 */
package app.automaton;

public class FrameElement extends Element2 {
    @Override
    public int[] getPinIndexes() { return NO_PINS; }
    @Override
    public String getType() { return "Frame"; }
}
