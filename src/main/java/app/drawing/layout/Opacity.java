package app.drawing.layout;

/**
 * Opacity of a drawn shape.
 */
public enum Opacity {
    /**
     * Passed to GraphicsSink's circle, polygon and filled-rectangle calls.
     */
    TRANSPARENT,

    TRANSLUCENT,

    OPAQUE,
}
