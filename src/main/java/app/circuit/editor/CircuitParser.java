/*
 * Turns a circuit XML stream into a CircuitState using the android.sax element tree. parse
 * registers a PageStartListener on the root, and that listener wires the remaining listeners once
 * the file's version is known. All those listeners use this parser's public fields as scratch
 * state for the part, attribute and pin being read: start listeners reset fields and end listeners
 * consume them, so element order in the file matters. After the SAX pass, parse walks each layer
 * of the circuit to give element models their state. applyProperties places and orients each newly
 * created part.
 */
package app.circuit.editor;

import android.graphics.PointF;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import app.circuit.parts.CircuitElement;
import app.circuit.parts.ElementInterface;

import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a circuit from its XML file.
 */

public class CircuitParser extends DefaultHandler {
    /**
     * Shared start handler for every part element kind. It reads the newer attribute form and
     * resets the name, designator, position, rotation, orientation and flip fields, so nothing
     * from the previous part carries over. Child text elements of older files then overwrite these
     * defaults when they end.
     */
    public StartElementListener partStart = new StartElementListener() {
        @Override public void start(Attributes attributes) {
            name = attributes.getValue("name");
            referenceDesignator = attributes.getValue("referenceDesignator");

            String symbolIdText = attributes.getValue("symbolId");
            // symbolId is read as hexadecimal, so "1F" gives 31. A missing attribute gives 0, and
            // a malformed one throws NumberFormatException.
            if (symbolIdText != null)
                symbolId = Long.parseLong(symbolIdText, 16);
            else
                symbolId = 0;

            // Each coordinate falls back to 0 when its attribute is missing.
            String xText = attributes.getValue("x");
            if (xText != null)
                x = Float.parseFloat(xText);
            else
                x = 0;

            String yText = attributes.getValue("y");
            if (yText != null)
                y = Float.parseFloat(yText);
            else
                y = 0;

            String frontPanelXText = attributes.getValue("frontPanelX");
            if (frontPanelXText != null)
                frontPanelX = Float.parseFloat(frontPanelXText);
            else
                frontPanelX = 0;

            String frontPanelYText = attributes.getValue("frontPanelY");
            if (frontPanelYText != null)
                frontPanelY = Float.parseFloat(frontPanelYText);
            else
                frontPanelY = 0;

            String frontPanelRotationText = attributes.getValue("frontPanelRotation");
            if (frontPanelRotationText != null)
                frontPanelRotation = Integer.parseInt(frontPanelRotationText);
            else
                frontPanelRotation = 0;

            // Null when absent, and applyProperties then uses rotation and the flip flags instead
            // of this string.
            orientation = attributes.getValue("orientation");

            // These three have no attribute form and are only set by child text elements, so they
            // are reset here for each part.
            rotation = 0;
            mirroredX = false;
            mirroredY = false;
        }
    };

    /**
     * The text listeners below fire after partStart for the same part, so their values replace the
     * defaults partStart set.
     */
    public EndTextElementListener nameEnd = new EndTextElementListener() {
        @Override public void end(String name) {
            CircuitParser.this.name = name;
        }
    };

    public EndTextElementListener referenceDesignatorEnd = new EndTextElementListener() {
        @Override public void end(String referenceDesignator) {
            CircuitParser.this.referenceDesignator = referenceDesignator;
        }
    };

    public EndTextElementListener xEnd = new EndTextElementListener() {
        @Override public void end(String x) {
            // Float.parseFloat throws NumberFormatException on malformed text, and that exception
            // propagates out of the SAX parse.
            CircuitParser.this.x = Float.parseFloat(x);
        }
    };

    public EndTextElementListener yEnd = new EndTextElementListener() {
        @Override public void end(String y) {
            CircuitParser.this.y = Float.parseFloat(y);
        }
    };

    public EndTextElementListener rotationEnd = new EndTextElementListener() {
        @Override public void end(String rotation) {
            CircuitParser.this.rotation = Integer.parseInt(rotation);
        }
    };

    public EndTextElementListener horizontalFlipEnd = new EndTextElementListener() {
        @Override public void end(String b) {
            // Only the exact text "true" sets the flag. "TRUE", "1" or empty text leave it false.
            mirroredX = "true".equals(b);
        }
    };

    public EndTextElementListener verticalFlipEnd = new EndTextElementListener() {
        @Override public void end(String b) {
            mirroredY = "true".equals(b);
        }
    };

    public EndTextElementListener orientationEnd = new EndTextElementListener() {
        @Override public void end(String orientation) {
            CircuitParser.this.orientation = orientation;
        }
    };

    /**
     * Holds the number for a PartWithDouble until DoublePartEndListener reads it. partStart does
     * not reset it between parts.
     */
    public EndTextElementListener doubleValueEnd = new EndTextElementListener() {
        @Override public void end(String doubleValue) {
            CircuitParser.this.doubleValue = Double.parseDouble(doubleValue);
        }
    };

