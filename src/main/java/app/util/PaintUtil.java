package app.util;

import android.graphics.Paint;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import app.circuit.editor.CircuitState;
import app.circuit.parts.ElementInterface;
import app.tasks.SExpression;
import circuit.element.Quantity;
import circuit.element.Resistor;

/**
 * Small shared helpers: string building, upper-casing, paint stroke copies, coordinate mapping,
 * iterators over the parts of one page of a circuit, and resistor property factories.
 * Several names do the same thing; each such name hands on to one implementation.
 */
public final class PaintUtil {

    private PaintUtil() {
    }

    // ---- string builders ----

    /** A new builder holding {@code s}. */
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }

    public static StringBuilder builder(String s) {
        return newBuilder(s);
    }

    public static StringBuilder startBuilder(String s) {
        return newBuilder(s);
    }

    public static StringBuilder createBuilder(String s) {
        return newBuilder(s);
    }

    public static StringBuilder builderFor(String s) {
        return newBuilder(s);
    }

    public static StringBuilder newLabelBuilder(String s) {
        return newBuilder(s);
    }

    /** A new builder holding {@code a} then {@code b}. */
    public static StringBuilder builderOf(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder joinWith(String a, String b) {
        return builderOf(a, b);
    }

    public static StringBuilder builderWithSeparator(String a, String b) {
        return builderOf(a, b);
    }

    public static StringBuilder newBuilderWith(String a, String b) {
        return builderOf(a, b);
    }

    public static StringBuilder concatBuilder(String a, String b) {
        return builderOf(a, b);
    }

    /** {@code a + b}. */
    public static String concat(String a, String b) {
        return new StringBuilder().append(a).append(b).toString();
    }

    /** {@code a + n}. */
    public static String concat(String a, int n) {
        return new StringBuilder().append(a).append(n).toString();
    }

    public static String concatIndex(String a, int n) {
        return concat(a, n);
    }

    public static String indexedName(String a, int n) {
        return concat(a, n);
    }

    public static String indexedLabel(String a, int n) {
        return concat(a, n);
    }

    /** {@code a + b + c}. */
    public static String concat(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c).toString();
    }

    public static String join(String a, String b, String c) {
        return concat(a, b, c);
    }

    /** Appends {@code a} and {@code b} to {@code sb} and returns the whole text. */
    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String join(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String appendToString(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String appendTo(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String appendPair(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    /** A new builder holding {@code s}, {@code a} and {@code b}. */
    public static StringBuilder appendTail(String s, String a, String b) {
        return new StringBuilder().append(s).append(a).append(b);
    }

    /** Appends the quantity's display text and then {@code separator}. */
    public static void appendDisplay(Quantity value, StringBuilder sb, String separator) {
        sb.append(value.getDisplayText()).append(separator);
    }

    /** Appends {@code value * scale}, rounded, and then {@code separator}. */
    public static void appendScaled(float value, float scale, StringBuilder sb, String separator) {
        sb.append(Math.round(value * scale)).append(separator);
    }

    // ---- upper case ----

    public static String upperCase(String s, Locale locale) {
        return s.toUpperCase(locale);
    }

    public static String toUpperCase(String s, Locale locale) {
        return upperCase(s, locale);
    }

    public static String toUpper(String s, Locale locale) {
        return upperCase(s, locale);
    }

    // ---- symbols ----

    /** The interned S-expression symbol of this name. */
    public static SExpression.SymbolExpression symbol(String name) {
        return new SExpression.SymbolExpression(name).intern();
    }

    // ---- paints ----

    /** Gives {@code target} the stroke width of {@code source} divided by {@code factor}. */
    public static void scaleStrokeWidth(Paint source, float factor, Paint target) {
        target.setStrokeWidth(source.getStrokeWidth() / factor);
    }

    public static void scaleStroke(Paint source, float factor, Paint target) {
        scaleStrokeWidth(source, factor, target);
    }

    public static void applyStrokeWidth(Paint source, float factor, Paint target) {
        scaleStrokeWidth(source, factor, target);
    }

    public static void applyStroke(Paint source, float factor, Paint target) {
        scaleStrokeWidth(source, factor, target);
    }

    public static void configureStroke(Paint source, float factor, Paint target) {
        scaleStrokeWidth(source, factor, target);
    }

    public static void copyScaled(Paint source, float factor, Paint target) {
        scaleStrokeWidth(source, factor, target);
    }

    public static void copyWithStrokeWidth(Paint source, float factor, Paint target) {
        scaleStrokeWidth(source, factor, target);
    }

    public static void divideStrokeWidth(Paint source, float factor, Paint target) {
        scaleStrokeWidth(source, factor, target);
    }

    // ---- arithmetic ----

    /** {@code a * b / c + d}. */
    public static float interpolate(float a, float b, float c, float d) {
        return a * b / c + d;
    }

    /**
     * A coordinate after a view scale about the view's centre: {@code offset} of the scaled
     * point plus {@code (1 - scale) * size / 2}, called as {@code (1 - scale, size, 2, offset)}.
     */
    public static float edgeOffset(float a, float b, float c, float d) {
        return interpolate(a, b, c, d);
    }

    public static float toParentCoordinate(float a, float b, float c, float d) {
        return interpolate(a, b, c, d);
    }

    /** {@code (value + offset) / scale + shift}. */
    public static float mapCoordinate(float value, float offset, float scale, float shift) {
        return (value + offset) / scale + shift;
    }

    /** Adds the nanoseconds since {@code startNanos} to {@code total}. */
    public static long addElapsed(long startNanos, long total) {
        return total + (System.nanoTime() - startNanos);
    }

    /** Adds {@code value} to {@code target} and returns {@code index + step}. */
    public static int addAndAdvance(int value, Collection<Integer> target, int index, int step) {
        target.add(value);
        return index + step;
    }

    // ---- parts of one page ----

    /** The parts on page {@code layer} of {@code state}. */
    public static Iterator<ElementInterface> layerIterator(CircuitState state, int layer) {
        return state.getPartMap(layer).values().iterator();
    }

    public static Iterator<ElementInterface> elementIterator(CircuitState state, int layer) {
        return layerIterator(state, layer);
    }

    public static Iterator<ElementInterface> elements(CircuitState state, int layer) {
        return layerIterator(state, layer);
    }

    public static Iterator<ElementInterface> partsIterator(CircuitState state, int layer) {
        return layerIterator(state, layer);
    }

    public static Iterator<ElementInterface> pageIterator(CircuitState state, int layer) {
        return layerIterator(state, layer);
    }

    public static Iterator<ElementInterface> iteratorForLayer(CircuitState state, int layer) {
        return layerIterator(state, layer);
    }

    public static Iterator<ElementInterface> iteratorAt(CircuitState state, int layer) {
        return layerIterator(state, layer);
    }

    public static Iterator<ElementInterface> columnIterator(CircuitState state, int layer) {
        return layerIterator(state, layer);
    }

    // ---- resistor properties ----

    /** A resistor property record set to {@code resistance} ohms. */
    public static Resistor createResistor(double resistance) {
        return new Resistor().setResistance(resistance);
    }

    public static Resistor createResistorModel(double resistance) {
        return createResistor(resistance);
    }

    public static Resistor newResistorModel(double resistance) {
        return createResistor(resistance);
    }

    public static Resistor valueModel(double resistance) {
        return createResistor(resistance);
    }

    public static Resistor quantityOf(double resistance) {
        return createResistor(resistance);
    }

    public static Resistor formatValue(double resistance) {
        return createResistor(resistance);
    }

    public static Resistor fromDouble(double resistance) {
        return createResistor(resistance);
    }

    public static Resistor boxValue(double resistance) {
        return createResistor(resistance);
    }

    public static Resistor valueOf(double resistance) {
        return createResistor(resistance);
    }

    public static Resistor toValue(double resistance) {
        return createResistor(resistance);
    }
}
