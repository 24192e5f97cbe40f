/*
 * Plain data holder with no logic: display, cursor, channel and run-state values that callers read
 * and write directly.
 */
package app.circuit.view;

/**
 * Shared scope state reached through SimulatorService.instance.settings and mutated in place. Zoom values
 * default to 1 and origins to 0.
 */
public class ScopeSettings {
    /**
     * yZoom is the scale read and written by VerticalAxisController.
     */
    public float xZoom = 1.0f, yZoom = 1.0f;
    /**
     * These origins hold the pan translation that HorizontalAxisController stores.
     */
    public float xOrigin = 0.0f, yOrigin = 0.0f;
    public double timeSpan;
    public float yScale;
    public double xOffsetSeconds;
    public float offsetY;
    public boolean running;
    public boolean dirty;
    public int sampleRate;
    public boolean smoothing;
    public boolean autoScroll;
    public boolean showCursor;
    public float cursorX, cursorY;
    public float cursorXDefault;
    public boolean showLabels;
    public boolean logScale;
    /**
     * Scale used by HorizontalAxisController; it starts at 1 like the other zoom values.
     */
    public float zoomFactor = 1.0f;

    public boolean triggerEnabled;

    public float displayScaleX, displayScaleY;
    public boolean gridVisible;
    public double epsilon=0.000001;
    public int channelCount;
    /**
     * Fixed at 10 entries whatever channelCount holds.
     */
    public boolean[] channelVisible = new boolean[10];
    public double maxTimeStep=1000;
    public boolean paused;
}
