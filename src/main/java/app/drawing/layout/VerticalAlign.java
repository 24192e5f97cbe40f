/*
 * Three vertical text placements, passed into every text item RecordingCanvas records.
 */
package app.drawing.layout;

public enum VerticalAlign {BOTTOM, CENTER, TOP}
