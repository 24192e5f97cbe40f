/*
 * Buffer part: a logic gate built on a fresh element-layer gate that names itself "Buffer" and is
 * neither flipped nor secondary.
 */
package app.circuit.parts;

public class BufferComponent extends LogicGate {
    public BufferComponent() {
        super(new circuit.element.LogicGate());
    }

    @Override
    public String getComponentName() {
        return "Buffer";
    }

    @Override
    public boolean isFlipped() {
        return false;
    }

    @Override
    public boolean isSecondary() {
        return false;
    }
}
