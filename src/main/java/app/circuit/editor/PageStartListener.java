/*
 * Wires the android.sax listener tree once the root circuit element opens and its version
 * attribute is known. Files below 0.9 get a parts container with four part kinds, nested
 * name/value attributes and a netList. Newer files get part elements with trait children and nets
 * directly under the page. Part, net, pin and page-end listeners are then attached for both
 * layouts. Each listener created here gets this object as its owner, and through it reaches the
 * parser fields and the scratch collections supplied by CircuitParser.parse.
 */
package app.circuit.editor;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;

import app.circuit.parts.ElementInterface;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Owner object shared by every listener created in start. Its fields are the circuit being built
 * and the collections the listeners fill between a part's end and the page's end.
 */
public class PageStartListener implements StartElementListener {
    public final CircuitParser parser;
    public final RootElement root;
    public final ArrayList<ElementInterface> elements;
    public final Map<String, String> properties;
    public final ArrayList<Set<Pin>> connectionSets;
    public final CircuitState circuit;

    public PageStartListener(CircuitParser parser, RootElement root, ArrayList<ElementInterface> elements, Map<String, String> properties, ArrayList<Set<Pin>> connectionSets, CircuitState circuit) {


        this.parser = parser;
        this.root = root;
        this.elements = elements;
        this.properties = properties;
        this.connectionSets = connectionSets;
        this.circuit = circuit;

    }

