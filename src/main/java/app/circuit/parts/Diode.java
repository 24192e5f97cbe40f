/*
 * Defines one diode part covering four kinds: standard, Zener, Schottky and varactor. The kind is
 * fixed at construction and stored in the DiodeElement data. It then selects the cathode mark
 * drawn, the display and type names, and where the text goes. The static block derives the symbol
 * geometry once, so that the triangle and the leads together span the 60 units between the pins.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import circuit.element2.DiodeComponent;
import app.circuit.view.CircuitView;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;
import circuit.element.DiodeElement;
import circuit.element.DiodeModel2;
import circuit.element.ScopeElement;
import circuit.element.StringAttributeValue;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Locale;

public class Diode extends BasicElement implements ActivityIntResolver {
    /**
     * 2·asin(0.45) ≈ 53.49 degrees; 0.45 is 9/20, so the ends of an arc of radius 20 meet the
     * body's ±9 height.
     */
    public static final float arcAngle; // in degrees
    public static final float bandOffset;
    /**
     * 9 / tan(30°) ≈ 15.59, so the triangle runs from -7.79 to 7.79.
     */
    public static final float bodyWidth;
    /**
     * (60 - 15.59) / 2 ≈ 22.21, which takes each lead from its pin at ±30 to the triangle.
     */
    public static final float leadLength;

    static {
        // body width of a triangle 18 high with 30 degree half angle
        bodyWidth = 9.0F / (float) Math.tan(0.5235987755982988);
        leadLength = (60.0F - bodyWidth) / 2.0F;
        // 9 / 15.59 × 5 ≈ 2.89, the height of the Zener bar's bent tips.
        bandOffset = 9.0F / bodyWidth * 5.0F;
        // twice asin(0.45), converted to degrees
        arcAngle = (float) (Math.asin(0.45F) * 114.59155902616465);
    }

    public enum DiodeType { STANDARD, ZENER, SCHOTTKY, VARACTOR }

    public Diode(DiodeType diodeType) {
        // A null service or no compound-model support gives DiodeComponent as the model.
        super(createModel(diodeType));
        SimulatorService service = SimulatorService.instance;
        setModel(service != null && service.useCompoundModels()
                ? new circuit.element2.DiodeElement()
                : new DiodeComponent());
    }

    private static DiodeElement createModel(DiodeType diodeType) {
        // Every diode clones a fresh DiodeElement, so parts never share element data.
        DiodeElement model = (DiodeElement) new DiodeElement().clone();
        final String name;
        switch (diodeType) {
            // Any kind outside the four cases ends in an AssertionError, as in the other switches
            // on diodeKind below.
            default :
                throw new AssertionError();
            case STANDARD :
                name = "STANDARD";
                break;
            case ZENER :
                name = "ZENER";
                break;
            case SCHOTTKY :
                name = "SCHOTTKY";
                break;
            case VARACTOR :
                name = "VARACTOR";
                break;
        }
        // A fixed locale makes the result the same on every device locale.
        String upcase = name.toUpperCase(Locale.ENGLISH);
        model.typeValue = new StringAttributeValue(upcase);
        model.diodeKind = diodeType;
        return model;
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-20.0F, -9.0F, 20.0F, 9.0F);
    }

    @Override
    public String getDisplayName() {
        // Zener kinds also show breakdown voltage and current, for example "Diode, Zener, 5.1 @
        // 5m, " followed by getValue().
        StringBuilder sb;
        switch (((DiodeElement) elementData).diodeKind) {
            default :
                throw new AssertionError();
            case STANDARD :
                sb = new StringBuilder();
                sb.append("Diode");
                sb.append(", ");
                break;
            case ZENER :
                sb = PaintUtil.concatBuilder("Diode", ", Zener, ");
                sb.append(DiodeModel2.breakdownVoltageProperty.getValue(elementData).parsedValue);
                sb.append(" @ ");
                sb.append(DiodeModel2.breakdownCurrentProperty.getValue(elementData).parsedValue);
                sb.append(", ");
                break;
            case SCHOTTKY :
                sb = PaintUtil.newBuilder("Diode");
                sb.append(", Schottky, ");
                break;
            case VARACTOR :
                sb = PaintUtil.newBuilder("Diode");
                sb.append(", Varactor, ");
                break;
        }
        sb.append(getValue());
        return sb.toString();
    }

    @Override
    public void draw(GraphicsSink p) {
        final VerticalAlign bottom = VerticalAlign.BOTTOM;
        final VerticalAlign top = VerticalAlign.TOP;

        p.moveBy(-30.0F, 0);
        p.drawPinLabel(labelFor(1), 1, "A", leadLength, PinSide.LEFT, PinKind.NONE);

        p.movePenTo(30.0F, 0);
        p.drawPinLabel(labelFor(2), 2, "K",
                ((DiodeElement) elementData).diodeKind == DiodeType.VARACTOR ? leadLength - 4.6666665F : leadLength,
                PinSide.RIGHT, PinKind.NONE);

        switch (((DiodeElement) elementData).diodeKind) {
            case STANDARD :
                p.movePenTo(bodyWidth/2, -9);
                p.lineBy(0, 18);
                break;
            case ZENER :
                // Starts at (12.79, -11.89) and bends in to the bar at x 7.79, giving the Zener's
                // angled tips.
                p.movePenTo(bodyWidth/2+5, -9-bandOffset);
                p.lineBy(-5, bandOffset);
                p.lineBy(0, 18);
                p.lineBy(-5, bandOffset);
                break;
            case SCHOTTKY :
                p.movePenTo(bodyWidth/2-3, -6);
                p.lineBy(0, -3);
                p.lineBy(3, 0);
                p.lineBy(0, 18);
                p.lineBy(3, 0);
                p.lineBy(0, -3);
                break;
            case VARACTOR :
                p.movePenTo(bodyWidth/2, -9);
                p.lineBy(0, 18);
                // The arc's box spans x 12.46 to 52.46. Its sweep is centred on 180 degrees, so
                // only the left part of a circle of radius 20 is drawn, curving away from the bar.
                p.drawArc(bodyWidth/2 + 4.6666665F, 20,
                          40.0F + (bodyWidth/2 + 4.6666665F), -20,
                          180.0F - arcAngle/2, arcAngle);
                break;
            default :
                throw new AssertionError();
        }

        p.fillTriangle(-bodyWidth/2, -9, -bodyWidth/2, 9, bodyWidth/2, 0);

        if (((DiodeElement) elementData).diodeKind == DiodeType.ZENER) {
            p.setTextAlign(Paint.Align.CENTER, top);
            // bandOffset (2.89) is below 4.67, so max gives 4.67 and the label lands at -18.33.
            // That mirrors the other kinds' ±18.33, with label and value on swapped sides.
            p.drawText(getLabel(), 0, -9.0F - Math.max(bandOffset, 4.6666665F) - 4.6666665F);
            p.setTextAlign(Paint.Align.CENTER, bottom);
            p.setLayer(getLayer());
            p.drawPropertyValue(getOutputPin(), elementData, 0, Math.max(bandOffset, 4.6666665F) + 9.0F + 4.6666665F);
        } else {
            p.setTextAlign(Paint.Align.CENTER, bottom);
            p.drawText(getLabel(), 0, 18.333332F);
            p.setTextAlign(Paint.Align.CENTER, top);
            p.setLayer(getLayer());
            p.drawPropertyValue(getOutputPin(), elementData, 0, -18.333332F);
        }
    }

    @Override
    public int resolve(FullscreenActivity activity) {
        // Measurable subclasses and diodes with a channel number skip the scheme lookup and use
        // the scope trace colour.
        if (!(this instanceof Measurable) && ((DiodeElement) elementData).channelNumber == 0) {
            CircuitView view = activity.circuitView;
            // A missing view or scheme falls back to NIGHT. Ordinal 0 gives -1, which is opaque
            // white as ARGB; 1 gives opaque black; any other ordinal throws.
            switch ((view !=null && view.getColorScheme() !=null ? activity.circuitView.getColorScheme() : CircuitView.ColorScheme.NIGHT).ordinal()) {
                case 0:
                    return -1;
                case 1:
                    return 0xff000000;
                default:
                    throw new AssertionError();
            }
        } else {
            return ((ScopeElement) elementData).getTraceColor(activity);
        }
    }

    @Override
    public String getComponentName() {
        return "Diode";
    }

    @Override
    public String getTypeName() {
        switch (((DiodeElement) elementData).diodeKind) {
            case STANDARD:
                return "Diode";
            case ZENER:
                return "Zener";
            case SCHOTTKY:
                return "Schottky";
            case VARACTOR:
                return "Varactor";
            default:
                throw new AssertionError();
        }
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Diode";
    }
}