    public EndTextElementListener stringValueEnd = new EndTextElementListener() {
        @Override public void end(String stringValue) {
            CircuitParser.this.stringValue = stringValue;
        }
    };

    /**
     * Pending attribute or trait pair, filled by the attribute and trait listeners and consumed
     * when that element ends.
     */
    public String attributeName, attributeValue;
    public String name, referenceDesignator;
    /**
     * version comes from the root's version attribute, or 0.0 when absent. It selects the legacy
     * conversions in the listeners and in applyProperties.
     */
    public long symbolId;    public double version;
    public float x, y;
    public int rotation;
    public float frontPanelX, frontPanelY;
    public int frontPanelRotation;
    public String orientation;
    public boolean mirroredX, mirroredY;
    public double doubleValue;
    public String stringValue;

    /**
     * Pins of the net being read. NetStartListener replaces the set for each net, and
     * NetEndListener adds this same set object to the connection list.
     */
    public Set<Pin> pins;
    /**
     * Number of the pin being read, 0 when the pin has no number attribute.
     */
    public int pinNumber;

    /**
     * Builds a fresh CircuitState on each call. The elements, connectionSets and properties
     * collections are scratch storage that the listeners reach through PageStartListener. On a SAX
     * or IO error, a message is posted and the partly filled circuit is still returned.
     */
    public CircuitState parse(InputStream in) {
        CircuitState circuit = new CircuitState();
        ArrayList<ElementInterface> elements = new ArrayList<>();
        ArrayList<Set<Pin>> connectionSets = new ArrayList<>();
        Map<String, String> properties = new HashMap<>();

        RootElement root = new RootElement("circuit");

        root.setStartElementListener(new PageStartListener(this, root, elements, properties,

                connectionSets, circuit));

        try {
            // Xml.parse runs every registered listener synchronously. When it returns normally,
            // each page end has already moved its parts and nets into circuit.
            Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (SAXException |IOException e) {
            // The message is posted to the service handler rather than shown here, so it runs on
            // that handler's thread while parse continues to the layer pass.
            SimulatorService.instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    SimulatorService.showMessage(e.getMessage());
                }
            });
        }


        // Second pass over the built circuit, layer by layer: each element gets the circuit as its
        // model state.
        for (int layer = 0; layer < circuit.getLayerCount();layer++) {

            Object circuitEl = null;

            for (Iterator it = ((PaintUtil) circuitEl).layerIterator(circuit, layer);
                 it.hasNext(); ) {
                ElementInterface element = (ElementInterface) it.next();
                element.getModel().setState(circuit);
                // Only elements whose serial id is still 0 get a netlist line.
                if (element.getSerialId() == 0)
                    element.setNetlistLine(circuit);
            }
        }
        return circuit;
    }



    /**
     * Copies the position, front panel placement, symbol id and orientation gathered for the
     * current part onto a newly created element. The element must be a CircuitElement, because it
     * is cast without a check.
     */
    public static void applyProperties(CircuitParser parser,
                                ElementInterface element) {
        float x = parser.x;
        // Before 0.92 coordinates are halved: x = 40 moves the element by 20, while from 0.92 on
        // it moves it by 40.
        if (parser.version < 0.92)
            ((CircuitElement) element).translate(x / 2, parser.y / 2);
        else
            ((CircuitElement) element).translate(x, parser.y);

        // The front panel position is set absolutely, whereas the schematic position above is
        // applied as a translation.
        PointF frontPanelOffset = new PointF(parser.frontPanelX, parser.frontPanelY);
        ((CircuitElement) element).setPosition(frontPanelOffset);

        // One call per 90 degrees of front panel rotation: 270 gives 3 calls and 450 gives 1. A
        // value that is not a multiple of 90 rounds up, so 100 gives 2. Negative values give none.
        for (int i = 0; i < parser.frontPanelRotation % 360; i += 90)
            ((CircuitElement) element).rotateFrontPanel();

        ((CircuitElement) element).timestamp = parser.symbolId;
        // Without an orientation string, the rotation and flip fields apply directly. With one,
        // those fields are ignored.
        if (parser.orientation == null) {
            ((CircuitElement) element).setOrientation(parser.rotation);
            ((CircuitElement) element).setMirroredX(parser.mirroredX);
            ((CircuitElement) element).setMirroredY(parser.mirroredY);
        } else {
            element.rotate();
            int orientationDirection;

            // A leading "m" mirrors left-right, and the number then starts at index 2. Otherwise a
            // single prefix character is skipped. For example, "mr90" and "r90" both give 90. A
            // string too short to hold the prefix throws.
            if (parser.orientation.startsWith("m")) {
                ((CircuitElement) element).mirrorLeftRight();
                orientationDirection = Integer.parseInt(parser.orientation
                        .substring(2));
            }
            else
                orientationDirection = Integer.parseInt(parser.orientation
                        .substring(1));

            // A quarter turn per 90 degrees, stepped the same way as the front panel
            // rotation.
            for (int i = 0; i < orientationDirection % 360; i += 90)
                ((CircuitElement) element).rotateCounterClockwise();
        }
    }




}