    /**
     * Called when the root circuit element opens, so the version is read before any page or part
     * listener is chosen.
     */
    @Override public void start(Attributes attributes) {
        String version = attributes.getValue("version");
        // Reset to 0.0 first, so a missing attribute counts as the oldest format and takes the
        // below-0.9 branch.
        parser.version = 0.0;
        if (version != null)
            parser.version = Double.parseDouble(version);

        // getChild creates the child element if it is not registered yet, so the whole tree can be
        // described before any of it is read.
        Element page = root.getChild("page");

        Element partdata, pin, part, pinNumber;
        // Below 0.9 the page holds a parts container and a netList. From 0.9 on, parts and nets
        // sit directly under the page.
        if (parser.version < 0.9) {
            Element parts = page.getChild("parts");

            Element partWithDouble = parts.getChild("PartWithDouble");
            Element partWithString = parts.getChild("PartWithString");
            Element plainPart = parts.getChild("PlainPart");
            // Part is the only older kind whose end goes through PartEndListener, which is
            // attached after the branch.
            partdata = parts.getChild("Part");

            // Each older part kind gets its own child elements, but all of them write the same
            // parser fields.
            Element nameEl = plainPart.getChild("name");
            Element IDEl = plainPart.getChild("identifier");
            Element xEl = plainPart.getChild("locationX");
            Element yEl = plainPart.getChild("locationY");
            Element rotationEl = plainPart.getChild("rotation");
            Element mirrorXEl = plainPart.getChild("isHorizontallyFlipped");
            Element mirrorYEl = plainPart.getChild("isVerticallyFlipped");

            Element nameEl2 = partWithDouble.getChild("name");
            Element IDEl2 = partWithDouble.getChild("identifier");
            Element xEl2 = partWithDouble.getChild("locationX");
            Element yEl2 = partWithDouble.getChild("locationY");
            Element rotationEl2 = partWithDouble.getChild("rotation");
            Element mirrorXEl2 = partWithDouble.getChild("isHorizontallyFlipped");
            Element mirrorYEl2 = partWithDouble.getChild("isVerticallyFlipped");
            Element doubleValueEl = partWithDouble.getChild("doubleValue");

            Element nameEl3 = partWithString.getChild("name");
            Element IDEl3 = partWithString.getChild("identifier");
            Element xEl3 = partWithString.getChild("locationX");
            Element yEl3 = partWithString.getChild("locationY");
            Element rotationEl3 = partWithString.getChild("rotation");
            Element mirrorXEl3 = partWithString.getChild("isHorizontallyFlipped");
            Element mirrorYEl3 = partWithString.getChild("isVerticallyFlipped");
            Element stringValueEl = partWithString.getChild("stringValue");

            Element nameEl4 = partdata.getChild("name");
            Element referenceDesignatorEl = partdata.getChild("identifier");
            Element xEl4 = partdata.getChild("locationX");
            Element yEl4 = partdata.getChild("locationY");
            Element rotationEl4 = partdata.getChild("rotation");
            Element mirrorXEl4 = partdata.getChild("isHorizontallyFlipped");
            Element mirrorYEl4 = partdata.getChild("isVerticallyFlipped");

            // In older files part attributes are nested attribute elements with name and value
            // children, not the traits of newer files.
            Element attributeEl4 = partdata.getChild("attributes").getChild("attribute");
            // Part accepts both identifier and referenceDesignator, and both locationX/Y and x/y.
            // Whichever ends later wins, since each pair writes the same parser field.
            Element referenceDesignatorEl4 = partdata.getChild("referenceDesignator");
            Element xEl5 = partdata.getChild("x");
            Element yEl5 = partdata.getChild("y");
            Element orientationEl4 = partdata.getChild("orientation");

            Element netList = page.getChild("netList");
            pin = netList.getChild("net");

            // All three older kinds share partStart, so they reset the same way. Each has its own
            // end listener that decides how the element is created.
            plainPart.setStartElementListener(parser.partStart);
            plainPart.setEndElementListener(new PlainPartEndListener(this));
            partWithDouble.setStartElementListener(parser.partStart);
            partWithDouble.setEndElementListener(new DoublePartEndListener(this));
            partWithString.setStartElementListener(parser.partStart);
            partWithString.setEndElementListener(new StringPartEndListener(this));

            nameEl.setEndTextElementListener(parser.nameEnd);
            IDEl.setEndTextElementListener(parser.referenceDesignatorEnd);
            xEl.setEndTextElementListener(parser.xEnd);
            yEl.setEndTextElementListener(parser.yEnd);
            rotationEl.setEndTextElementListener(parser.rotationEnd);
            mirrorYEl.setEndTextElementListener(parser.verticalFlipEnd);
            mirrorXEl.setEndTextElementListener(parser.horizontalFlipEnd);

            nameEl2.setEndTextElementListener(parser.nameEnd);
            IDEl2.setEndTextElementListener(parser.referenceDesignatorEnd);
            xEl2.setEndTextElementListener(parser.xEnd);
            yEl2.setEndTextElementListener(parser.yEnd);
            rotationEl2.setEndTextElementListener(parser.rotationEnd);
            mirrorYEl2.setEndTextElementListener(parser.verticalFlipEnd);
            mirrorXEl2.setEndTextElementListener(parser.horizontalFlipEnd);
            doubleValueEl.setEndTextElementListener(parser.doubleValueEnd);

            nameEl3.setEndTextElementListener(parser.nameEnd);
            IDEl3.setEndTextElementListener(parser.referenceDesignatorEnd);
            xEl3.setEndTextElementListener(parser.xEnd);
            yEl3.setEndTextElementListener(parser.yEnd);
            rotationEl3.setEndTextElementListener(parser.rotationEnd);
            mirrorYEl3.setEndTextElementListener(parser.verticalFlipEnd);
            mirrorXEl3.setEndTextElementListener(parser.horizontalFlipEnd);
            stringValueEl.setEndTextElementListener(parser.stringValueEnd);






            nameEl4.setEndTextElementListener(parser.nameEnd);
            referenceDesignatorEl.setEndTextElementListener(parser.referenceDesignatorEnd);
            xEl4.setEndTextElementListener(parser.xEnd);
            yEl4.setEndTextElementListener(parser.yEnd);
            rotationEl4.setEndTextElementListener(parser.rotationEnd);
            mirrorYEl4.setEndTextElementListener(parser.verticalFlipEnd);
            mirrorXEl4.setEndTextElementListener(parser.horizontalFlipEnd);

            referenceDesignatorEl4.setEndTextElementListener(parser.referenceDesignatorEnd);
            xEl5.setEndTextElementListener(parser.xEnd);
            yEl5.setEndTextElementListener(parser.yEnd);
            orientationEl4.setEndTextElementListener(parser.orientationEnd);

            // Order per attribute: the start clears the pending pair, the name and value children
            // fill it, and the end stores it in properties.
            attributeEl4.setStartElementListener(new AttributeStartListener(this));

            attributeEl4.setEndElementListener(new AttributeEndListener(this));

            Element property = attributeEl4.getChild("name");
            Element value = attributeEl4.getChild("value");

            property.setEndTextElementListener(new AttributeNameListener(this));
            value.setEndTextElementListener(new AttributeValueListener(this));

        } else {
            // From 0.9 each part's properties arrive as trait elements carrying the name as an
            // attribute and the value as text.
            partdata = page.getChild("part");
            Element trait = partdata.getChild("trait");
            pin = page.getChild("net");

            // Trait uses a text end listener, so the element's text arrives as the value argument.
            trait.setStartElementListener(new TraitStartListener(this));
            trait.setEndTextElementListener(new TraitEndListener(this));

        }

        // Attached in both branches: partdata is the Part element below 0.9 and the part element
        // from 0.9 on.
        partdata.setStartElementListener(parser.partStart);
        partdata.setEndElementListener(new PartEndListener(this));
        // part holds the pin element, pinNumber its part child whose text is a designator, and
        // pinName its pinNumber child.
        part = pin.getChild("pin");
        pinNumber = part.getChild("part");
        Element pinName = part.getChild("pinNumber");
        // Order within a net: NetStart makes the set, PinStart reads the pin attributes, the child
        // texts may overwrite them, PinEnd adds the pin, and NetEnd stores the set.
        pin.setStartElementListener(new NetStartListener(this));
        pin.setEndElementListener(new NetEndListener(this));
        part.setStartElementListener(new PinStartListener(this));
        part.setEndElementListener(new PinEndListener(this));
        pinNumber.setEndTextElementListener(new PinPartNameListener(this));
        pinName.setEndTextElementListener(new PinNumberListener(this));
        // The page end moves the gathered parts and nets into the circuit after all of them have
        // been read.
        page.setEndElementListener(new PageEndListener(this));
    }
}
