package app.automaton;

public class FrameElement extends Element2 {
    @Override
    public int[] getPinIndexes() { return DEFAULT_NODE_INDICES; }
    @Override
    public String getType() { return "Frame"; }
}
