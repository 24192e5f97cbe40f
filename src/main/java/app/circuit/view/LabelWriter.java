/*
 * Builds one text line describing a component label: its index, the quoted otherBullshit text,
 * orientation, scaled position, size, visibility flag and alignment letters, plus an optional
 * quoted alternate name.
 */
package app.circuit.view;

import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.KicadComponent;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;

/**
 * Helpers for serialising text labels.
 */
public class LabelWriter {

    public static final RectF DEFAULT_BOUNDS = new RectF(0, 0, 1000, 700);

    public static String formatLabel(int index, KicadComponent.TextItem label, String alternateName, String otherBullshit, boolean visible) {
        StringBuilder builder = new StringBuilder();

        builder.append("F ").append(index).append(" \"").append(otherBullshit).append("\"")
                .append(label.vertical ? " V" : " H").append(" ");
        PaintUtil.appendScaled(label.x, 10.0f, builder, " ");
        PaintUtil.appendScaled(label.y, 10.0f, builder, " ");
        // The size is textSize / 4 * 500 / 72.272, rounded: 40 gives 69. A visible label writes 0
        // and a hidden one writes 1.
        builder.append(Math.round(label.font.getTextSize() / 4 * 500 / 72.272f)).append(visible ? " 0 " : " 1 ")
                .append(label.align == Paint.Align.CENTER ? "C" : label.align == Paint.Align.LEFT ? "L" : "R").append(" ")
                .append(label.verticalAlign == VerticalAlign.CENTER ? "C" : label.verticalAlign == VerticalAlign.TOP ? "T" : "B")
                .append(alternateName == null ? "" : PaintUtil.concat(" \"", alternateName, "\""));
        return builder.toString();
    }
}
