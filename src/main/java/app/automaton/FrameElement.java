package app.automaton;

public class FrameElement extends Element2 {
    @Override
    public int[] getNodeIndices() { return DEFAULT_NODE_INDICES; }
    @Override
    public String getTypeName() { return "Frame"; }
}
