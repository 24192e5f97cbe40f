package app.drawing.layout;

/**
 * A source of labels.
 */
public interface LabelSource {
    /**
     * Whether the labels are available.
     */
    boolean isReady();

    /**
     * Returns the label for the given index.
     */
    String labelFor(int index);
}
