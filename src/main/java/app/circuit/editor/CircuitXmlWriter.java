/*
 * Serializes a CircuitState to XML in two steps. writeCircuit builds a DOM document with one page
 * element per layer, holding the parts sorted by position followed by that page's nets. writeTo
 * then renders the last built document as UTF-8 bytes onto a stream. writeCircuit must run before
 * writeTo, because the document field is only assigned there, and each call replaces it. Each part
 * element carries a name, a hex symbol id, a rounded position, an orientation, an optional
 * front-panel position and one trait per property or extra attribute.
 */
package app.circuit.editor;

import android.content.Context;

import app.tasks.TextUtil;
import circuit.element.EmptyUnitsParam;
import circuit.element.ElementProperty;
import app.circuit.parts.AbstractAnalogBlock;
import app.circuit.parts.AbstractDigitalBlock;
import app.circuit.parts.ElementInterface;

import com.taldavan.circuitsafari.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a given {@link CircuitState} to an XML file.
 */
public class CircuitXmlWriter {
    public Document document;
    public DocumentBuilder documentBuilder;
    public Context context;

    /**
     * One DocumentBuilder is created per writer and reused for every document it builds.
     */
    public CircuitXmlWriter(Context context) {
        this.context = context;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            documentBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Should never happen.
            throw new AssertionError();
        }
    }

    /**
     * A null text is written as the literal string null, so the element always gets a text child.
     */
    public final Element createTextElement(String tag, String text) {
        Element e = document.createElement(tag);
        if (text == null) text = "null";
        e.appendChild(document.createTextNode(text));
        return e;
    }

    /**
     * The whole document is first rendered into a string and then copied through a 1 KB buffer;
     * only the internal input stream is closed, and the caller's output stream stays open.
     */
    public void writeTo(OutputStream output) throws IOException {
        Transformer transformer;
        try {
            transformer = TransformerFactory.newInstance().newTransformer();
        } catch (TransformerConfigurationException e1) {
            // Won't happen.
            throw new AssertionError();
        }
        StringWriter writer = new StringWriter();
        try {
            transformer.transform(new DOMSource(document), new StreamResult(writer));
        } catch (TransformerException e1) {
            // Won't happen.
            throw new AssertionError();
        }
        InputStream in;
        try {
            in = new ByteArrayInputStream(
                    writer.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            // Won't happen.
            throw new AssertionError();
        }
        try {
            byte[] buf = new byte[1024];
            int numRead;
            while ((numRead = in.read(buf)) != -1) {
                output.write(buf, 0, numRead);
            }
        } finally {
            in.close();
        }
    }

    public void writeCircuit(CircuitState circuit) {
        document = documentBuilder.newDocument();
        Element rootElement = document.createElement("circuit");
        // The version attribute is read from a string resource through the context.
        rootElement.setAttribute("version", context.getString(R.string.circuit_xml_version));
        for (int i = 0; i < circuit.getLayerCount(); ++i) {
            Element layerElement = document.createElement("page");
            List<ElementInterface> parts =
                    new ArrayList<>(circuit.getPartMap(i).values());
            // Sort parts by x, then by y.
            Collections.sort(parts, new Comparator<ElementInterface>() {
                @Override
                public int compare(ElementInterface a, ElementInterface b) {
                    // x decides whenever it differs; otherwise y does. For example, parts at (10,
                    // 5) and (10, 2) are written with (10, 2) first.
                    return a.getPosition().x == b.getPosition().x ?
                            a.getPosition().y < b.getPosition().y ? -1 : 1
                            : a.getPosition().x < b.getPosition().x ? -1 : 1;
                }
            });
            for (ElementInterface part : parts) {
                // The tag depends on the part's block kind, and ordinary parts use part.
                Element partElement = document.createElement(part instanceof AbstractAnalogBlock ?
                        "PartWithDouble"
                        : part instanceof AbstractDigitalBlock ? "PartWithString" : "part");
                partElement.setAttribute("name", TextUtil.decapitalize(
                        part.getComponentName()));
                // The serial id is written as lowercase hexadecimal without a prefix; e.g. 255
                // becomes ff.
                partElement.setAttribute("symbolId", Long.toHexString(part.getSerialId()));
                // Coordinates are rounded to whole numbers, so fractions are lost; e.g. 12.5
                // becomes 13.
                partElement.setAttribute("x", "" + Math.round(part.getPosition().x));
                partElement.setAttribute("y", "" + Math.round(part.getPosition().y));
                // Orientation is r followed by the rotation, with an m in front when isLinear is
                // true; e.g. a rotation of 90 gives r90 or mr90.
                partElement.setAttribute("orientation", (part.isLinear() ? "mr" : "r")
                        + part.getRotation());
                // The front-panel position is written only for emissive parts, and its rotation
                // only when the part is also animated.
                if (part.isEmissive()) {
                    partElement.setAttribute(
                            "frontPanelX", "" + Math.round(part.getCenter().x));
                    partElement.setAttribute(
                            "frontPanelY", "" + Math.round(part.getCenter().y));
                    if (part.isAnimated()) {
                        partElement.setAttribute(
                                "frontPanelRotation", "" + Math.round(part.getFrontPanelRotation()));
                    }
                }
                if (part instanceof AbstractAnalogBlock) {
                    throw null;
                }
                if (part instanceof AbstractDigitalBlock) {
                    throw null;
                }
                // Declared properties become traits with decapitalized names, and EmptyUnitsParam
                // values are skipped.
                for (ElementProperty value : part.getNode()) {
                    if (value instanceof EmptyUnitsParam) continue;
                    Element trait = createTextElement(
                            "trait", value.readText(part.getNode()));
                    trait.setAttribute("name", TextUtil.decapitalize(value.key));
                    partElement.appendChild(trait);
                }
                // Free-form attributes follow under their own names; any key that also names a
                // declared property is skipped, so it is not written twice.
                for (Map.Entry<String, String> traitPair : part.getNode().attributes.entrySet()) {
                    if (part.getNode().findProperty(traitPair.getKey()) != null) continue;
                    Element trait = createTextElement(
                            "trait", traitPair.getValue());
                    trait.setAttribute("name", traitPair.getKey());
                    partElement.appendChild(trait);
                }
                layerElement.appendChild(partElement);
            }
            // A page's nets come after all of its parts, and each pin records its part's label and
            // its pin number.
            List<Set<Pin>> nets = circuit.getConnectionLayer(i);
            for (Set<Pin> connectionSet : nets) {
                Element netElement = document.createElement("net");
                for (Pin pin : connectionSet) {
                    Element pinElement = document.createElement("pin");
                    pinElement.setAttribute("referenceDesignator",
                            pin.getReferenceDesignator());
                    pinElement.setAttribute("number", "" + pin.pinNumber);
                    netElement.appendChild(pinElement);
                }
                layerElement.appendChild(netElement);
            }
            rootElement.appendChild(layerElement);
        }
        document.appendChild(rootElement);
    }
}
