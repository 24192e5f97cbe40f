/*
 * Wraps one circuit part for the editor: it holds the part's properties (a Part whose circuit
 * field is the simulation model) and the geometry used to draw it. Static factories turn a type
 * name, plus optional attributes, a number or a string, into a concrete subclass. Property setters
 * build a new Part from a clone and register it with the model through setProperties before or
 * after replacing elementData. Rotate and mirror methods change three matrices and set dirty;
 * updateShape() then rebuilds the ComponentCanvas shape and its bounds. getPins(),
 * getPinPosition() and drawElement() read that shape, so updateShape() must have run before they
 * are called.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.tasks.TextUtil;
import app.automaton.cell.LogicGate;
import app.circuit.editor.CircuitState;
import circuit.element.BooleanProperty;
import circuit.element.DoubleDefaultProperty;
import circuit.element.ElementProperty;
import circuit.element.ModelElement;
import circuit.element.Part;
import circuit.element.Pin;
import circuit.element.SourceElement;
import circuit.element.SubcircuitComponent;
import circuit.element.VoltageSource;
import app.drawing.layout.ComponentCanvas;
import app.drawing.layout.KicadComponent;
import app.drawing.layout.LabelSource;
import app.drawing.layout.PcbLayer;

import app.util.PaintUtil;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Circuit component/gate for editing.  Property changes are made on a clone of the element
// data, which then replaces the current element data.
public abstract class CircuitElement implements ElementInterface, Cloneable, LabelSource {
    // Adjacent side of a right triangle with a 30 degree angle and an opposite side of 5.
    public static final float labelOffset = 5.0F / (float) Math.tan(0.5235987755982988);
    /**
     * Points at the canvas's labelBounds after updateShape(), and is null before the first
     * rebuild.
     */
    public java.util.Collection<RectF> layerBounds;  // Layered extent of the element.
    public RectF bounds; // Transformed bounding box.
    public boolean drawing;   // Whether currently drawing.
    public PointF position;  // Position in circuit editor coordinates.
    /**
     * Set by setNetlistLine(), copied by createWithLabels(), and returned as getSerialId().
     */
    public long timestamp;  // Creation time in seconds, made unique within the circuit.
    /**
     * Filled from fillCenter() in updateShape() and added to the translation of both drawing
     * passes.
     */
    public float offsetX;   // Center of the bounding box.
    public float offsetY;   // Center of the bounding box.
    public float rotationDegrees;  // Rotation angle of the front panel layer.
    public RectF panelBounds;   // Bounding box for the front panel layer.
    /**
     * Set by every geometry or property change and cleared only at the end of updateShape().
     */
    public volatile boolean dirty = true;      // Whether the geometry has to be rebuilt.
    /**
     * Rotations post-multiply and mirrors pre-multiply this matrix. Every change builds a new
     * Matrix and replaces the field, so a Matrix that an earlier shape received is not altered
     * afterwards.
     */
    public Matrix transform = new Matrix();
    /**
     * Mirrored together with transform but never rotated; handed to the canvas as its matrix.
     */
    public Matrix pinTransform = new Matrix();
    /**
     * Starts as a 180 degree rotation and is mirrored with the other two; handed to the canvas as
     * rotatedMatrix.
     */
    public Matrix textTransform = new Matrix();
    /**
     * Null until updateShape() has run with a non-null position.
     */
    public ComponentCanvas shape = null;    // Component shape. Captured from draw().
    /**
     * The rotate methods keep it in -180..90. setOrientation() stores whatever value it is given.
     */
    public int orientation = 0; // Rotation in degrees, in steps of 90.
    /**
     * Also returned by isSelected().
     */
    public boolean mirroredX = false;  // Whether mirrored left-right.
    /**
     * Also returned by isHighlighted().
     */
    public boolean mirroredY = false;  // Whether mirrored top-bottom.
    /**
     * Replaced by setPosition(), which stores the caller's PointF itself, and returned by
     * getCenter().
     */
    public PointF labelPosition = new PointF(0 , 0);   // Position of the front panel layer.
    /**
     * Replaced rather than edited when a property changes, so the previous Part stays unchanged.
     */
    public Part elementData;     // Element properties.

    /**
     * flipTopBottom() runs with orientation 0, so every new element starts with mirroredY true
     * and getRotation() equal to 0. Its textTransform, rotated by 180 and then scaled by (1, -1),
     * ends as a plain left-right mirror.
     */
    public CircuitElement(Part circuitPart) {
        // flipTopBottom() below changes the matrices after the 180 degree rotation, so the two
        // calls must stay in this order.
        this.elementData = circuitPart;
        textTransform.postRotate(180);
        flipTopBottom();
    }

    /** Creates the element for the given type name and applies the matching attributes. */
    public static CircuitElement createWithAttributes(String symbol, Map<String, String> attributes) {
        // Left null only by the default branch, which leads to the placeholder built further down.
        CircuitElement circuitElement = null;
        // The name is passed through TextUtil.capitalize before matching, so a name whose first
        // letter differs only in case still reaches these cases.
        switch (TextUtil.capitalize(symbol)) {
            case "PChannelFourPinMosfet": {
                circuitElement = new PChannelFourPinMosfetComponent();
                break;
            }
            case "ControlledCurrentSource": {
                new ControlledCurrentSourceComponent();
                throw null;
            }
            case "Wattmeter": {
                circuitElement = new Wattmeter();
                break;
            }
            case "Multiplexer": {
                circuitElement = new MuxTwoInput();
                break;
            }
            case "VoltageControlledCurrentSource": {
                circuitElement = new VoltageControlledCurrentSourceSymbol();
                break;
            }
            case "Lm3914": {
                // Returns at once, so no attributes are applied and the new Part is not registered
                // with its model here.
                return new Lm3914Symbol();
            }
            case "Memory": {
                circuitElement = new MemoryChip();
                break;
            }
            // Both spellings build the same class.
            case "InvertingSchmittTrigger":
            case "InvertingSchmidtTrigger": {
                circuitElement = new InvertingSchmittTrigger();
                break;
            }
            // AC and plain voltage sources share one class; only the properties applied afterwards
            // can tell them apart.
            case "AcVoltageSource":
            case "VoltageSource" : {
                circuitElement = new VoltageSourceComponent();
                break;
            }
            case "Summer" : {
                circuitElement = new Summer();
                break;
            }
            case "BridgeRectifier": {
                circuitElement = new BridgeRectifier();
                break;
            }
            case "DcVoltageSource" : {
                circuitElement = new DcVoltageSource();
                break;
            }
            case "Crystal" : {
                circuitElement = new Crystal();
                break;
            }
            case "LaplaceBlock": {
                circuitElement = new LaplaceBlock();
                break;
            }
            case "CenterTappedTransformer": {
                circuitElement = new CenterTappedTransformer();
                break;
            }
            case "TristateBuffer" : {
                circuitElement = new TristateBuffer();
                break;
            }
            case "SpiceCurrentControlledCurrentSource": {
                new ControlledCurrentSourceComponent();
                throw null;
            }
            case "CurrentSource": {
                circuitElement = new CurrentSourceSymbol();
                break;
            }
            case "CurrentControlledVoltageSource": {
                circuitElement = new CurrentControlledVoltageSource(0.0);
                break;
            }
            case "DoubleThrowSwitch": {
                circuitElement = new DoubleThrowSwitch();
                break;
            }
            case "CurrentControlledSwitch": {
                circuitElement = new CurrentControlledSwitch();
                break;
            }
            case "Dm9368SevenSegmentDisplayDriver": {
                circuitElement = new Dm9368DisplaySymbol();
                break;
            }
            case "SevenSegmentDisplay": {
                circuitElement = new SevenSegmentDisplayComponent();
                break;
            }
            case "Microphone": {
                circuitElement = new Microphone();
                break;
            }
            case "FrequencyMeter" : {
                circuitElement = new FrequencyMeterSymbol();
                break;
            }
            case "NChannelJfet": {
                circuitElement = new NChannelJfetComponent();
                break;
            }
            case "DoubleThrowRelay": {
                circuitElement = new DoubleThrowRelay(0.0);
                break;
            }
            // Starts with an empty net name; a "name" attribute, if the part has such a property,
            // is applied by the loop below.
            case "NetName": {
                circuitElement = new NetNameSymbol("");
                break;
            }
            case "DFlipFlop": {
                circuitElement = new DFlipFlopSymbol();
                break;
            }
            case "PChannelJfet": {
                circuitElement = new PChannelJfet();
                break;
            }
            case "VoltageRegulator": {
                circuitElement = new VoltageRegulator();
                break;
            }
            case "TransmissionLine": {
                circuitElement = new TransmissionLine();
                break;
            }
            case "OpAmpWithPowerPins": {
                circuitElement = new OpAmpWithPowerPinsComponent();
                break;
            }
            case "SchottkyDiode": {
                circuitElement = new Diode(Diode.DiodeType.SCHOTTKY);
                break;
            }
            case "Subcircuit": {
                circuitElement = new SubcircuitElement();
                break;
            }
            case "Speaker" : {
                circuitElement = new SpeakerComponent();
                break;
            }
            case "DcCurrentSource": {
                new DcCurrentSource(1.0);
                throw null;
            }
            case "Transformer": {
                circuitElement = new Transformer2();
                break;
            }
            case "GainBlock": {
                circuitElement = new GainBlockPart();
                break;
            }
            case "Resistor": {
                circuitElement = new ResistorSymbol(0.0);
                break;
            }
            // Spice directives and plain text both become a TextLabel.
            case "SpiceDirective": {
                circuitElement = new TextLabel();
                break;
            }
            case "Potentiometer": {
                circuitElement = new Potentiometer(0.0);
                break;
            }
            case "DistortionMeter": {
                circuitElement = new DistortionMeter();
                break;
            }
            case "Voltmeter": {
                circuitElement = new Voltmeter();
                break;
            }
            case "Capacitor": {
                circuitElement = new CapacitorPart(0.0);
                break;
            }
            // The Gate cases differ only in their arguments: Nor and Nand reuse OR and AND with
            // the third argument true, while Inverter and Gate use AND with 1 and true.
            case "Or": {
                circuitElement = new Gate(LogicGate.LogicFunction.OR, 2, false);
                break;
            }
            case "And": {
                circuitElement = new Gate(LogicGate.LogicFunction.AND, 2, false);
                break;
            }
            case "Led": {
                circuitElement = new Led();
                break;
            }
            case "Nor": {
                circuitElement = new Gate(LogicGate.LogicFunction.OR, 2, true);
                break;
            }
            case "Npn" : {
                circuitElement = new NpnPart();
                break;
            }
            // Pin, Port and PinPart all build the same PinSymbol.
            case "Pin": {
                circuitElement = new PinSymbol("", 1, Pin.Side.LEFT, 1);
                break;
            }
            case "Pnp" : {
                circuitElement = new PnpTransistor();
                break;
            }
            case "Vco": {
                circuitElement = new Vco();
                break;
            }
            case "Xor": {
                circuitElement = new Gate(LogicGate.LogicFunction.XOR, 2, false);
                break;
            }
            case "Fuse": {
                circuitElement = new FusePart();
                break;
            }
            case "Gate": {
                circuitElement = new Gate(LogicGate.LogicFunction.AND, 1, true);
                break;
            }
            case "Lamp" : {
                circuitElement = new Lamp();
                break;
            }
            case "Nand": {
                circuitElement = new Gate(LogicGate.LogicFunction.AND, 2, true);
                break;
            }
            case "Port": {
                circuitElement = new PinSymbol("", 1, Pin.Side.LEFT, 1);
                break;
            }
            case "Text": {
                circuitElement = new TextLabel();
                break;
            }
            case "Diode": {
                circuitElement = new Diode(Diode.DiodeType.STANDARD);
                break;
            }
            case "Frame": {
                circuitElement = new FrameSymbol();
                break;
            }
            case "Lm555": {
                circuitElement = new Lm555Symbol();
                break;
            }
            case "OpAmp": {
                circuitElement = new OpAmpComponent();
                break;
            }
            case "Zener": {
                circuitElement = new Diode(Diode.DiodeType.ZENER);
                break;
            }
            case "Inductor": {
                circuitElement = new InductorComponent(0.0);
                break;
            }
            case "CurrentControlledCurrentSource": {
                circuitElement = new CurrentControlledCurrentSource(0.0);
                break;
            }
            case "PChannelMosfet": {
                circuitElement = new PChannelMosfet();
                break;
            }
            case "SolarCell": {
                circuitElement = new SolarCellComponent();
                break;
            }
            case "Cd74hc283": {
                circuitElement = new Cd74hc283Part();
                break;
            }
            case "PushbuttonSwitch": {
                circuitElement = new PushbuttonSwitch();
                break;
            }
            case "SingleThrowSwitch" : {
                circuitElement = new SwitchSymbol();
                break;
            }
            case "Inverter" : {
                circuitElement = new Gate(LogicGate.LogicFunction.AND, 1, true);
                break;
            }
            case "Multiply": {
                circuitElement = new AnalogMultiplier();
                break;
            }
            case "Ammeter": {
                circuitElement = new Ammeter();
                break;
            }
            case "BarDisplay" : {
                circuitElement = new BarDisplaySymbol();
                break;
            }
            case "ControlledVoltageSource": {
                new ControlledVoltageSource();
                throw null;
            }
            case "VoltageControlledVoltageSource": {
                circuitElement = new VoltageControlledVoltageSource();
                break;
            }
            case "PinPart": {
                circuitElement = new PinSymbol("", 1, Pin.Side.LEFT, 1);
                break;
            }
            case "Ohmmeter": {
                circuitElement = new Ohmmeter();
                break;
            }
            case "NChannelMosfet": {
                circuitElement = new NMosfetSymbol();
                break;
            }
            case "VoltageControlledSwitch": {
                circuitElement = new VoltageControlledSwitchSymbol();
                break;
            }
            case "SerialPort": {
                circuitElement = new SerialPort();
                break;
            }
            case "Accelerometer" : {
                circuitElement = new Accelerometer();
                break;
            }
            case "SpiceCurrentControlledVoltageSource": {
                new ControlledVoltageSource();
                throw null;
            }
            case "NChannelFourPinMosfet": {
                circuitElement = new NChannelMosfet();
                break;
            }
            case "DotMatrixDisplay": {
                circuitElement = new DotMatrixDisplaySymbol();
                break;
            }
            case "ScopeProbe": {
                circuitElement = new ScopeProbe();
                break;
            }
            case "Sn74hc161" : {
                circuitElement = new Sn74hc161Symbol();
                break;
            }
            case "Sn74hc166": {
                circuitElement = new Sn74hc166Part();
                break;
            }
            case "Sn74hc175": {
                circuitElement = new QuadDFlipFlop();
                break;
            }
            case "Sn74hc273" : {
                circuitElement = new OctalDFlipFlop();
                break;
            }
            case "FlipFlop": {
                circuitElement = new FlipFlopComponent();
                break;
            }
            case "Buffer": {
                circuitElement = new BufferComponent();
                break;
            }
            case "Buzzer" : {
                circuitElement = new BuzzerSymbol();
                break;
            }
            case "DLatch": {
                circuitElement = new DLatch();
                break;
            }
            case "Dm9368": {
                circuitElement = new Dm9368DisplaySymbol();
                break;
            }
            case "Ground": {
                circuitElement = new GroundSymbol();
                break;
            }
            case "Ltc1864": {
                circuitElement = new Ltc1864Adc();
                break;
            }
            case "Network": {
                circuitElement = new NetworkPart("");
                break;
            }
            // An unknown name shows a message and falls through with circuitElement still null.
            default: {
                SimulatorService.showMessage(symbol + " is not implemented");
                break;
            }
        }
        if (circuitElement != null) {
            // A copy, so entries can be removed as they are matched without changing the caller's
            // map; what is left afterwards are the attributes no property used.
            Map<String, String> attributesCopy = new HashMap<>(attributes);
            // The element's own Part is not touched until the finished clone is installed below.
            Part properties = (Part) circuitElement.elementData.clone();
            // For each index i the property list is rebuilt and walked from the start until
            // position i, so n properties cost about n squared steps. Example: with 3 properties,
            // i = 1 skips the first and assigns the second.
            int i = 0;
            // Visits the properties by index and assigns the attribute of the same key.
            nextProperty:
            while (i < properties.size()) {
                int p = 0;
                for (ElementProperty prop : properties.createProperties()) {
                    if (i == p) {
                        // Property keys are decapitalized so they match the attribute names.
                        String key = TextUtil.decapitalize(prop.key);
                        String val = attributesCopy.remove(key);
                        // A missing attribute leaves the property at its default. The ground pair
                        // with that exact value is removed but not assigned.
                        if (val != null && !(key.equals("ground") && val.equals(
                                "G R O U N D"))) {
                            prop.assign(properties, val);
                        }
                        i++;
                        continue nextProperty;
                    }
                    p++;
                }
                // Reached only when createProperties() yields fewer properties than size()
                // reports.
                throw new IndexOutOfBoundsException();
            }
            // Leftover attributes are kept only for a SubcircuitElement or for the listed keys;
            // any other key is reported to the user and dropped.
            for (Map.Entry<String, String> attr : attributesCopy.entrySet()) {
                if (!(circuitElement instanceof SubcircuitElement) && !attr.getKey().equals("tt")
                        && !attr.getKey().equals("file") && !attr.getKey().equals("rc")
                        && !attr.getKey().equals("beta") && !attr.getKey().equals("rg")
                        && !attr.getKey().equals("gain") && !attr.getKey().equals("modelName")
                        && !attr.getKey().equals("sourceResistance") && !attr.getKey().equals("drainResistance")) {
                    String s = "Ignoring attribute " + attr + " for " + circuitElement;
                    SimulatorService.showMessage("Ignoring attribute " + attr + " for a "  + circuitElement.getComponentName());
                    continue;
                }
                // Only a SubcircuitElement can reach this with the key "ground", because for other
                // elements that key is not in the list above and was already skipped.
                if (attr.getKey().equals("ground") && attr.getValue().equals("G R O U N D")) {
                    continue;
                }
                // Stored as raw text in the Part's attribute map, not as a typed property.
                properties.attributes.put(attr.getKey(), attr.getValue());
            }
            // The element takes the filled clone, which is then registered with the clone's
            // circuit model.
            circuitElement.elementData = properties;
            properties.circuit.setProperties(properties);
        } else {
            // An unknown name still yields an element: an empty subcircuit whose label names the
            // missing type, without any attributes.
            SubcircuitElement subcircuit = new SubcircuitElement();
            circuitElement = subcircuit;
            subcircuit.setLabelText("Unimplemented: " + symbol);
        }
        return circuitElement;
    }

    /** Creates the circuit component element corresponding to the element name symbol and value. */
    public static CircuitElement createWithValue(String symbol, double value) {
        // Unlike createWithAttributes(), the name is not capitalized, so it must match exactly.
        switch (symbol) {
            case "VoltageControlledCurrentSource": {
                return new VoltageControlledCurrentSourceSymbol();
            }
            case "AcVoltageSource": {
                VoltageSourceComponent s = new VoltageSourceComponent();
                // For an AC source the number is stored as the frequency property.
                s.setDoubleProperty(SourceElement.frequencyProperty, value);
                return s;
            }
            case "DcVoltageSource": {
                DcVoltageSource s = new DcVoltageSource();
                // For a DC source the number is stored as the voltage setting.
                s.setDoubleProperty(VoltageSource.voltageSetting, value);
                return s;
            }
            case "CurrentControlledVoltageSource": {
                new ControlledVoltageSource();
                throw null;
            }
            case "DoubleThrowRelay":
            case "SpdtRelay": {
                return new DoubleThrowRelay(value);
            }
            case "DcCurrentSource": {
                new DcCurrentSource(value);
                throw null;
            }
            case "Resistor": {
                return new ResistorSymbol(value);
            }
            case "Voltmeter" : {
                // Meters, op amps, Zener diodes and controlled voltage sources ignore the value.
                return new Voltmeter();
            }
            case "Capacitor": {
                return new CapacitorPart(value);
            }
            case "OpAmp": {
                return new OpAmpComponent();
            }
            case "Zener": {
                return new Diode(Diode.DiodeType.ZENER);
            }
            case "Inductor": {
                return new InductorComponent(value);
            }
            case "CurrentControlledCurrentSource": {
                new ControlledCurrentSourceComponent();
                throw null;
            }
            case "Ammeter" : {
                return new Ammeter();
            }
            case "VoltageControlledVoltageSource": {
                return new VoltageControlledVoltageSource();
            }
            case "Ohmmeter": {
                return new Ohmmeter();
            }
            default:
                // Any name not listed throws, whether or not assertions are enabled, because the
                // error is thrown explicitly.
                throw new AssertionError();
        }
    }

    @Override
    public app.automaton.CircuitElement getModel() {
        // The model is reached through the circuit field of the current element data.
        return elementData.circuit;
    }

    @Override
    public void setStringProperty(ElementProperty property, String value) {
        // Changes go to a clone, which connectNode() installs at the end.
        Part part = (Part) elementData.clone();
        // DoubleDefaultProperty values are set through ModelElement.setPropertyValue, so this path
        // needs a ModelElement part; other properties use apply().
        if (property instanceof DoubleDefaultProperty) {
            TextUtil.check(this instanceof Labeled && ((ModelElement) elementData).isValid());
            ((ModelElement) part).setPropertyValue(property, value);
        } else {
            property.apply(part, value);
        }
        // Installs the changed clone and registers it with its circuit model.
        connectNode(part);
    }

    @Override
    public String getLabel() {
        // equals(), hashCode() and toString() all build on this reference designator text.
        return elementData.referenceDesignator.text;
    }

    // Constructs an editable element linked to a copy of this element's circuit model.
    @Override
    public ElementInterface duplicate() {
        // Object.clone copies fields shallowly, so the copy starts out sharing matrices, points
        // and shape. The methods here replace those objects instead of editing them, so later
        // changes on one element do not reach the other.
        CircuitElement element2 = (CircuitElement) this.clone();
        // The cloned model is attached through setModel(), which clones the Part again and links
        // it, so the two elements do not share element data.
        element2.setModel((app.automaton.CircuitElement) elementData.circuit.clone());
        return element2;
    }

    public void setMirroredY(boolean mirroredY) {
        // Acts only on a change of the flag. Unlike flipTopBottom(), it always scales the local Y
        // axis, whatever the orientation.
        if (this.mirroredY != mirroredY) {
            this.mirroredY = mirroredY;
            Matrix transformCopy = new Matrix(transform);
            transformCopy.preScale(1, -1);
            transform = transformCopy;
            Matrix pinTransformCopy = new Matrix(pinTransform);
            pinTransformCopy.preScale(1, -1);
            pinTransform = pinTransformCopy;
            Matrix textTransformCopy = new Matrix(textTransform);
            textTransformCopy.preScale(1, -1);
            textTransform = textTransformCopy;
            dirty = true;
        }
    }

    @Override
    public void setLabelProperty(ElementProperty property, String value) {
        // Unlike setStringProperty(), other properties use assign(), and the clone is registered
        // with the current element's circuit before elementData is replaced.
        Part part = (Part) elementData.clone();
        if (property instanceof DoubleDefaultProperty) {
            TextUtil.check(this instanceof Labeled && ((ModelElement) elementData).isValid());
            ((ModelElement) part).setPropertyValue(property, value);
            elementData.circuit.setProperties(part);
        } else {
            property.assign(part, value);
            elementData.circuit.setProperties(part);
        }
        elementData = part;
    }

    @Override
    public String labelFor(int pinNumber) {
        List<String> labels = elementData.pinMapNames;
        // Pin numbers are 1-based. Example: with 3 names, pin 2 returns the second name, and pins
        // 0 or 4 fall back to text built from the number by PaintUtil.concat.
        if (pinNumber > 0 && pinNumber <= labels.size()) {
            return labels.get(pinNumber - 1);
        } else {
            return PaintUtil.concat("", pinNumber);
        }
    }

    public String getLabel2() {
        return ((ModelElement) elementData).getModelName();
    }

    @Override
    public boolean isReady() { return elementData.pinMapNames.size() == 0; }

    // Replaces the element data and registers it with its circuit model.
    @Override
    public void connectNode(Part part) {
        // The field is set first and then registered, so the model receives the same Part object
        // that this element holds.
        elementData = part;
        part.circuit.setProperties(part);
    }

    @Override
    public PointF getPinPosition(int i) {
        // Pins are 1-based and read from the shape built by updateShape(), which must already have run.
        // An out-of-range number or a null entry falls back to four times position, so (10, 5)
        // gives (40, 20).
        PointF pin = null;
        // Throws NullPointerException if shape has not been built yet.
        if (i > 0 && i <= shape.anchorPoints.size()) {
            pin = shape.anchorPoints.get(i - 1);
        }
        return pin == null ? new PointF(this.position.x * 4, position.y * 4) : pin;
    }

    @Override
    public String getSymbol() { return elementData.getFootprint(); }

    @Override
    public String getValue() {
        return elementData.getValueText();
    }

    @Override
    public int[] getPinNodes() { return elementData.circuit.getPinIndexes(); }

    /** Draws the part at half its position onto a canvas scaled by two. */
    @Override
    public void drawLabel(Canvas canvas, Paint paint) {
        // position is overwritten with half its value, and it stays halved afterwards. updateShape()
        // doubles it back, and the canvas scale of 2 doubles the drawing again. The stroke width
        // is halved so it renders at its original width after scaling: 2 becomes 1, which is drawn
        // as 2.
        this.translate(this.position.x * 0.5f, this.position.y * 0.5f);
        // drawing is true only while this call rebuilds the shape.
        drawing = true;
        updateShape();
        drawing = false;
        canvas.scale(2, 2);
        // Changes the caller's paint, and the change stays after this call returns.
        paint.setStrokeWidth(paint.getStrokeWidth() * 0.5f);
        this.drawElement(canvas, PcbLayer.PART_LAYER, paint.getColor(), paint.getStrokeWidth(), false);
    }

    @Override
    public void setValueText(String value) {
        // The text is applied through Part.referenceDesignatorProperty, so it becomes the label
        // that getLabel() returns.
        dirty = true;
        CircuitElement.this.setStringProperty(Part.referenceDesignatorProperty, value);
    }

    @Override
    public boolean isConnected() {
        // A null model fails at once with AssertionError instead of a later NullPointerException.
        app.automaton.CircuitElement automatonElement = elementData.circuit;
        if (automatonElement == null) {
            throw new AssertionError();
        }
        // Because needsRedraw() reads this, a locked model makes updateShape() rebuild on every
        // call.
        return automatonElement.isLocked();
    }

    @Override
    public ElementInterface createWithLabels(List<CircuitState> existingModels) {
        // Collects every property as text, in property order, as input for createWithAttributes().
        Map<String, String> attributes = new LinkedHashMap<>();
        for (ElementProperty prop : elementData) {
            attributes.put(TextUtil.decapitalize(prop.key), prop.readText(elementData));
        }
        // Extra attributes are added last, so they win over a property with the same key.
        attributes.putAll(elementData.attributes);
        // Rebuilt through the factory by component name. A name the factory does not know yields
        // the placeholder subcircuit.
        CircuitElement duplicate = createWithAttributes(getComponentName(), attributes);
        duplicate.elementData.setReferenceDesignator(getLabel());
        duplicate.timestamp = timestamp;
        if (this.position != null) {
            // translate() makes a new PointF, so the duplicate does not share this element's
            // position.
            duplicate.translate(this.position.x, position.y);
        }
        // The duplicate shares this element's labelPosition object.
        duplicate.setPosition(labelPosition);
        duplicate.rotationDegrees = rotationDegrees;
        duplicate.dirty = true;
        // Does nothing in this class; subclasses may override it.
        duplicate.rotate();
        // A new element starts with mirroredX false and mirroredY true. If both flags are equal
        // here, this element was mirrored left-right, so the duplicate is mirrored the same way
        // before it is rotated.
        if (isLinear()) {
            duplicate.mirrorLeftRight();
        }
        // Turns the duplicate by -90 once per 90 degrees of this element's rotation, rounded up.
        // getRotation() is read from this element, so the count does not change while the
        // duplicate turns. Example: rotation 270 gives three rotateCounterClockwise() calls.
        for (int degrees = 0; degrees < getRotation(); degrees += 90) {
            duplicate.rotateCounterClockwise();
        }
        // Builds the duplicate's shape so that its pins and bounds can be read at once.
        duplicate.updateShape();
        return duplicate;
    }

    // Rebuilds the drawn shape and its bounds when needed.
    @Override
    public void updateShape() {
        CircuitElement circuitEditor = this;
        // Skips the rebuild when nothing changed and the model is not locked, and always skips
        // while no position has been set.
        if (!circuitEditor.needsRedraw() || circuitEditor.position == null) {
            return;
        }
        Paint paint = new Paint();
        // A zero stroke width is Android's hairline.
        paint.setStrokeWidth(0);
        ComponentCanvas canvas = new ComponentCanvas(paint);
        // Called only for its check: a null model raises AssertionError before anything is drawn.
        circuitEditor.isConnected();
        canvas.strokeWidth = 0;
        canvas.beginStroke();
        PointF center = new PointF();
        // The element is centered on its untransformed bounding box.
        circuitEditor.fillCenter(center);
        circuitEditor.offsetX = center.x;
        circuitEditor.offsetY = center.y;
        canvas.beginLabel();
        // Dividing by 0.5 doubles the position. Example: position (10, 5) and offset (3, 2) give a
        // translation of (23, 12). This doubling matches the halving in drawLabel().
        canvas.translate(circuitEditor.position.x / 0.5f + circuitEditor.offsetX,
                circuitEditor.position.y / 0.5f + circuitEditor.offsetY);
        // The orientation and mirror matrix is applied after the translation, so it acts around
        // the translated origin.
        canvas.applyMatrix(circuitEditor.transform);
        canvas.reversed = circuitEditor.mirroredX;
        canvas.clipped = circuitEditor.mirroredY;
        canvas.rotation = circuitEditor.orientation;
        canvas.rotated = true;
        canvas.angle = circuitEditor.getRotation();
        canvas.flipped = isLinear();
        canvas.matrix = circuitEditor.pinTransform;
        canvas.rotatedMatrix = circuitEditor.textTransform;
        canvas.anchorStart = circuitEditor.elementData.pinNumbersVisible.enabled;

        // The subclass records its shape on the canvas. Its bounding box is then mapped through
        // the same canvas transform to get screen bounds.
        circuitEditor.draw(canvas);
        // Copies the rectangle so that transformRect() does not change the one getBoundingBox()
        // returned.
        RectF bounds = new RectF(circuitEditor.getBoundingBox());
        canvas.transformRect(bounds);
        circuitEditor.bounds = bounds;
        circuitEditor.layerBounds = canvas.labelBounds;
        // The rotation state is reset before the first pass ends, so the front panel pass starts
        // without it.
        canvas.rotated = false;
        canvas.angle = 0;
        canvas.endLabel();
        // The front panel pass runs only for emissive elements, which this class never is.
        // panelBounds, and so getHitBounds(), keep their previous value otherwise.
        if (circuitEditor.isEmissive()) {
            canvas.beginLabel();
            PointF labelPosition = circuitEditor.labelPosition;
            // setPosition() rejects null, but the field itself can still be set to null directly.
            if (labelPosition == null) {
                throw new AssertionError();
            }
            // The front panel layer is placed at the doubled labelPosition, with the same center
            // offset as the part.
            canvas.translate(labelPosition.x / 0.5f + circuitEditor.offsetX,
                    labelPosition.y / 0.5f + circuitEditor.offsetY);
            canvas.layer = PcbLayer.FRONT_PANEL_LAYER;
            canvas.strokePaint = canvas.strokePaint;
            canvas.beginStroke();
            // The rotation is added to the base matrix only while the canvas is enabled. The angle
            // is truncated to an int, so 90.0 becomes 90.
            if (circuitEditor.isAnimated()) {
                Matrix animation = new Matrix();
                animation.postRotate(circuitEditor.rotationDegrees);
                if (canvas.enabled) {
                    canvas.baseMatrix.preConcat(animation);
                }
                canvas.angle = (int) circuitEditor.rotationDegrees;
            }
            circuitEditor.paintDecorations(canvas);
            RectF panelBounds = new RectF(circuitEditor.getFrontPanelBounds());
            canvas.transformRect(panelBounds);
            // Read back through getHitBounds().
            circuitEditor.panelBounds = panelBounds;
            canvas.endLabel();
        }
        // dirty is cleared only after both passes, and the finished canvas becomes the shape last.
        circuitEditor.dirty = false;
        canvas.enabled = false;
        circuitEditor.shape = canvas;
    }

    // Attaches this element to the given circuit model.
    @Override
    public void setModel(app.automaton.CircuitElement circuitComponent) {
        // With a model that has no Part yet, a clone of this element's Part is linked to it and
        // read back from the model.
        if (circuitComponent.getProperties() == null) {  // Model without properties.
            Part properties = (Part) elementData.clone();
            properties.setCircuit(circuitComponent);
            circuitComponent.setProperties(properties);
            elementData = circuitComponent.getProperties();
        } else {
            // Otherwise the model's Part is cloned and linked, but it keeps this element's label.
            Part properties = (Part) circuitComponent.getProperties().clone();
            properties.setCircuit(circuitComponent);
            properties.setReferenceDesignator(getLabel());
            properties.circuit.setProperties(properties);
            elementData = properties;
        }
        // Every model attached here starts unhighlighted.
        circuitComponent.setHighlighted(false);
    }

    // Enables or disables the part in the simulation.
    @Override
    public void setMirrored(boolean isMirrored) {
        // Acts only when the argument differs from the model's isLocked() state. It then passes
        // the argument to setEnabled, rebuilds the shape and asks the view to redraw.
        if (isConnected() != isMirrored) {
            elementData.circuit.setEnabled(isMirrored);
            invalidateShape();
            updateShape();
            // The static instance can be null, for example before the activity exists; the redraw
            // request is then skipped.
            FullscreenActivity activity = FullscreenActivity.instance;
            if (activity != null) {
                activity.circuitView.invalidate();
            }
        }
    }

    @Override
    public ElementProperty getOutputPin() { return elementData.valueProperty(); }

    @Override
    public void setOptionFlag(BooleanProperty property, boolean value) {
        // Maps the flag to the property's own true or false text, then applies it like any string
        // property.
        setStringProperty(property, value ? property.trueValue : property.falseValue);
    }

    public KicadComponent getControlPanel() {
        // Throws ClassCastException unless the element data is a SubcircuitComponent.
        return ((SubcircuitComponent) elementData).subcircuitModel;
    }

    // Returns the anchor points of the drawn shape.
    @Override
    public List<PointF> getPins() {
        // Throws NullPointerException until updateShape() has built a shape.
        CircuitElement circuitEditor = this;
        return circuitEditor.shape.anchorPoints;
    }

    public CircuitElement(app.automaton.CircuitElement circuitModel) {
        // The model must already carry properties; they are read, cloned and linked back below.
        TextUtil.check(circuitModel.getProperties() != null);
        // Set first because flipTopBottom() runs before the clone, and the clone at the end must
        // start from the model's Part.
        this.elementData = circuitModel.getProperties();
        textTransform.postRotate(180);
        flipTopBottom();
        // The clone is linked to this model, registered with it and kept, so the model and the
        // element hold the same Part.
        Part part = (Part) elementData.clone();
        part.setCircuit(circuitModel);
        circuitModel.setProperties(part);
        circuitModel.setHighlighted(false);
        this.elementData = part;
    }

    public static CircuitElement createWithStringValue(String symbol, String modelName) {
        // The name must match exactly; unlisted names throw AssertionError.
        switch (symbol) {
            case "NChannelJfet": {
                return new NChannelJfetComponent();
            }
            case "NetName": {
                return new NetNameSymbol(modelName);
            }
            case "Network": {
                return new NetworkPart(modelName);
            }
            case "PChannelJfet": {
                return new PChannelJfet();
            }
            case "Or": {
                // The gate cases parse modelName with Integer.parseInt, so "3" passes 3 as the
                // Gate's second argument and non-numeric text throws NumberFormatException.
                Gate element = new Gate(
                        LogicGate.LogicFunction.OR, Integer.parseInt(modelName), false);
                return element;
            }
            case "And": {
                Gate element = new Gate(
                        LogicGate.LogicFunction.AND, Integer.parseInt(modelName), false);
                return element;
            }
            case "Nor": {
                Gate element = new Gate(
                        LogicGate.LogicFunction.OR, Integer.parseInt(modelName), true);
                return element;
            }
            case "Npn": {
                return new NpnPart();
            }
            case "Pnp": {
                return new PnpTransistor();
            }
            case "Xor": {
                Gate element = new Gate(
                        LogicGate.LogicFunction.XOR, Integer.parseInt(modelName), false);
                return element;
            }
            case "Nand": {
                Gate element = new Gate(
                        LogicGate.LogicFunction.AND, Integer.parseInt(modelName), true);
                return element;
            }
            case "Diode":
                return new Diode(Diode.DiodeType.STANDARD);
            case "PChannelMosfet": {
                return new PChannelMosfet();
            }
            case "NChannelMosfet": {
                return new NMosfetSymbol();
            }
            default:
                throw new AssertionError();
        }
    }

    // Creates the circuit component element corresponding to the element's name symbol.
    public static CircuitElement createDefault(String symbol) {
        CircuitElement circuitElement;
        // Builds a default element with no attributes applied. Several names share a class, such
        // as Lm3914 with Lm3914BarDisplayDriver, and the two DFlipFlop spellings.
        switch (symbol) {
            case "Lm3914": {
                circuitElement = new Lm3914Symbol();
                break;
            }
            case "AcVoltageSource": {
                circuitElement = new VoltageSourceComponent();
                break;
            }
            case "DcVoltageSource": {
                circuitElement = new DcVoltageSource();
                break;
            }
            case "Lm3914BarDisplayDriver": {
                circuitElement = new Lm3914Symbol();
                break;
            }
            case "DoubleThrowSwitch": {
                circuitElement = new DoubleThrowSwitch();
                break;
            }
            case "Dm9368SevenSegmentDisplayDriver": {
                circuitElement = new Dm9368DisplaySymbol();
                break;
            }
            case "SevenSegmentDisplay": {
                circuitElement = new SevenSegmentDisplayComponent();
                break;
            }
            case "DFlipFlop" :
            case "DFlipflop": {
                circuitElement = new DFlipFlopSymbol();
                break;
            }
            case "Voltmeter" : {
                circuitElement = new Voltmeter();
                break;
            }
            case "Led": {
                circuitElement = new Led();
                break;
            }
            case "Nor": {
                circuitElement = new Gate(LogicGate.LogicFunction.OR, 2, true);
                break;
            }
            case "Xor": {
                circuitElement = new Gate(LogicGate.LogicFunction.XOR, 2, false);
                break;
            }
            case "Nand": {
                circuitElement = new Gate(LogicGate.LogicFunction.AND, 2, true);
                break;
            }
            case "Lm555": {
                circuitElement = new Lm555Symbol();
                break;
            }
            case "Cd74hc283" : {
                circuitElement = new Cd74hc283Part();
                break;
            }
            case "PushbuttonSwitch": {
                circuitElement = new PushbuttonSwitch();
                break;
            }
            case "SingleThrowSwitch": {
                circuitElement = new SwitchSymbol();
                break;
            }
            case "Inverter": {
                circuitElement = new Gate(LogicGate.LogicFunction.AND, 1, true);
                break;
            }
            case "BarDisplay" : {
                circuitElement = new BarDisplaySymbol();
                break;
            }
            case "Accelerometer" : {
                circuitElement = new Accelerometer();
                break;
            }
            case "Sn74hc161": {
                circuitElement = new Sn74hc161Symbol();
                break;
            }
            case "Sn74hc166": {
                circuitElement = new Sn74hc166Part();
                break;
            }
            case "Sn74hc175": {
                circuitElement = new QuadDFlipFlop();
                break;
            }
            case "Sn74hc273": {
                circuitElement = new OctalDFlipFlop();
                break;
            }
            case "Dm9368": {
                circuitElement = new Dm9368DisplaySymbol();
                break;
            }
            case "Ground": {
                circuitElement = new GroundSymbol();
                break;
            }
            case "Ltc1864": {
                circuitElement = new Ltc1864Adc();
                break;
            }
            default: {
                throw new AssertionError();
            }
        }
        return circuitElement;
    }

    @Override
    public void setIntProperty(ElementProperty property, int value) {
        // The number goes through the string path, so it is parsed again by the property.
        setStringProperty(property, Integer.toString(value));
    }

    @Override
    public void setDoubleProperty(ElementProperty property, double value) {
        // Double.toString gives "0.001" for 0.001 but "1.0E-4" for 0.0001, so the property must
        // accept exponent notation.
        setStringProperty(property, Double.toString(value));
    }

    public void rotateClockwise() {
        orientation += 90;
        // Keeps orientation in -180..90, as rotateCounterClockwise() does. Example: 0 goes to 90,
        // then 180 wraps to -180, then -90, then 0.
        if (orientation >= 180) {
            orientation -= 360;
        }
        Matrix transformCopy = new Matrix(transform);
        // postRotate turns around the origin after all earlier transforms, while the mirror
        // methods pre-scale in the element's local space.
        transformCopy.postRotate(90);
        transform = transformCopy;
        dirty = true;
    }

    @Override
    public boolean isSelected() { return mirroredX; }

    public void setMirroredX(boolean mirroredX) {
        // Acts only on a change of the flag, and always scales the local X axis, whatever the
        // orientation.
        if (this.mirroredX != mirroredX) {
            this.mirroredX = mirroredX;
            Matrix transformCopy = new Matrix(transform);
            transformCopy.preScale(-1, 1);
            transform = transformCopy;
            Matrix pinTransformCopy = new Matrix(pinTransform);
            pinTransformCopy.preScale(-1, 1);
            pinTransform = pinTransformCopy;
            Matrix textTransformCopy = new Matrix(textTransform);
            textTransformCopy.preScale(-1, 1);
            textTransform = textTransformCopy;
            dirty = true;
        }
    }

    // Marks the geometry for rebuilding.
    @Override
    public void invalidateShape() { dirty = true; }

    /**
     * Requires a shape built by updateShape().
     */
    @Override
    public void drawElement(Canvas g, PcbLayer layer, int color, float strokeWidth, boolean flag) {
        shape.drawLayer(g, layer, color, strokeWidth, flag);
    }

    @Override
    public Collection<RectF> getSubBounds() { return layerBounds; }

    @Override
    public String getDisplayName() {
        // Spells out units for display. Example: "4.7 kΩ" becomes "4.7 k ohms". Both the micro
        // sign and the Greek mu become "u", and a double space becomes a single space.
        String value = getValue().replaceAll("Ω", " ohms").replaceAll("µ", "u")
                .replaceAll("μ", "u").replaceAll("  ", " ").trim();
        // Example: "1 Ω" becomes "1  ohms", then "1 ohms", then "1 ohm".
        if (value.equals("1 ohms")) {
            value = "1 ohm";
        }
        return getComponentName() + ", " + value;
    }

    @Override
    public String getHelpPath() { return null; }

    @Override
    public RectF getBounds() { return bounds; }

    @Override
    public long getSerialId() { return timestamp; }

    @Override
    public RectF getHitBounds() { return panelBounds; }

    @Override
    public boolean isHighlighted() { return mirroredY; }

    @Override
    public PointF getPosition() { return position; }

    @Override
    public String getTypeName() { return getComponentName(); }

    @Override
    public String getWikiUrl() { return null; }

    @Override
    public void rotateFrontPanel() {
        // Cycles through 0, 90, 180 and 270: 270 + 90 wraps to 0. A start value that is not a
        // multiple of 90 keeps its offset, so 45 gives 135, 225, 315 and then 45.
        rotationDegrees += 90;
        if (rotationDegrees >= 360) {
            rotationDegrees -= 360;
        }
    }

    @Override
    public int getRotation() { return (360 - orientation + (mirroredY ? 0 : 180)) % 360; }

    @Override
    public void mirrorLeftRight() {
        CircuitElement circuitEditor = this;
        Matrix flippedTransform;
        // After a quarter turn the local Y axis lies along the screen horizontal, so that axis is
        // flipped to mirror the part left-right on screen.
        if (Math.abs(orientation) == 90) {
            circuitEditor.mirroredY = !circuitEditor.mirroredY;
            flippedTransform = new Matrix(circuitEditor.transform);
            flippedTransform.preScale(1, -1);
            circuitEditor.transform = flippedTransform;
            flippedTransform = new Matrix(circuitEditor.pinTransform);
            flippedTransform.preScale(1, -1);
            circuitEditor.pinTransform = flippedTransform;
            flippedTransform = new Matrix(circuitEditor.textTransform);
            flippedTransform.preScale(1, -1);
            circuitEditor.textTransform = flippedTransform;
        } else {
            circuitEditor.mirroredX = !circuitEditor.mirroredX;
            flippedTransform = new Matrix(circuitEditor.transform);
            flippedTransform.preScale(-1, 1);
            circuitEditor.transform = flippedTransform;
            flippedTransform = new Matrix(circuitEditor.pinTransform);
            flippedTransform.preScale(-1, 1);
            circuitEditor.pinTransform = flippedTransform;
            flippedTransform = new Matrix(circuitEditor.textTransform);
            flippedTransform.preScale(-1, 1);
            circuitEditor.textTransform = flippedTransform;
        }
        circuitEditor.textTransform = flippedTransform;
        circuitEditor.dirty = true;
    }

    @Override
    public boolean isEmissive() { return false; }

    @Override
    public Object clone() {
        try {
            // The class implements Cloneable, so the catch branch cannot be reached.
            return (CircuitElement) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two elements of the same class with the same reference designator are equal, which
        // matters for hash sets and maps of elements.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CircuitElement element = (CircuitElement) o;
        return getLabel().equals(element.getLabel());
    }

    @Override
    public float getFrontPanelRotation() { return rotationDegrees; }

    @Override
    public int hashCode() { return getLabel().hashCode(); }

    @Override
    public String getDisplayValue() { return getComponentName() + " on Wikipedia"; }

    // Draws the front panel layer; nothing by default.
    public void paintDecorations(ComponentCanvas canvas) { }

    @Override
    public Part getNode() { return elementData; }

    @Override
    public void rotate() { }

    // Whether the front panel layer rotates.
    @Override
    public boolean isAnimated() { return false; }

    @Override
    public void setNetlistLine(CircuitState layers) {
        // Starts from the current time in whole seconds since the epoch.
        long s = System.currentTimeMillis() / 1000;
        timestamp = s;
        // Each element visited with a serial at or above the candidate pushes the candidate one
        // past it. The candidate only grows, so the end value exceeds every serial that was at or
        // above the start. Example: start 1000 with serials 1001 and 1000 gives 1002.
        for (int layer = 0; layer < layers.getLayerCount(); ++layer) {
            Iterator ite = PaintUtil.layerIterator(layers, layer);
            while (ite.hasNext()) {
                ElementInterface element = (ElementInterface) ite.next();
                if (element.getSerialId() < timestamp) {
                    continue;
                }
                timestamp = element.getSerialId() + 1;
            }
        }
    }

    @Override
    public void rotateCounterClockwise() {
        orientation -= 90;
        // Wraps to keep orientation in -180..90. Example: -180 becomes -270 and is wrapped to 90.
        if (orientation < -180) {
            orientation += 360;
        }
        Matrix transformCopy = new Matrix(transform);
        transformCopy.postRotate(-90);
        transform = transformCopy;
        dirty = true;
    }

    @Override
    public int getOrientation() { return orientation; }

    @Override
    public boolean isLinear() { return mirroredX == mirroredY; }

    @Override
    public abstract RectF getBoundingBox();

    @Override
    public void flipTopBottom() {
        Matrix flippedTransform;
        // Mirrors the local X axis at ±90 degrees, because that axis then lies along the screen
        // vertical.
        if (Math.abs(orientation) == 90) {
            mirroredX = !mirroredX;
            flippedTransform = new Matrix(transform);
            flippedTransform.preScale(-1, 1);
            transform = flippedTransform;
            flippedTransform = new Matrix(pinTransform);
            flippedTransform.preScale(-1, 1);
            pinTransform = flippedTransform;
            flippedTransform = new Matrix(textTransform);
            flippedTransform.preScale(-1, 1);
            textTransform = flippedTransform;
        } else {
            mirroredY = !mirroredY;
            flippedTransform = new Matrix(transform);
            flippedTransform.preScale(1, -1);
            transform = flippedTransform;
            flippedTransform = new Matrix(pinTransform);
            flippedTransform.preScale(1, -1);
            pinTransform = flippedTransform;
            flippedTransform = new Matrix(textTransform);
            flippedTransform.preScale(1, -1);
            textTransform = flippedTransform;
        }
        textTransform = flippedTransform;
        dirty = true;
    }

    @Override
    public void setPosition(final PointF position) {
        CircuitElement circuitEditor3 = this;
        // Sets labelPosition, not position; position is set by translate().
        if (position == null) {
            throw new AssertionError();
        }
        // Keeps the caller's PointF itself, so later edits to that object show through.
        labelPosition = position;
        circuitEditor3.dirty = true;
    }

    @Override
    public String toString() { return getLabel(); }

    /**
     * A locked model draws on the simulation layer.
     */
    public PcbLayer getLayer() { return isConnected() ? PcbLayer.SIMULATION_LAYER : PcbLayer.PART_LAYER; }

    @Override
    public void translate(float x, float y) {
        CircuitElement circuitEditor4 = this;
        // A new PointF, so any element that shared the old point keeps it unchanged.
        circuitEditor4.position = new PointF(x, y);
        circuitEditor4.dirty = true;
    }

    public void fillCenter(PointF center) {
        // Uses the subclass's untransformed bounding box.
        RectF bounds = getBoundingBox();
        center.x = bounds.centerX();
        center.y = bounds.centerY();
    }

    /**
     * Subclasses with a front panel can return a different box; by default it is the part's own.
     */
    public RectF getFrontPanelBounds() { return getBoundingBox(); }

    @Override
    public boolean isSpecial() { return false; }

    /**
     * A locked model forces a rebuild even when nothing changed.
     */
    public boolean needsRedraw() { return dirty || isConnected(); }

    @Override
    public PointF getCenter() {
        return labelPosition;
    }

    public void setOrientation(int degrees) {
        // Rotates by the difference from the current orientation. Example: from 90 to 0 applies
        // postRotate(-90). The value is stored without wrapping.
        Matrix transformCopy = new Matrix(transform);
        transformCopy.postRotate(degrees - orientation);
        transform = transformCopy;
        orientation = degrees;
        dirty = true;
    }
}
