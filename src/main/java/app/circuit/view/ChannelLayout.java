/*
 * Plain holder for a channel's width, origin coordinates and index.
 */
package app.circuit.view;

public class ChannelLayout {
    public float width;
    public float originX = 0;
    public float originY = 0;
    public int index = 0;
}
