package app.drawing.layout;

/**
 * Opacity of a drawn shape.
 */
public enum Opacity {
    /**
     * Passed to GraphicsSink's circle, arc, fillPath and filled-rectangle calls.
     */
    TRANSPARENT,

    TRANSLUCENT,

    OPAQUE,
}
